/*
 * Runs a craftsman's workday as a state machine: it claims a workshop area, plans jobs from the
 * area's craft orders, gathers ingredients, then crafts at the table or feeds furnaces and stores
 * the results. Planning evaluates every order against a snapshot of the workshop's contents,
 * records what is missing, and then starts one of these, in order of priority: a furnace pickup, a
 * fetch from a nearby storage area, a tidy run back to storage, or a crafting or smelting job
 * chosen round-robin. A job moves from COLLECT to CRAFT or LOAD_FURNACE, then to DEPOSIT and maybe
 * DELIVER, and ends in IDLE, where the next plan starts; startDeposit is the common exit. The job
 * lives in shared fields (needs, chestQueue, jobMatchers, batch, furnacePos) that clearJob and
 * startDeposit reset. handledItems and productItems outlive a job and decide what gets stored in
 * the workshop or delivered to storage.
 */
package com.ixtavel.workers.entities.ai;

import com.ixtavel.workers.WorkshopEvent;
import com.ixtavel.workers.entities.CraftsmanEntity;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CraftOrder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;

/**
 * Claims look and move control and keeps per-craftsman state between calls, so each craftsman
 * needs its own instance; all work happens on the server side.
 */
public class CraftsmanWorkGoal extends Goal {

    /**
     * Also the upper bound of the random wait between area searches in tickSelectWorkArea.
     */
    private static final int CHECK_INTERVAL = 200;          //check for new work every 10 seconds while idle
    private static final int INTERACT_TIME = 10;            //open/close animation
    private static final int FURNACE_INTERACT_TIME = 20;
    private static final int DEPOSIT_RETRY_TIME = 200;      //no free chest: try again every 10 seconds
    private static final int MAX_MOVE_TICKS = 600;          //stuck protection for pathfinding
    private static final int TIDY_RETRY_TIME = 2400;        //failed delivery: pause tidying for 2 minutes
    /**
     * Every inventory loop starts here, so lower slots are never counted, taken from, filled from
     * chests or deposited.
     */
    private static final int FIRST_INV_SLOT = 6;            //first inventory slot used for work items
    private static final List<TagKey<Item>> FUEL_TAGS = List.of(ItemTags.f_13160_, ItemTags.f_13168_, ItemTags.f_13181_); //fuel tags in order of preference
    /**
     * Recorded as the missing need when no usable fuel is found; it matches the first fuel tag and
     * shows its fixed display item as the missing stack.
     */
    private static final CraftOrder.SlotMatcher COAL_MATCHER = CraftOrder.SlotMatcher.ingredient(Ingredient.m_204132_(ItemTags.f_13160_), new ItemStack(Items.f_42413_));
    /**
     * Also sets how much fuel of the other fuel tags stays in the workshop per furnace while
     * smelting orders are active.
     */
    private static final int MAX_FURNACE_FUEL = 16;         //upper limit of fuel items loaded into one furnace

    /**
     * Only SELECT_WORK_AREA may run without a current area; every other state is dropped back to
     * it once the area is gone.
     */
    public enum State {
        SELECT_WORK_AREA,
        WALK_TO_CENTER,
        IDLE,
        COLLECT,
        CRAFT,
        LOAD_FURNACE,
        COLLECT_FURNACE,
        DEPOSIT,
        DELIVER
    }

    private final CraftsmanEntity craftsman;

    /**
     * Null until the goal first starts; while null, each update returns at once.
     */
    private State state;
    /**
     * Counts calls during area selection and is reset to 0 after each search, whether it found an
     * area or not.
     */
    private int cooldown;
    /**
     * Setting it to CHECK_INTERVAL makes the very next idle call plan at once, because tickIdle
     * pre-increments before it compares.
     */
    private int checkTimer;
    /**
     * 0 means the container is not open yet; it counts up to INTERACT_TIME or
     * FURNACE_INTERACT_TIME and is reset before the next container is visited.
     */
    private int interactTimer;
    private int craftTimer;
    /**
     * While above zero, idle calls skip depositing and count it down once per call in which items
     * are still waiting.
     */
    private int depositRetry;
    private int craftedSinceSound;
    /**
     * The chest currently shown as open; closeContainer reads it so a chest is closed even when
     * the state changes mid-visit.
     */
    private @Nullable BlockPos openContainerPos;
    /**
     * moveToPosition restarts its stuck counter when this differs from the new target; setState
     * nulls it, so every new state starts a fresh count.
     */
    private @Nullable BlockPos moveTarget;
    private int moveTicks;

    //Current job
    private @Nullable UUID currentOrderId;
    /**
     * Round-robin marker for plan; clearJob leaves it untouched, so it carries across jobs.
     */
    private @Nullable UUID lastServedOrder;
    /**
     * Nine grid-slot matchers from buildSlotMatchers; for smelting, index 0 is the furnace input.
     */
    private @Nullable CraftOrder.SlotMatcher[] jobMatchers;
    private @Nullable CraftOrder.SlotMatcher fuelMatcher;
    private @Nullable BlockPos furnacePos;
    private @Nullable BlockPos depositPos;
    /**
     * Crafts left in a crafting job, or input items to load into the furnace for smelting; a
     * refuel job uses 0.
     */
    private int batch;
    private int fuelCount;
    /**
     * Amounts still to collect; takeNeeds lowers them in place. Jobs, fetches and tidy runs all
     * share this list.
     */
    private final List<Need> needs = new ArrayList<>();
    /**
     * Chest positions sorted by distance; COLLECT handles the head and removes it after each
     * visit.
     */
    private final List<BlockPos> chestQueue = new ArrayList<>();
    /**
     * Items moved during this cycle. shouldDeposit stores these even when the craftsman wants to
     * keep them. The set is cleared only when DEPOSIT finds nothing left and nothing to deliver.
     */
    private final Set<Item> handledItems = new HashSet<>();

    //Storage areas in reach of the workshop
    private final List<StorageArea> storages = new ArrayList<>();

    //What is missing per order; set during evaluation, consumed when a fetch is started
    private final Map<UUID, List<Need>> missingNeeds = new HashMap<>();

    //Items the craftsman hands over to the storages
    private final Set<Item> productItems = new HashSet<>();

    //Storage the current fetch draws from, and the storage chest products are delivered to
    private @Nullable StorageArea fetchStorage;
    /**
     * Set together with deliverPos by findDeliverTarget; tickDeliver looks up the chest in this
     * storage's map.
     */
    private @Nullable StorageArea deliverStorage;
    private @Nullable BlockPos deliverPos;
    /**
     * While true, isDeliverable returns false, so DEPOSIT puts products into the workshop's own
     * chests until the cycle ends.
     */
    private boolean deliveryFailed;

    //Ingredients of all active orders, capped at one stack each - kept in the workshop
    private final List<Need> orderIngredients = new ArrayList<>();

    //Fuel amounts kept in the workshop while smelting orders are active
    private final List<Need> fuelKeeps = new ArrayList<>();
    /**
     * Marks the current COLLECT as a tidy run; finishCollect reads it and resets it.
     */
    private boolean tidying;
    /**
     * Level time value before which startTidy refuses to run; set after a failed delivery.
     */
    private long tidyBlockedUntil;

