/*
 * Keeps a static list of gate hooks and asks each one, in registration order, to close gates
 * around a gateway, adding up the counts they return.
 */
package com.ixtavel.recruits.api.governor;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Lets external gate implementations close gates that belong to a claim.
 */
public final class GateHooks {

    /**
     * A copy-on-write list lets register run while close is iterating, because each loop walks a
     * snapshot of the list.
     */
    private static final List<IGateHook> HOOKS = new CopyOnWriteArrayList<>();

    private GateHooks() {
    }

    /** Closes gates around the gateway. Return how many gates were closed. */
    @FunctionalInterface
    public interface IGateHook {
        int close(ServerLevel level, RecruitsClaim claim, BlockPos gatewayCenter, int radius);
    }

    public static void register(IGateHook hook) {
        // A null hook is silently skipped, so close never has to check for null.
        if (hook != null) HOOKS.add(hook);
    }

    public static int close(ServerLevel level, RecruitsClaim claim, BlockPos gatewayCenter, int radius) {
        int closed = 0;
        for (IGateHook hook : HOOKS) {
            // A hook that throws is logged and adds nothing, and the remaining hooks still run.
            // For example, hooks returning 2, throwing, then returning 1 give a total of 3.
            try {
                closed += hook.close(level, claim, gatewayCenter, radius);
            } catch (Exception e) {
                Main.LOGGER.error("Gate hook failed", e);
            }
        }
        return closed;
    }
}
