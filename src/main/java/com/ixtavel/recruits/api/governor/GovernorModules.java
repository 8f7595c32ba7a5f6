package com.ixtavel.recruits.api.governor;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The registry of governor modules. Registering an already registered module
 * id is ignored with a warning.
 */
public final class GovernorModules {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Copy-on-write list: modules can register during forEach, and that loop keeps running over
     * the list as it was when it started.
     */
    private static final List<IGovernorModule> MODULES = new CopyOnWriteArrayList<>();

    private GovernorModules() {
    }

    public static void register(IGovernorModule module) {
        // Duplicates are detected by id equality. The first registration wins.
        for (IGovernorModule known : MODULES) {
            if (known.id().equals(module.id())) {
                LOGGER.warn("Governor module {} is already registered", module.id());
                return;
            }
        }
        MODULES.add(module);
        LOGGER.info("Governor module registered: {}", module.id());
    }

    /** The live, current module list. */
    public static List<IGovernorModule> getAll() {
        // Read-only view: callers cannot add or remove, but later registrations show through.
        return Collections.unmodifiableList(MODULES);
    }

    public static boolean isEmpty() {
        return MODULES.isEmpty();
    }

    public static boolean has(ResourceLocation id) {
        for (IGovernorModule module : MODULES) {
            if (module.id().equals(id)) return true;
        }
        return false;
    }

    /** Run a hook over every module, isolating failures so one broken module cannot stop the others. */
    public static void forEach(String hook, Consumer<IGovernorModule> call) {
        for (IGovernorModule module : MODULES) {
            // Only Exceptions are caught. An Error from a module still ends the loop.
            try {
                call.accept(module);
            } catch (Exception e) {
                LOGGER.error("Governor module {} failed in {}", module.id(), hook, e);
            }
        }
    }
}
