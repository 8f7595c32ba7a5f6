/*
 * Stands in for a workshop area while it runs as a simulation. snapshot stores the orders, furnace
 * counts and storage flag in a tag; step replays crafting and smelting against stock entries
 * within tick budgets; apply copies the recorded progress onto the live orders. step uses
 * ingredients and fuel directly from the stocks and adds results to a target stock. Progress of
 * ONCE orders travels through the area's pending "Produced" tag, keyed by order uuid, which apply
 * later reads. Crafting and smelting draw on separate budgets, so one does not use up time meant
 * for the other.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CraftOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Simulates a workshop's craftsman working through its craft orders. Ingredients come from the
 * workshop stock and, if enabled, the craftsman's storage; crafting time comes from morale,
 * smelting uses the recorded furnaces and fuel from those stocks.
 */
public class WorkshopSimulator implements AreaSimulator {

    /** Extra ticks added to every craft. */
    private static final double CRAFT_OVERHEAD = 40D;
    /** Ticks one furnace needs per smelted item. */
    private static final double SMELT_TICKS = 200D;
    /**
     * Caps crafts per order in a single step, which bounds the loops whatever the order amount.
     */
    private static final int MAX_CRAFTS = 256;

    @Override
    public String id() {
        return "workshop";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        return area instanceof WorkshopArea;
    }

