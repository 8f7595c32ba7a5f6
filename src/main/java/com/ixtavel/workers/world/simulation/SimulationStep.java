/*
 * Bundles the context of one simulation step for an area and gives area simulators the helpers
 * they share. Those helpers filter workers by kind, split a worker's ticks across its areas, round
 * fractions at random, move items between a worker's storage and inventory, wear down tools, and
 * scale loot rolls. Storage lookups are cached per worker id, so every helper in the same step
 * works on the same stock entry. Each store, take and tool use also merges into the per-item log
 * maps, and note() collects entries that notes() joins into one line. The mutating paths (store,
 * take, useTool) call the data object's m_77762_ once they finish.
 */
package com.ixtavel.workers.world.simulation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Context, helpers and per-step bookkeeping for one simulation step. Stored, taken, lost and
 * tool counters are logged locally for this step.
 */
public class SimulationStep {

    /** Cap for loot rolls; the rolled result is scaled to the full count. */
    private static final int MAX_ROLLS = 64;

    public final MinecraftServer server;
    public final ServerLevel level;
    public final SimulationData data;
    public final SimulationData.AreaEntry area;
    public final List<SimulationData.WorkerEntry> workers;
    public final long ticks;
    public final double efficiency;
    public final RandomSource random;

    /**
     * Keyed by worker id. An empty Optional caches a failed lookup, so findStorage runs at most
     * once per worker in a step, and storage() still returns null for it.
     */
    private final Map<UUID, Optional<SimulationData.StockEntry>> storages = new HashMap<>();

    /**
     * Linked maps keep items in the order they were first recorded. The totals add up over every
     * call made during this step.
     */
    public final Map<Item, Integer> logStored = new LinkedHashMap<>();
    public final Map<Item, Integer> logTaken = new LinkedHashMap<>();
    public final Map<Item, Integer> logLost = new LinkedHashMap<>();
    public final Map<Item, Integer> logToolUses = new LinkedHashMap<>();
    public final Map<Item, Integer> logToolBroken = new LinkedHashMap<>();

    private final StringJoiner notes = new StringJoiner(", ");

    public SimulationStep(MinecraftServer server, ServerLevel level, SimulationData data,
                          SimulationData.AreaEntry area, List<SimulationData.WorkerEntry> workers,
                          long ticks, double efficiency) {
        this.server = server;
        this.level = level;
        this.data = data;
        this.area = area;
        this.workers = workers;
        this.ticks = ticks;
        this.efficiency = efficiency;
        // The random source comes from the level, so rounding, tool breakage and workshop fuel use
        // all draw from it.
        this.random = level.m_213780_();
    }

    // --- workers & areas ---

    public List<SimulationData.WorkerEntry> workers(String kind) {
        List<SimulationData.WorkerEntry> out = new ArrayList<>();
        for (SimulationData.WorkerEntry w : this.workers) {
            if (w.kind.equals(kind)) out.add(w);
        }
        return out;
    }

    /** Amount of work ticks this worker delivers inside the step; shared between joint areas. */
    public double workTicks(SimulationData.WorkerEntry worker) {
        // Example: 1200 ticks for a worker assigned to three areas gives 400 work ticks each. A
        // worker with an empty area list counts as having one area, so it gets all 1200 and there
        // is no division by zero.
        return (double) this.ticks / Math.max(1, worker.areas.size());
    }

    /**
     * True when the worker works a loaded area: the step then takes what stands in the world, and
     * the host grows the plants itself.
     */
    public boolean loaded() {
        return false;
    }

    public void note(String name, Object value) {
        this.notes.add(name + "=" + value);
    }

    public String notes() {
        // With no notes recorded, a dash is returned instead of an empty string.
        return this.notes.length() == 0 ? "-" : this.notes.toString();
    }

    /** Rounds a fractional amount probabilistically, so small chances still average out. */
    public int round(double value) {
        // Zero and negative amounts always give 0, so no random draw happens for them.
        if (value <= 0D) return 0;
        int floor = (int) Math.floor(value);
        // Example: 2.3 has floor 2 and fraction 0.3, so it returns 3 when the random draw is below
        // 0.3 and 2 otherwise.
        return floor + (this.random.m_188500_() < value - floor ? 1 : 0);
    }