    public CraftsmanWorkGoal(CraftsmanEntity craftsman) {
        this.craftsman = craftsman;
        m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    /**
     * Work runs only while the craftsman should work, has no pending chest trip and its area, if
     * it has one, still exists.
     */
    @Override
    public boolean m_8036_() {
        return craftsman.shouldWork() && !craftsman.needsToGetToChest() && isAreaNotRemoved();
    }

    /**
     * With no area at all it returns true so selection can run; a removed area is dropped from the
     * craftsman as a side effect.
     */
    private boolean isAreaNotRemoved() {
        if (this.craftsman.currentWorkshopArea != null && this.craftsman.currentWorkshopArea.m_213877_()) {
            this.craftsman.currentWorkshopArea = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_6767_() {
        return true;
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    /**
     * Follow state 0 is switched to 6 while working; the stop method switches back only if it is
     * still 6, so a value set elsewhere is kept.
     */
    @Override
    public void m_8056_() {
        if (craftsman.getFollowState() == 0) craftsman.setFollowState(6);
        setState(State.SELECT_WORK_AREA);
    }

    /**
     * Closes any open chest before clearing the job, because clearJob does not touch
     * openContainerPos; then it releases the area's claim and name and stops navigation.
     */
    @Override
    public void m_8041_() {
        if (craftsman.m_20193_() instanceof ServerLevel serverLevel) {
            closeContainer(serverLevel);
        }

        clearJob();
        if (craftsman.currentWorkshopArea != null) {
            craftsman.currentWorkshopArea.setBeingWorkedOn(false);
            craftsman.currentWorkshopArea.setCraftsmanName("None");
            craftsman.currentWorkshopArea = null;
        }

        craftsman.m_21573_().m_26573_();

        if (craftsman.getFollowState() == 6) craftsman.setFollowState(0);
    }

    /**
     * Updates run on the server only, and dispatch to the handler of the current state after two
     * checks on the area.
     */
    @Override
    public void m_8037_() {
        if (craftsman.m_20193_().m_5776_()) return;
        if (state == null) return;

        var serverLevel = (ServerLevel) craftsman.m_20193_();
        // A vanished area ends any job at once; the chest is closed first so its lid does not stay
        // open.
        if (state != State.SELECT_WORK_AREA && isCurrentAreaGone()) {
            closeContainer(serverLevel);
            leaveCurrentArea();
            setState(State.SELECT_WORK_AREA);
            return;
        }

        WorkshopArea area = craftsman.currentWorkshopArea;
        // If the area's worked-on flag is found cleared while this craftsman is near it
        // (getHorizontalDistanceTo below 1000), the flag is set again.
        if (area != null && !area.isBeingWorkedOn() && state != State.SELECT_WORK_AREA
                && craftsman.getHorizontalDistanceTo(area.m_20182_()) < 1000) {
            area.setBeingWorkedOn(true);
        }

        switch (state) {
            case SELECT_WORK_AREA -> tickSelectWorkArea(serverLevel);
            case WALK_TO_CENTER -> tickWalkToCenter();
            case IDLE -> tickIdle(serverLevel, area);
            case COLLECT -> tickCollect(serverLevel, area);
            case CRAFT -> tickCraft(serverLevel, area);
            case LOAD_FURNACE -> tickLoadFurnace(serverLevel, area);
            case COLLECT_FURNACE -> tickCollectFurnace(serverLevel, area);
            case DEPOSIT -> tickDeposit(serverLevel, area);
            case DELIVER -> tickDeliver(serverLevel, area);
        }
    }

    /**
     * An area already assigned skips the search. Otherwise each call compares the counter to a
     * fresh random value below CHECK_INTERVAL, so the wait varies; for example, counter 50 against
     * a draw of 37 triggers a search.
     */
    private void tickSelectWorkArea(ServerLevel serverLevel) {
        if (craftsman.currentWorkshopArea != null) {
            setState(State.WALK_TO_CENTER);
            return;
        }

        cooldown++;
        if (cooldown < craftsman.m_217043_().m_188503_(CHECK_INTERVAL)) return;
        cooldown = 0;

        var area = findBestArea(serverLevel);
        if (area == null) return;

        // The area is not claimed in this case, so the notification repeats on every later search
        // until the setup is complete.
        if (!area.hasMinimumSetup()) {
            craftsman.notifyOwner(Component.m_237110_("chat.workers.text.workshopIncomplete",
                    craftsman.m_7755_().getString()));
            return;
        }

        // findBestArea ranks areas by getTime, so resetting it to 0 puts a freshly claimed area at
        // the lowest rank.
        craftsman.currentWorkshopArea = area;
        area.setBeingWorkedOn(true);
        area.setCraftsmanName(craftsman.m_7755_().getString());
        area.setTime(0);
        setState(State.WALK_TO_CENTER);
    }

    /**
     * Walks to within 3 blocks of the centre of the area's box, then forces a plan on the first
     * idle call.
     */
    private void tickWalkToCenter() {
        if (moveToPosition(BlockPos.m_274446_(craftsman.currentWorkshopArea.getArea().m_82399_()), 3)) return;

        craftsman.m_21573_().m_26573_();
        checkTimer = CHECK_INTERVAL;
        setState(State.IDLE);
    }

    /**
     * Carried items are handled before any planning, so a new job never starts with leftovers in
     * the inventory unless a full workshop paused the deposit.
     */
    private void tickIdle(ServerLevel serverLevel, WorkshopArea area) {
        craftsman.m_21573_().m_26573_();

        //carried items go to the chests first
        if (hasItemsToDeposit() || hasProductsToDeliver(area)) {
            if (depositRetry <= 0) {
                startDeposit(serverLevel);
                return;
            }
            depositRetry--;
        }

        // Pre-increment: after checkTimer was set to CHECK_INTERVAL (200), the first idle call
        // reaches 201 and plans at once.
        boolean due = ++checkTimer >= CHECK_INTERVAL;
        //a pending check request forces planning right away
        if (area.consumeCheckRequest()) due = true;
        if (!due) return;
        checkTimer = 0;

        plan(serverLevel, area);
    }

    /**
     * Visits the queued chests nearest first, waiting INTERACT_TIME calls at each before taking.
     * It also ends with needs only partly met when the queue runs out; finishCollect then judges
     * what was actually carried.
     */
    private void tickCollect(ServerLevel serverLevel, WorkshopArea area) {
        if (allNeedsMet() || chestQueue.isEmpty()) {
            closeContainer(serverLevel);
            finishCollect(serverLevel, area);
            return;
        }

        var container = chestQueue.get(0);
        if (moveToPosition(container, 3)) return;
        craftsman.m_21573_().m_26573_();
        craftsman.m_21563_().m_24964_(container.m_252807_());

        if (interactTimer == 0) {
            openContainerPos = container;
            interactContainer(serverLevel, container, true);
        }
        if (interactTimer < INTERACT_TIME) {
            interactTimer++;
            if (interactTimer % 5 == 0) craftsman.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        // A fetch reads chests from the storage area's map, and any other run from the workshop's
        // map; a position missing from the map is skipped.
        Container chest = fetchStorage != null
                ? fetchStorage.storageMap.get(container)
                : area.containerMap.get(container);
        if (chest != null) takeNeeds(chest);

        closeContainer(serverLevel);
        // The head is removed after each visit whether or not anything was taken, so every chest
        // is visited at most once per run.
        chestQueue.remove(0);
        interactTimer = 0;
    }

    /**
     * Crafts once every getTicksPerItem calls while near the table. The job ends when the table or
     * order is gone, the order is disabled, the batch is used up, the target is reached or a craft
     * fails; for example, batch 3 gives three crafts and then a deposit and a fresh plan.
     */
    private void tickCraft(ServerLevel serverLevel, WorkshopArea area) {
        BlockPos table = area.craftingTablePos;
        var order = getCurrentOrder(area);

        if (table == null || order == null || !order.enabled || batch <= 0) {
            finishJob(serverLevel, area);
            return;
        }

        // craftTimer counts only after arrival, so walking time does not count toward a craft.
        if (moveToPosition(table, 3)) return;
        craftsman.m_21573_().m_26573_();
        craftsman.m_21563_().m_24964_(table.m_252807_());

        craftTimer++;
        if (craftTimer < craftsman.getTicksPerItem()) return;
        craftTimer = 0;

        if (!craftOnce(serverLevel, area, order, table)) {
            //no ingredients left or inventory full - start over with a fresh scan
            finishJob(serverLevel, area);
            return;
        }
        batch--;

        //target reached: the order is complete
        if (order.isTargetReached()) {
            completeOrder(area, order);
            finishJob(serverLevel, area);
        } else if (batch <= 0) {
            finishJob(serverLevel, area); //rebuild the batch on demand
        }
    }

    /**
     * Waits FURNACE_INTERACT_TIME calls with arm swings; interactContainer only animates chests,
     * so there is no open call here.
     */
    private void tickLoadFurnace(ServerLevel serverLevel, WorkshopArea area) {
        if (furnacePos == null) {
            finishJob(serverLevel, area);
            return;
        }
        if (moveToPosition(furnacePos, 3)) return;
        craftsman.m_21573_().m_26573_();
        craftsman.m_21563_().m_24964_(furnacePos.m_252807_());

        if (interactTimer < FURNACE_INTERACT_TIME) {
            interactTimer++;
            if (interactTimer % 5 == 0) craftsman.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        var furnace = getFurnace(serverLevel, furnacePos);
        if (furnace != null && jobMatchers != null) {
            // For a refuel job the batch is 0, so only fuel is loaded; whatever stays carried is
            // stored by the deposit that finishJob starts.
            loadFurnace(serverLevel, area, furnace, jobMatchers[0]);
        }

        //the furnace keeps cooking on its own - a later cycle picks up the output
        finishJob(serverLevel, area);
    }

    /**
     * Takes the furnace output into the inventory and credits the order that findSmeltOrderFor
     * picks; any output that does not fit stays in the furnace.
     */
    private void tickCollectFurnace(ServerLevel serverLevel, WorkshopArea area) {
        if (furnacePos == null) {
            startDeposit(serverLevel);
            return;
        }
        if (moveToPosition(furnacePos, 3)) return;
        craftsman.m_21573_().m_26573_();
        craftsman.m_21563_().m_24964_(furnacePos.m_252807_());

        if (interactTimer < FURNACE_INTERACT_TIME) {
            interactTimer++;
            if (interactTimer % 5 == 0) craftsman.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        var furnace = getFurnace(serverLevel, furnacePos);
        if (furnace != null) {
            // Slot 2 is the furnace output; the code uses slot 0 for input and slot 1 for fuel.
            var output = furnace.m_8020_(2);
            if (!output.m_41619_()) {
                var order = findSmeltOrderFor(area, output);

                //what does not fit into the inventory stays in the furnace
                var item = output.m_41720_();
                int before = output.m_41613_();
                // A copy is offered so the furnace's own stack is not touched; the slot is then
                // replaced with the rest. Example: output 20 and room for 12 leaves 8 in the
                // furnace and adds 12 to produced.
                var rest = craftsman.addItem(output.m_41777_());
                int taken = before - rest.m_41613_();
                if (taken > 0) {
                    handledItems.add(item);
                    productItems.add(item);
                    furnace.m_6836_(2, rest);
                    furnace.m_6596_();

                    if (order != null) {
                        order.produced += taken;
                        area.onOrdersChanged(false);
                        if (order.isTargetReached()) completeOrder(area, order);
                    }
                }
            }
        }

        // startDeposit does not reset furnacePos, so it is cleared here.
        furnacePos = null;
        startDeposit(serverLevel);
    }

    /**
     * Deposits into one chest per visit and re-checks on the next call. When nothing is left to
     * store it moves on to DELIVER, or ends the cycle by clearing the item sets and forcing a
     * plan.
     */
    private void tickDeposit(ServerLevel serverLevel, WorkshopArea area) {
        if (!hasItemsToDeposit()) {
            closeContainer(serverLevel);
            depositPos = null;

            //everything else is stored, products now go to the storages
            if (hasProductsToDeliver(area)) {
                interactTimer = 0;
                setState(State.DELIVER);
                return;
            }

            handledItems.clear();
            productItems.clear();
            deliveryFailed = false;
            checkTimer = CHECK_INTERVAL;
            setState(State.IDLE);
            return;
        }

        // A chest is chosen once per visit. If none has room, the craftsman waits
        // DEPOSIT_RETRY_TIME idle calls before trying again.
        if (depositPos == null) {
            depositPos = findDepositContainer(area);
            interactTimer = 0;
            if (depositPos == null) {
                craftsman.notifyOwner(Component.m_237110_("chat.workers.text.workshopFull",
                        craftsman.m_7755_().getString()));
                depositRetry = DEPOSIT_RETRY_TIME;
                setState(State.IDLE);
                return;
            }
        }

        if (moveToPosition(depositPos, 3)) return;
        craftsman.m_21573_().m_26573_();
        craftsman.m_21563_().m_24964_(depositPos.m_252807_());

        if (interactTimer == 0) {
            openContainerPos = depositPos;
            interactContainer(serverLevel, depositPos, true);
        }
        if (interactTimer < INTERACT_TIME) {
            interactTimer++;
            if (interactTimer % 5 == 0) craftsman.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        var chest = area.containerMap.get(depositPos);
        if (chest != null) {
            var inventory = craftsman.getInventory();
            // Products waiting for delivery are skipped here. insertInto shrinks the stack by what
            // it stored, and the slot is set again to keep any rest.
            for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
                var stack = inventory.m_8020_(i);
                if (shouldDeposit(stack) && !isDeliverable(area, stack)) {
                    WorkshopArea.insertInto(chest, stack);
                    //leftovers that did not fit stay in the inventory
                    inventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                }
            }
        }

        closeContainer(serverLevel);
        depositPos = null;
        interactTimer = 0;
        //the next tick checks for further items to deposit
    }

    /**
     * Moves deliverable products into one storage chest per visit, then returns to DEPOSIT so the
     * rest of the inventory is stored in the workshop.
     */
    private void tickDeliver(ServerLevel serverLevel, WorkshopArea area) {
        if (!hasProductsToDeliver(area)) {
            closeContainer(serverLevel);
            deliverPos = null;
            deliverStorage = null;
            //remaining items go to the area's chests
            setState(State.DEPOSIT);
            return;
        }

        if (deliverPos == null) {
            // findDeliverTarget also refreshes the storage list, so storages that appeared or
            // vanished are taken into account here.
            if (!findDeliverTarget(serverLevel, area)) {
                //no storage chest with space: products go to the area's chests and tidying pauses
                deliveryFailed = true;
                tidyBlockedUntil = serverLevel.m_46467_() + TIDY_RETRY_TIME;
                setState(State.DEPOSIT);
                return;
            }
            interactTimer = 0;
        }

        if (moveToPosition(deliverPos, 3)) return;
        craftsman.m_21573_().m_26573_();
        craftsman.m_21563_().m_24964_(deliverPos.m_252807_());

        if (interactTimer == 0) {
            openContainerPos = deliverPos;
            interactContainer(serverLevel, deliverPos, true);
        }
        if (interactTimer < INTERACT_TIME) {
            interactTimer++;
            if (interactTimer % 5 == 0) craftsman.m_6674_(InteractionHand.MAIN_HAND);
            return;
        }

        // If the chest has left the storage's map, nothing moves; deliverPos is cleared below, so
        // the next call looks for a new target.
        var chest = deliverStorage != null ? deliverStorage.storageMap.get(deliverPos) : null;
        if (chest != null) {
            var inventory = craftsman.getInventory();
            for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
                var stack = inventory.m_8020_(i);
                if (isDeliverable(area, stack)) {
                    WorkshopArea.insertInto(chest, stack);
                    inventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                }
            }
        }

        closeContainer(serverLevel);
        deliverPos = null;
        interactTimer = 0;
        //the next tick checks for further products
    }

    /**
     * Runs the priorities in a fixed order: setup check, furnace pickup, order evaluation,
     * fetching, tidying, and only then a normal job. Each branch that starts work returns, so at
     * most one activity starts per plan.
     */
    private void plan(ServerLevel serverLevel, WorkshopArea area) {
        area.pruneRemoved();
        area.scanArea();

        if (!area.hasMinimumSetup()) {
            craftsman.notifyOwner(Component.m_237110_("chat.workers.text.workshopIncomplete",
                    craftsman.m_7755_().getString()));
            return;
        }

        //a finished smelt has first pickup right - otherwise it blocks the furnace
        if (craftsman.hasFreeInvSlot()) {
            for (var entry : area.getAllFurnaces().entrySet()) {
                var furnaceOut = entry.getValue().m_8020_(2);
                if (!furnaceOut.m_41619_() && findSmeltOrderFor(area, furnaceOut) != null) {
                    furnacePos = entry.getKey();
                    interactTimer = 0;
                    setState(State.COLLECT_FURNACE);
                    return;
                }
            }
        }

        //evaluate all orders, then pick the next job round-robin
        var orders = new ArrayList<>(area.getOrders());
        // This also fills orderIngredients, but statuses change during evaluation and isActive
        // depends on them, so refreshIngredients runs again after the loop.
        refreshStorages(serverLevel, area);
        missingNeeds.clear();
        // Each evaluation draws from its own copy of this snapshot, so orders are not charged
        // against each other and two jobs may count on the same items.
        var snapshot = area.snapshotContents();
        var jobs = new ArrayList<Job>();
        boolean changed = false;

        for (var order : orders) {
            var oldStatus = order.status;
            int oldMissing = missingTotal(order);
            int oldStock = order.stock;

            var job = evaluate(serverLevel, area, order, snapshot);
            if (job != null) jobs.add(job);
            // Compares status, missing count and stock before and after, so onOrdersChanged is
            // called only when something an observer can see has changed.
            if (oldStatus != order.status || oldMissing != missingTotal(order) || oldStock != order.stock) {
                changed = true;
            }
        }

        //fetching missing ingredients from the storages comes before tidying
        refreshIngredients(serverLevel, area);
        if (!storages.isEmpty()) {
            for (var order : orders) {
                var missing = missingNeeds.get(order.uuid);
                // Only the first order whose fetch can start is served; returning here means no
                // crafting job starts in this round.
                if (missing != null && !missing.isEmpty() && startFetch(area, order, missing)) {
                    order.status = CraftOrder.Status.FETCHING;
                    area.onOrdersChanged(false);
                    return;
                }
            }
        }
        if (changed) area.onOrdersChanged(false);

        //nothing to fetch: surplus goes back to the storages
        if (startTidy(serverLevel, area)) return;

        // Round-robin: with jobs A, B, C and B served last, C is next; with C served last it wraps
        // to A; if the last order has no job now, the first job is used.
        if (jobs.isEmpty()) return;
        var job = jobs.get(0);
        if (lastServedOrder != null) {
            for (int i = 0; i < jobs.size(); i++) {
                if (jobs.get(i).order.uuid.equals(lastServedOrder)) {
                    job = jobs.get((i + 1) % jobs.size());
                    break;
                }
            }
        }
        startJob(area, job);
    }

    /**
     * Sets each order's status and returns a job only when work can start now. A smelting order
     * first gets a chance to refuel a furnace that already holds its input.
     */
    private @Nullable Job evaluate(ServerLevel serverLevel, WorkshopArea area, CraftOrder order, List<ItemStack> snapshot) {
        if (!order.enabled) {
            setStatus(area, order, CraftOrder.Status.DISABLED, null);
            return null;
        }
        var recipe = order.getRecipe(serverLevel);
        if (recipe == null || order.result.m_41619_()) {
            setStatus(area, order, CraftOrder.Status.INVALID, null);
            return null;
        }
        if (order.isTargetReached()) {
            setStatus(area, order, CraftOrder.Status.DONE, null);
            return null;
        }

        var matchers = order.buildSlotMatchers(serverLevel);
        // Result count per craft, at least 1, used to turn the wanted item count into a number of
        // crafts.
        int perOutput = Math.max(1, order.result.m_41613_());

        //smelting: an input already in a furnace slot means fuel alone is missing
        if (order.type == CraftOrder.OrderType.SMELTING && recipe instanceof AbstractCookingRecipe cook
                && CraftOrder.isFurnaceRecipe(recipe) && matchers[0] != null) {
            var refuel = evaluateRefuel(serverLevel, area, order, cook, matchers, snapshot);
            if (refuel != null) return refuel;
        }

        // Smelting counts furnace inputs times perOutput plus matching outputs as already on the
        // way. Example: 10 inputs and 3 outputs with perOutput 1 give 13, so a remaining 20 leaves
        // 7 wanted.
        int pending = order.type == CraftOrder.OrderType.SMELTING
                ? countPendingInFurnaces(area, order, matchers[0], perOutput) : 0;
        if (order.mode == CraftOrder.Mode.STOCK) {
            //the stock counts the output in the workshop and in the storages
            order.stock = area.countMatching(s -> ItemStack.m_150942_(s, order.result))
                    + countInStorages(s -> ItemStack.m_150942_(s, order.result));
        }
        int wanted = order.getRemaining() - pending;
        // A full stock is checked before wanted, so it reports STOCK_FULL rather than OK.
        if (order.mode == CraftOrder.Mode.STOCK && order.stock >= order.amount) {
            setStatus(area, order, CraftOrder.Status.STOCK_FULL, null);
            return null;
        }
        if (wanted <= 0) {
            setStatus(area, order, CraftOrder.Status.OK, null);
            return null;
        }

        if (!area.canStore(order.result)) {
            setStatus(area, order, CraftOrder.Status.NO_SPACE, null);
            return null;
        }

        // Ceiling division: wanted 10 with perOutput 4 gives 3 crafts.
        int runs = (wanted + perOutput - 1) / perOutput;
        if (order.type == CraftOrder.OrderType.SMELTING && recipe instanceof AbstractCookingRecipe cook
                && CraftOrder.isFurnaceRecipe(recipe)) {
            return evaluateSmelting(serverLevel, area, order, cook, matchers, runs, snapshot);
        }
        if (order.type == CraftOrder.OrderType.CRAFTING && recipe instanceof CraftingRecipe) {
            return evaluateCrafting(area, order, matchers, runs, perOutput, snapshot);
        }

        //other recipe types are not supported
        setStatus(area, order, CraftOrder.Status.INVALID, null);
        return null;
    }

    /**
     * Sizes the batch twice: first by the inventory slots needed for ingredients plus results,
     * then by a binary search for the largest batch the snapshot fully covers.
     */
    private @Nullable Job evaluateCrafting(WorkshopArea area, CraftOrder order, CraftOrder.SlotMatcher[] matchers, int runs, int perOutput, List<ItemStack> snapshot) {
        var perCraft = groupMatchers(matchers);
        if (perCraft.isEmpty()) {
            setStatus(area, order, CraftOrder.Status.INVALID, null);
            return null;
        }

        //largest batch whose ingredients and results fit into the free slots
        int free = countFreeInventorySlots();
        // free * 64 is only an upper bound; the loop then counts down until stacksFor fits the
        // free slots.
        int bySpace = Math.min(runs, free * 64);
        while (bySpace > 0 && stacksFor(perCraft, bySpace, order.result, perOutput) > free) bySpace--;
        if (bySpace <= 0) {
            setStatus(area, order, CraftOrder.Status.NO_SPACE, null);
            return null;
        }

        //largest batch the present ingredients cover
        int lo = 0, hi = Math.min(bySpace, runs);
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (totalDeficit(allocate(perCraft, snapshot, mid)) == 0) lo = mid;
            else hi = mid - 1;
        }
        int covered = lo;

        // Missing needs are recorded only when not even one craft is covered, and then for the
        // whole remaining runs; a partly covered order crafts what it can without recording a
        // need.
        if (covered <= 0) {
            int[] deficit = allocate(perCraft, snapshot, runs);
            for (int i = 0; i < perCraft.size(); i++) {
                if (deficit[i] > 0) addMissingNeed(order, perCraft.get(i).matcher, deficit[i]);
            }
            setStatus(area, order, CraftOrder.Status.MISSING_ITEMS, missingFor(perCraft, deficit));
            return null;
        }

        setStatus(area, order, CraftOrder.Status.OK, null);
        var job = new Job(order, covered, matchers);
        // Per-craft amounts times the batch become the collect list for COLLECT.
        for (var need : perCraft) job.needs.add(new Need(need.matcher, need.amount * covered));
        return job;
    }

    /**
     * Picks a furnace, takes input from a copy of the snapshot, then adds fuel from the same copy,
     * so fuel can never be counted out of the items already taken as input.
     */
    private @Nullable Job evaluateSmelting(ServerLevel serverLevel, WorkshopArea area, CraftOrder order, AbstractCookingRecipe cook, CraftOrder.SlotMatcher[] matchers, int runs, List<ItemStack> snapshot) {
        var inputMatcher = matchers[0];
        if (inputMatcher == null) {
            setStatus(area, order, CraftOrder.Status.INVALID, null);
            return null;
        }

        //a free furnace of the suitable type
        boolean blastOk = canBlast(serverLevel, inputMatcher.display, order.result);
        boolean furnaceOk = canSmelt(serverLevel, inputMatcher.display, order.result);
        BlockPos chosen = null;
        boolean chosenBlast = false;
        int freeSlots = 0;
        for (var entry : area.getAllFurnaces().entrySet()) {
            var furnace = entry.getValue();
            boolean blast = furnace instanceof BlastFurnaceBlockEntity;
            // A furnace is usable only if its type has a recipe from this input to the order's
            // result.
            if ((blast && !blastOk) || (!blast && !furnaceOk)) continue;

            var content = furnace.m_8020_(0);
            var furnaceOut = furnace.m_8020_(2);
            //only furnaces free or filled for this recipe; blast furnaces are preferred
            if ((!furnaceOut.m_41619_() && !ItemStack.m_150942_(furnaceOut, order.result))
                    || (!content.m_41619_() && !inputMatcher.test(content))) continue;

            // space is item room in the input slot: a full stack when empty, otherwise what is
            // left. The pick prefers a blast furnace, then the one with the most room.
            int space = content.m_41619_() ? inputMatcher.display.m_41741_() : content.m_41741_() - content.m_41613_();
            if (space <= 0) continue;
            if (chosen == null || (blast && !chosenBlast) || (blast == chosenBlast && space > freeSlots)) {
                chosen = entry.getKey();
                chosenBlast = blast;
                freeSlots = space;
            }
        }
        if (chosen == null || freeSlots <= 0) {
            //furnaces occupied - try again later
            setStatus(area, order, CraftOrder.Status.OK, null);
            return null;
        }

        var pool = copyPool(snapshot);
        // Capped by the input slot's room, not by inventory slots; those are checked below.
        int want = Math.min(runs, freeSlots);
        int items = takeFromPool(pool, inputMatcher, want);
        if (items <= 0) {
            // Records a need for all runs, not just for what the chosen furnace could take.
            addMissingNeed(order, inputMatcher, runs);
            setStatus(area, order, CraftOrder.Status.MISSING_ITEMS, List.of(inputMatcher.display.m_255036_(runs)));
            return null;
        }

        //fuel - what the furnace already holds counts first
        var furnace = area.getAllFurnaces().get(chosen);
        // Energy is compared as item count times getBurnTime. Example: 8 items at fuelPer 200 with
        // an empty fuel slot need 1600; a fuel with burn 300 gives min(16, ceil(1600/300)) = 6
        // items, which covers 6*300/200 = 9, so all 8 items stay.
        int fuelPer = getFuelPerItem(serverLevel, furnace, inputMatcher.display, cook);
        var furnaceFuel = furnace.m_8020_(1);
        int available = furnaceFuel.m_41619_() ? 0 : furnaceFuel.m_41613_() * getBurnTime(furnaceFuel);
        int needed = items * fuelPer - available;
        CraftOrder.SlotMatcher chosenFuel = null;
        int fuelQty = 0;
        if (needed > 0) {
            if (!furnaceFuel.m_41619_()) {
                //fuel already in the furnace: top up with the same item
                int burn = Math.max(1, getBurnTime(furnaceFuel));
                chosenFuel = CraftOrder.SlotMatcher.exact(furnaceFuel);
                // Topping up is limited to 16 or the fuel's stack size, minus what is already in
                // the fuel slot.
                int fuelRoom = Math.max(0, Math.min(furnaceFuel.m_41741_(), MAX_FURNACE_FUEL) - furnaceFuel.m_41613_());
                fuelQty = takeFromPool(pool, chosenFuel, Math.min(fuelRoom, (needed + burn - 1) / burn));
                // The batch shrinks to what the present and added fuel can cook.
                items = Math.min(items, (available + fuelQty * burn) / fuelPer);
            } else {
                var bestFuel = chooseFuel(pool);
                if (bestFuel != null) {
                    int burn = Math.max(1, getBurnTime(bestFuel));
                    chosenFuel = CraftOrder.SlotMatcher.exact(bestFuel);
                    fuelQty = takeFromPool(pool, chosenFuel, Math.min(Math.min(bestFuel.m_41741_(), MAX_FURNACE_FUEL), (needed + burn - 1) / burn));
                    items = Math.min(items, fuelQty * burn / fuelPer);
                } else items = 0;
            }
        }

        if (items <= 0) {
            // Example of the fuel request: 10 runs at fuelPer 200 give (2000 + 1599) / 1600 = 2
            // items of the first fuel tag.
            int coal = Math.max(1, (runs * fuelPer + 1599) / 1600);
            addMissingNeed(order, COAL_MATCHER, coal);
            setStatus(area, order, CraftOrder.Status.MISSING_ITEMS, List.of(new ItemStack(Items.f_42413_, coal)));
            return null;
        }

        //input and fuel must fit into the free inventory slots
        int free = countFreeInventorySlots();
        // Input and fuel each round up to whole stacks; a batch that fits only in more slots than
        // are free reports NO_SPACE.
        int chosenFuelRoom = fuelQty > 0 ? (fuelQty + chosenFuel.display.m_41741_() - 1) / chosenFuel.display.m_41741_() : 0;
        int inputRoom = (items + inputMatcher.display.m_41741_() - 1) / inputMatcher.display.m_41741_();
        if (inputRoom + chosenFuelRoom > free) {
            setStatus(area, order, CraftOrder.Status.NO_SPACE, null);
            return null;
        }

        setStatus(area, order, CraftOrder.Status.OK, null);
        var job = new Job(order, items, matchers);
        job.needs.add(new Need(inputMatcher, items));
        if (fuelQty > 0) {
            job.needs.add(new Need(chosenFuel, fuelQty));
            job.fuel = chosenFuel;
            job.fuelAmount = fuelQty;
        }
        job.furnacePos = chosen;
        return job;
    }

    /**
     * Looks for a furnace holding this order's input with an empty fuel slot and a block state
     * whose f_48684_ property is not true. A null return lets evaluate go on with the normal path.
     */
    private @Nullable Job evaluateRefuel(ServerLevel serverLevel, WorkshopArea area, CraftOrder order, AbstractCookingRecipe cook, CraftOrder.SlotMatcher[] matchers, List<ItemStack> snapshot) {
        for (var entry : area.getAllFurnaces().entrySet()) {
            var furnace = entry.getValue();
            var content = furnace.m_8020_(0);
            if (!matchers[0].test(content)) continue;
            if (!furnace.m_8020_(1).m_41619_()) continue; //fuel present

            var state = furnace.m_58900_();
            if (state.m_61138_(AbstractFurnaceBlock.f_48684_) && state.m_61143_(AbstractFurnaceBlock.f_48684_)) continue;

            var pool = copyPool(snapshot);
            var best = chooseFuel(pool);
            if (best == null) {
                // The fuel request is sized from the input already in the furnace.
                int coal = Math.max(1, (content.m_41613_() * getFuelPerItem(serverLevel, furnace, content, cook) + 1599) / 1600);
                addMissingNeed(order, COAL_MATCHER, coal);
                setStatus(area, order, CraftOrder.Status.MISSING_ITEMS, List.of(new ItemStack(Items.f_42413_, coal)));
                return null;
            }
            if (countFreeInventorySlots() <= 0) return null;

            int fuelPer = getFuelPerItem(serverLevel, furnace, content, cook);
            int burn = Math.max(1, getBurnTime(best));
            var fuelMatcher = CraftOrder.SlotMatcher.exact(best);
            // Example: 20 inputs at fuelPer 200 with burn 1600 give ceil(4000/1600) = 3 items,
            // capped at 16 or the fuel's stack size.
            int fuelQty = takeFromPool(pool, fuelMatcher, Math.min(Math.min(best.m_41741_(), MAX_FURNACE_FUEL), (content.m_41613_() * fuelPer + burn - 1) / burn));
            if (fuelQty <= 0) return null;

            setStatus(area, order, CraftOrder.Status.OK, null);
            // Batch 0 makes LOAD_FURNACE put in fuel only, and finishCollect goes ahead only if
            // some fuel was actually collected.
            var job = new Job(order, 0, matchers);
            job.needs.add(new Need(fuelMatcher, fuelQty));
            job.fuel = fuelMatcher;
            job.fuelAmount = fuelQty;
            job.furnacePos = entry.getKey();
            return job;
        }
        //no furnace waits for fuel
        return null;
    }

    //Job handling
    private void startJob(WorkshopArea area, Job job) {
        // Copies the job into the shared fields and queues every workshop chest that holds any
        // needed item, nearest first.
        clearJob();

        currentOrderId = job.order.uuid;
        lastServedOrder = job.order.uuid;
        jobMatchers = job.matchers;
        batch = job.batch;
        furnacePos = job.furnacePos;
        fuelMatcher = job.fuel;
        fuelCount = job.fuelAmount;
        needs.addAll(job.needs);
        chestQueue.addAll(area.findContainersWith(stack -> {
            for (var need : needs) {
                if (need.matcher.test(stack)) return true;
            }
            return false;
        }));
        chestQueue.sort(Comparator.comparingDouble(pos -> pos.m_203193_(craftsman.m_20182_())));

        interactTimer = 0;
        craftTimer = 0;
        setState(State.COLLECT);
    }

    /**
     * Three kinds of run end here: a tidy run and a fetch both go straight to deposit; only a real
     * job goes on to crafting or loading.
     */
    private void finishCollect(ServerLevel serverLevel, WorkshopArea area) {
        if (tidying) {
            tidying = false;
            //items taken for tidying count as products, so they are delivered to the storages
            for (var need : needs) productItems.add(need.matcher.display.m_41720_());
            startDeposit(serverLevel);
            return;
        }

        if (fetchStorage != null) {
            fetchStorage = null;
            //fetched ingredients go into the workshop's chests
            startDeposit(serverLevel);
            return;
        }

        var order = getCurrentOrder(area);
        if (order == null || jobMatchers == null) {
            finishJob(serverLevel, area);
            return;
        }

        interactTimer = 0;
        craftTimer = 0;

        // A smelting job goes to the furnace if it carries either input (with batch above 0) or
        // fuel; with neither, the job ends.
        if (order.type == CraftOrder.OrderType.SMELTING) {
            boolean hasInput = jobMatchers[0] != null && batch > 0 && countCarried(jobMatchers[0]) > 0;
            boolean hasFuel = fuelMatcher != null && countCarried(fuelMatcher) > 0;
            if (!hasInput && !hasFuel) {
                finishJob(serverLevel, area); //nothing was collected
            } else {
                setState(State.LOAD_FURNACE);
            }
        } else {
            setState(State.CRAFT);
        }
    }

    /**
     * Every job ends through a deposit, so carried leftovers are stored before the next plan.
     */
    private void finishJob(ServerLevel serverLevel, WorkshopArea area) {
        if (area != null) area.onOrdersChanged(false);
        startDeposit(serverLevel);
    }

    /**
     * Posts the completion event first; a one-time governor order is then removed, and any other
     * order triggers onOrdersChanged(true) instead.
     */
    private void completeOrder(WorkshopArea area, CraftOrder order) {
        order.status = CraftOrder.Status.DONE;
        order.missing.clear();
        MinecraftForge.EVENT_BUS.post(new WorkshopEvent.OrderCompleted(area, order));
        if (order.isGovernorOrder() && order.mode == CraftOrder.Mode.ONCE) {
            area.removeOrder(order.uuid); //one-time governor orders are removed when done
        } else {
            area.onOrdersChanged(true);
        }
    }

    /**
     * The blocked event fires only on entering MISSING_ITEMS from a status other than
     * MISSING_ITEMS or FETCHING, so a fetch that still falls short does not post it again. The
     * missing list is replaced as a whole each time.
     */
    private void setStatus(WorkshopArea area, CraftOrder order, CraftOrder.Status status, @Nullable List<ItemStack> missing) {
        //an event is posted when an order becomes blocked by missing items
        boolean blockedNow = status == CraftOrder.Status.MISSING_ITEMS
                && order.status != CraftOrder.Status.MISSING_ITEMS
                && order.status != CraftOrder.Status.FETCHING;
        order.status = status;
        order.missing.clear();
        if (missing != null) order.missing.addAll(missing);
        if (blockedNow) {
            MinecraftForge.EVENT_BUS.post(new WorkshopEvent.OrderBlocked(area, order, new ArrayList<>(order.missing)));
        }
    }

    /** Crafts the recipe once from carried ingredients; on failure the ingredients go back to the inventory. */
    private boolean craftOnce(ServerLevel serverLevel, WorkshopArea area, CraftOrder order, BlockPos table) {
        var recipe = order.getRecipe(serverLevel);
        if (!(recipe instanceof CraftingRecipe crafting) || jobMatchers == null) {
            order.status = CraftOrder.Status.INVALID;
            return false;
        }

        // Grid slot i gets an item for matcher i, so the grid keeps the order's layout.
        var grid = CraftOrder.createCraftingContainer();
        //exact matchers first, so tag matchers don't use up their items
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 9; i++) {
                var matcher = jobMatchers[i];
                if (matcher == null || matcher.isExact() != (pass == 0)) continue;
                var ingredient = takeOneFromInventory(matcher);
                if (ingredient.m_41619_()) {
                    //collected ingredients have been used up - try again later
                    returnToInventory(grid);
                    return false;
                }
                grid.m_6836_(i, ingredient);
            }
        }

        // Items are taken before the recipe check; every failure path returns the grid to the
        // inventory so nothing is lost.
        if (!crafting.m_5818_(grid, serverLevel)) {
            returnToInventory(grid);
            return false;
        }

        var result = crafting.m_5874_(grid, serverLevel.m_9598_());
        // The result must fit before the recipe's remaining items are taken, otherwise ingredients
        // would be consumed for nothing.
        if (result.m_41619_() || !craftsman.canAddItem(result)) {
            returnToInventory(grid);
            return false;
        }

        var remaining = crafting.m_7457_(grid);
        int produced = result.m_41613_();
        handledItems.add(result.m_41720_());
        productItems.add(result.m_41720_());
        var rest = craftsman.addItem(result);
        // Whatever addItem could not store is passed to m_19983_ rather than dropped from the
        // count.
        if (!rest.m_41619_()) craftsman.m_19983_(rest);

        for (var item : remaining) {
            if (item.m_41619_()) continue;
            handledItems.add(item.m_41720_()); //returned containers like buckets go along as well
            var left = craftsman.addItem(item);
            if (!left.m_41619_()) craftsman.m_19983_(left);
        }

        order.produced += produced;
        // Only STOCK orders track stock; plan recomputes it from the chests anyway.
        if (order.mode == CraftOrder.Mode.STOCK) order.stock += produced;
        area.onOrdersChanged(false);
        craftsman.m_6674_(InteractionHand.MAIN_HAND);
        craftedSinceSound++;
        if (craftedSinceSound >= 5) { //sound only every fifth craft
            craftedSinceSound = 0;
            serverLevel.m_5594_(null, table, SoundEvents.f_12574_, craftsman.m_5720_(),
                    0.6F, 0.9F + 0.2F * craftsman.m_217043_().m_188501_());
        }
        return true;
    }

    /** Puts the carried input and fuel into the furnace. */
    private void loadFurnace(ServerLevel serverLevel, WorkshopArea area, AbstractFurnaceBlockEntity furnace, @Nullable CraftOrder.SlotMatcher inputMatcher) {
        var inventory = craftsman.getInventory();
        // The input amount comes from batch and the fuel amount from fuelCount, so the furnace
        // never gets more than evaluation planned; carried extras stay for the deposit.
        int items = inputMatcher != null ? batch : 0;
        int fuelItems = fuelMatcher != null ? fuelCount : 0;
        var order = getCurrentOrder(area);
        boolean blast = furnace instanceof BlastFurnaceBlockEntity;

        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_() && items > 0; i++) {
            var stack = inventory.m_8020_(i);
            if (!inputMatcher.test(stack)) continue;
            //only input the furnace type can process into the order's result
            if (blast && (order == null || !canBlast(serverLevel, stack, order.result))) continue;
            if (!blast && order != null && !canSmelt(serverLevel, stack, order.result)) continue;

            items -= moveIntoFurnaceSlot(furnace, 0, stack, items);
            inventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        }

        if (fuelMatcher != null) {
            for (int i = FIRST_INV_SLOT; i < inventory.m_6643_() && fuelItems > 0; i++) {
                var stack = inventory.m_8020_(i);
                if (!fuelMatcher.test(stack)) continue;

                fuelItems -= moveIntoFurnaceSlot(furnace, 1, stack, fuelItems);
                inventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
            }
        }

        furnace.m_6596_();
        craftsman.m_6674_(InteractionHand.MAIN_HAND);
    }

    /**
     * Moves at most max items into the slot and returns how many moved: an empty slot gets a split
     * part of the stack; a slot with the same item grows up to its stack limit; another item gets
     * nothing. Example: slot 50 of 64, stack 20, max 30 moves 14.
     */
    private int moveIntoFurnaceSlot(AbstractFurnaceBlockEntity furnace, int slot, ItemStack stack, int max) {
        var slotStack = furnace.m_8020_(slot);
        if (slotStack.m_41619_()) {
            int put = Math.min(max, Math.min(stack.m_41613_(), stack.m_41741_()));
            furnace.m_6836_(slot, stack.m_41620_(put));
            return put;
        }
        if (ItemStack.m_150942_(slotStack, stack)) {
            int put = Math.min(max, Math.min(stack.m_41613_(), slotStack.m_41741_() - slotStack.m_41613_()));
            if (put > 0) {
                slotStack.m_41769_(put);
                stack.m_41774_(put);
                return put;
            }
        }
        return 0;
    }

    /** Items already on the way - counted against the target. */
    private int countPendingInFurnaces(WorkshopArea area, CraftOrder order, @Nullable CraftOrder.SlotMatcher inputMatcher, int perOutput) {
        int pending = 0;
        for (var furnace : area.getAllFurnaces().values()) {
            var content = furnace.m_8020_(0);
            var furnaceOut = furnace.m_8020_(2);
            // Input counts times perOutput whether or not the furnace is burning.
            if (inputMatcher != null && inputMatcher.test(content)) pending += content.m_41613_() * perOutput;
            if (!furnaceOut.m_41619_() && ItemStack.m_150942_(furnaceOut, order.result)) {
                pending += furnaceOut.m_41613_();
            }
        }
        return pending;
    }

    /** The smelting order that produces this item - one whose target isn't reached is preferred. */
    private @Nullable CraftOrder findSmeltOrderFor(WorkshopArea area, ItemStack result) {
        CraftOrder fallback = null;
        for (var order : area.getOrders()) {
            if (order.type != CraftOrder.OrderType.SMELTING || !ItemStack.m_150942_(order.result, result)) continue;
            if (!order.isTargetReached()) return order;
            if (fallback == null) fallback = order;
        }
        return fallback;
    }

    /** Most frequent fuel item of the first tag that has any. */
    private @Nullable ItemStack chooseFuel(List<ItemStack> pool) {
        for (var tag : FUEL_TAGS) {
            var counts = new LinkedHashMap<Item, Integer>();
            for (var stack : pool) {
                if (stack.m_41619_() || !stack.m_204117_(tag) || getBurnTime(stack) <= 0) continue;
                counts.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
            }
            Item best = null;
            int bestCount = 0;
            for (var entry : counts.entrySet()) {
                if (entry.getValue() > bestCount) {
                    bestCount = entry.getValue();
                    best = entry.getKey();
                }
            }
            if (best != null) return new ItemStack(best);
        }
        return null;
    }

    private static int getBurnTime(ItemStack stack) {
        return ForgeHooks.getBurnTime(stack, RecipeType.f_44108_);
    }

    /**
     * Only furnace and blast furnace entities for which m_58901_ is false are returned.
     */
    private @Nullable AbstractFurnaceBlockEntity getFurnace(ServerLevel serverLevel, BlockPos pos) {
        var blockEntity = serverLevel.m_7702_(pos);
        if ((!(blockEntity instanceof FurnaceBlockEntity)
                && !(blockEntity instanceof BlastFurnaceBlockEntity)) || blockEntity.m_58901_()) {
            return null;
        }
        return (AbstractFurnaceBlockEntity) blockEntity;
    }

    /**
     * Looks up the recipe for a single item of the input and requires its result to match the
     * order's result item.
     */
    private static boolean canBlast(ServerLevel serverLevel, ItemStack stack, ItemStack result) {
        if (stack.m_41619_() || result.m_41619_()) return false;
        var recipe = serverLevel.m_7465_().m_44015_(RecipeType.f_44109_,
                new SimpleContainer(stack.m_255036_(1)), serverLevel);
        return recipe.isPresent() && ItemStack.m_150942_(recipe.get().m_8043_(serverLevel.m_9598_()), result);
    }

    private static boolean canSmelt(ServerLevel serverLevel, ItemStack stack, ItemStack result) {
        if (stack.m_41619_()) return false;
        var recipe = serverLevel.m_7465_().m_44015_(RecipeType.f_44108_,
                new SimpleContainer(stack.m_255036_(1)), serverLevel);
        return recipe.isPresent() && ItemStack.m_150942_(recipe.get().m_8043_(serverLevel.m_9598_()), result);
    }

    /**
     * A blast furnace uses twice its blasting recipe's m_43753_ value, for example 100 gives 200;
     * otherwise the order's recipe value is used, with at least 1.
     */
    private static int getFuelPerItem(ServerLevel serverLevel, AbstractFurnaceBlockEntity furnace, ItemStack input, AbstractCookingRecipe recipe) {
        if (furnace instanceof BlastFurnaceBlockEntity && !input.m_41619_()) {
            var blasting = serverLevel.m_7465_().m_44015_(RecipeType.f_44109_,
                    new SimpleContainer(input.m_255036_(1)), serverLevel);
            if (blasting.isPresent()) return Math.max(1, blasting.get().m_43753_() * 2);
        }
        return Math.max(1, recipe.m_43753_());
    }

    //Allocation maths over snapshots
    private List<Need> groupMatchers(CraftOrder.SlotMatcher[] matchers) {
        List<Need> groups = new ArrayList<>();
        for (var matcher : matchers) {
            if (matcher == null) continue;
            Need existing = null;
            for (var group : groups) {
                if (group.matcher.isSame(matcher)) {
                    existing = group;
                    break;
                }
            }
            if (existing != null) existing.amount++;
            else groups.add(new Need(matcher, 1));
        }
        //exact matchers first
        groups.sort(Comparator.comparing(group -> !group.matcher.isExact()));
        return groups;
    }

    /**
     * Counts stacks for ingredients and results. Example: 3 per craft at stack size 64 over 30
     * crafts needs ceil(90/64) = 2 stacks, plus ceil(30/64) = 1 for a one-item result, so 3.
     */
    private int stacksFor(List<Need> perCraft, int crafts, ItemStack result, int perOutput) {
        int stacks = 0;
        for (var need : perCraft) {
            int max = Math.max(1, need.matcher.display.m_41741_());
            stacks += (need.amount * crafts + max - 1) / max;
        }
        int resultMax = Math.max(1, result.m_41741_());
        return stacks + (perOutput * crafts + resultMax - 1) / resultMax;
    }

    /**
     * Takes from one shared pool copy in perCraft order, so exact matchers claim their items
     * before tag matchers can use them.
     */
    private int[] allocate(List<Need> perCraft, List<ItemStack> snapshot, int crafts) {
        var pool = copyPool(snapshot);
        int[] deficit = new int[perCraft.size()];
        for (int i = 0; i < perCraft.size(); i++) {
            var need = perCraft.get(i);
            int required = need.amount * crafts;
            deficit[i] = required - takeFromPool(pool, need.matcher, required);
        }
        return deficit;
    }

    /**
     * Used only to tell whether an order's missing list changed during a plan.
     */
    private static int missingTotal(CraftOrder order) {
        int sum = 0;
        for (var stack : order.missing) sum += stack.m_41613_();
        return sum;
    }

    private static int totalDeficit(int[] deficit) {
        int sum = 0;
        for (int value : deficit) sum += value;
        return sum;
    }

    private List<ItemStack> missingFor(List<Need> perCraft, int[] deficit) {
        List<ItemStack> missing = new ArrayList<>();
        for (int i = 0; i < perCraft.size(); i++) {
            if (deficit[i] > 0) missing.add(perCraft.get(i).matcher.display.m_255036_(deficit[i]));
        }
        return missing;
    }

    /**
     * Each stack is copied, so takeFromPool can shrink the pool without touching the real
     * contents.
     */
    private static List<ItemStack> copyPool(List<ItemStack> snapshot) {
        List<ItemStack> pool = new ArrayList<>(snapshot.size());
        for (var stack : snapshot) pool.add(stack.m_41777_());
        return pool;
    }

    /** Takes up to amount from the pool and returns how much was taken. */
    private static int takeFromPool(List<ItemStack> pool, CraftOrder.SlotMatcher matcher, int amount) {
        int taken = 0;
        for (var stack : pool) {
            if (taken >= amount) break;
            if (stack.m_41619_() || !matcher.test(stack)) continue;
            int take = Math.min(amount - taken, stack.m_41613_());
            stack.m_41774_(take);
            taken += take;
        }
        return taken;
    }

    //Fetching
    private void takeNeeds(Container chest) {
        boolean changed = false;
        for (int i = 0; i < chest.m_6643_(); i++) {
            var stack = chest.m_8020_(i);
            if (stack.m_41619_()) continue;
            for (var need : needs) {
                if (stack.m_41619_()) break;
                if (need.amount <= 0 || !need.matcher.test(stack)) continue;

                int take = Math.min(need.amount, stack.m_41613_());
                var moving = stack.m_255036_(take);
                if (!craftsman.canAddItem(moving)) continue;

                //remember the item so it is deposited later
                var item = stack.m_41720_();
                var rest = craftsman.addItem(moving);
                int added = take - rest.m_41613_();
                if (added <= 0) continue;
                handledItems.add(item);

                stack.m_41774_(added);
                need.amount -= added;
                changed = true;
            }
            // A stack taken down to nothing is replaced by the empty constant.
            if (stack.m_41619_()) chest.m_6836_(i, ItemStack.f_41583_);
        }
        if (changed) chest.m_6596_();
    }

    private boolean allNeedsMet() {
        for (var need : needs) {
            if (need.amount > 0) return false;
        }
        return true;
    }

    /**
     * Takes one item from the first matching slot at or after FIRST_INV_SLOT, or returns the empty
     * stack when none matches.
     */
    private ItemStack takeOneFromInventory(CraftOrder.SlotMatcher matcher) {
        var inventory = craftsman.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            var stack = inventory.m_8020_(i);
            if (!matcher.test(stack)) continue;
            var result = stack.m_41620_(1);
            inventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
            return result;
        }
        return ItemStack.f_41583_;
    }

    /**
     * Empties every grid slot back into the inventory; what does not fit goes to m_19983_.
     */
    private void returnToInventory(CraftingContainer grid) {
        for (int i = 0; i < grid.m_6643_(); i++) {
            var stack = grid.m_8016_(i);
            if (stack.m_41619_()) continue;
            var rest = craftsman.addItem(stack);
            if (!rest.m_41619_()) craftsman.m_19983_(rest);
        }
    }

    private int countCarried(CraftOrder.SlotMatcher matcher) {
        int count = 0;
        var inventory = craftsman.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            var stack = inventory.m_8020_(i);
            if (matcher.test(stack)) count += stack.m_41613_();
        }
        return count;
    }

