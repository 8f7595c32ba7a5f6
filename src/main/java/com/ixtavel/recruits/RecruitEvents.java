/*
 * Creates four managers once the server has started, loading the travel and companion managers
 * from a server level, and drops all of them on stop. While they exist, the end of each server
 * tick advances the simulated travel, and a logging-in player receives the groups. Chunk loads and
 * unloads are also reported to the travel manager as moves across the full-chunk boundary. Every
 * handler checks its manager for null, so events before start or after stop are ignored.
 */
package com.ixtavel.recruits;

import com.ixtavel.recruits.world.RecruitsCompanionManager;
import com.ixtavel.recruits.world.RecruitsGroupsManager;
import com.ixtavel.recruits.world.RecruitsPlayerUnitManager;
import com.ixtavel.recruits.world.SimulatedTravelManager;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Holds the travel, companion, group and unit managers while a server runs; null before start and after stop. */
public class RecruitEvents {

    /** Ticket level of a full chunk; any higher level lies out of the loaded range. */
    private static final int FULL_LEVEL = 33;

    @Nullable
    public static SimulatedTravelManager simulatedTravelManager;
    @Nullable
    public static RecruitsCompanionManager recruitsCompanionManager;
    @Nullable
    public static RecruitsGroupsManager recruitsGroupsManager;
    @Nullable
    public static RecruitsPlayerUnitManager recruitsPlayerUnitManager;

    /**
     * This runs on started rather than starting, so handlers called between those two events find
     * these fields still null.
     */
    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        simulatedTravelManager = new SimulatedTravelManager();
        simulatedTravelManager.load(overworld);
        recruitsCompanionManager = new RecruitsCompanionManager();
        recruitsCompanionManager.load(overworld);
        recruitsGroupsManager = new RecruitsGroupsManager();
        // The groups and unit managers start empty and are not loaded here.
        recruitsPlayerUnitManager = new RecruitsPlayerUnitManager();
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts; without this check the tick event's two phases would advance
        // travel twice per server tick.
        if (event.phase == TickEvent.Phase.END && simulatedTravelManager != null) simulatedTravelManager.tick(event.getServer());
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (recruitsGroupsManager != null && event.getEntity() instanceof ServerPlayer player)
            recruitsGroupsManager.broadCastGroupsToPlayer(player);
    }

    /** A chunk leaves the loaded range: travellers in it are taken out of the world. */
    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        // An unload is reported as a move from FULL_LEVEL (33) to 34, out of the loaded range,
        // without asking the chunk system for the chunk's real ticket level.
        if (simulatedTravelManager != null && event.getLevel() instanceof ServerLevel level)
            simulatedTravelManager.onChunkLevelChanged(level, event.getChunk().m_7697_().m_45588_(), FULL_LEVEL, FULL_LEVEL + 1);
    }

    /** A chunk enters the loaded range again. */
    @SubscribeEvent
    public void onChunkLoad(ChunkEvent.Load event) {
        // The reverse move, from 34 to 33, reports that the chunk is back in the loaded range.
        if (simulatedTravelManager != null && event.getLevel() instanceof ServerLevel level)
            simulatedTravelManager.onChunkLevelChanged(level, event.getChunk().m_7697_().m_45588_(), FULL_LEVEL + 1, FULL_LEVEL);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // Nothing is saved here; the references are only dropped.
        simulatedTravelManager = null;
        recruitsCompanionManager = null;
        recruitsGroupsManager = null;
        recruitsPlayerUnitManager = null;
    }
}
