/*
 * Prices a building from its material counts and rejects builds that use blocked materials, with
 * both price and block rules read from server config entries of the form "namespace:item", or "#"
 * plus a tag id, with prices written as "key=price". calculate first asks findBlocked, which asks
 * isBlocked per item, and then sums getPricePerStack per item. Both lookups first re-parse their
 * config list into the static maps and sets below, but only when the list differs from the copy
 * kept from the last parse, so edits to the config take effect on the next lookup.
 */
package com.ixtavel.workers.world;

import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.config.WorkersServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BuildingPrice {

    /**
     * Copy of the price list last parsed, compared with equals so the maps are rebuilt only after
     * the config changes.
     */
    private static List<String> lastPriceConfig;
    private static final Map<Item, Double> ITEM_PRICES = new HashMap<>();
    /**
     * Kept in insertion order so that when an item matches several priced tags, the tag listed
     * first in the config sets its price.
     */
    private static final Map<TagKey<Item>, Double> TAG_PRICES = new LinkedHashMap<>();

    private static List<String> lastBlockedConfig;
    private static final Set<Item> BLOCKED_ITEMS = new HashSet<>();
    private static final Set<TagKey<Item>> BLOCKED_TAGS = new HashSet<>();

    /**
     * Returns -1 when any material is blocked, and 0 when the counts sum to zero, in which case
     * the base price is not added. For example, 128 blocks priced 2.0 per stack with a size price
     * of 1.0 give 128*1/64 + 128*2/64 = 6, so the result is the base price plus 6.
     */
    public static int calculate(Map<Item, Integer> materials) {
        if (findBlocked(materials) != null) return -1;

        int totalBlocks = 0;
        double materialCost = 0.0;
        for (Map.Entry<Item, Integer> entry : materials.entrySet()) {
            int amount = entry.getValue();
            totalBlocks += amount;
            materialCost += amount * getPricePerStack(entry.getKey()) / 64.0;
        }
        if (totalBlocks == 0) return 0;

        double costPerStack = (totalBlocks * WorkersServerConfig.BuildingSizePrice.get()) / 64.0;
        // Fractions are rounded up only once, on the sum, so many small stacks cost no more than
        // one merged stack.
        int mercenaryCost = (int) Math.ceil(costPerStack + materialCost);
        return WorkersServerConfig.BuildingBasePrice.get() + mercenaryCost;
    }

    /**
     * Returns the first blocked item that the map's iteration order reaches, or null when none is
     * blocked.
     */
    @Nullable
    public static Item findBlocked(Map<Item, Integer> materials) {
        for (Item item : materials.keySet()) {
            if (isBlocked(item)) return item;
        }
        return null;
    }

    public static boolean isBlocked(Item item) {
        reloadBlocked();
        if (BLOCKED_ITEMS.contains(item)) return true;
        // Tags can only be tested on a stack, so a one-item stack stands in for the item.
        ItemStack stack = new ItemStack(item);
        for (TagKey<Item> tag : BLOCKED_TAGS) {
            if (stack.m_204117_(tag)) return true;
        }
        return false;
    }

    /**
     * Price for 64 of the item. An exact item entry wins over tags, a matching tag wins over the
     * configured default, and the currency item never costs less than 64 per stack.
     */
    public static double getPricePerStack(Item item) {
        reloadPrices();
        Double price = ITEM_PRICES.get(item);
        if (price == null) {
            ItemStack stack = new ItemStack(item);
            for (Map.Entry<TagKey<Item>, Double> entry : TAG_PRICES.entrySet()) {
                if (stack.m_204117_(entry.getKey())) {
                    price = entry.getValue();
                    break;
                }
            }
        }
        if (price == null) price = WorkersServerConfig.BuildingDefaultMaterialPrice.get();
        if (item == FactionEvents.getCurrency().m_41720_())
            price = Math.max(price.doubleValue(), 64.0);

        return price;
    }

    @SuppressWarnings("unchecked")
    private static void reloadPrices() {
        List<String> current = (List<String>) WorkersServerConfig.BuildingMaterialPrices.get();
        if (current.equals(lastPriceConfig)) return;
        lastPriceConfig = new ArrayList<>(current);

        ITEM_PRICES.clear();
        TAG_PRICES.clear();
        for (String entry : current) {
            // An entry with no "=" or with more than one is logged and skipped.
            String[] parts = entry.split("=");
            if (parts.length != 2) {
                WorkersMain.LOGGER.warn("Workers: invalid BuildingMaterialPrices entry: {}", entry);
                continue;
            }
            double price;
            try {
                price = Double.parseDouble(parts[1].trim());
            } catch (NumberFormatException e) {
                WorkersMain.LOGGER.warn("Workers: invalid price in BuildingMaterialPrices entry: {}", entry);
                continue;
            }

            String key = parts[0].trim();
            if (key.startsWith("#")) {
                TagKey<Item> tag = parseTag(key);
                // putIfAbsent keeps the first entry when a key is listed twice.
                if (tag != null) TAG_PRICES.putIfAbsent(tag, price);
            } else {
                Item item = parseItem(key);
                if (item != null) ITEM_PRICES.putIfAbsent(item, price);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void reloadBlocked() {
        List<String> current = (List<String>) WorkersServerConfig.BuildingBlockedMaterials.get();
        if (current.equals(lastBlockedConfig)) return;
        lastBlockedConfig = new ArrayList<>(current);

        BLOCKED_ITEMS.clear();
        BLOCKED_TAGS.clear();
        for (String entry : current) {
            String key = entry.trim();
            if (key.startsWith("#")) {
                TagKey<Item> tag = parseTag(key);
                if (tag != null) BLOCKED_TAGS.add(tag);
            } else {
                Item item = parseItem(key);
                if (item != null) BLOCKED_ITEMS.add(item);
            }
        }
    }

    @Nullable
    private static TagKey<Item> parseTag(String key) {
        ResourceLocation location = ResourceLocation.m_135820_(key.substring(1));
        if (location == null) {
            WorkersMain.LOGGER.warn("Workers: invalid item tag in building config: {}", key);
            return null;
        }
        return TagKey.m_203882_(Registries.f_256913_, location);
    }

    @Nullable
    private static Item parseItem(String key) {
        ResourceLocation loc = ResourceLocation.m_135820_(key);
        // Unknown or unparsable item ids are dropped without a warning, unlike bad tags.
        if (loc == null || !BuiltInRegistries.f_257033_.m_7804_(loc)) return null;
        Item item = BuiltInRegistries.f_257033_.m_7745_(loc);
        return item == Items.f_41852_ ? null : item;
    }
}