    private int countFreeInventorySlots() {
        int free = 0;
        var inventory = craftsman.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            if (inventory.m_8020_(i).m_41619_()) free++;
        }
        return free;
    }

    //Ingredient storage
    private boolean shouldDeposit(ItemStack stack) {
        if (stack.m_41619_()) return false;
        //kept items stay in the inventory unless this job handled them
        return !craftsman.wantsToKeep(stack) || handledItems.contains(stack.m_41720_());
    }

    private boolean hasItemsToDeposit() {
        var area = craftsman.currentWorkshopArea;
        var inventory = craftsman.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            var stack = inventory.m_8020_(i);
            if (shouldDeposit(stack) && !isDeliverable(area, stack)) return true;
        }
        return false;
    }

    //Storage delivery
    private void refreshStorages(ServerLevel serverLevel, WorkshopArea area) {
        storages.clear();
        refreshIngredients(serverLevel, area);
        if (!area.getUseStorage()) return;

        var candidates = serverLevel.m_6443_(StorageArea.class,
                new AABB(area.m_20183_()).m_82400_(128),
                storage -> storage.m_6084_() && storage.canWorkHere(craftsman));
        candidates.sort(Comparator.comparingDouble(storage -> storage.m_20280_(area)));

        for (var storage : candidates) {
            storage.scanStorageBlocks();
            if (!storage.storageMap.isEmpty()) storages.add(storage);
        }
    }

    /** Ingredients of all active orders, capped at one stack each, plus fuels for smelting orders. */
    private void refreshIngredients(ServerLevel serverLevel, WorkshopArea area) {
        orderIngredients.clear();
        fuelKeeps.clear();
        boolean smelting = false;

        for (var order : area.getOrders()) {
            if (!isActive(order)) continue;
            if (order.type == CraftOrder.OrderType.SMELTING) smelting = true;

            int perOutput = Math.max(1, order.result.m_41613_());
            int runs = (order.getRemaining() + perOutput - 1) / perOutput;
            for (var group : groupMatchers(order.buildSlotMatchers(serverLevel))) {
                Need entry = null;
                for (var need : orderIngredients) {
                    if (need.matcher.isSame(group.matcher)) {
                        entry = need;
                        break;
                    }
                }
                int amount = group.amount * runs;
                if (entry != null) entry.amount += amount;
                else orderIngredients.add(new Need(group.matcher, amount));
            }
        }
        //cap each ingredient at one stack
        for (var need : orderIngredients) {
            need.amount = Math.min(need.amount, Math.max(1, need.matcher.display.m_41741_()));
        }

        if (smelting) {
            //keep fuel of the other fuel tags for the furnaces
            int keep = MAX_FURNACE_FUEL * Math.max(1, area.getAllFurnaces().size());
            fuelKeeps.add(new Need(CraftOrder.SlotMatcher.ingredient(Ingredient.m_204132_(ItemTags.f_13168_),
                    new ItemStack(Items.f_42647_)), keep));
            fuelKeeps.add(new Need(CraftOrder.SlotMatcher.ingredient(Ingredient.m_204132_(ItemTags.f_13181_),
                    new ItemStack(Items.f_41837_)), keep));
        }
    }

    private @Nullable Need findIngredient(ItemStack stack) {
        for (var need : orderIngredients) {
            if (need.matcher.test(stack)) return need;
        }
        return null;
    }

    /**
     * Disabled, invalid, done and stock-full orders do not count, so their ingredients are not
     * kept in the workshop.
     */
    private static boolean isActive(CraftOrder order) {
        if (!order.enabled) return false;
        return switch (order.status) {
            case OK, MISSING_ITEMS, FETCHING, NO_SPACE -> true;
            default -> false;
        };
    }

    //Ingredient tidying back into the storage
    private boolean startTidy(ServerLevel serverLevel, WorkshopArea area) {
        if (storages.isEmpty() || serverLevel.m_46467_() < tidyBlockedUntil) return false;
        int free = countFreeInventorySlots();
        if (free <= 0) return false;

        //ingredients of all orders, active or not
        List<CraftOrder.SlotMatcher> related = new ArrayList<>();
        for (var order : area.getOrders()) {
            for (var matcher : order.buildSlotMatchers(serverLevel)) {
                if (matcher != null) related.add(matcher);
            }
        }

        List<Need> take = new ArrayList<>();
        var leftovers = new IdentityHashMap<Need, Integer>();
        int slots = 0;

        for (var stack : area.snapshotContents()) {
            if (slots >= free) break;
            int amount = tidyAmount(area, stack, related, leftovers);
            if (amount <= 0) continue;

            Need entry = null;
            for (var need : take) {
                if (need.matcher.test(stack)) {
                    entry = need;
                    break;
                }
            }
            if (entry != null) entry.amount += amount;
            else take.add(new Need(CraftOrder.SlotMatcher.exact(stack), amount));
            // A stack merged into an existing entry still counts as its own slot, so the estimate
            // errs on the side of fewer items.
            slots++;
        }

        if (take.isEmpty()) return false;

        //the tidying needs live in needs so COLLECT, chest lookup and deposit reuse them
        clearJob();
        needs.addAll(take);
        tidying = true;
        chestQueue.addAll(area.findContainersWith(stack -> {
            for (var need : take) {
                if (need.matcher.test(stack)) return true;
            }
            return false;
        }));
        chestQueue.sort(Comparator.comparingDouble(pos -> pos.m_203193_(craftsman.m_20182_())));
        interactTimer = 0;
        setState(State.COLLECT);
        return true;
    }

    /** How much of the stack can go back - 0 keeps it in the workshop. */
    private int tidyAmount(WorkshopArea area, ItemStack stack, List<CraftOrder.SlotMatcher> related, Map<Need, Integer> leftovers) {
        if (stack.m_41619_() || stack.m_204117_(ItemTags.f_13160_)) return 0; //coal is never tidied away
        var ingredient = findIngredient(stack);
        if (ingredient == null && isFuel(stack)) {
            for (var need : fuelKeeps) {
                if (need.matcher.test(stack)) {
                    ingredient = need;
                    break;
                }
            }
        }

        if (ingredient != null) {
            int left = leftovers.computeIfAbsent(ingredient,
                    need -> area.countMatching(need.matcher::test) - need.amount);
            int amount = Math.min(stack.m_41613_(), Math.max(0, left));
            leftovers.put(ingredient, left - amount);
            return amount;
        }

        //products of any order go to the storage
        for (var order : area.getOrders()) {
            if (ItemStack.m_150942_(order.result, stack)) return stack.m_41613_();
        }
        for (var matcher : related) {
            if (matcher.test(stack)) return stack.m_41613_();
        }
        return 0;
    }

    private static boolean isFuel(ItemStack stack) {
        for (var tag : FUEL_TAGS) {
            if (stack.m_204117_(tag)) return true;
        }
        return false;
    }

    /**
     * Counts matching items in every chest of the storages found by the last refresh.
     */
    private int countInStorages(Predicate<ItemStack> predicate) {
        int total = 0;
        for (var storage : storages) {
            for (var chest : storage.storageMap.values()) {
                for (int i = 0; i < chest.m_6643_(); i++) {
                    var stack = chest.m_8020_(i);
                    if (!stack.m_41619_() && predicate.test(stack)) total += stack.m_41613_();
                }
            }
        }
        return total;
    }

    /**
     * Amounts of zero or less are not recorded; each call adds a new entry under the order's id.
     */
    private void addMissingNeed(CraftOrder order, CraftOrder.SlotMatcher matcher, int amount) {
        if (amount <= 0) return;
        missingNeeds.computeIfAbsent(order.uuid, uuid -> new ArrayList<>()).add(new Need(matcher, amount));
    }

    /**
     * Tries storages nearest first and fetches from the first one holding any missing item, at
     * most one stack per need and no more than the free slots allow. Example: 2 free slots and a
     * need of 100 at stack size 64 take 64 and use 1 slot.
     */
    private boolean startFetch(WorkshopArea area, CraftOrder order, List<Need> missing) {
        int free = countFreeInventorySlots();
        if (free <= 0) return false;

        for (var storage : storages) {
            var snapshot = new ArrayList<ItemStack>();
            for (var container : storage.storageMap.values()) {
                for (int i = 0; i < container.m_6643_(); i++) {
                    var stack = container.m_8020_(i);
                    if (!stack.m_41619_()) snapshot.add(stack.m_41777_());
                }
            }

            int slots = 0;
            List<Need> take = new ArrayList<>();
            for (var need : missing) {
                int max = Math.max(1, need.matcher.display.m_41741_());
                int room = free - slots;
                if (room <= 0) break;
                int amount = takeFromPool(snapshot, need.matcher, Math.min(Math.min(need.amount, max), room * max));
                if (amount > 0) {
                    take.add(new Need(need.matcher, amount));
                    slots += (amount + max - 1) / max;
                }
            }
            if (take.isEmpty()) continue;

            clearJob();
            needs.addAll(take);
            fetchStorage = storage;
            currentOrderId = order.uuid;
            // Only chests of this storage that hold at least one wanted item are queued.
            for (var entryPos : storage.storageMap.entrySet()) {
                var container = entryPos.getValue();
                for (int i = 0; i < container.m_6643_(); i++) {
                    var stack = container.m_8020_(i);
                    if (take.stream().anyMatch(need -> need.matcher.test(stack))) {
                        chestQueue.add(entryPos.getKey());
                        break;
                    }
                }
            }
            chestQueue.sort(Comparator.comparingDouble(pos -> pos.m_203193_(craftsman.m_20182_())));
            interactTimer = 0;
            setState(State.COLLECT);
            return true;
        }
        return false;
    }

    //Delivery of products to the storages
    private boolean isDeliverable(@Nullable WorkshopArea area, ItemStack stack) {
        if (stack.m_41619_() || area == null || deliveryFailed || storages.isEmpty() || !area.getUseStorage()) return false;
        if (!productItems.contains(stack.m_41720_())) return false; //only products are delivered
        //an ingredient is only delivered once the workshop holds enough of it
        var ingredient = findIngredient(stack);
        return ingredient == null || area.countMatching(ingredient.matcher::test) >= ingredient.amount;
    }

    private boolean hasProductsToDeliver(WorkshopArea area) {
        var inventory = craftsman.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            if (isDeliverable(area, inventory.m_8020_(i))) return true;
        }
        return false;
    }

    /**
     * Prefers a chest with room that already holds the same item; otherwise it uses the first
     * chest with room for any deliverable item, checking storages nearest first.
     */
    private boolean findDeliverTarget(ServerLevel serverLevel, WorkshopArea area) {
        refreshStorages(serverLevel, area);
        var inventory = craftsman.getInventory();
        for (var storage : storages) {
            BlockPos emptyChest = null;
            for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
                var stack = inventory.m_8020_(i);
                if (!isDeliverable(area, stack)) continue;
                for (var entry : storage.storageMap.entrySet()) {
                    var chest = entry.getValue();
                    if (WorkshopArea.getSpaceFor(chest, stack) <= 0) continue;
                    for (int j = 0; j < chest.m_6643_(); j++) {
                        if (ItemStack.m_150942_(chest.m_8020_(j), stack)) {
                            deliverStorage = storage;
                            deliverPos = entry.getKey();
                            return true;
                        }
                    }
                    if (emptyChest == null) emptyChest = entry.getKey();
                }
            }
            if (emptyChest != null) {
                deliverStorage = storage;
                deliverPos = emptyChest;
                return true;
            }
        }
        return false;
    }

    /**
     * Same choice as delivery but among the workshop's chests: a chest already holding the item
     * first, otherwise the first chest with room.
     */
    private @Nullable BlockPos findDepositContainer(WorkshopArea area) {
        var inventory = craftsman.getInventory();
        BlockPos emptyChest = null;
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            var stack = inventory.m_8020_(i);
            if (!shouldDeposit(stack) || isDeliverable(area, stack)) continue;
            for (var entry : area.containerMap.entrySet()) {
                var container = entry.getValue();
                if (WorkshopArea.getSpaceFor(container, stack) <= 0) continue;
                for (int j = 0; j < container.m_6643_(); j++) {
                    if (ItemStack.m_150942_(container.m_8020_(j), stack)) return entry.getKey();
                }
                if (emptyChest == null) emptyChest = entry.getKey();
            }
        }
        return emptyChest;
    }

    /**
     * Ends collecting but keeps handledItems, productItems and any pending delivery fields, since
     * DEPOSIT and DELIVER depend on them.
     */
    private void startDeposit(ServerLevel serverLevel) {
        closeContainer(serverLevel);
        needs.clear();
        chestQueue.clear();
        currentOrderId = null;
        jobMatchers = null;
        fuelMatcher = null;
        batch = 0;
        depositPos = null;
        interactTimer = 0;
        setState(State.DEPOSIT);
    }

    /**
     * Resets everything tied to one run; lastServedOrder, the item sets and the delivery-failed
     * flag survive.
     */
    private void clearJob() {
        needs.clear();
        chestQueue.clear();
        currentOrderId = null;
        jobMatchers = null;
        fuelMatcher = null;
        fuelCount = 0;
        furnacePos = null;
        depositPos = null;
        fetchStorage = null;
        deliverStorage = null;
        deliverPos = null;
        tidying = false;
        batch = 0;
        interactTimer = 0;
        craftTimer = 0;
    }

    /**
     * Looked up by id on each call, so an order removed meanwhile yields null.
     */
    private @Nullable CraftOrder getCurrentOrder(WorkshopArea area) {
        if (currentOrderId == null || area == null) return null;
        return area.getOrder(currentOrderId);
    }

    //Container interaction
    private void closeContainer(ServerLevel serverLevel) {
        if (openContainerPos != null) {
            interactContainer(serverLevel, openContainerPos, false);
            openContainerPos = null;
        }
    }

    /**
     * Animates chest block entities only. An "isOpened" flag in the block entity's persistent data
     * stops a repeated open or close from playing the block event and sound twice.
     */
    private void interactContainer(ServerLevel serverLevel, @Nullable BlockPos pos, boolean open) {
        if (pos == null) return;
        var blockEntity = serverLevel.m_7702_(pos);
        if (!(blockEntity instanceof ChestBlockEntity)) return;

        BlockState blockState = serverLevel.m_8055_(pos);
        Block block = blockState.m_60734_();
        var data = blockEntity.getPersistentData();
        boolean isOpened = data.m_128471_("isOpened");

        if (open && !isOpened) {
            serverLevel.m_7696_(pos, block, 1, 1);
            serverLevel.m_5594_(null, pos, SoundEvents.f_11749_, craftsman.m_5720_(),
                    0.7F, 0.8F + 0.4F * craftsman.m_217043_().m_188501_());
            data.m_128379_("isOpened", true);
        } else if (!open && isOpened) {
            serverLevel.m_7696_(pos, block, 1, 0);
            serverLevel.m_5594_(null, pos, SoundEvents.f_11747_, craftsman.m_5720_(),
                    0.7F, 0.8F + 0.4F * craftsman.m_217043_().m_188501_());
            data.m_128379_("isOpened", false);
        }
    }

    /**
     * Like the stop method but keeps the follow state, so the goal can select a new area right
     * away.
     */
    private void leaveCurrentArea() {
        clearJob();
        if (craftsman.currentWorkshopArea != null) {
            craftsman.currentWorkshopArea.setBeingWorkedOn(false);
            craftsman.currentWorkshopArea.setCraftsmanName("None");
            craftsman.currentWorkshopArea = null;
        }
    }

    private boolean isCurrentAreaGone() {
        return craftsman.currentWorkshopArea == null || craftsman.currentWorkshopArea.m_213877_();
    }

    /** Walks towards the target position. Returns true while still walking. */
    private boolean moveToPosition(BlockPos pos, int thresholdBlocks) {
        if (!pos.equals(moveTarget)) {
            moveTarget = pos;
            moveTicks = 0;
        }
        double dist = craftsman.getHorizontalDistanceTo(pos.m_252807_());
        if (dist < thresholdBlocks) {
            moveTicks = 0;
            craftsman.m_21573_().m_26573_();
            return false;
        }
        moveTicks++;
        if (moveTicks > MAX_MOVE_TICKS) {
            craftsman.m_21573_().m_26573_();
            return false; //stuck: act from where it stands
        }
        craftsman.m_21573_().m_26519_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 0.8F);
        craftsman.m_21563_().m_24964_(pos.m_252807_());
        return true;
    }

    /**
     * Picks the free, permitted area with the highest getTime; ties keep the earlier area, and the
     * start value of -1 lets an area at 0 qualify.
     */
    private @Nullable WorkshopArea findBestArea(ServerLevel serverLevel) {
        var areas = craftsman.findWorkAreas(WorkshopArea.class, 128);
        WorkshopArea bestArea = null;
        int bestPriority = -1;
        for (var area : areas) {
            if (area == null || !area.canWorkHere(craftsman) || area.isBeingWorkedOn()) continue;
            int priority = area.getTime() * 10;
            if (priority > bestPriority) {
                bestPriority = priority;
                bestArea = area;
            }
        }
        return bestArea;
    }

    /**
     * Clearing moveTarget gives every state a fresh stuck counter, even when it walks to the same
     * position.
     */
    private void setState(State newState) {
        this.state = newState;
        this.moveTarget = null;
    }

    /**
     * Result of evaluation: batch is crafts or input items, and furnacePos and fuel are set only
     * for smelting and refuel jobs.
     */
    private static class Job {
        final CraftOrder order;
        final int batch;
        final CraftOrder.SlotMatcher[] matchers;
        final List<Need> needs = new ArrayList<>();
        @Nullable BlockPos furnacePos;
        @Nullable CraftOrder.SlotMatcher fuel;
        int fuelAmount;

        Job(CraftOrder order, int batch, CraftOrder.SlotMatcher[] matchers) {
            this.order = order;
            this.batch = batch;
            this.matchers = matchers;
        }
    }

    /**
     * The amount is changed in place: lowered as items are collected, raised when grouping or
     * summing.
     */
    private static class Need {
        final CraftOrder.SlotMatcher matcher;
        int amount;

        Need(CraftOrder.SlotMatcher matcher, int amount) {
            this.matcher = matcher;
            this.amount = amount;
        }
    }
}
