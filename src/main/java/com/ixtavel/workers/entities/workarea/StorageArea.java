/*
 * A storage: the containers in its box hold the goods of the owner's workers. A storekeeper may
 * claim it and keeps it sorted: chests carry labels, and some items have chests of their own.
 * The storage types say which kinds of workers put their goods here.
 */
package com.ixtavel.workers.entities.workarea;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class StorageArea extends AbstractWorkAreaEntity {

    /** The kinds of workers that store here; the index is the bit in a storage type mask. */
    public enum StorageType {
        FARMER, LUMBERJACK, FISHERMAN, MINER, ANIMALFARMER, COOK, CRAFTSMAN, BUILDER, MERCHANT;

        public int getIndex() {
            return ordinal();
        }
    }

    /** The containers of the box, by position; filled by scanStorageBlocks. */
    public Map<BlockPos, Container> storageMap = new LinkedHashMap<>();
    private final Map<BlockPos, String> chestLabels = new HashMap<>();
    private final Set<Item> dedicatedItems = new HashSet<>();
    private final Set<StorageType> storageTypes = EnumSet.allOf(StorageType.class);
    @Nullable
    private UUID storekeeperUUID;

    public StorageArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The storage type of a worker, from its kind (class name without "Entity"); null for none. */
    @Nullable
    public static StorageType typeOf(Entity worker) {
        String kind = worker.getClass().getSimpleName().replace("Entity", "").toUpperCase(Locale.ROOT);
        for (StorageType type : StorageType.values()) {
            if (type.name().equals(kind)) {
                return type;
            }
        }
        return null;
    }

    public void scanStorageBlocks() {
        collectContainers(storageMap, null);
    }

    /** The labels by chest position, live: changes stay. */
    public Map<BlockPos, String> getChestLabels() {
        return chestLabels;
    }

    @Nullable
    public String getChestLabel(BlockPos pos) {
        return chestLabels.get(pos);
    }

    /** The items with chests of their own, live: changes stay. */
    public Set<Item> getDedicatedItems() {
        return dedicatedItems;
    }

    public Collection<StorageType> getStorageTypes() {
        return storageTypes;
    }

    @Nullable
    public UUID getStorekeeperUUID() {
        return storekeeperUUID;
    }

    public void setStorekeeperUUID(@Nullable UUID uuid) {
        this.storekeeperUUID = uuid;
    }

    @Override
    public Item getRenderItem() {
        return Items.f_42009_;
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        chestLabels.clear();
        ListTag labels = tag.m_128437_("ChestLabels", 10);
        for (int i = 0; i < labels.size(); i++) {
            CompoundTag label = labels.m_128728_(i);
            chestLabels.put(BlockPos.m_122022_(label.m_128454_("Pos")), label.m_128461_("Label"));
        }
        dedicatedItems.clear();
        ListTag items = tag.m_128437_("DedicatedItems", 8);
        for (int i = 0; i < items.size(); i++) {
            dedicatedItems.add(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(items.m_128778_(i))));
        }
        if (tag.m_128441_("StorageTypes")) {
            storageTypes.clear();
            for (StorageType type : StorageType.values()) {
                if ((tag.m_128451_("StorageTypes") & 1 << type.getIndex()) != 0) {
                    storageTypes.add(type);
                }
            }
        }
        storekeeperUUID = tag.m_128403_("Storekeeper") ? tag.m_128342_("Storekeeper") : null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        ListTag labels = new ListTag();
        chestLabels.forEach((pos, text) -> {
            CompoundTag label = new CompoundTag();
            label.m_128356_("Pos", pos.m_121878_());
            label.m_128359_("Label", text);
            labels.add(label);
        });
        tag.m_128365_("ChestLabels", labels);
        ListTag items = new ListTag();
        for (Item item : dedicatedItems) {
            items.add(StringTag.m_129297_(BuiltInRegistries.f_257033_.m_7981_(item).toString()));
        }
        tag.m_128365_("DedicatedItems", items);
        int mask = 0;
        for (StorageType type : storageTypes) {
            mask |= 1 << type.getIndex();
        }
        tag.m_128405_("StorageTypes", mask);
        if (storekeeperUUID != null) {
            tag.m_128362_("Storekeeper", storekeeperUUID);
        }
    }
}
