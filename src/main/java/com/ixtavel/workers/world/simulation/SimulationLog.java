/*
 * Writes simulation messages to the mod logger, with a fixed prefix, only when the SimulationLog
 * server config toggle is on, and formats item quantities for those messages.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.config.WorkersServerConfig;

import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Logging for the simulation, gated behind {@link WorkersServerConfig#SimulationLog}.
 */
public final class SimulationLog {

    private static final String PREFIX = "[Workers-Sim] ";

    private SimulationLog() {
    }

    public static boolean enabled() {
        // The config value is read on every call rather than cached.
        return WorkersServerConfig.SimulationLog.get();
    }

    /** Logs at info level when the toggle is on. */
    public static void info(String message, Object... args) {
        // The prefix is prepended to the format string, and the logger fills its placeholders from
        // args.
        if (enabled()) WorkersMain.LOGGER.info(PREFIX + message, args);
    }

    /** Renders an item→quantity map as {@code minecraft:wheat x3, minecraft:carrot x-1}. */
    public static String items(Map<Item, Integer> items) {
        // Returns "-" both for an empty map and for one whose entries are all zero.
        if (items.isEmpty()) return "-";
        StringJoiner joiner = new StringJoiner(", ");
        for (Map.Entry<Item, Integer> entry : items.entrySet()) {
            // Zero quantities are skipped, while negative ones are printed, as in "x-1".
            if (entry.getValue() != 0) {
                joiner.add(SimulationStep.id(entry.getKey()) + " x" + entry.getValue());
            }
        }
        return joiner.length() == 0 ? "-" : joiner.toString();
    }

    /** Renders stacks the same way. */
    public static String stacks(Iterable<ItemStack> stacks) {
        StringJoiner joiner = new StringJoiner(", ");
        for (ItemStack stack : stacks) {
            // Stacks that m_41619_ flags are left out, and an all-skipped input yields "-".
            if (!stack.m_41619_()) {
                joiner.add(SimulationStep.id(stack.m_41720_()) + " x" + stack.m_41613_());
            }
        }
        return joiner.length() == 0 ? "-" : joiner.toString();
    }
}
