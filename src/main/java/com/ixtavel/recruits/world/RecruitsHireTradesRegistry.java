package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** The trader types a noble can have, each with the units it offers and the level of each offer. */
public class RecruitsHireTradesRegistry {

    private static final Map<String, Map<ResourceLocation, Integer>> TRADES = new LinkedHashMap<>();

    /** A trader type offers a unit from the given level on. */
    public static void register(String traderType, ResourceLocation unit, int level) {
        TRADES.computeIfAbsent(traderType, k -> new LinkedHashMap<>()).put(unit, level);
    }

    public static List<String> getAllTraderTypes() {
        return new ArrayList<>(TRADES.keySet());
    }

    /** The level at which the trader type offers the unit; 0 when it does not. */
    public static int getOfferLevel(String traderType, ResourceLocation unit) {
        Map<ResourceLocation, Integer> trades = TRADES.get(traderType);
        return trades == null ? 0 : trades.getOrDefault(unit, 0);
    }

    public static int getTradeLevel(String traderType, ResourceLocation unit) {
        return getOfferLevel(traderType, unit);
    }
}
