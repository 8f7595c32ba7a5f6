package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.world.RecruitsVillageManager;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * A villager elected noble of its village: it offers units for hire and stands at its anchor in the
 * village.
 */
public class VillagerNobleEntity extends AbstractRecruitEntity {

    @Nullable
    private UUID villageId;
    private int villageSlot = -1;
    private String traderType = "";
    @Nullable
    private BlockPos homeBed;
    private final CompoundTag tradeUses = new CompoundTag();

    public VillagerNobleEntity(EntityType<? extends VillagerNobleEntity> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22277_, 32D);
    }

    @Nullable
    public UUID getVillageId() {
        return this.villageId;
    }

    public int getVillageSlot() {
        return this.villageSlot;
    }

    public void setVillage(@Nullable UUID villageId, int slot) {
        this.villageId = villageId;
        this.villageSlot = slot;
    }

    public String getTraderType() {
        return this.traderType;
    }

    public void setTraderType(String traderType) {
        this.traderType = traderType == null ? "" : traderType;
    }

    @Nullable
    public BlockPos getHomeBed() {
        return this.homeBed;
    }

    public void setHomeBed(@Nullable BlockPos bed) {
        this.homeBed = bed;
    }

    /** The noble goes to its anchor and holds there. */
    public void goToAnchor(Vec3 anchor) {
        this.setHoldPos(anchor);
        this.setFollowState(3);
    }

    /** The team whose embargoes bar trading with this noble, or null without a team. */
    @Nullable
    public String getEmbargoTeamID() {
        return this.m_5647_() != null ? this.m_5647_().m_5758_() : null;
    }

    /** A player's right-click sends him the village's info and opens the noble's screen on his client. */
    @Override
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer serverPlayer && VillageEvents.villageManager != null) {
            VillageEvents.villageManager.sendInfo(serverPlayer, this, true);
            return InteractionResult.SUCCESS;
        }
        return super.m_6071_(player, hand);
    }

    /** A loaded noble keeps its village entry and link current, re-linked after a merge, as the villagers' check runs. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_() instanceof ServerLevel level && this.m_6084_() && VillageEvents.villageManager != null
                && this.f_19797_ % RecruitsVillageManager.VILLAGER_CHECK_INTERVAL == 1)
            VillageEvents.villageManager.ensureNoble(level, this);
    }

    /** A dead noble leaves its slot and bed, and the village waits before it elects the next. */
    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (this.m_9236_() instanceof ServerLevel level && VillageEvents.villageManager != null)
            VillageEvents.villageManager.onNobleRemoved(level, this, true);
    }

    /** Counts a hire of the trade's unit. */
    public void doTrade(ResourceLocation trade, int reputation) {
        String key = trade.toString();
        this.tradeUses.m_128405_(key, this.tradeUses.m_128451_(key) + 1);
    }

    @Override
    public void m_7380_(@NotNull CompoundTag nbt) {
        super.m_7380_(nbt);
        if (this.villageId != null) nbt.m_128362_("VillageId", this.villageId);
        nbt.m_128405_("VillageSlot", this.villageSlot);
        nbt.m_128359_("TraderType", this.traderType);
        if (this.homeBed != null) nbt.m_128365_("HomeBed", NbtUtils.m_129224_(this.homeBed));
        nbt.m_128365_("TradeUses", this.tradeUses.m_6426_());
    }

    @Override
    public void m_7378_(@NotNull CompoundTag nbt) {
        super.m_7378_(nbt);
        this.villageId = nbt.m_128403_("VillageId") ? nbt.m_128342_("VillageId") : null;
        this.villageSlot = nbt.m_128441_("VillageSlot") ? nbt.m_128451_("VillageSlot") : -1;
        this.traderType = nbt.m_128461_("TraderType");
        this.homeBed = nbt.m_128441_("HomeBed") ? NbtUtils.m_129239_(nbt.m_128469_("HomeBed")) : null;
        CompoundTag uses = nbt.m_128469_("TradeUses");
        for (String key : uses.m_128431_()) this.tradeUses.m_128405_(key, uses.m_128451_(key));
    }
}
