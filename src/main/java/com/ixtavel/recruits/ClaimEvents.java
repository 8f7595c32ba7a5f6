package com.ixtavel.recruits;

import com.ixtavel.recruits.world.RecruitsClaimManager;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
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
    public void onServerStopped(ServerStoppedEvent event) {
        recruitsClaimManager = null;
    }
}
