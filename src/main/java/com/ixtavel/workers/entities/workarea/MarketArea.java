/*
 * A market: the containers in its box hold the goods and the currency its merchant trades with.
 * A part of the currency may be kept back as a reserve. The market keeps its entry in the
 * MarketDirectory current, so travelling merchants can find it.
 */
package com.ixtavel.workers.entities.workarea;

import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.world.MarketDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class MarketArea extends AbstractWorkAreaEntity {

    /** Ticks between two scans of the containers and updates of the directory entry. */
    private static final int DIRECTORY_INTERVAL = 100;
    public static final int STORAGE_RANGE = 128;

    /** The containers of the box, by position; filled by scanContainers. */
    public Map<BlockPos, Container> containerMap = new LinkedHashMap<>();
    /** The merchant that works this market, if any. */
    @Nullable
    public UUID assignedMerchantUUID;
    private String marketName = "";
    private String merchantName = "";
    private boolean merchantTravelling;
    private boolean acceptForeignMerchants = true;
    private int currencyReserve;

    public MarketArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_() instanceof ServerLevel level && f_19797_ % DIRECTORY_INTERVAL == 1) {
            scanContainers();
            MarketDirectory.update(level, this);
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        if (m_9236_() instanceof ServerLevel level && (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED)) {
            MarketDirectory.remove(level, m_20148_());
        }
    }

    public void scanContainers() {
        collectContainers(containerMap, null);
    }

    /** How many of the item the containers hold; with allowDamaged, damaged ones count too. */
    public int countItemInContainers(ItemStack template, boolean allowDamaged) {
        int count = 0;
        for (Container container : containerMap.values()) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (matches(stack, template, allowDamaged)) {
                    count += stack.m_41613_();
                }
            }
        }
        return count;
    }

    /** Puts amount of the item into the containers; returns what did not fit. */
    public int depositItemToContainers(ItemStack template, int amount) {
        for (Container container : containerMap.values()) {
            for (int slot = 0; slot < container.m_6643_() && amount > 0; slot++) {
                ItemStack stack = container.m_8020_(slot);
                int put = Math.min(amount, template.m_41741_() - stack.m_41613_());
                if (stack.m_41619_()) {
                    container.m_6836_(slot, template.m_255036_(put));
                } else if (ItemStack.m_150942_(stack, template) && put > 0) {
                    stack.m_41769_(put);
                } else {
                    continue;
                }
                amount -= put;
                container.m_6596_();
            }
        }
        return amount;
    }

    /** Takes up to amount of the item out of the containers. */
    public void shrinkItemFromContainers(ItemStack template, int amount, boolean allowDamaged) {
        for (Container container : containerMap.values()) {
            for (int slot = 0; slot < container.m_6643_() && amount > 0; slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (matches(stack, template, allowDamaged)) {
                    int take = Math.min(amount, stack.m_41613_());
                    stack.m_41774_(take);
                    amount -= take;
                    container.m_6596_();
                }
            }
        }
    }

    private static boolean matches(ItemStack stack, ItemStack template, boolean allowDamaged) {
        return !stack.m_41619_() && (ItemStack.m_150942_(stack, template)
                || allowDamaged && stack.m_150930_(template.m_41720_()));
    }

    public String getMarketName() {
        return marketName;
    }

    public boolean getAcceptForeignMerchants() {
        return acceptForeignMerchants;
    }

    /** The currency kept back in the market; trades spend only what lies above it. */
    public int getCurrencyReserve() {
        return currencyReserve;
    }

    public void setMerchantName(String name) {
        this.merchantName = name;
    }

    public void setMerchantTravelling(boolean travelling) {
        this.merchantTravelling = travelling;
    }

    @Override
    public Item getRenderItem() {
        return Items.f_42616_;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        marketName = tag.m_128461_("MarketName");
        merchantName = tag.m_128461_("MerchantName");
        merchantTravelling = tag.m_128471_("MerchantTravelling");
        acceptForeignMerchants = !tag.m_128441_("AcceptForeignMerchants") || tag.m_128471_("AcceptForeignMerchants");
        currencyReserve = tag.m_128451_("CurrencyReserve");
        assignedMerchantUUID = tag.m_128403_("AssignedMerchant") ? tag.m_128342_("AssignedMerchant") : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("MarketName", marketName);
        tag.m_128359_("MerchantName", merchantName);
        tag.m_128379_("MerchantTravelling", merchantTravelling);
        tag.m_128379_("AcceptForeignMerchants", acceptForeignMerchants);
        tag.m_128405_("CurrencyReserve", currencyReserve);
        if (assignedMerchantUUID != null) {
            tag.m_128362_("AssignedMerchant", assignedMerchantUUID);
        }
    }

    // --- needs the worker entities ---

    /** The storages within reach of the market that the merchant may use, nearest first. */
    public List<StorageArea> findStorages(ServerLevel level, MerchantEntity merchant) {
        List<StorageArea> storages = new ArrayList<>();
        for (StorageArea storage : level.m_6443_(StorageArea.class, getArea().m_82400_(STORAGE_RANGE), StorageArea::m_6084_)) {
            if (storage.canWorkHere(merchant)) {
                storages.add(storage);
            }
        }
        storages.sort((a, b) -> Double.compare(a.m_20280_(this), b.m_20280_(this)));
        return storages;
    }
}
