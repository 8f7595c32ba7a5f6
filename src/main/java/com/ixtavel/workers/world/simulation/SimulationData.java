/*
 * Keeps the simulation's saved state as three UUID-keyed maps of areas, workers and storages,
 * where each entry holds shared base fields plus its own data. Worker and storage entries pair
 * settled contents with pending additions and removals. StockEntry answers count and space queries
 * by laying those pending changes over the settled figures. Callers change the public maps and
 * entries directly. On save each entry writes itself to a compound tag, using the static helpers
 * for stack lists and item-count maps, and load reverses this to rebuild each map keyed by the
 * stored id.
 */
package com.ixtavel.workers.world.simulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Persists the simulation state: one entry per area, worker and storage.
 */
public class SimulationData extends SavedData {

    private static final String DATA_NAME = "workers_simulation";

    public final Map<UUID, AreaEntry> areas = new HashMap<>();
    public final Map<UUID, WorkerEntry> workers = new HashMap<>();
    public final Map<UUID, StockEntry> stocks = new HashMap<>();

    public static SimulationData get(MinecraftServer server) {
        // Passes load to read stored data and the no-argument constructor for a fresh instance,
        // both under DATA_NAME, so the tag layout read by load must match what m_7176_ writes.
        return server.m_129783_().m_8895_().m_164861_(
                SimulationData::load, SimulationData::new, DATA_NAME);
    }

    /**
     * Drops every entry with the given id and marks the data dirty if anything was removed.
     */
    public void forget(UUID id) {
        boolean removed = areas.remove(id) != null;
        // Uses |= rather than || so every map is checked even after an earlier hit, because one
        // UUID may be present in more than one map.
        removed |= workers.remove(id) != null;
        removed |= stocks.remove(id) != null;
        // Only a real removal calls m_77762_, so forgetting an unknown id leaves the data
        // untouched.
        if (removed) m_77762_();
    }

    // ==================== ENTRIES ====================

    public static abstract class Entry {
        public final UUID id;
        public String kind = "";
        public ResourceLocation dimension = new ResourceLocation("minecraft", "overworld");
        public BlockPos pos = BlockPos.f_121853_;
        @Nullable
        public UUID owner;
        public String team = "";
        public long lastTick;
        public long lastVisit;

        protected Entry(UUID id) {
            this.id = id;
        }

        /**
         * Writes the fields shared by all entry kinds; every subclass save calls this before
         * adding its own keys to the same tag.
         */
        protected void saveBase(CompoundTag tag) {
            tag.m_128362_("Id", id);
            tag.m_128359_("Kind", kind);
            tag.m_128359_("Dimension", dimension.toString());
            tag.m_128365_("Pos", NbtUtils.m_129224_(pos));
            // Owner is optional: it is written only when non-null, and loadBase restores null when
            // the key is absent.
            if (owner != null) tag.m_128362_("Owner", owner);
            tag.m_128359_("Team", team);
            tag.m_128356_("LastTick", lastTick);
            tag.m_128356_("LastVisit", lastVisit);
        }

        /**
         * Never reads Id, because the id is final and set in the constructor; each subclass load
         * must read Id itself and pass it to new before calling this.
         */
        protected void loadBase(CompoundTag tag) {
            kind = tag.m_128461_("Kind");
            // The dimension round-trips through its string form; the overworld default only
            // applies to entries that were never loaded.
            dimension = new ResourceLocation(tag.m_128461_("Dimension"));
            pos = NbtUtils.m_129239_(tag.m_128469_("Pos"));
            owner = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
            team = tag.m_128461_("Team");
            lastTick = tag.m_128454_("LastTick");
            lastVisit = tag.m_128454_("LastVisit");
        }
    }

    /**
     * Free-form per-area simulation state ({@link #state}) and pending output ({@link #pending}).
     */
    public static class AreaEntry extends Entry {
        public long lastStep;
        public CompoundTag state = new CompoundTag();
        public CompoundTag pending = new CompoundTag();