    @Override
    @Nullable
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        WorkshopArea workshop = (WorkshopArea) area;
        if (!workshop.hasMinimumSetup() || workshop.getOrders().isEmpty()) {
            return null;
        }
        CompoundTag state = new CompoundTag();
        state.m_128365_("Orders", CraftOrder.listToNbt(workshop.getOrders()));
        // Only furnace counts are kept, not furnace contents; step turns these counts into a
        // smelting budget.
        state.m_128405_("Furnaces", workshop.furnaceMap.size());
        state.m_128405_("BlastFurnaces", workshop.blastFurnaceMap.size());
        state.m_128379_("UseStorage", workshop.getUseStorage());
        return state;
    }

    @Override
    public void step(SimulationStep step) {
        List<SimulationData.WorkerEntry> craftsmen = step.workers("craftsman");
        if (craftsmen.isEmpty()) return;
        // Only the first craftsman works; any others listed for the area are ignored here.
        SimulationData.WorkerEntry craftsman = craftsmen.get(0);
        CompoundTag state = step.area.state;

        // ingredients come from the workshop stock and, if enabled, the craftsman's storage
        SimulationData.StockEntry workshop = step.data.stocks.get(step.area.id);
        SimulationData.StockEntry storage = state.m_128471_("UseStorage") ? step.storage(craftsman) : null;
        List<SimulationData.StockEntry> sources = new ArrayList<>();
        if (workshop != null) sources.add(workshop);
        if (storage != null) sources.add(storage);
        // With no stock to draw from, the step changes nothing, not even the data object.
        if (sources.isEmpty()) return;

        // results go into the storage if used, otherwise into the workshop stock
        SimulationData.StockEntry target = storage != null ? storage : workshop;

        // Example: at morale 70 the stage is 1; if the configured list gives 100 there, each craft
        // costs 140 budget ticks.
        double ticksPerCraft = craftTicks(craftsman.morale) + CRAFT_OVERHEAD;
        double craftBudget = step.workTicks(craftsman) * step.efficiency;
        // Each blast furnace counts as two furnaces.
        int furnaceTotal = state.m_128451_("Furnaces") + state.m_128451_("BlastFurnaces") * 2;
        // Example: 2 furnaces and 1 blast furnace give 4, so over 6000 ticks at efficiency 0.5 the
        // budget is 4 * 6000 / 200 * 0.5 = 60 smelts.
        double smeltBudget = furnaceTotal * step.ticks / SMELT_TICKS * step.efficiency;

        List<CraftOrder> orders = CraftOrder.listFromNbt(state.m_128469_("Orders"));
        CompoundTag produced = step.area.pending.m_128469_("Produced");

        for (CraftOrder order : orders) {
            if (!order.enabled || order.result.m_41619_() || order.isTargetReached()) continue;
            // STOCK orders aim to keep the stock at their amount, counted across all sources. ONCE
            // orders subtract both the applied progress and what earlier steps left pending.
            // Example: ONCE amount 20 with 8 produced and 5 pending wants 7.
            int want = order.mode == CraftOrder.Mode.STOCK
                    ? order.amount - count(sources, order.result.m_41720_())
                    : order.amount - order.produced - produced.m_128451_(order.uuid.toString());
            if (want <= 0) continue;
            int perCraft = Math.max(1, order.result.m_41613_());
            // Ceiling division: wanting 10 at 4 per craft gives 3 crafts, capped at MAX_CRAFTS, so
            // the result may overshoot the wanted amount.
            int maxCrafts = Math.min(MAX_CRAFTS, (want + perCraft - 1) / perCraft);
            int crafted = 0;
            if (order.type == CraftOrder.OrderType.SMELTING) {
                Recipe<?> smelting = order.getRecipe(step.level);
                // Only the first slot matcher serves as the smelting input.
                CraftOrder.SlotMatcher input = order.buildSlotMatchers(step.level)[0];
                if (smelting == null || input == null) continue;
                while (crafted < maxCrafts && smeltBudget >= 1D) {
                    Item taken = takeMatching(sources, input);
                    if (taken == null) break;
                    // Without fuel, the input just taken goes back to the target, which may be the
                    // storage rather than the stock it came from.
                    if (!takeFuel(sources, step)) {
                        giveBack(target, new ItemStack(taken));
                        break;
                    }
                    smeltBudget -= 1D;
                    crafted++;
                }
            } else {
                CraftOrder.SlotMatcher[] grid = order.buildSlotMatchers(step.level);
                while (crafted < maxCrafts && craftBudget >= ticksPerCraft) {
                    // takeAll either fills every slot or takes nothing, so a failed craft uses no
                    // ingredients and no budget.
                    if (!takeAll(sources, grid)) break;
                    craftBudget -= ticksPerCraft;
                    crafted++;
                }
            }
            if (crafted <= 0) {
                step.note(SimulationStep.id(order.result.m_41720_()), "nothing (ingredients, fuel or time)");
                continue;
            }
            step.note(SimulationStep.id(order.result.m_41720_()), crafted * perCraft);
            ItemStack result = order.result.m_255036_(crafted * perCraft);
            int into = target.add(result);
            // What the storage target could not hold goes to the workshop stock; if the target is
            // the workshop itself, no further overflow is attempted.
            if (into < result.m_41613_() && workshop != null && target != workshop) {
                workshop.add(result.m_255036_(result.m_41613_() - into));
            }
            // ONCE orders record their progress; STOCK orders are measured by the stock itself
            if (order.mode == CraftOrder.Mode.ONCE) {
                // Pending progress adds up across steps until apply moves it into the order.
                produced.m_128405_(order.uuid.toString(), produced.m_128451_(order.uuid.toString()) + crafted * perCraft);
            }
        }
        // The tag is written back only when it holds entries, so areas without ONCE progress get
        // no "Produced" key.
        if (!produced.m_128456_()) {
            step.area.pending.m_128365_("Produced", produced);
        }
        step.data.m_77762_();
    }

    private static int craftTicks(float morale) {
        List<? extends Integer> ticks = WorkersServerConfig.CraftsmanMoraleTicks.get();
        // Morale steps down a stage every 20 points from 80. If the configured list has no entry
        // for the stage, 8 ticks is used.
        int stage = morale >= 80F ? 0 : morale >= 60F ? 1 : morale >= 40F ? 2 : morale >= 20F ? 3 : 4;
        return stage < ticks.size() ? ticks.get(stage) : 8;
    }

    private static int count(List<SimulationData.StockEntry> sources, Item item) {
        int total = 0;
        for (SimulationData.StockEntry stock : sources) {
            total += stock.count(item);
        }
        return total;
    }

    /** Takes one matching item per grid slot, or nothing if any slot can't be filled. */
    private static boolean takeAll(List<SimulationData.StockEntry> sources, CraftOrder.SlotMatcher[] grid) {
        // Planned counts stop the same item from being promised more often than the stocks hold.
        // Example: a grid needing 3 of an item with only 2 in stock fails before anything is
        // taken.
        Map<Item, Integer> planned = new HashMap<>();
        for (CraftOrder.SlotMatcher matcher : grid) {
            if (matcher == null) continue;
            Item item = find(sources, matcher, planned);
            if (item == null) return false;
            planned.merge(item, 1, Integer::sum);
        }
        for (Map.Entry<Item, Integer> entry : planned.entrySet()) {
            take(sources, entry.getKey(), entry.getValue());
        }
        return true;
    }

    @Nullable
    private static Item takeMatching(List<SimulationData.StockEntry> sources, CraftOrder.SlotMatcher matcher) {
        Item item = find(sources, matcher, Map.of());
        if (item != null) take(sources, item, 1);
        return item;
    }

    @Nullable
    private static Item find(List<SimulationData.StockEntry> sources, CraftOrder.SlotMatcher matcher, Map<Item, Integer> planned) {
        // seen avoids re-testing an item present in several sources, and availability is counted
        // across all sources, not just the one being scanned.
        Set<Item> seen = new HashSet<>();
        for (SimulationData.StockEntry stock : sources) {
            for (Item item : stock.allItems()) {
                if (seen.add(item) && matcher.test(new ItemStack(item))
                        && count(sources, item) > planned.getOrDefault(item, 0)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static void take(List<SimulationData.StockEntry> sources, Item item, int amount) {
        int remaining = amount;
        for (SimulationData.StockEntry stock : sources) {
            if (remaining <= 0) break;
            // Drains the sources in list order, so the workshop stock is used before the
            // craftsman's storage.
            remaining -= stock.take(item, remaining);
        }
    }

    /**
     * Items in the first tag are preferred in every source before the other two tags are checked.
     * The method returns true when fuel is present, even when the random draw consumes none of it.
     */
    private static boolean takeFuel(List<SimulationData.StockEntry> sources, SimulationStep step) {
        for (SimulationData.StockEntry stock : sources) {
            for (Item item : stock.allItems()) {
                ItemStack stack = new ItemStack(item);
                if (stack.m_204117_(ItemTags.f_13160_)) {
                    if (step.random.m_188503_(8) == 0) stock.take(item, 1); // lasts 8 smelts on average
                    return true;
                }
            }
        }
        for (SimulationData.StockEntry stock : sources) {
            for (Item item : stock.allItems()) {
                ItemStack stack = new ItemStack(item);
                if (stack.m_204117_(ItemTags.f_13168_) || stack.m_204117_(ItemTags.f_13181_)) {
                    if (step.random.m_188503_(3) < 2) stock.take(item, 1); // lasts 1.5 smelts on average
                    return true;
                }
            }
        }
        return false;
    }

    /** Puts one taken item back into the target stock. */
    private static void giveBack(@Nullable SimulationData.StockEntry target, ItemStack stack) {
        if (target != null && !stack.m_41619_()) {
            target.add(stack.m_255036_(1));
        }
    }

    @Override
    public boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        WorkshopArea workshop = (WorkshopArea) area;
        CompoundTag produced = pending.m_128469_("Produced");
        // With no recorded progress there is nothing to copy, and the pending data still counts as
        // applied.
        if (produced.m_128456_()) return true;
        for (CraftOrder order : workshop.getOrders()) {
            int made = produced.m_128451_(order.uuid.toString());
            if (made > 0) {
                // Progress is clamped at the order amount, so repeated or overlapping pending
                // counts cannot push it past the target.
                order.produced = Math.min(order.amount, order.produced + made);
            }
        }
        workshop.onOrdersChanged(true);
        return true;
    }
}
