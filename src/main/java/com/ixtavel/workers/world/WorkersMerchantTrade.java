/*
 * Holds one merchant offer and turns it to and from NBT: toNbt writes every field under a fixed
 * key, and fromNbt rebuilds the offer from the four constructor values and then sets the rest.
 * listToNbt and listFromNbt wrap a list of offers under the key "Trades" and keep its order. The
 * flags combine: isVillagerTrade with villagerMode decides whether the item is sold or bought,
 * useStorage with storageAmount covers stock, and source with sourceKey marks governor offers,
 * which isGovernorTrade reports.
 */
package com.ixtavel.workers.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * One offer of a merchant: the trade item for a price in the currency item. A villager trade is
 * priced by the villager price table and either sells the item (SELL) or buys it (BUY), keeping
 * storageAmount of it in storage. Governor trades carry the key they were made under.
 */
public class WorkersMerchantTrade {

    public enum Source { PLAYER, GOVERNOR }

    public enum VillagerTradeMode { SELL, BUY }

    /**
     * Each new instance draws a random id; fromNbt replaces it only when the tag has one, so an
     * offer read from a tag without "UUID" gets a new id on every load.
     */
    public UUID uuid = UUID.randomUUID();
    public ItemStack currencyItem;
    public ItemStack tradeItem;
    /** -1 for no limit. */
    public int maxTrades;
    /** Trades made so far. */
    public int currentTrades;
    public boolean allowDamagedCurrency;
    public boolean enabled = true;
    public boolean isVillagerTrade;
    public VillagerTradeMode villagerMode = VillagerTradeMode.SELL;
    public boolean useStorage;
    public int storageAmount;
    /**
     * A new offer is a player offer until something sets source.
     */
    public Source source = Source.PLAYER;
    @Nullable
    public String sourceKey;

    public WorkersMerchantTrade(ItemStack currencyItem, ItemStack tradeItem, int maxTrades, boolean allowDamagedCurrency) {
        this.currencyItem = currencyItem;
        this.tradeItem = tradeItem;
        this.maxTrades = maxTrades;
        this.allowDamagedCurrency = allowDamagedCurrency;
    }

    /**
     * Both parts must hold: a BUY mode on an offer that is not a villager trade still counts as no
     * villager buy.
     */
    public boolean isVillagerBuy() {
        return this.isVillagerTrade && this.villagerMode == VillagerTradeMode.BUY;
    }

    public boolean isGovernorTrade() {
        // Any source other than PLAYER counts, so a new Source constant would count as governor
        // too.
        return this.source != Source.PLAYER;
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("UUID", this.uuid);
        tag.m_128365_("CurrencyItem", this.currencyItem.m_41739_(new CompoundTag()));
        tag.m_128365_("TradeItem", this.tradeItem.m_41739_(new CompoundTag()));
        tag.m_128405_("MaxTrades", this.maxTrades);
        tag.m_128405_("CurrentTrades", this.currentTrades);
        tag.m_128379_("AllowDamagedCurrency", this.allowDamagedCurrency);
        tag.m_128379_("Enabled", this.enabled);
        tag.m_128379_("VillagerTrade", this.isVillagerTrade);
        tag.m_128359_("VillagerMode", this.villagerMode.name());
        tag.m_128379_("UseStorage", this.useStorage);
        tag.m_128405_("StorageAmount", this.storageAmount);
        tag.m_128359_("Source", this.source.name());
        // The key is written only when present, and fromNbt reads an absent key back as null, so
        // null survives a round trip.
        if (this.sourceKey != null) tag.m_128359_("SourceKey", this.sourceKey);
        return tag;
    }

    public static WorkersMerchantTrade fromNbt(CompoundTag tag) {
        WorkersMerchantTrade trade = new WorkersMerchantTrade(ItemStack.m_41712_(tag.m_128469_("CurrencyItem")),
                ItemStack.m_41712_(tag.m_128469_("TradeItem")), tag.m_128451_("MaxTrades"), tag.m_128471_("AllowDamagedCurrency"));
        // Checked first so that the random id set at construction stays when the tag holds no
        // UUID.
        if (tag.m_128403_("UUID")) trade.uuid = tag.m_128342_("UUID");
        trade.currentTrades = tag.m_128451_("CurrentTrades");
        trade.enabled = tag.m_128471_("Enabled");
        trade.isVillagerTrade = tag.m_128471_("VillagerTrade");
        // Only the exact name "BUY" gives BUY; a missing, misspelled or unknown mode falls back to
        // SELL, so an unreadable tag never throws here.
        trade.villagerMode = "BUY".equals(tag.m_128461_("VillagerMode")) ? VillagerTradeMode.BUY : VillagerTradeMode.SELL;
        trade.useStorage = tag.m_128471_("UseStorage");
        trade.storageAmount = tag.m_128451_("StorageAmount");
        // Same fallback as the mode: only the exact text "GOVERNOR" gives a governor offer,
        // anything else reads as a player offer.
        trade.source = "GOVERNOR".equals(tag.m_128461_("Source")) ? Source.GOVERNOR : Source.PLAYER;
        trade.sourceKey = tag.m_128441_("SourceKey") ? tag.m_128461_("SourceKey") : null;
        return trade;
    }

    public static CompoundTag listToNbt(List<WorkersMerchantTrade> trades) {
        ListTag list = new ListTag();
        for (WorkersMerchantTrade trade : trades) list.add(trade.toNbt());
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Trades", list);
        return tag;
    }

    public static List<WorkersMerchantTrade> listFromNbt(CompoundTag tag) {
        List<WorkersMerchantTrade> trades = new ArrayList<>();
        // Type 10 is the NBT compound tag id, so only compound entries of "Trades" are read back,
        // in stored order.
        ListTag list = tag.m_128437_("Trades", 10);
        for (int i = 0; i < list.size(); i++) trades.add(fromNbt(list.m_128728_(i)));
        return trades;
    }
}
