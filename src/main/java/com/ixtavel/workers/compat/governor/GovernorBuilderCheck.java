/*
 * Runs at the end of each overworld server tick and spreads the governed claims over INTERVAL
 * ticks, so each claim is checked once per cycle on its own tick. Claims without a context or not
 * loaded are skipped.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorManager;

import java.util.ArrayList;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Periodically checks each governed, loaded claim: runs the governor walk check and lets the
 * builders take new builds when they have room.
 */
public class GovernorBuilderCheck {

    /**
     * Ticks per cycle; at 20 ticks a second this is ten seconds.
     */
    private static final int INTERVAL = 200;

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (level.m_46472_() != Level.f_46428_) return;

        GovernorManager manager = GovernorManager.get();
        if (manager == null) return;

        long now = level.m_46467_();
        // The manager's claims are copied first, so changes to that collection during the walk
        // check or build updates do not disturb the loop.
        for (ClaimGovernorData data : new ArrayList<>(manager.getAll())) {
            if (!data.hasGovernor()) continue;
            // The claim's hash offsets its turn, and floorMod keeps the result non-negative for
            // negative hashes, e.g. time 150 with hash -150 gives 0, so that claim runs then.
            if (Math.floorMod(now + data.getClaimId().hashCode(), INTERVAL) != 0) continue;

            GovernorContext ctx = GovernorAccess.forClaim(level, data.getClaimId(), WorkersGovernorModule.ID);
            if (ctx == null || !ctx.isLoaded()) continue;

            GovernorWalk.check(ctx);
            if (GovernorProduction.buildersHaveRoom(ctx.getModuleData())) GovernorProduction.updateBuilds(ctx);
        }
    }
}
