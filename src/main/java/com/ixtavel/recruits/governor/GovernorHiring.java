package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.ICompanion;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsHireTrade;
import com.ixtavel.recruits.world.RecruitsHireTradesRegistry;
import com.ixtavel.recruits.world.RecruitsVillageManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.scores.PlayerTeam;

/**
 * Where a governor finds units to hire (free units and nobles near the claim), what they cost, and
 * how a hired unit comes to its owner.
 */
public final class GovernorHiring {

    private GovernorHiring() {
    }

    /** Free (unowned) units and nobles near the claim. Both collections may be changed by the caller. */
    public record Sources(List<AbstractRecruitEntity> freeUnits, Set<VillagerNobleEntity> nobles) {
    }

    /** Sources within the claim box grown by 32 blocks. */
    public static Sources findSources(ServerLevel level, RecruitsClaim claim) {
        List<AbstractRecruitEntity> free = new ArrayList<>();
        Set<VillagerNobleEntity> nobles = new LinkedHashSet<>();
        for (AbstractRecruitEntity r : level.m_6443_(AbstractRecruitEntity.class,
                GovernorManager.getClaimBox(level, claim, 32.0), AbstractRecruitEntity::m_6084_)) {
            if (r instanceof VillagerNobleEntity noble) nobles.add(noble);
            else if (!r.isOwned() && !(r instanceof GovernorEntity)) free.add(r);
        }
        return new Sources(free, nobles);
    }

    /** The noble's trade for the unit, or null when its trader type does not offer it. The price is the unit's own cost. */
    @Nullable
    public static RecruitsHireTrade findTrade(VillagerNobleEntity noble, ResourceLocation entityId) {
        if (RecruitsHireTradesRegistry.getOfferLevel(noble.getTraderType(), entityId) <= 0) return null;
        Entity unit = EntityType.m_20632_(entityId.toString()).map(type -> type.m_20615_(noble.m_9236_())).orElse(null);
        if (!(unit instanceof AbstractRecruitEntity recruit)) return null;
        RecruitsHireTrade trade = new RecruitsHireTrade();
        trade.resourceLocation = entityId;
        trade.cost = recruit.getCost();
        return trade;
    }

    /** The owner's price at this noble; negative when the trade is locked for the owner. */
    public static int getPrice(ServerLevel level, @Nullable UUID owner, VillagerNobleEntity noble, RecruitsHireTrade trade) {
        RecruitsVillageManager villages = VillageEvents.villageManager;
        if (owner == null || villages == null) return trade.cost;
        return villages.getHirePrice(level.m_7654_(), owner, noble, trade);
    }

    public static ResourceLocation getEntityId(AbstractRecruitEntity recruit) {
        return EntityType.m_20613_(recruit.m_6095_());
    }

    /** No limit on an owner's units is configured, so an owner can always take one more. */
    public static boolean canOwnerTakeUnit(UUID owner, @Nullable String faction) {
        return true;
    }

    /** Whether hiring from the noble needs a villager and none is free for the owner. */
    public static boolean lacksVillager(ServerLevel level, VillagerNobleEntity noble, UUID owner) {
        return RecruitsServerConfig.NobleVillagerNeedsVillagers.get() && pickVillager(level, noble, owner) == null;
    }

    /** The jobless villager that would become the hired unit, or null. */
    @Nullable
    public static Villager pickVillager(ServerLevel level, VillagerNobleEntity noble, @Nullable UUID owner) {
        RecruitsVillageManager villages = VillageEvents.villageManager;
        return villages == null ? null : villages.pickVillagerForHire(level, noble, owner);
    }

    /**
     * Creates (does not spawn) a unit of the type at the noble. When villagers are needed, a jobless
     * villager turns into the unit and leaves the world; null when there is none.
     */
    @Nullable
    public static AbstractRecruitEntity createFromNoble(ServerLevel level, VillagerNobleEntity noble, EntityType<?> type, UUID owner) {
        if (!(type.m_20615_(level) instanceof AbstractRecruitEntity unit)) return null;
        Villager villager = null;
        if (RecruitsServerConfig.NobleVillagerNeedsVillagers.get()) {
            villager = pickVillager(level, noble, owner);
            if (villager == null) return null;
        }
        unit.m_20359_(villager != null ? villager : noble);
        unit.initSpawn();
        if (villager != null) {
            AbstractRecruitEntity.applyVariantFromVillager(unit, villager);
            villager.m_146870_();
        }
        return unit;
    }

    /** The unit now belongs to the owner and, with a faction, to the faction's team. */
    public static void hireForOwner(ServerLevel level, AbstractRecruitEntity unit, UUID owner, String ownerName, @Nullable String faction) {
        unit.setOwnerUUID(owner);
        if (unit instanceof ICompanion companion) companion.setOwnerName(ownerName);
        PlayerTeam team = faction == null ? null : level.m_6188_().m_83489_(faction);
        if (team != null) level.m_6188_().m_6546_(unit.m_20149_(), team);
        unit.m_21530_();
    }

    public static int getReputation(ServerLevel level, UUID owner, VillagerNobleEntity noble) {
        RecruitsVillageManager villages = VillageEvents.villageManager;
        return villages == null ? 0 : villages.getReputationAt(level.m_7654_(), owner, noble);
    }
}
