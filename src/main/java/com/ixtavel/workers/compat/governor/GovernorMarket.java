/*
 * Keeps the claim merchant's automatic trades in line with the claim's stock, needs and
 * reservations, and tops up the market with coffer currency so buy orders can be paid.
 * updateTrades first turns stock above a per-item buffer into sell and player offers, then turns
 * positive needs into buy offers. Every offer is upserted under a key that starts with the claim's
 * UUID, and at the end any trade with that prefix which was not upserted in this call is removed.
 * fundMerchant is a separate step: it prices the open buy orders in whole lots and moves at most
 * MAX_FUNDING currency into the market's containers per call.
 */
package com.ixtavel.workers.compat.governor;

import com.mojang.datafixers.util.Pair;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.FarmerEntity;
import com.ixtavel.workers.entities.FishermanEntity;
import com.ixtavel.workers.entities.LumberjackEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.MinerEntity;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;

/**
 * Governor-driven merchant trading: keeps the merchant's sell, player and buy
 * trades in line with the claim's stock and needs, and funds the market with
 * currency from the coffer.
 * <p>
 * Trades are synced by source key so they can be updated in place; governor
 * trades that are no longer wanted are removed.
 */
public final class GovernorMarket {
    /**
     * All members are static, so the class is never instantiated.
     */
    private GovernorMarket() {}

    /** Items that are also offered directly to players. */
    private static final Predicate<Item> IMPORTANT = item ->
            isFood(item)
                    || new ItemStack(item).m_204117_(ItemTags.f_13182_)
                    || new ItemStack(item).m_204117_(ItemTags.f_13168_)
                    || item == Items.f_42594_ || item == Items.f_42416_ || item == Items.f_42413_;

    /** Base reserve kept for food and export stock. */
    private static final int EXPORT_RESERVE = 8;
    /** Chance at which a harmful food effect disqualifies an item as food. */
    private static final float HARMFUL_CHANCE = 0.5F;
    /** Upper bound on the currency moved into the market per funding. */
    private static final int MAX_FUNDING = 256;

    public static boolean isFood(Item item) {
        // Items that fail m_41472_ are never food. An item that passes but has null food
        // properties still counts as food.
        if (!item.m_41472_()) return false;
        FoodProperties food = item.m_41473_();
        if (food == null) return true;
        // Each pair holds an effect and its chance. For example, a harmful effect at 0.3 keeps the
        // item as food, while one at 0.5 or more rejects it.
        for (Pair<MobEffectInstance, Float> effect : food.m_38749_()) {
            if (effect.getFirst().m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    && effect.getSecond() >= HARMFUL_CHANCE) {
                return false;
            }
        }
        return true;
    }

    /** Minimum stock kept back from sales per item. */
    public static int minimumStock(Item item, int workers, int inhabitants) {
        // For food the reserve grows with the settlement, using integer division for inhabitants.
        // With 3 workers and 10 inhabitants it is 8 + 6 + 5 = 19, and 5 inhabitants add only 2.
        if (isFood(item)) return EXPORT_RESERVE + workers * 2 + inhabitants / 2;
        ItemStack stack = new ItemStack(item);
        // The tagged items and listed items get fixed minimums. Any other item returns 0, so in
        // updateTrades its buffer falls back to 16.
        if (stack.m_204117_(ItemTags.f_13182_)) return 32;
        if (stack.m_204117_(ItemTags.f_13168_)) return 64;
        if (item == Items.f_42594_) return 64;
        if (item == Items.f_42413_ || item == Items.f_42414_) return 16;
        if (item == Items.f_42416_) return 8;
        if (item == Items.f_42398_) return 16;
        if (item == Items.f_42404_) return 16;
        return 0;
    }

    public static int foodStock(ClaimInventory inv) {
        // Sums the counts of every stocked item that isFood accepts, across all food types.
        int food = 0;
        for (Map.Entry<Item, Integer> entry : inv.stock.entrySet()) {
            if (isFood(entry.getKey())) food += entry.getValue();
        }
        return food;
    }

    public static int foodMinimum(ClaimInventory inv, int inhabitants) {
        // Uses the same formula as the food branch of minimumStock, but takes the worker count
        // from inv. Keep the two in step.
        return EXPORT_RESERVE + inv.workers.size() * 2 + inhabitants / 2;
    }

