/*
 * Simulates a cook using the furnaces of a kitchen area. snapshot saves the furnace count and the
 * storage flag, and step reads only that saved state. step lets the first cook turn edible raw
 * items into their smelted, edible results, up to a capacity set by furnaces, elapsed ticks and
 * efficiency. For each item cooked it burns fuel and takes one input, from the kitchen stock first
 * and then from the storage share. Results go into the kitchen stock, and any overflow goes to
 * storage.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.KitchenArea;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;

/**
 * A cook works the furnaces. Every step cooks up to round(furnaces * ticks / 200 * efficiency) edible items. Materials are taken from the
 * kitchen, and from the storage only up to a quarter of each item.
 */

public class KitchenSimulator implements AreaSimulator {
    /**
     * Ticks one furnace needs per item: with 2 furnaces, 400 ticks and efficiency 1.0, step allows
     * round(2 * 400 / 200 * 1.0) = 4 items.
     */
    private static final double SMELT_TICKS = 200D;
    /**
     * Divisor for the storage share, using integer division: a storage holding 10 of an item lends
     * 10 / 4 = 2, and fewer than 4 lend none.
     */
    private static final int STORAGE_SHARE = 4;

    @Override
    public String id() {
        return "kitchen";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        return area instanceof KitchenArea;
    }

    @Nullable
    @Override
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        KitchenArea kitchen = (KitchenArea) area;
        // A kitchen without furnaces saves no state, so it has nothing to simulate.
        if (kitchen.furnaceMap.isEmpty()) return null;
        CompoundTag tag = new CompoundTag();
        tag.putInt("Furnaces", kitchen.furnaceMap.size());
        tag.putBoolean("UseStorage", kitchen.getUseStorage());
        return tag;
    }

    @Override
    public void step(SimulationStep step) {
        List<SimulationData.WorkerEntry> cooks = step.workers("cook");
        if (cooks.isEmpty()) return;
        // Only the first cook works, so extra cooks add no capacity.
        SimulationData.WorkerEntry cook = cooks.get(0);

        SimulationData.StockEntry kitchen = step.data.stocks.get(step.area.id);
        // Without a kitchen stock entry there is nowhere to take inputs from or put results into.
        if (kitchen == null) return;
        SimulationData.StockEntry storage = step.area.state.getBoolean("UseStorage") ? step.storage(cook) : null;

        // One capacity for the whole step, spent across all items in the loop below.
        int slots = step.round(step.area.state.getInt("Furnaces") * step.ticks / SMELT_TICKS * step.efficiency);

        // Storage materials may only be used up to the share.
        Map<Item, Integer> fromStorage = new HashMap<>();
        if (storage != null) {
            for (Item item : storage.allItems()) fromStorage.put(item, storage.count(item) / STORAGE_SHARE);
        }

        // Union of kitchen and storage items, so an item held only in storage is still considered;
        // set order decides which item gets cooked first when slots run short.
        Set<Item> raw = new HashSet<>(kitchen.allItems());
        raw.addAll(fromStorage.keySet());

        for (Item item : raw) {
            if (slots <= 0) break;
            ItemStack input = new ItemStack(item);
            // Both the input and the recipe result must be edible, so other smeltables are never
            // processed here.
            if (!input.isEdible()) continue;
            Optional<SmeltingRecipe> recipe = step.level.getRecipeManager()
                .getRecipeFor(RecipeType.SMELTING, new SimpleContainer(input), step.level);
            if (recipe.isEmpty()) continue;
            ItemStack result = recipe.get().assemble(step.level.registryAccess());
            if (result.isEmpty() || !result.isEdible()) continue;

            // Upper bound for this item: the whole kitchen count plus only the storage share.
            int have = kitchen.count(item) + fromStorage.getOrDefault(item, 0);
            int toCook = Math.min(have, slots);
            int cooked = 0;
            for (int i = 0; i < toCook; i++) {
                // Every item needs fuel, so when no fuel is left this item stops.
                if (!takeFuel(kitchen, storage, step)) break;
                if (kitchen.take(item, 1) >= 1) {
                    cooked++;
                    continue;
                }
                if (storage != null && fromStorage.getOrDefault(item, 0) > 0 && storage.take(item, 1) >= 1) {
                    // Lowers the remaining share, so storage never lends more than its quarter
                    // within one step.
                    fromStorage.merge(item, -1, Integer::sum);
                    cooked++;
                    continue;
                }
                break;
            }
            // Only items actually cooked use up capacity.
            slots -= cooked;
            if (cooked <= 0) continue;
            step.note(SimulationStep.id(item), cooked);
            // Scales the recipe output: a recipe giving 1 per input with 3 items cooked yields a
            // stack of 3.
            ItemStack out = result.copyWithCount(cooked * Math.max(1, result.getCount()));
            int stored = kitchen.add(out);
            // Whatever the kitchen cannot hold goes to storage when storage is in use.
            if (stored < out.getCount() && storage != null) storage.add(out.copyWithCount(out.getCount() - stored));
        }
        // Flags the simulation data as changed after stock has moved.
        step.data.setDirty();
    }

    /**
     * Looks for fuel, kitchen first, then storage, and may use up one unit of it. Returns false if there is no fuel at all.
     */
    private static boolean takeFuel(SimulationData.StockEntry kitchen, @Nullable SimulationData.StockEntry storage, SimulationStep step) {
        // Returns on the first fuel item found, so each call checks the kitchen fully before
        // storage.
        for (SimulationData.StockEntry source : storage == null ? List.<SimulationData.StockEntry>of(kitchen) : List.of(kitchen, storage)) {
            for (Item item : source.allItems()) {
                ItemStack stack = new ItemStack(item);
                if (stack.is(ItemTags.COALS)) {
                    // Coal burns longer, so it is only used up now and then.
                    if (step.random.nextInt(8) == 0) source.take(item, 1);
                    return true;
                }
                if (stack.is(ItemTags.LOGS) || stack.is(ItemTags.PLANKS)) {
                    // nextInt(3) < 2 holds two times in three, so a log or plank fuels about 1.5
                    // items on average.
                    if (step.random.nextInt(3) < 2) source.take(item, 1);
                    return true;
                }
            }
        }
        return false;
    }
}