        public AreaEntry(UUID id) {
            super(id);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            saveBase(tag);
            tag.m_128356_("LastStep", lastStep);
            tag.m_128365_("State", state);
            tag.m_128365_("Pending", pending);
            return tag;
        }

        static AreaEntry load(CompoundTag tag) {
            AreaEntry entry = new AreaEntry(tag.m_128342_("Id"));
            entry.loadBase(tag);
            entry.lastStep = tag.m_128454_("LastStep");
            // Replaces the fresh empty compounds with the stored ones, so state and pending hold
            // whatever keys the area logic put there.
            entry.state = tag.m_128469_("State");
            entry.pending = tag.m_128469_("Pending");
            return entry;
        }
    }

    /**
     * Worker inventory model: {@link #inventory}/{@link #mainHand} are the settled state,
     * {@link #damage}, {@link #added} and {@link #removed} the pending changes.
     */
    public static class WorkerEntry extends Entry {
        /** -1 = none. */
        public int storageType = -1;
        @Nullable
        public UUID lastStorage;
        public final List<UUID> areas = new ArrayList<>();
        public ItemStack mainHand = ItemStack.f_41583_;
        public final List<ItemStack> inventory = new ArrayList<>();
        /**
         * A new worker starts at 100; load overwrites this with the stored value.
         */
        public float morale = 100F;
        public long activeSince;
        /** Pending durability damage per item. */
        public final Map<Item, Integer> damage = new HashMap<>();

        public final List<ItemStack> added = new ArrayList<>();
        public final Map<Item, Integer> removed = new HashMap<>();

        public WorkerEntry(UUID id) {
            super(id);
        }

        /**
         * True when any of the three pending collections has content; inventory and mainHand are
         * not consulted.
         */
        public boolean hasPending() {
            return !damage.isEmpty() || !added.isEmpty() || !removed.isEmpty();
        }

        /**
         * Only empties the pending collections and does not fold them into inventory or mainHand,
         * so any settling must happen before this call.
         */
        public void clearPending() {
            damage.clear();
            added.clear();
            removed.clear();
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            saveBase(tag);
            tag.m_128405_("StorageType", storageType);
            if (lastStorage != null) tag.m_128362_("LastStorage", lastStorage);
            ListTag areaList = new ListTag();
            // Each area UUID becomes its own list element, which load reads back through the type
            // 11 filter.
            for (UUID area : areas) areaList.add(NbtUtils.m_129226_(area));
            tag.m_128365_("Areas", areaList);
            tag.m_128365_("MainHand", mainHand.m_41739_(new CompoundTag()));
            tag.m_128365_("Inventory", saveStacks(inventory));
            tag.m_128350_("Morale", morale);
            tag.m_128356_("ActiveSince", activeSince);
            tag.m_128365_("Damage", saveCounts(damage));
            tag.m_128365_("Added", saveStacks(added));
            tag.m_128365_("Removed", saveCounts(removed));
            return tag;
        }

        static WorkerEntry load(CompoundTag tag) {
            WorkerEntry entry = new WorkerEntry(tag.m_128342_("Id"));
            entry.loadBase(tag);
            entry.storageType = tag.m_128451_("StorageType");
            entry.lastStorage = tag.m_128403_("LastStorage") ? tag.m_128342_("LastStorage") : null;
            // 11 = int array tag (UUID)
            for (Tag area : tag.m_128437_("Areas", 11)) {
                entry.areas.add(NbtUtils.m_129233_(area));
            }
            entry.mainHand = ItemStack.m_41712_(tag.m_128469_("MainHand"));
            // The 10 filter selects compound elements, matching the compounds that saveStacks and
            // saveCounts write.
            entry.inventory.addAll(loadStacks(tag.m_128437_("Inventory", 10)));
            entry.morale = tag.m_128457_("Morale");
            entry.activeSince = tag.m_128454_("ActiveSince");
            entry.damage.putAll(loadCounts(tag.m_128437_("Damage", 10)));
            entry.added.addAll(loadStacks(tag.m_128437_("Added", 10)));
            entry.removed.putAll(loadCounts(tag.m_128437_("Removed", 10)));
            return entry;
        }
    }