    /** Tool class a worker type uses, or null for non-tool workers. */
    @Nullable
    public static Class<? extends Item> toolOf(AbstractWorkerEntity worker) {
        // The first matching instanceof check wins. Merchants and any other worker get null, so
        // callers must check for null before calling hasTool.
        if (worker instanceof FarmerEntity) return HoeItem.class;
        if (worker instanceof LumberjackEntity) return AxeItem.class;
        if (worker instanceof MinerEntity) return PickaxeItem.class;
        if (worker instanceof FishermanEntity) return FishingRodItem.class;
        return null;
    }

    static boolean hasTool(AbstractWorkerEntity worker, Class<? extends Item> tool) {
        // The main-hand item is checked first, then the worker's inventory. tool must be non-null,
        // because isInstance is called on it.
        if (tool.isInstance(worker.m_21205_().m_41720_())) return true;
        return worker.countMatchingItems(stack -> tool.isInstance(stack.m_41720_())) > 0;
    }

    /**
     * Syncs the governor trades of the merchant. Returns false without a merchant.
     * @param daily whether the automatic specialities are refreshed first
     */
    public static boolean updateTrades(ClaimInventory inv, CompoundTag md,
                                       Map<Item, Integer> needs, Map<Item, Integer> reserved,
                                       int inhabitants, boolean daily) {
        // Only the first merchant is used. The daily speciality refresh runs even when there is
        // none and receives null.
        MerchantEntity merchant = inv.workers(MerchantEntity.class).stream().findFirst().orElse(null);
        if (daily) Specialities.updateAuto(inv, md, merchant);
        if (merchant == null) return false;
        // The claim UUID in the prefix limits the cleanup at the end to this claim's governor
        // trades. Trades from other claims or other sources are left alone.
        String prefix = "gov:" + inv.claim.getUUID() + ":";
        Set<String> wanted = new HashSet<>();
        int workers = inv.workers.size();
        // The false set holds staples, which are never sold. The true set holds exports, which get
        // the smaller buffer.
        Set<Item> stockSpecials = Specialities.items(md, false);
        Set<Item> exportSpecials = Specialities.items(md, true);

        // sales of surplus stock
        for (Map.Entry<Item, Integer> entry : inv.stock.entrySet()) {
            Item item = entry.getKey();
            if (stockSpecials.contains(item)) continue; // staple: the settlement keeps it all
            // Reserved amounts raise the minimum, and that minimum later becomes each trade's
            // storageAmount.
            int min = minimumStock(item, workers, inhabitants) + reserved.getOrDefault(item, 0);
            boolean export = exportSpecials.contains(item);
            // exports keep at least 8; the rest keeps twice the minimum, at least 16
            int buffer = export ? Math.max(EXPORT_RESERVE, min) : Math.max(min * 2, 16);
            // For a non-export item with minimum 16, the buffer is 32: stock of 40 is offered, but
            // stock of 32 is not. An export with minimum 0 is offered above 8.
            if (entry.getValue() <= buffer) continue;
            if (needs.containsKey(item)) continue; // own demand takes priority
            VillagerPriceTable.Entry price = VillagerPriceTable.get(item);
            if (price == null) continue;
            VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(item);
            // A negative buyMin, or a missing lot, means no villager sell trade for this item.
            if (price.buyMin >= 0 && lot != null) {
                WorkersMerchantTrade trade = villagerTrade(item, lot, WorkersMerchantTrade.VillagerTradeMode.SELL, min);
                String key = prefix + "sell:" + id(item) + "#";
                // A key counts as wanted only if upsertTrade returns non-null. Otherwise any older
                // trade under that key is removed by the cleanup loop below.
                if (merchant.upsertTrade(key, trade) != null) wanted.add(key);
            }
            // important items are also offered to players, keeping the minimum in storage
            if (IMPORTANT.test(item) && lot != null) {
                // The player offer gives lot.items() of the item for lot.price() currency.
                // storageAmount keeps the minimum back from these sales.
                WorkersMerchantTrade trade = new WorkersMerchantTrade(VillagerPriceTable.getCurrencyStack()
                        .m_255036_(lot.price()), new ItemStack(item, lot.items()), -1, false);
                trade.useStorage = true;
                trade.storageAmount = min;
                String key = prefix + "player:" + id(item) + "#";
                if (merchant.upsertTrade(key, trade) != null) wanted.add(key);
            }
        }

        // buy orders for demanded items
        for (Map.Entry<Item, Integer> entry : needs.entrySet()) {
            Item item = entry.getKey();
            // Needs of zero or less get no buy trade, so a buy trade left from an earlier call is
            // removed.
            if (entry.getValue() <= 0) continue;
            VillagerPriceTable.Entry price = VillagerPriceTable.get(item);
            VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(item);
            // A negative sellMin, a missing price entry or a missing lot means the item is never
            // bought.
            if (price == null || price.sellMin < 0 || lot == null) continue;
            // The buy target is the current count plus the need. For example, holding 5 with a
            // need of 12 gives storageAmount 17.
            int target = inv.count(item) + entry.getValue();
            WorkersMerchantTrade trade = villagerTrade(item, lot, WorkersMerchantTrade.VillagerTradeMode.BUY, target);
            String key = prefix + "buy:" + id(item) + "#";
            if (merchant.upsertTrade(key, trade) != null) wanted.add(key);
        }

        // remove obsolete governor trades
        for (WorkersMerchantTrade trade : new ArrayList<>(merchant.getTrades())) {
            if (trade.sourceKey != null && trade.sourceKey.startsWith(prefix)
                    && !wanted.contains(trade.sourceKey)) {
                merchant.removeTradesBySource(trade.sourceKey);
            }
        }
        return true;
    }

