package com.ixtavel.recruits;

import com.ixtavel.recruits.util.ClaimUtil;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsClaimManager;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Holds the claim manager while a server runs; null before start and after stop. */
public class ClaimEvents {

    @Nullable
    public static RecruitsClaimManager recruitsClaimManager;

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        recruitsClaimManager = RecruitsClaimManager.get(event.getServer().m_129783_());
    }

    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save event) {
        // Claims are changed in place (chunks, siege state), so the data is written at every save
        // of the overworld.
        if (recruitsClaimManager != null && event.getLevel() instanceof ServerLevel level
                && level == level.m_7654_().m_129783_()) recruitsClaimManager.m_77762_();
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (recruitsClaimManager != null && event.getEntity() instanceof ServerPlayer player)
            recruitsClaimManager.broadcastClaimsToPlayer(player);
    }

    /** A claim removed or conquered changed in place: every client gets the claims again. */
    @SubscribeEvent
    public void onClaimRemoved(ClaimEvent.Removed event) {
        if (recruitsClaimManager != null) recruitsClaimManager.broadcastClaimsToAll();
    }

    @SubscribeEvent
    public void onSiegeSuccess(SiegeEvent.Success event) {
        if (recruitsClaimManager != null) recruitsClaimManager.broadcastClaimsToAll();
    }

    /** The claim's villagers that have a home bed in this level go there, as at the sound of the bell. */
    public static void sendVillagersHome(ServerLevel level, RecruitsClaim claim) {
        for (LivingEntity entity : ClaimUtil.getLivingEntitiesInClaim(level, claim, e -> e instanceof Villager && e.m_6084_())) {
            ((Villager) entity).m_6274_().m_21952_(MemoryModuleType.f_26359_)
                    .filter(home -> home.m_122640_().equals(level.m_46472_()))
                    .ifPresent(home -> ((Villager) entity).m_21573_().m_26519_(home.m_122646_().m_123341_() + 0.5D,
                            home.m_122646_().m_123342_(), home.m_122646_().m_123343_() + 0.5D, 0.6D));
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        recruitsClaimManager = null;
    }
}