    /**
     * Storage mirror: {@link #items}/{@link #freeSlots} are the settled contents;
     * pending changes accumulate in {@link #added}/{@link #removed}.
     */
    public static class StockEntry extends Entry {
        /**
         * Written and read back as a plain int; no method of this class interprets it.
         */
        public int typeMask;
        public boolean teamAccess;
        /** item → [count, slots used]. */
        public final Map<Item, int[]> items = new HashMap<>();
        /**
         * Count of unoccupied slots in the settled contents; space reduces it by the fresh slots
         * that pending additions will take.
         */
        public int freeSlots;

        public final List<ItemStack> added = new ArrayList<>();
        public final Map<Item, Integer> removed = new HashMap<>();

        public StockEntry(UUID id) {
            super(id);
        }

        public boolean hasPending() {
            return !added.isEmpty() || !removed.isEmpty();
        }

        public void clearPending() {
            added.clear();
            removed.clear();
        }

        /**
         * Net count is settled + pending additions − pending removal, clamped at 0. Example: items
         * holds wheat [10, 1], added holds wheat x5 and removed maps wheat→3, so the result is 10
         * + 5 − 3 = 12.
         */
        public int count(Item item) {
            int[] entry = items.get(item);
            int count = entry == null ? 0 : entry[0];
            for (ItemStack stack : added) {
                if (stack.m_150930_(item)) count += stack.m_41613_();
            }
            return Math.max(0, count - removed.getOrDefault(item, 0));
        }

        /** Items with a positive count, pending additions and removals included. */
        public Set<Item> allItems() {
            // Starts from settled keys plus items in pending additions, then keeps only those with
            // a positive net count, so a fully removed item drops out even while it is still a key
            // of items.
            Set<Item> set = new HashSet<>(items.keySet());
            for (ItemStack stack : added) set.add(stack.m_41720_());
            set.removeIf(item -> count(item) <= 0);
            return set;
        }

        /**
         * Free space for a stack: remaining capacity of the item's own slots (rounded up)
         * plus the free slots not yet taken by pending additions.
         */
        public int space(ItemStack stack) {
            int max = Math.max(1, stack.m_41741_());
            int count = count(stack.m_41720_());
            int[] entry = items.get(stack.m_41720_());
            // slots is the larger of the recorded slot count and the slots the net count needs.
            // Example with max 64, settled [70, 2], nothing pending and freeSlots 3: slots =
            // max(2, 2) = 2, own room 128 − 70 = 58, plus 3 × 64 = 192, giving 250.
            int slots = Math.max(entry == null ? 0 : entry[1], (count + max - 1) / max);
            return Math.max(0, slots * max - count) + Math.max(0, freeSlots - extraSlots()) * max;
        }

        /** Fresh slots consumed by pending additions. */
        private int extraSlots() {
            Map<Item, Integer> perItem = new HashMap<>();
            for (ItemStack stack : added) perItem.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
            int extra = 0;
            for (Map.Entry<Item, Integer> e : perItem.entrySet()) {
                // The capacity comes from a one-item stack of that item, because added may hold
                // several stacks of the same item.
                int max = Math.max(1, new ItemStack(e.getKey()).m_41741_());
                int[] entry = items.get(e.getKey());
                int slotsBefore = entry == null ? 0 : entry[1];
                int countNow = count(e.getKey());
                // Counts the extra slots each item needs beyond its settled slots, from its net
                // count. Example with max 64: settled [10, 1] and 100 wheat pending gives
                // ceil(110/64) = 2, so 1 extra slot. Negative results become 0, so removals never
                // free slots here.
                extra += Math.max(0, (countNow + max - 1) / max - slotsBefore);
            }
            return extra;
        }

