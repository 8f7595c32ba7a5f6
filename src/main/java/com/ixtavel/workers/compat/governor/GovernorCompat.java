/*
 * Guards every Governor entry point behind a cached check that the recruits mod is loaded and its
 * API class can be found. init registers the production module, and the packet and template
 * handlers forward to GovernorProductionPackets. When the API is absent, init only logs and the
 * handlers drop their input without a reply. Keeping the API references in other classes means
 * they are loaded only after this check passes.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.WorkersMain;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Soft dependency on Recruits. References to the Governor API live in other classes, which are
 * only used after the {@link #isApiPresent()} check.
 */
public final class GovernorCompat {

    private static final String API_CLASS = "com.ixtavel.recruits.api.governor.GovernorAccess";
    /**
     * Null until the first isApiPresent call, then holds the cached answer for all later calls.
     */
    private static Boolean apiPresent;

    private GovernorCompat() {
    }

    public static boolean isApiPresent() {
        if (apiPresent == null) {
            boolean present = false;
            // RT is declared further down, but as a constant string it already holds its value
            // here.
            if (ModList.get().isLoaded(RT)) {
                try {
                    // The class is looked up without initialising it, so only its presence is
                    // tested; a LinkageError counts as absent, as a missing class does.
                    Class.forName(API_CLASS, false, GovernorCompat.class.getClassLoader());
                    present = true;
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // Recruits API not available
                }
            }
            apiPresent = present;
        }
        return apiPresent;
    }

    private static final String RT = "recruits";

    /** Registers the Governor production module, only with the API present. */
    public static void init() {
        // Without the API the module is never registered, so none of the governor event handlers
        // run.
        if (!isApiPresent()) {
            WorkersMain.LOGGER.info("[Workers] Recruits without Governor API, the Governor production module is off");
            return;
        }
        WorkersGovernorModule.register();
    }

    /** Forwards a production packet to the governor handler when the API is present. */
    public static void handlePacket(ServerPlayer player, UUID claim, int action, String arg) {
        if (!isApiPresent()) return;
        GovernorProductionPackets.handle(player, claim, action, arg);
    }

    /** Forwards an uploaded template to the governor handler when the API is present. */
    public static void handleTemplate(ServerPlayer player, UUID claim, String type, String path, CompoundTag nbt) {
        if (!isApiPresent()) return;
        GovernorProductionPackets.uploadTemplate(player, claim, type, path, nbt);
    }
}
