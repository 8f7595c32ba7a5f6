/*
 * Builds a static price table by sampling every villager and wandering trader trade listing, then
 * derives a value in a chosen currency for each traded item, and for craftable or smeltable items
 * by walking recipes. build runs the steps in a fixed order: sample offers, pick the currency as
 * the most common item in those offers, record each offer as a buy or sell rate, then compute
 * values. PRICES, VALUES and currency are shared static state that the getters read. Entry carries
 * one item's rate ranges and can be written to and read from a FriendlyByteBuf.
 */
package com.ixtavel.workers.world;

import com.ixtavel.workers.WorkersMain;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerPriceTable {

    /**
     * Number of times each listing is asked for an offer, so randomized trades contribute a range
     * of rates instead of one.
     */
    private static final int SAMPLES = 8;
    /**
     * A single sample slower than this, in milliseconds, stops further sampling of that listing.
     */
    private static final long SLOW_LISTING_MS = 50;
    /**
     * Multiplier applied to a recipe's ingredient cost, so a crafted item is worth slightly more
     * than its inputs.
     */
    private static final double CRAFT_MARKUP = 1.1;
    /**
     * Upper bound on recipe relaxation passes; each pass can pass values one recipe step further.
     */
    private static final int VALUE_PASSES = 8;

    private static final Map<Item, Entry> PRICES = new HashMap<>();
    private static final Map<Item, Double> VALUES = new HashMap<>();
    private static Item currency = Items.EMERALD;

    /**
     * One sampled offer plus the translation-key style name of whoever offered it.
     */
    private record Sample(MerchantOffer offer, String trader) {}

    /**
     * PRICES is cleared here and VALUES inside computeValues, so calling build again replaces the
     * table. The currency must be chosen before any offer is recorded, because addOffer classifies
     * each offer by whether its cost or result is the currency.
     */
    public static void build(ServerLevel level) {
        PRICES.clear();
        Villager dummy = new Villager(EntityType.VILLAGER, level);
        // A fixed seed makes the sampled offers, and so the whole table, repeat from one build to
        // the next.
        RandomSource random = RandomSource.create(42L);
        List<Sample> samples = new ArrayList<>();

        for (Map.Entry<VillagerProfession, Int2ObjectMap<VillagerTrades.ItemListing[]>> profession : VillagerTrades.TRADES.entrySet()) {
            ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(profession.getKey());
            if (professionId == null) continue;
            String trader = "entity." + professionId.getNamespace() + ".villager." + professionId.getPath();
            // The dummy takes each profession in turn so that listings which read the villager's
            // data see the profession they belong to.
            dummy.setVillagerData(dummy.getVillagerData().setProfession(profession.getKey()));
            for (VillagerTrades.ItemListing[] level0 : profession.getValue().values()) {
                addListings(level0, dummy, random, trader, samples);
            }
        }
        for (VillagerTrades.ItemListing[] wild : VillagerTrades.WANDERING_TRADER_TRADES.values()) {
            addListings(wild, dummy, random, "entity.minecraft.wandering_trader", samples);
        }

        currency = findCurrency(samples);

        for (Sample sample : samples) {
            addOffer(sample.offer(), sample.trader());
        }

        computeValues(level);

        WorkersMain.LOGGER.info("Workers: villager price table built with {} items, currency {}, {} items with a value", PRICES.size(), BuiltInRegistries.ITEM.getKey(currency), VALUES.size());
    }

    /**
     * Asks each listing for up to SAMPLES offers and keeps those with a non-empty first cost and
     * result. An exception stops sampling that listing, without affecting the others.
     */
    private static void addListings(VillagerTrades.ItemListing[] listings, Villager dummy, RandomSource random, String trader, List<Sample> samples) {
        if (listings == null) {
            return;
        }
        for (VillagerTrades.ItemListing listing : listings) {
            if (listing == null || searchesWorld(listing)) {
                continue;
            }
            for (int i = 0; i < SAMPLES; i++) {
                long start = System.nanoTime();
                MerchantOffer offer;
                try {
                    offer = listing.getOffer(dummy, random);
                } catch (Exception e) {
                    break;
                }
                if (offer != null && !offer.getBaseCostA().isEmpty() && !offer.getResult().isEmpty()) {
                    samples.add(new Sample(offer, trader));
                }
                long elapsed = (System.nanoTime() - start) / 1_000_000L;
                if (elapsed > SLOW_LISTING_MS) {
                    WorkersMain.LOGGER.warn("Workers: villager trade {} took {} ms, not sampled again for the price table", listing.getClass().getName(), elapsed);
                    break;
                }
            }
        }
    }

    // Trades that search the world (explorer maps and the like) are skipped, identified by class name.
    private static boolean searchesWorld(VillagerTrades.ItemListing listing) {
        String full = listing.getClass().getName().toLowerCase(Locale.ROOT);
        String simple = listing.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return simple.contains("map") || simple.contains("explorer") || simple.contains("structure")
                || full.contains("adventurer") || full.contains("locator");
    }

    /**
     * Counts each item once per offer it appears in, as cost or result, and returns the most
     * frequent one. Emerald starts as the best with its own count and a strict comparison is
     * needed to replace it, so it wins ties; air is never chosen.
     */
    private static Item findCurrency(List<Sample> samples) {
        Map<Item, Integer> counts = new HashMap<>();
        for (Sample sample : samples) {
            Item cost = sample.offer().getBaseCostA().getItem();
            Item result = sample.offer().getResult().getItem();
            counts.merge(cost, 1, Integer::sum);
            if (result != cost) {
                counts.merge(result, 1, Integer::sum);
            }
        }
        Item best = Items.EMERALD;
        int bestCount = counts.getOrDefault(Items.EMERALD, 0);
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount && entry.getKey() != Items.AIR) {
                best = entry.getKey();
                bestCount = entry.getValue();
            }
        }
        return best;
    }

    /**
     * Only offers with the currency on exactly one side are recorded; both rates are currency per
     * item. Example: 20 wheat for 1 emerald gives a buy rate of 1 / 20 = 0.05; 1 emerald for 4
     * bread gives a sell rate of 1 / 4 = 0.25. The second cost only matters on the sell side, kept
     * as the extra item.
     */
    private static void addOffer(MerchantOffer offer, String trader) {
        ItemStack costA = offer.getBaseCostA();
        ItemStack costB = offer.getCostB();
        ItemStack result = offer.getResult();
        if (result.is(currency) && !costA.is(currency)) {
            PRICES.computeIfAbsent(costA.getItem(), item -> new Entry()).addBuy((double) result.getCount() / costA.getCount(), trader);
        } else if (costA.is(currency) && !result.is(currency)) {
            PRICES.computeIfAbsent(result.getItem(), item -> new Entry()).addSell((double) costA.getCount() / result.getCount(), costB, trader);
        }
    }

    /**
     * Seeds VALUES with each traded item's mean rate and the currency at exactly 1.0, then
     * repeatedly prices recipe outputs from their ingredients. A recipe is only priced once all
     * its ingredients have values, so chains such as ore to ingot to tool fill in over several
     * passes.
     */
    private static void computeValues(ServerLevel level) {
        VALUES.clear();
        for (Map.Entry<Item, Entry> entry : PRICES.entrySet()) {
            double mean = entry.getValue().getMeanValue();
            if (mean > 0) {
                VALUES.put(entry.getKey(), mean);
            }
        }
        VALUES.put(currency, 1.0);

        RegistryAccess access = level.registryAccess();
        RecipeManager recipeManager = level.getRecipeManager();
        List<Recipe<?>> recipes = new ArrayList<>();
        recipes.addAll(recipeManager.getAllRecipesFor(RecipeType.CRAFTING));
        recipes.addAll(recipeManager.getAllRecipesFor(RecipeType.SMELTING));

        for (int pass = 0; pass < VALUE_PASSES; pass++) {
            boolean changed = false;
            for (Recipe<?> recipe : recipes) {
                ItemStack result;
                try {
                    result = recipe.getResultItem(access);
                } catch (Exception e) {
                    continue;
                }
                if (result.isEmpty() || result.is(currency)) {
                    continue;
                }
                // already priced by a villager trade
                Entry villagerEntry = PRICES.get(result.getItem());
                // Items with a villager price keep it; recipes only fill in items trade left
                // without one.
                if (villagerEntry != null && villagerEntry.getMeanValue() > 0) {
                    continue;
                }
                double ingredientValue = getIngredientCost(recipe.getIngredients());
                if (ingredientValue <= 0) {
                    continue;
                }
                // Example: three ingredients worth 0.05 each and one output give 0.15 / 1 * 1.1 =
                // 0.165.
                double value = ingredientValue / result.getCount() * CRAFT_MARKUP;
                Double current = VALUES.get(result.getItem());
                // Only a cheaper route replaces an existing value, and the small tolerance keeps
                // floating-point noise from counting as a change and running every pass.
                if (current == null || value < current - 1.0E-4) {
                    VALUES.put(result.getItem(), value);
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
    }

    /**
     * Sums the cheapest known value among each ingredient's alternatives. Empty slots, such as
     * gaps in a shaped recipe, are skipped; any ingredient with no valued alternative makes the
     * whole recipe unpriceable (-1), as does a recipe with only empty slots.
     */
    private static double getIngredientCost(NonNullList<Ingredient> ingredients) {
        double total = 0.0;
        boolean any = false;
        for (Ingredient ingredient : ingredients) {
            if (ingredient.isEmpty()) {
                continue;
            }
            double cheapest = -1.0;
            for (ItemStack stack : ingredient.getItems()) {
                Double value = VALUES.get(stack.getItem());
                if (value != null && (cheapest < 0 || value < cheapest)) {
                    cheapest = value;
                }
            }
            if (cheapest < 0) {
                return -1.0;
            }
            total += cheapest;
            any = true;
        }
        return any ? total : -1.0;
    }

    /**
     * Returns -1 for items without a value, which callers treat as "no value".
     */
    public static double getValue(Item item) {
        Double value = VALUES.get(item);
        return value == null ? -1.0 : value;
    }

    // whole-number lot of items for a whole-number price, null when the item has no value
    @Nullable
    public static Lot getLot(Item item) {
        double value = getValue(item);
        if (value <= 0) {
            return null;
        }
        // Values of one or more round to a price for a single item, e.g. 2.6 gives one item for 3.
        // Smaller values give a batch for one currency, e.g. 0.05 gives 20 items for 1.
        if (value >= 1.0) {
            return new Lot(1, (int) Math.round(value));
        }
        return new Lot(Math.max(1, (int) Math.round(1.0 / value)), 1);
    }

    public record Lot(int items, int price) {}

    /**
     * Returns the live map, so callers see later rebuilds and can change its contents.
     */
    public static Map<Item, Entry> getPrices() {
        return PRICES;
    }

    @Nullable
    public static Entry get(Item item) {
        return PRICES.get(item);
    }

    public static Item getCurrency() {
        return currency;
    }

    public static ItemStack getCurrencyStack() {
        return new ItemStack(currency);
    }

    // falls back to emeralds for null or air
    public static void setCurrency(Item item) {
        currency = item == null || item == Items.AIR ? Items.EMERALD : item;
    }

    // display text for a number of items and their price in currency
    public record Rate(String items, String price) {}

    // display rate of an entry, null when no trade is known
    @Nullable
    public static Rate getRate(@Nullable Entry entry, boolean villagerSells) {
        if (entry == null) {
            return null;
        }
        double min = villagerSells ? entry.sellMin : entry.buyMin;
        double max = villagerSells ? entry.sellMax : entry.buyMax;
        if (min <= 0) {
            return null;
        }
        if (max >= 1.0) {
            // When only the maximum reaches one, the minimum is raised to at least 1 so the range
            // never starts at 0.
            return new Rate("1", format(Math.max(1, Math.round(min)), Math.round(max)));
        }
        return new Rate(format(Math.round(1.0 / max), Math.round(1.0 / min)), "1");
    }

    private static String format(long min, long max) {
        return min == max ? String.valueOf(min) : min + "-" + max;
    }

    /**
     * Rates start at -1 meaning "no trade seen"; getMeanValue and getRate rely on that sign.
     */
    public static class Entry {
        public double buyMin = -1;
        public double buyMax = -1;
        public String buyTrader = "";
        public double sellMin = -1;
        public double sellMax = -1;
        public String sellTrader = "";
        public ItemStack sellExtra = ItemStack.EMPTY;

        // mean value in currency, blending buy and sell point
        public double getMeanValue() {
            // Example: buy 0.05 to 0.05 and no sell gives max(0.05, -1) = 0.05; with a sell mean
            // of 0.25 as well, the result is 0.15.
            double buy = buyMin > 0 ? (buyMin + buyMax) / 2.0 : -1;
            double sell = sellMin > 0 ? (sellMin + sellMax) / 2.0 : -1;
            if (buy > 0 && sell > 0) {
                return (buy + sell) / 2.0;
            }
            return Math.max(buy, sell);
        }

        // rate in currency per item; the trader with the highest rate is kept
        private void addBuy(double rate, String trader) {
            if (rate > buyMax) {
                buyTrader = trader;
            }
            buyMin = buyMin < 0 ? rate : Math.min(buyMin, rate);
            buyMax = Math.max(buyMax, rate);
        }

        // rate in currency per item; the trader with the lowest rate is kept
        private void addSell(double rate, ItemStack extra, String trader) {
            if (sellMin < 0 || rate < sellMin) {
                sellTrader = trader;
                sellExtra = extra.copy();
            }
            sellMin = sellMin < 0 ? rate : Math.min(sellMin, rate);
            sellMax = Math.max(sellMax, rate);
        }

        /**
         * read must consume the fields in exactly this order and with the same types.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeDouble(buyMin);
            buf.writeDouble(buyMax);
            buf.writeUtf(buyTrader);
            buf.writeDouble(sellMin);
            buf.writeDouble(sellMax);
            buf.writeUtf(sellTrader);
            buf.writeItem(sellExtra);
        }

        public static Entry read(FriendlyByteBuf buf) {
            Entry entry = new Entry();
            entry.buyMin = buf.readDouble();
            entry.buyMax = buf.readDouble();
            entry.buyTrader = buf.readUtf();
            entry.sellMin = buf.readDouble();
            entry.sellMax = buf.readDouble();
            entry.sellTrader = buf.readUtf();
            entry.sellExtra = buf.readItem();
            return entry;
        }
    }
}