        /**
         * Adds as much of the stack as fits; an untagged stack cancels a pending removal
         * of the same item.
         *
         * @return how many items were accepted
         */
        public int add(ItemStack stack) {
            // Limits the accepted amount to space, so a full stock returns 0 and records nothing.
            int amount = Math.min(stack.m_41613_(), space(stack));
            if (amount <= 0) return 0;
            mergeInto(added, stack.m_255036_(amount));
            int stillRemoved = removed.getOrDefault(stack.m_41720_(), 0);
            // Applies only when the incoming stack has no m_41783_ tag. Example: removed maps
            // wheat→5 and 8 wheat are added. The 8 first land in added, then 5 cancel out, so
            // removed loses wheat and added shrinks to 3. Net count rises by 8 either way.
            if (stillRemoved > 0 && stack.m_41783_() == null) {
                int cancel = Math.min(stillRemoved, amount);
                if (stillRemoved - cancel <= 0) removed.remove(stack.m_41720_());
                else removed.put(stack.m_41720_(), stillRemoved - cancel);
                shrinkAdded(stack.m_41720_(), cancel);
            }
            return amount;
        }

        /**
         * Removes up to {@code amount} of this item; pending additions are consumed first,
         * the rest is recorded as a removal against the settled contents.
         *
         * @return how many items were taken
         */
        public int take(Item item, int amount) {
            // Example: net count 20 with wheat x4 in added, and take(wheat, 10). taken is 10; 4
            // come from added and the other 6 are merged into removed.
            int taken = Math.min(amount, count(item));
            if (taken <= 0) return 0;
            int fromAdded = shrinkAdded(item, taken);
            if (taken - fromAdded > 0) removed.merge(item, taken - fromAdded, Integer::sum);
            return taken;
        }

        /**
         * Walks added in list order and matches on item with m_150930_, so tags are not compared.
         * A stack is dropped from the list once m_41619_ reports it after shrinking. Returns how
         * much was taken, which can be less than amount.
         */
        private int shrinkAdded(Item item, int amount) {
            int left = amount;
            var itr = added.iterator();
            while (itr.hasNext() && left > 0) {
                ItemStack stack = itr.next();
                if (!stack.m_150930_(item)) continue;
                int shrink = Math.min(left, stack.m_41613_());
                stack.m_41774_(shrink);
                left -= shrink;
                if (stack.m_41619_()) itr.remove();
            }
            return amount - left;
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            saveBase(tag);
            tag.m_128405_("TypeMask", typeMask);
            tag.m_128379_("TeamAccess", teamAccess);
            ListTag itemList = new ListTag();
            for (Map.Entry<Item, int[]> entry : items.entrySet()) {
                ResourceLocation key = ForgeRegistries.ITEMS.getKey(entry.getKey());
                // Items without a registry key are left out of the saved tag.
                if (key == null) continue;
                CompoundTag item = new CompoundTag();
                item.m_128359_("Item", key.toString());
                item.m_128405_("Count", entry.getValue()[0]);
                item.m_128405_("Slots", entry.getValue()[1]);
                itemList.add(item);
            }
            tag.m_128365_("Items", itemList);
            tag.m_128405_("FreeSlots", freeSlots);
            tag.m_128365_("Added", saveStacks(added));
            tag.m_128365_("Removed", saveCounts(removed));
            return tag;
        }

        static StockEntry load(CompoundTag tag) {
            StockEntry entry = new StockEntry(tag.m_128342_("Id"));
            entry.loadBase(tag);
            entry.typeMask = tag.m_128451_("TypeMask");
            entry.teamAccess = tag.m_128471_("TeamAccess");
            for (Tag t : tag.m_128437_("Items", 10)) {
                CompoundTag item = (CompoundTag) t;
                Item value = ForgeRegistries.ITEMS.getValue(new ResourceLocation(item.m_128461_("Item")));
                // Entries whose registry lookup returns null are skipped rather than failing the
                // whole load.
                if (value != null) {
                    entry.items.put(value, new int[]{item.m_128451_("Count"), item.m_128451_("Slots")});
                }
            }
            entry.freeSlots = tag.m_128451_("FreeSlots");
            entry.added.addAll(loadStacks(tag.m_128437_("Added", 10)));
            entry.removed.putAll(loadCounts(tag.m_128437_("Removed", 10)));
            return entry;
        }
    }