    // --- storage & inventory ---

    /** The worker's usable storage, looked up once per worker for this step. */
    @Nullable
    public SimulationData.StockEntry storage(SimulationData.WorkerEntry worker) {
        return this.storages.computeIfAbsent(worker.id,
                id -> Optional.ofNullable(WorkersSimulation.findStorage(this.data, worker))).orElse(null);
    }

    /** Stores a stack into the worker's storage, overflowing into the worker's inventory. */
    public int store(SimulationData.WorkerEntry worker, ItemStack stack) {
        // An empty stack returns 0 before any logging or data update.
        if (stack.m_41619_()) return 0;
        int inStorage = 0;
        SimulationData.StockEntry storage = storage(worker);
        if (storage != null) {
            // Storage is offered the stack first; its return value is the amount it accepted.
            inStorage = storage.add(stack);
        }
        int inWorker = 0;
        // Only the part the storage rejected goes to the worker's inventory, as a copy sized to
        // that remainder.
        if (inStorage < stack.m_41613_()) {
            inWorker = addToWorker(worker, stack.m_255036_(stack.m_41613_() - inStorage));
        }
        // Example: for 64 items where storage accepts 40 and the inventory 10, 50 is logged as
        // stored, 14 as lost, and 50 is returned so callers can see the shortfall.
        int total = inStorage + inWorker;
        if (total > 0) {
            this.logStored.merge(stack.m_41720_(), total, Integer::sum);
        }
        if (total < stack.m_41613_()) {
            // overflow: truly lost, but logged for transparency
            this.logLost.merge(stack.m_41720_(), stack.m_41613_() - total, Integer::sum);
        }
        this.data.m_77762_();
        return total;
    }

    /** Stores a whole loot map (as produced by {@link #roll}), up to one stack size at a time. */
    public void storeAll(SimulationData.WorkerEntry worker, Map<Item, Integer> items) {
        for (Map.Entry<Item, Integer> entry : items.entrySet()) {
            int remaining = entry.getValue();
            // Each total is split into pieces no larger than the item's stack limit, because
            // store() handles one stack at a time.
            int maxStack = new ItemStack(entry.getKey()).m_41741_();
            while (remaining > 0) {
                int amount = Math.min(remaining, maxStack);
                int stored = store(worker, new ItemStack(entry.getKey(), amount));
                remaining -= amount;
                // A piece that is not fully stored means storage and inventory are full for this
                // item, so later pieces of it are not attempted and the loop moves on to the next
                // item.
                if (stored < amount) break;
            }
        }
    }