    /**
     * Moves coffer currency into the market's containers to cover the buy
     * orders plus the market's currency reserve, capped per call. Returns the
     * currency moved.
     */
    public static int fundMerchant(GovernorContext ctx, ClaimInventory inv, Map<Item, Integer> buy) {
        // No buy orders or no merchant means nothing is funded. Only the first market area is
        // used.
        if (buy.isEmpty() || inv.workers(MerchantEntity.class).isEmpty()) return 0;
        MarketArea market = inv.areas(MarketArea.class).stream().findFirst().orElse(null);
        if (market == null) return 0;
        Item currency = VillagerPriceTable.getCurrency();
        if (currency != ctx.getCurrency()) return 0; // coffer holds a different currency
        // currency needed to fill the open buy orders
        int cost = 0;
        for (Map.Entry<Item, Integer> entry : buy.entrySet()) {
            VillagerPriceTable.Lot lot = VillagerPriceTable.getLot(entry.getKey());
            // Lots with no items are skipped, which also prevents a division by zero.
            if (lot == null || lot.items() <= 0) continue;
            // This rounds up to whole lots. A need of 10 with a lot of 4 items at price 3 makes 3
            // lots, which cost 9.
            int lots = (entry.getValue() + lot.items() - 1) / lot.items();
            cost += lots * lot.price();
        }
        int have = market.countItemInContainers(new ItemStack(currency), false);
        // Reserve plus cost, minus what the containers already hold. For example, 20 + 9 - 5 = 24,
        // and the result is never more than 256. It is zero or negative when the market already
        // holds enough.
        int give = Math.min(MAX_FUNDING, market.getCurrencyReserve() + cost - have);
        if (give <= 0) return 0;
        // The coffer may return less than asked, or nothing at all.
        int taken = ctx.withdraw(give);
        if (taken <= 0) return 0;
        // Whatever the containers cannot take goes back to the coffer, so the return value is only
        // the currency actually placed.
        int left = market.depositItemToContainers(new ItemStack(currency), taken);
        if (left > 0) ctx.deposit(left);
        return taken - left;
    }

    /**
     * Shared by sell and buy trades. These are flagged as villager trades and draw on storage down
     * to storageAmount.
     */
    private static WorkersMerchantTrade villagerTrade(Item item, VillagerPriceTable.Lot lot,
                                                      WorkersMerchantTrade.VillagerTradeMode mode,
                                                      int storageAmount) {
        WorkersMerchantTrade trade = new WorkersMerchantTrade(VillagerPriceTable.getCurrencyStack()
                .m_255036_(lot.price()), new ItemStack(item, lot.items()), -1, false);
        trade.isVillagerTrade = true;
        trade.villagerMode = mode;
        trade.useStorage = true;
        trade.storageAmount = storageAmount;
        return trade;
    }

    public static String id(Item item) {
        // The item's registry key makes one trade key per item for each trade kind.
        return BuiltInRegistries.f_257033_.m_7981_(item).toString();
    }
}