    // ==================== STACK HELPERS ====================

    public static void mergeInto(List<ItemStack> list, ItemStack stack) {
        // Grows the first entry that ItemStack.m_150942_ accepts as matching; otherwise the stack
        // is appended as a new entry. A stack flagged by m_41619_ is ignored.
        if (stack.m_41619_()) return;
        for (ItemStack other : list) {
            if (ItemStack.m_150942_(other, stack)) {
                other.m_41769_(stack.m_41613_());
                return;
            }
        }
        list.add(stack.m_41777_());
    }

    static ListTag saveStacks(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) continue;
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            // The explicit Amount is what loadStacks uses to restore the count, overriding the
            // value read from the stack's own tag.
            tag.m_128405_("Amount", stack.m_41613_());
            list.add(tag);
        }
        return list;
    }

    static List<ItemStack> loadStacks(ListTag list) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Tag t : list) {
            CompoundTag tag = (CompoundTag) t;
            CompoundTag stackTag = tag;
            if (tag.m_128441_("Amount")) {
                // The byte Count may have wrapped for large stacks; Amount restores the real count below.
                stackTag = tag.m_6426_();
                stackTag.m_128344_("Count", (byte) 1);
            }
            ItemStack stack = ItemStack.m_41712_(stackTag);
            if (stack.m_41619_()) continue;
            // Older entries without Amount keep the count that the stack tag itself carries.
            if (tag.m_128441_("Amount")) stack.m_41764_(tag.m_128451_("Amount"));
            stacks.add(stack);
        }
        return stacks;
    }

    static ListTag saveCounts(Map<Item, Integer> counts) {
        ListTag list = new ListTag();
        for (Map.Entry<Item, Integer> entry : counts.entrySet()) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(entry.getKey());
            // Unregistered items and non-positive counts are dropped, so a saved removal is never
            // zero or negative.
            if (key == null || entry.getValue() <= 0) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Item", key.toString());
            tag.m_128405_("Count", entry.getValue());
            list.add(tag);
        }
        return list;
    }

    static Map<Item, Integer> loadCounts(ListTag list) {
        Map<Item, Integer> counts = new HashMap<>();
        for (Tag t : list) {
            CompoundTag tag = (CompoundTag) t;
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(tag.m_128461_("Item")));
            // Duplicate item ids in the list are summed rather than overwritten.
            if (item != null) counts.merge(item, tag.m_128451_("Count"), Integer::sum);
        }
        return counts;
    }

    // ==================== SERIALIZATION ====================

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each map becomes a list of entry compounds; the map keys are not written, since every
        // entry carries its own Id.
        ListTag areaList = new ListTag();
        for (AreaEntry entry : areas.values()) areaList.add(entry.save());
        tag.m_128365_("Areas", areaList);

        ListTag workerList = new ListTag();
        for (WorkerEntry entry : workers.values()) workerList.add(entry.save());
        tag.m_128365_("Workers", workerList);

        ListTag stockList = new ListTag();
        for (StockEntry entry : stocks.values()) stockList.add(entry.save());
        tag.m_128365_("Stocks", stockList);

        return tag;
    }

    public static SimulationData load(CompoundTag tag) {
        SimulationData data = new SimulationData();
        for (Tag t : tag.m_128437_("Areas", 10)) {
            AreaEntry entry = AreaEntry.load((CompoundTag) t);
            // If two stored entries share an id, the later one replaces the earlier in the map.
            data.areas.put(entry.id, entry);
        }
        for (Tag t : tag.m_128437_("Workers", 10)) {
            WorkerEntry entry = WorkerEntry.load((CompoundTag) t);
            data.workers.put(entry.id, entry);
        }
        for (Tag t : tag.m_128437_("Stocks", 10)) {
            StockEntry entry = StockEntry.load((CompoundTag) t);
            data.stocks.put(entry.id, entry);
        }
        return data;
    }
}
