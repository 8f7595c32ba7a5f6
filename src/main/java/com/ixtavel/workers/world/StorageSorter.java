/*
 * Keeps a storage area's chests organized by labels: plan recomputes which items get a chest of
 * their own and which chest carries which label, and the search methods read those labels to
 * choose where a stack is taken from and put into. plan edits the map returned by getChestLabels
 * and the set returned by getDedicatedItems, and targetLabel reads that same set, so labels and
 * targets only agree after plan has run on the current contents. insert, compact and hasRoom work
 * on one Container and never consult labels.
 */
package com.ixtavel.workers.world;

import com.ixtavel.workers.entities.workarea.StorageArea;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Sorting logic for a storage area.
 * <p>
 * Every chest of the area can carry a label: either a category label
 * ({@code cat:NAME}) or a dedicated-item label ({@code item:NAMESPACE:PATH}).
 * <ul>
 *     <li>{@link #plan} assigns the labels based on what is stored and carried.</li>
 *     <li>{@link #findSource}, {@link #findTarget} and {@link #findAnySpace}
 *         pick chests to take from and put into; {@link #hasRoom}, {@link #insert}
 *         and {@link #compact} handle the stacks inside a container.</li>
 * </ul>
 */
public final class StorageSorter {

    /** An item gets a dedicated chest once it fills at least this many stacks. */
    public static final int DEDICATE_STACKS = 9;
    /** An item that already had a dedicated chest keeps it while it fills at least this many stacks. */
    public static final int RELEASE_STACKS = 3;
    /** Slots a label's chests may hold beyond its need before surplus chests are released. */
    public static final int RELEASE_SLACK = 9;

    /**
     * An item label is this prefix plus the item's registry key, so all chests dedicated to one
     * item carry the identical string.
     */
    private static final String CATEGORY_LABEL = "cat:";
    private static final String ITEM_LABEL = "item:";

    private StorageSorter() {
    }

    // ----------------------------------------------------------------- labels

    /** The label a stack belongs to: a dedicated chest's item label or its category label. */
    public static String targetLabel(StorageArea area, ItemStack stack) {
        // The dedicated set is checked first, so an item with its own chest never gets its
        // category label.
        if (area.getDedicatedItems().contains(stack.m_41720_())) {
            return itemLabel(stack.m_41720_());
        }
        return CATEGORY_LABEL + StorageCategory.of(stack).name();
    }

    /** True if the stack sits in a chest that does not match its target label. */
    public static boolean isMisplaced(StorageArea area, BlockPos chest, ItemStack stack) {
        // If the chest's label lookup yields null, equals fails and the stack counts as misplaced.
        return !targetLabel(area, stack).equals(area.getChestLabel(chest));
    }

    private static String itemLabel(Item item) {
        return ITEM_LABEL + ForgeRegistries.ITEMS.getKey(item);
    }

    // --------------------------------------------------------------- planning

    /**
     * Re-assigns the chest labels based on the current content of the storage
     * and the carried stacks.
     */
    public static void plan(StorageArea area, List<ItemStack> carried) {
        Map<BlockPos, String> labels = area.getChestLabels();
        // Chests gone from storageMap lose their label first, because later steps look up each
        // labelled chest's container and slot count.
        labels.keySet().removeIf(pos -> !area.storageMap.containsKey(pos));

        // 1) What is stored or carried?
        Map<Item, Integer> stackCount = new HashMap<>();
        Map<Item, ItemStack> examples = new HashMap<>();
        for (Container chest : area.storageMap.values()) {
            for (int slot = 0; slot < chest.m_6643_(); slot++) {
                count(chest.m_8020_(slot), stackCount, examples);
            }
        }
        for (ItemStack stack : carried) {
            count(stack, stackCount, examples);
        }

        // 2) Which items earn a chest of their own?
        Map<Item, Integer> demandedStacks = new HashMap<>();
        for (Map.Entry<Item, Integer> entry : stackCount.entrySet()) {
            // Ceiling division turns items into stacks: 130 items with a max size of 64 give (130
            // + 63) / 64 = 3; the floor of 1 keeps a zero max size from dividing by zero.
            int maxStackSize = Math.max(1, examples.get(entry.getKey()).m_41741_());
            demandedStacks.put(entry.getKey(), (entry.getValue() + maxStackSize - 1) / maxStackSize);
        }
        // Items below the ownership threshold keep their own chest as long as
        // they still fill a few stacks - release only once they shrink back.
        Set<String> previousItemLabels = new HashSet<>();
        for (String label : labels.values()) {
            if (label.startsWith(ITEM_LABEL)) previousItemLabels.add(label);
        }
        Set<Item> dedicated = area.getDedicatedItems();
        // Rebuilt from scratch on every plan, so an item neither stored nor carried loses its
        // dedicated status; step 3 on uses the new set through targetLabel.
        dedicated.clear();
        for (Map.Entry<Item, Integer> entry : demandedStacks.entrySet()) {
            Item item = entry.getKey();
            ItemStack example = examples.get(item);
            if (example.m_41741_() <= 1) continue; // unstackable: always mixed
            int count = entry.getValue();
            // Nine or more stacks always earn a chest; three to eight keep one only if some chest
            // already carried this item's label, so 5 stacks of an item without one stay in the
            // category chest.
            if (count >= DEDICATE_STACKS
                    || (count >= RELEASE_STACKS && previousItemLabels.contains(itemLabel(item)))) {
                dedicated.add(item);
            }
        }

        // 3) Stack demand per chest label.
        Map<String, Integer> demandedStacksPerLabel = new HashMap<>();
        // Each label maps to the category of the first item counted for it: for a category label
        // that category, for an item label the item's own.
        Map<String, StorageCategory> labelCategory = new HashMap<>();
        for (Map.Entry<Item, Integer> entry : demandedStacks.entrySet()) {
            ItemStack example = examples.get(entry.getKey());
            String label = targetLabel(area, example);
            demandedStacksPerLabel.merge(label, entry.getValue(), Integer::sum);
            labelCategory.putIfAbsent(label, StorageCategory.of(example));
        }

        // 4) Drop the surplus chests of every label.
        // How many stacks of each label every chest already holds.
        Map<BlockPos, Map<String, Integer>> labelMatches = new HashMap<>();
        for (Map.Entry<BlockPos, Container> entry : area.storageMap.entrySet()) {
            Map<String, Integer> stacks = new HashMap<>();
            Container chest = entry.getValue();
            for (int slot = 0; slot < chest.m_6643_(); slot++) {
                ItemStack stack = chest.m_8020_(slot);
                if (!stack.m_41619_()) stacks.merge(targetLabel(area, stack), 1, Integer::sum);
            }
            labelMatches.put(entry.getKey(), stacks);
        }
        Vec3 center = area.getArea().m_82399_();
        Map<String, List<BlockPos>> chestsPerLabel = new HashMap<>();
        // Grouping into separate lists first means the removals below never touch a collection
        // being iterated.
        for (Map.Entry<BlockPos, String> entry : labels.entrySet()) {
            chestsPerLabel.computeIfAbsent(entry.getValue(), label -> new ArrayList<>()).add(entry.getKey());
        }
        for (Map.Entry<String, List<BlockPos>> entry : chestsPerLabel.entrySet()) {
            String label = entry.getKey();
            List<BlockPos> chests = entry.getValue();
            chests.sort(Comparator
                    .comparingInt((BlockPos pos) -> -labelMatches.get(pos).getOrDefault(label, 0))
                    .thenComparingDouble(pos -> pos.m_252807_().m_82557_(center)));
            // Best-matching, nearest chests first: keep them until the need plus
            // some slack is covered, release the rest (all of them if unneeded).
            int capacity = 0;
            // With demand 20 and 27-slot chests, the first (0 < 29) and second (27 < 29) are kept
            // and the third (54 >= 29) released; a label with no demand keeps no chest.
            for (BlockPos chest : chests) {
                if (demandedStacksPerLabel.containsKey(label)
                        && capacity < demandedStacksPerLabel.get(label) + RELEASE_SLACK) {
                    capacity += area.storageMap.get(chest).m_6643_();
                } else {
                    labels.remove(chest);
                }
            }
        }

        // 5) Labels short of capacity get free chests, biggest need first.
        List<String> demandedLabels = new ArrayList<>(demandedStacksPerLabel.keySet());
        // Biggest demand first, so scarce free chests go to the largest needs; the label string
        // breaks ties so the order does not depend on HashMap iteration.
        demandedLabels.sort(Comparator
                .comparingInt((String label) -> -demandedStacksPerLabel.get(label))
                .thenComparing(label -> label));
        for (String label : demandedLabels) {
            int capacity = 0;
            for (Map.Entry<BlockPos, String> entry : labels.entrySet()) {
                if (entry.getValue().equals(label)) capacity += area.storageMap.get(entry.getKey()).m_6643_();
            }
            // Fills only up to the demand itself, while step 4 keeps chests up to the demand plus
            // RELEASE_SLACK, leaving a margin before a label's chests count as surplus.
            while (capacity < demandedStacksPerLabel.get(label)) {
                BlockPos chest = chooseFreeChest(area, labels, labelMatches, label, labelCategory, center);
                // No unlabelled chest is left, so this label stays short and every later label
                // gets none either.
                if (chest == null) break;
                labels.put(chest, label);
                capacity += area.storageMap.get(chest).m_6643_();
            }
        }
    }

    private static void count(ItemStack stack, Map<Item, Integer> counts, Map<Item, ItemStack> examples) {
        if (stack.m_41619_()) return;
        counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
        examples.putIfAbsent(stack.m_41720_(), stack);
    }

    /**
     * The next unlabelled chest for a label: the one already holding the most
     * matching stacks, else the nearest empty one, else the nearest filled one.
     * Distance is measured to the chests of the same category, if any.
     */
    @Nullable
    private static BlockPos chooseFreeChest(StorageArea area, Map<BlockPos, String> labels,
                                            Map<BlockPos, Map<String, Integer>> labelMatches,
                                            String newLabel, Map<String, StorageCategory> labelCategory,
                                            Vec3 center) {
        // Step 4 left only demanded labels in the map, so every lookup in the loop below finds a
        // category.
        StorageCategory category = labelCategory.get(newLabel);
        Vec3 centroid = null;
        double sumX = 0, sumY = 0, sumZ = 0;
        int categoryChests = 0;
        for (Map.Entry<BlockPos, String> entry : labels.entrySet()) {
            if (labelCategory.get(entry.getValue()) == category) {
                // Adding 0.5 uses block centers: chests at x 0 and x 2 give a centroid x of (0.5 +
                // 2.5) / 2 = 1.5.
                sumX += entry.getKey().m_123341_() + 0.5;
                sumY += entry.getKey().m_123342_() + 0.5;
                sumZ += entry.getKey().m_123343_() + 0.5;
                categoryChests++;
            }
        }
        if (categoryChests > 0) centroid = new Vec3(sumX / categoryChests, sumY / categoryChests, sumZ / categoryChests);
        Vec3 near = centroid != null ? centroid : center;

        BlockPos bestMatching = null;
        int bestMatchCount = 0;
        BlockPos bestEmpty = null;
        BlockPos bestFull = null;
        for (Map.Entry<BlockPos, Container> entry : area.storageMap.entrySet()) {
            BlockPos chest = entry.getKey();
            if (labels.containsKey(chest)) continue; // taken
            int matches = labelMatches.get(chest).getOrDefault(newLabel, 0);
            // With bestMatchCount starting at 0, a chest must already hold a matching stack to
            // count; equal counts go to the chest nearer the reference point.
            if (matches > bestMatchCount
                    || (matches == bestMatchCount && matches > 0 && closer(chest, bestMatching, near))) {
                bestMatching = chest;
                bestMatchCount = matches;
            }
            // Every free chest also competes as nearest empty or nearest non-empty, used when no
            // free chest holds a matching stack.
            if (entry.getValue().m_7983_()) {
                if (closer(chest, bestEmpty, near)) bestEmpty = chest;
            } else if (closer(chest, bestFull, near)) {
                bestFull = chest;
            }
        }
        if (bestMatching != null) return bestMatching;
        if (bestEmpty != null) return bestEmpty;
        return bestFull;
    }

    private static boolean closer(BlockPos candidate, @Nullable BlockPos best, Vec3 near) {
        // A null best always loses; on equal distance the earlier candidate stays because the
        // comparison is strict.
        return best == null || candidate.m_252807_().m_82557_(near) < best.m_252807_().m_82557_(near);
    }

    // -------------------------------------------------------------- searching

    /**
     * The nearest chest whose label matches the stack and that still has room
     * for part of it (existing matching stacks count as room).
     */
    @Nullable
    public static BlockPos findTarget(StorageArea area, ItemStack stack, Vec3 from,
                                      @Nullable BlockPos exclude, Set<BlockPos> blacklist) {
        String label = targetLabel(area, stack);
        BlockPos best = null;
        for (Map.Entry<BlockPos, String> entry : area.getChestLabels().entrySet()) {
            BlockPos chest = entry.getKey();
            // exclude lets a caller skip the chest a stack comes from; blacklisted chests are
            // never chosen.
            if (chest.equals(exclude) || blacklist.contains(chest)) continue;
            if (!entry.getValue().equals(label)) continue;
            Container container = area.storageMap.get(chest);
            // hasRoom only shows that part of the stack fits, so insert may still return a
            // remainder.
            if (container != null && hasRoom(container, stack) && closer(chest, best, from)) {
                best = chest;
            }
        }
        return best;
    }

    /** The nearest chest with room for the stack, whatever its label. */
    @Nullable
    public static BlockPos findAnySpace(StorageArea area, ItemStack stack, Vec3 from, Set<BlockPos> blacklist) {
        BlockPos best = null;
        for (Map.Entry<BlockPos, Container> entry : area.storageMap.entrySet()) {
            if (blacklist.contains(entry.getKey())) continue;
            if (hasRoom(entry.getValue(), stack) && closer(entry.getKey(), best, from)) {
                best = entry.getKey();
            }
        }
        return best;
    }

    /** The chest with the most stacks that can be moved off right now (ties: nearest). */
    @Nullable
    public static BlockPos findSource(StorageArea area, Vec3 from, Set<BlockPos> blacklist) {
        BlockPos best = null;
        int bestCount = 0;
        for (Map.Entry<BlockPos, Container> entry : area.storageMap.entrySet()) {
            BlockPos chest = entry.getKey();
            if (blacklist.contains(chest)) continue;
            int movable = 0;
            Container container = entry.getValue();
            // Counts slots whose stack is misplaced and has a labelled target with room; each slot
            // runs a full findTarget.
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                if (canMove(area, chest, container.m_8020_(slot), blacklist)) movable++;
            }
            // A chest needs at least one movable stack to be picked, so null means nothing can
            // move right now.
            if (movable > bestCount || (movable == bestCount && movable > 0 && closer(chest, best, from))) {
                best = chest;
                bestCount = movable;
            }
        }
        return best;
    }

    /** True if the stack sits in the wrong chest and a matching chest still has room for it. */
    public static boolean canMove(StorageArea area, BlockPos from, ItemStack stack, Set<BlockPos> blacklist) {
        if (stack.m_41619_() || !isMisplaced(area, from, stack)) return false;
        return findTarget(area, stack, from.m_252807_(), from, blacklist) != null;
    }

    // --------------------------------------------------------- stack handling

    /** A stack still fits: free slot, or an existing matching stack with room. */
    public static boolean hasRoom(Container container, ItemStack stack) {
        // Returns at the first empty slot; a matching stack counts only while below the smaller of
        // its own and the container's max stack size.
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) return true;
            if (ItemStack.m_150942_(existing, stack)
                    && existing.m_41613_() < Math.min(existing.m_41741_(), container.m_6893_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts a copy of the stack into the container - existing matching stacks
     * first, then empty slots. Returns the remainder that did not fit; the
     * given stack itself is left unchanged.
     */
    public static ItemStack insert(Container container, ItemStack stack) {
        // Works on a copy so the caller's stack keeps its count; the copy ends up holding what did
        // not fit.
        ItemStack remaining = stack.m_41777_();
        // First pass: top up the existing matching stacks
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_() || !ItemStack.m_150942_(existing, remaining)) continue;
            int limit = Math.min(existing.m_41741_(), container.m_6893_());
            int moved = Math.min(remaining.m_41613_(), limit - existing.m_41613_());
            if (moved > 0) {
                existing.m_41769_(moved);
                remaining.m_41774_(moved);
                container.m_6836_(slot, existing);
            }
        }
        // Second pass: fill the free slots
        for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                // Each free slot takes at most one stack limited by both max sizes; splitting
                // removes those items from remaining.
                int moved = Math.min(remaining.m_41613_(), Math.min(remaining.m_41741_(), container.m_6893_()));
                container.m_6836_(slot, remaining.m_41620_(moved));
            }
        }
        // Marked changed once after both passes, even when nothing moved.
        container.m_6596_();
        return remaining;
    }

    /** Merges partial stacks inside one container into the earlier slots. */
    public static void compact(Container container) {
        boolean changed = false;
        // Walks from the last slot down, pouring each stack into earlier matching ones; slot 0 is
        // only a target, and empty slots are never filled, so gaps stay.
        for (int from = container.m_6643_() - 1; from > 0; from--) {
            ItemStack source = container.m_8020_(from);
            if (source.m_41619_()) continue;
            boolean merged = false;
            for (int to = 0; to < from && !source.m_41619_(); to++) {
                ItemStack target = container.m_8020_(to);
                if (target.m_41619_() || !ItemStack.m_150942_(target, source)) continue;
                int limit = Math.min(target.m_41741_(), container.m_6893_());
                // With 40 in slot 0, 30 in the source and a max of 64, 24 move, leaving 64 in slot
                // 0 and 6 behind.
                int moved = Math.min(source.m_41613_(), limit - target.m_41613_());
                if (moved > 0) {
                    target.m_41769_(moved);
                    source.m_41774_(moved);
                    container.m_6836_(to, target);
                    merged = true;
                }
            }
            if (merged) {
                // A drained source slot is set to the empty stack; a partly drained one is written
                // back with its reduced count.
                container.m_6836_(from, source.m_41619_() ? ItemStack.f_41583_ : source);
                changed = true;
            }
        }
        if (changed) container.m_6596_();
    }
}