    /** Adds into the worker's inventory and records what actually fit. */
    public int addToWorker(SimulationData.WorkerEntry worker, ItemStack stack) {
        // The first pass only tops up occupied slots that the static comparison treats as matching
        // the stack, each up to its own limit.
        int remaining = stack.m_41613_();
        for (ItemStack slot : worker.inventory) {
            if (remaining <= 0) break;
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack)) {
                int add = Math.min(remaining, slot.m_41741_() - slot.m_41613_());
                slot.m_41769_(add);
                remaining -= add;
            }
        }
        // The second pass fills empty slots with fresh copies capped at the stack's limit, so a
        // large amount can spread over several slots.
        for (int i = 0; i < worker.inventory.size() && remaining > 0; i++) {
            if (worker.inventory.get(i).m_41619_()) {
                int add = Math.min(remaining, stack.m_41741_());
                worker.inventory.set(i, stack.m_255036_(add));
                remaining -= add;
            }
        }
        int added = stack.m_41613_() - remaining;
        if (added > 0) {
            // Only the amount that actually fit is recorded in worker.added; cancelAdded later
            // reduces these entries when a tool breaks.
            SimulationData.mergeInto(worker.added, stack.m_255036_(added));
        }
        return added;
    }

    /** Amount of an item the worker currently has (inventory + storage). */
    public int available(SimulationData.WorkerEntry worker, Item item) {
        // Counts inventory slots and storage only; the main-hand stack is not included.
        int total = 0;
        for (ItemStack slot : worker.inventory) {
            if (slot.m_150930_(item)) total += slot.m_41613_();
        }
        SimulationData.StockEntry storage = storage(worker);
        if (storage != null) total += storage.count(item);
        return total;
    }

    /** Consumes an item from worker inventory first, then storage. Returns the amount taken. */
    public int take(SimulationData.WorkerEntry worker, Item item, int amount) {
        int remaining = amount;
        // Inventory slots are drained in order. Each shrink is also recorded in worker.removed,
        // whereas amounts taken from storage are not.
        for (ItemStack slot : worker.inventory) {
            if (remaining <= 0) break;
            if (slot.m_150930_(item)) {
                int shrink = Math.min(remaining, slot.m_41613_());
                slot.m_41774_(shrink);
                remaining -= shrink;
                worker.removed.merge(item, shrink, Integer::sum);
            }
        }
        SimulationData.StockEntry storage = storage(worker);
        if (remaining > 0 && storage != null) {
            remaining -= storage.take(item, remaining);
        }
        // Example: asking for 10 with 4 in the inventory and 3 in storage takes 7, logs 7 and
        // returns 7.
        int taken = amount - remaining;
        if (taken > 0) {
            this.logTaken.merge(item, taken, Integer::sum);
        }
        this.data.m_77762_();
        return taken;
    }

    // --- tools ---

    /** Finds an item matching the predicate in inventory or storage, without taking it. */
    @Nullable
    public Item findAvailable(SimulationData.WorkerEntry worker, Predicate<ItemStack> test) {
        // The first inventory match wins. Storage items are tested on a fresh single stack, so the
        // predicate sees a default stack of that item rather than the stored one.
        for (ItemStack slot : worker.inventory) {
            if (!slot.m_41619_() && test.test(slot)) return slot.m_41720_();
        }
        SimulationData.StockEntry storage = storage(worker);
        if (storage != null) {
            for (Item item : storage.allItems()) {
                if (test.test(new ItemStack(item))) return item;
            }
        }
        return null;
    }

    /**
     * Returns the live stack, not a copy, so damage from useTool lands on the worker's actual main
     * hand or slot. The main hand is checked before the inventory.
     */
    @Nullable
    public ItemStack tool(SimulationData.WorkerEntry worker, Predicate<ItemStack> test) {
        if (!worker.mainHand.m_41619_() && test.test(worker.mainHand)) return worker.mainHand;
        for (ItemStack slot : worker.inventory) {
            if (!slot.m_41619_() && test.test(slot)) return slot;
        }
        return null;
    }

    /** Uses the tool matching the predicate, damaging it; takes a spare from storage when none is at hand. */
    public int useTool(SimulationData.WorkerEntry worker, Predicate<ItemStack> test, int uses) {
        int used = 0;
        // The outer loop keeps looking for a tool until the requested uses are spent or no tool
        // can be found or fetched.
        while (used < uses) {
            ItemStack tool = tool(worker, test);
            if (tool == null) {
                // no tool at hand: take a spare from storage
                SimulationData.StockEntry storage = storage(worker);
                Item spare = null;
                if (storage != null) {
                    for (Item item : storage.allItems()) {
                        if (test.test(new ItemStack(item))) {
                            spare = item;
                            break;
                        }
                    }
                }
                // Gives up when storage holds no matching spare or will not hand one over. The
                // storage is non-null whenever a spare was found.
                if (spare == null || storage.take(spare, 1) <= 0) break;
                this.logTaken.merge(spare, 1, Integer::sum);
                // The spare is put into the inventory so that tool() finds it on the next pass. If
                // it does not fit, it is returned to storage, but the take already logged is kept.
                if (addToWorker(worker, new ItemStack(spare)) <= 0) {
                    storage.add(new ItemStack(spare)); // inventory full: put it back
                    break;
                }
                continue;
            }
            if (!tool.m_41763_()) {
                // A tool that is not damageable returns the full requested count at once, without
                // logging any uses.
                return uses; // not damageable: never runs out
            }
            // Each iteration is one use. It is logged, then the call with the step's random
            // decides whether this use breaks the tool.
            while (used < uses) {
                used++;
                Item item = tool.m_41720_();
                this.logToolUses.merge(item, 1, Integer::sum);
                if (tool.m_220157_(1, this.random, null)) {
                    // broken: drop it from the worker and cancel a matching pending addition
                    this.logToolBroken.merge(item, 1, Integer::sum);
                    // Identity comparison finds the exact stack returned by tool(), not merely an
                    // equal one.
                    if (tool == worker.mainHand) {
                        worker.mainHand = ItemStack.f_41583_;
                    } else {
                        for (int i = 0; i < worker.inventory.size(); i++) {
                            if (worker.inventory.get(i) == tool) {
                                worker.inventory.set(i, ItemStack.f_41583_);
                            }
                        }
                    }
                    // A broken tool counts as one removal and its damage entry is cleared. If a
                    // matching pending addition existed, that addition is reduced instead and the
                    // removal is cancelled out. Counts that end up at zero or below are then
                    // pruned.
                    worker.removed.merge(item, 1, Integer::sum);
                    worker.damage.remove(item);
                    if (cancelAdded(worker, item)) {
                        worker.removed.merge(item, -1, Integer::sum);
                    }
                    worker.removed.values().removeIf(c -> c <= 0);
                    // Leaves the inner loop so the outer loop looks for the next matching tool or
                    // spare.
                    break;
                }
                // Counts uses that did not break the tool, per item.
                worker.damage.merge(item, 1, Integer::sum);
            }
        }
        this.data.m_77762_();
        return used;
    }

    /**
     * Lowers the first matching pending addition by one and drops it once empty. Returns whether
     * any match was found.
     */
    private static boolean cancelAdded(SimulationData.WorkerEntry worker, Item item) {
        Iterator<ItemStack> iterator = worker.added.iterator();
        while (iterator.hasNext()) {
            ItemStack stack = iterator.next();
            if (stack.m_150930_(item)) {
                stack.m_41774_(1);
                if (stack.m_41619_()) iterator.remove();
                return true;
            }
        }
        return false;
    }

    // --- loot simulation ---

    /**
     * Rolls a loot source up to {@link #MAX_ROLLS} times and scales the result to n harvests.
     */
    public Map<Item, Integer> roll(int n, Supplier<List<ItemStack>> source) {
        Map<Item, Integer> result = new HashMap<>();
        if (n <= 0) return result;
        // Rolling at most MAX_ROLLS times keeps the cost bounded for large n.
        int rolls = Math.min(n, MAX_ROLLS);
        Map<Item, Integer> raw = new HashMap<>();
        for (int i = 0; i < rolls; i++) {
            for (ItemStack stack : source.get()) {
                if (!stack.m_41619_()) {
                    raw.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
            }
        }
        // Example: n = 200 gives 64 rolls and scale 3.125, so 70 raw items become round(218.75),
        // which is 218 or 219.
        double scale = (double) n / rolls;
        for (Map.Entry<Item, Integer> entry : raw.entrySet()) {
            int amount = round(entry.getValue() * scale);
            // Items whose scaled amount rounds to zero are left out of the result.
            if (amount > 0) result.put(entry.getKey(), amount);
        }
        return result;
    }

    /** Takes up to amount of an item out of a loot map. Returns the amount taken. */
    public static int takeFrom(Map<Item, Integer> loot, Item item, int amount) {
        // Example: with 5 in the map, asking for 8 takes 5 and removes the key, while asking for 3
        // leaves 2. So the map only ever holds positive counts for what this method touched.
        int available = loot.getOrDefault(item, 0);
        int taken = Math.min(available, amount);
        if (available - taken <= 0) {
            loot.remove(item);
        } else {
            loot.put(item, available - taken);
        }
        return taken;
    }

    // --- item ids ---

    @Nullable
    public static Item item(String id) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        // An unregistered id and Items.f_41852_ both map to null.
        return item == null || item == Items.f_41852_ ? null : item;
    }

    public static String id(Item item) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
        // An item with no registry key is written as "minecraft:air".
        return key == null ? "minecraft:air" : key.toString();
    }
}
