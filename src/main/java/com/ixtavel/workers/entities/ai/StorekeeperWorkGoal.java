/*
 * Drives a storekeeper through a per-tick state machine. It claims a storage area and walks to its
 * center. While idle it does one of three jobs: put carried stacks away, unload a vehicle found
 * parked near the area, or run a periodic sort pass that takes movable stacks out of one chest and
 * puts them where StorageSorter plans. chestPos, transferTimer and openContainerPos are shared by
 * SORT_TAKE and PUT_AWAY, so moves between them go through the start and finish helpers that reset
 * these fields. The vehicle tracking maps persist across idle scans, so a vehicle is only noticed
 * as parked after several scans.
 */
package com.ixtavel.workers.entities.ai;

import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.StorekeeperEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.world.StorageSorter;
import com.ixtavel.workers.world.WorkAreaIndex;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.horse.AbstractChestedHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;
import net.minecraftforge.items.wrapper.RecipeWrapper;

/**
 * The Storekeeper's work cycle.
 *
 * <ul>
 *   <li>{@link State#IDLE}: stay near the storage center, look for parked vehicles,
 *       and try to re-sort the storage every {@link #SORT_INTERVAL} ticks.</li>
 *   <li>{@link State#MOVE_TO_VEHICLE} / {@link State#UNLOAD}: move a parked vehicle's items
 *       into the inventory and put them away.</li>
 *   <li>{@link State#SORT_TAKE} / {@link State#PUT_AWAY}: take one movable stack at a time
 *       and place it into a matching chest.</li>
 * </ul>
 */
public class StorekeeperWorkGoal extends Goal {

    /**
     * SELECT_WORK_AREA is the only state that runs without a valid area; the tick sends every
     * other state back to it as soon as the area check fails.
     */
    public enum State {SELECT_WORK_AREA, WALK_TO_CENTER, IDLE, MOVE_TO_VEHICLE, UNLOAD, SORT_TAKE, PUT_AWAY}

    /**
     * Counted by cooldown in SELECT_WORK_AREA, so an area search happens at most once every 40
     * ticks.
     */
    private static final int SELECT_INTERVAL = 40;
    /**
     * Counted by vehicleTimer only in IDLE. A vehicle's first sighting gives a still-count of 0,
     * so with PARKED_SCANS of 3 it needs three more matching scans, about 60 idle ticks, before it
     * is used.
     */
    private static final int VEHICLE_CHECK_INTERVAL = 20;
    /** Ticks between two sort attempts while idle. */
    private static final int SORT_INTERVAL = 600;
    /** Ticks between two item transfers. */
    private static final int TRANSFER_TIME = 10;
    /** A vehicle must be seen parked at the same position this many scans in a row before it is used. */
    private static final int PARKED_SCANS = 3;
    /** Ticks allowed to reach a vehicle/chest before giving up. */
    private static final int MAX_MOVE_TICKS = 300;
    /** Cooldown for vehicles that could not be reached. */
    private static final int VEHICLE_BLOCK_TIME = 1200;
    /** Cooldown before retrying put-aways after the storage was found full. */
    private static final int FULL_RETRY_TIME = 1200;
    /** Chests that could not be reached are retried after this cooldown. */
    private static final int UNREACHABLE_TIME = 6000;
    /** How far (in both directions) around the storage the vehicle scan reaches. */
    private static final int VEHICLE_SCAN_INFLATE = 8;
    /** Slots before this index are the equipment slots. */
    private static final int FIRST_INV_SLOT = 6;
    /**
     * Measured from the closest point of the vehicle or part box; UNLOAD allows one extra block
     * before falling back to MOVE_TO_VEHICLE.
     */
    private static final double VEHICLE_REACH = 3D;
    /**
     * isNear uses this as the vertical limit and this plus one as the horizontal limit, so a chest
     * counts as near within 4 blocks horizontally and under 3 vertically.
     */
    private static final double CHEST_REACH = 3D;
    /** Squared movement between two scans below which a vehicle counts as standing still. */
    private static final double PARKED_MOVEMENT = 0.01D;

    /**
     * The entity this goal drives; its currentStorageArea, storageUUID and storagePos fields are
     * read and written here as the claim.
     */
    private final StorekeeperEntity storekeeper;

    /**
     * Null until the goal first starts; the tick does nothing while it is null.
     */
    private State state;
    /**
     * Only tickSelectWorkArea uses this. It is reset only when it reaches the interval, so a
     * search right after losing an area may come sooner than 40 ticks.
     */
    private int cooldown;
    private int vehicleTimer;
    private int sortTimer;
    private int transferTimer;
    /**
     * Limits the storage-full message to one per episode; it is cleared once an insert moves at
     * least one item.
     */
    private boolean fullReported;
    /**
     * Game time before which IDLE will not start a put-away. The put-aways started after unloading
     * or taking ignore it.
     */
    private long putAwayBlockedUntil;
    /**
     * The chest currently shown as open. All open and close calls go through openContainer and
     * closeContainer, so one chest is closed before the next is opened.
     */
    @Nullable
    private BlockPos openContainerPos;

    /**
     * Owned by moveToPosition. tickMoveToVehicle also increments moveTicks for its own timeout,
     * and setState clears both fields.
     */
    @Nullable
    private BlockPos moveTarget;
    /**
     * Counts ticks toward the current move target; compared against MAX_MOVE_TICKS both here and
     * by tickMoveToVehicle.
     */
    private int moveTicks;

    /**
     * In SORT_TAKE this is the source chest of the pass. In PUT_AWAY it is the target for the
     * current stack, cleared after each insert so the next stack gets its own target.
     */
    @Nullable
    private BlockPos chestPos;
    /**
     * Passed to every StorageSorter lookup so these positions are skipped. It is emptied on claim,
     * or in startSort once unreachableUntil has passed.
     */
    private final Set<BlockPos> unreachableChests = new HashSet<>();
    /**
     * Zero means no cooldown is running. Only the first mark sets it, so chests marked later
     * expire at the same time.
     */
    private long unreachableUntil;

    /**
     * The root vehicle entity. vehicleAccess is the part closest to the keeper, used for pathing
     * and reach. vehicleParkedPos is the root position when the vehicle was chosen.
     */
    @Nullable
    private Entity vehicle;
    /**
     * Part of the vehicle used for pathing and reach; replaced by the vehicle itself once it is
     * gone.
     */
    @Nullable
    private Entity vehicleAccess;
    /**
     * Root position when the vehicle was chosen; moving more than one block from it ends the
     * approach or unload.
     */
    @Nullable
    private Vec3 vehicleParkedPos;
    /** Last seen position per candidate, for checking whether it is actually parked. */
    private final Map<UUID, Vec3> lastVehiclePos = new HashMap<>();
    /**
     * Consecutive scans in which each candidate moved less than the parked threshold.
     */
    private final Map<UUID, Integer> stillScans = new HashMap<>();
    /**
     * Game time until which a vehicle is skipped; expired entries are removed at the start of each
     * scan.
     */
    private final Map<UUID, Long> blockedVehicles = new HashMap<>();

    public StorekeeperWorkGoal(StorekeeperEntity storekeeper) {
        this.storekeeper = storekeeper;
        // Declares LOOK and MOVE as the flags this goal uses.
        this.m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        // Runs only while the keeper should work and does not need a chest. A removed area is
        // dropped as a side effect, so selection starts over.
        if (storekeeper.shouldWork() && !storekeeper.needsToGetToChest()) {
            return isAreaNotRemoved();
        }
        return false;
    }

    private boolean isAreaNotRemoved() {
        // A null area passes, so SELECT_WORK_AREA can run. A removed area also clears the keeper's
        // reference.
        if (storekeeper.currentStorageArea != null && storekeeper.currentStorageArea.m_213877_()) {
            storekeeper.currentStorageArea = null;
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8045_() {
        // Keeps running under the same conditions it needs to start.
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

    @Override
    public void m_8056_() {
        // A follow state of 0 is replaced with 6; any other value is kept.
        if (storekeeper.getFollowState() == 0) {
            storekeeper.setFollowState(6);
        }
        // Always restarts at selection, which moves straight on to walking when an area is still
        // set.
        this.setState(State.SELECT_WORK_AREA);
    }

    @Override
    public void m_8041_() {
        // Undoes an open chest, the vehicle target and transfer progress, and stops navigation.
        // Carried items stay in the inventory, and the next start resets the state.
        if (storekeeper.m_20193_() instanceof ServerLevel level) {
            this.closeContainer(level);
        }
        this.leaveVehicle();
        this.chestPos = null;
        this.transferTimer = 0;
        storekeeper.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        // Nothing runs client side; the ServerLevel cast below relies on this.
        if (storekeeper.m_20193_().m_5776_()) {
            return;
        }

        if (state == null) {
            return;
        }

        ServerLevel level = (ServerLevel) storekeeper.m_20193_();

        // Checked before dispatch, so every handler below can assume a claimed, non-null area.
        // Another keeper taking over the claim also lands here.
        if (state != State.SELECT_WORK_AREA && !this.isCurrentAreaValid()) {
            this.closeContainer(level);
            this.leaveVehicle();
            storekeeper.currentStorageArea = null;
            this.setState(State.SELECT_WORK_AREA);
            return;
        }

        StorageArea area = storekeeper.currentStorageArea;

        switch (state) {
            case SELECT_WORK_AREA -> this.tickSelectWorkArea(level);
            case WALK_TO_CENTER -> this.tickWalkToCenter(area);
            case IDLE -> this.tickIdle(level, area);
            case MOVE_TO_VEHICLE -> this.tickMoveToVehicle(level, area);
            case UNLOAD -> this.tickUnload(level, area);
            case SORT_TAKE -> this.tickSortTake(level, area);
            case PUT_AWAY -> this.tickPutAway(level, area);
        }
    }

    private void tickSelectWorkArea(ServerLevel level) {
        if (storekeeper.currentStorageArea != null) {
            this.setState(State.WALK_TO_CENTER);
            return;
        }

        // The interval is waited out before any lookup, so each failed search costs 40 ticks.
        if (++cooldown < SELECT_INTERVAL) {
            return;
        }
        cooldown = 0;

        // Prefer the bound storage; keep it when it is free for this keeper.
        if (storekeeper.storageUUID != null) {
            // Resolves the bound UUID through the area index; null when no StorageArea is known
            // under it.
            StorageArea bound = WorkAreaIndex.get(level).get(storekeeper.storageUUID, StorageArea.class);
            if (bound != null && bound.canWorkHere(storekeeper) && this.isFreeFor(level, bound)) {
                this.claim(bound);
                return;
            }
            // Walk to the stored position and retry from there.
            if (bound == null && storekeeper.storagePos != null
                    && storekeeper.getHorizontalDistanceTo(storekeeper.storagePos.m_252807_()) > 16D
                    && this.moveToPosition(storekeeper.storagePos, 3)) {
                return;
            }
            // The claim is released only when it still names this keeper, so a claim held by
            // another keeper is left alone.
            if (bound != null && storekeeper.m_20148_().equals(bound.getStorekeeperUUID())) {
                bound.setStorekeeperUUID(null);
            }
            // Bound area is unavailable - drop the binding.
            storekeeper.storageUUID = null;
            storekeeper.storagePos = null;
        }

        // Keeper without binding (or bound area missing): take the nearest free storage area.
        StorageArea found = this.findFreeArea(level);
        // notifyOwner is called on each failed search, which is every 40 ticks while no area is
        // free.
        if (found == null) {
            storekeeper.notifyOwner(Component.m_237110_("chat.workers.text.storekeeperNoStorage",
                    storekeeper.m_7755_().getString()));
            return;
        }
        this.claim(found);
    }

    private void tickWalkToCenter(StorageArea area) {
        // moveToPosition returns false both on arrival within 3 blocks and after its timeout, and
        // either way the keeper goes idle.
        if (this.moveToPosition(getCenter(area), 3)) {
            return;
        }
        storekeeper.m_21573_().m_26573_();
        this.setState(State.IDLE);
    }

    private void tickIdle(ServerLevel level, StorageArea area) {
        // Carried items first, so the inventory does not stay full while waiting.
        if (this.hasCarriedItems() && level.m_46467_() >= putAwayBlockedUntil) {
            this.startPutAway(level, area);
            return;
        }

        if (++vehicleTimer >= VEHICLE_CHECK_INTERVAL) {
            vehicleTimer = 0;
            // A vehicle is taken only when the keeper has a free slot to unload into.
            if (this.findParkedVehicle(level, area) && storekeeper.hasFreeInvSlot()) {
                this.setState(State.MOVE_TO_VEHICLE);
                return;
            }
        }

        if (++sortTimer >= SORT_INTERVAL) {
            sortTimer = 0;
            // When there is nothing to move, startSort returns false and the tick falls through to
            // the center-keeping below.
            if (this.startSort(level, area)) {
                return;
            }
        }

        // Idle: stay near the center of the storage area.
        BlockPos center = getCenter(area);
        // Leaving at 4 blocks but walking back to within 3 gives a margin, so the keeper does not
        // start and stop at the edge.
        if (storekeeper.getHorizontalDistanceTo(center.m_252807_()) > 4D) {
            this.moveToPosition(center, 3);
        } else {
            storekeeper.m_21573_().m_26573_();
        }
    }

    private void tickMoveToVehicle(ServerLevel level, StorageArea area) {
        if (!this.isVehicleStillParked(area)) {
            this.leaveVehicle();
            this.setState(State.IDLE);
            return;
        }

        // Uses the nearer of the access part and the vehicle box.
        if (this.getVehicleDistance() <= VEHICLE_REACH) {
            storekeeper.m_21573_().m_26573_();
            transferTimer = 0;
            this.setState(State.UNLOAD);
            return;
        }

        // setState reset moveTicks on entering this state, so the keeper gives up 300 ticks after
        // starting the approach. The vehicle is then skipped for 1200 ticks.
        if (++moveTicks > MAX_MOVE_TICKS) {
            blockedVehicles.put(vehicle.m_20148_(), level.m_46467_() + VEHICLE_BLOCK_TIME);
            storekeeper.notifyOwner(Component.m_237110_("chat.workers.text.storekeeperVehicleUnreachable",
                    storekeeper.m_7755_().getString(), vehicle.m_7755_().getString()));
            this.leaveVehicle();
            this.setState(State.IDLE);
            return;
        }

        // The path is recomputed on ticks 1, 11, 21 and so on, toward the closest point of the
        // part's box rather than its center.
        if (moveTicks % 10 == 1) {
            Vec3 target = getClosestPoint(vehicleAccess.m_20191_(), storekeeper.m_20182_());
            storekeeper.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.8F);
        }
        storekeeper.m_21563_().m_148051_(vehicleAccess);
    }

    private void tickUnload(ServerLevel level, StorageArea area) {
        if (!this.isVehicleStillParked(area)) {
            this.leaveVehicle();
            this.finishVehicle(level, area);
            return;
        }
        // The extra block of slack keeps small drift from bouncing the keeper between UNLOAD and
        // MOVE_TO_VEHICLE.
        if (this.getVehicleDistance() > VEHICLE_REACH + 1D) {
            this.setState(State.MOVE_TO_VEHICLE);
            return;
        }

        storekeeper.m_21573_().m_26573_();
        storekeeper.m_21563_().m_148051_(vehicleAccess);

        // One stack is moved every 10 ticks.
        if (++transferTimer < TRANSFER_TIME) {
            return;
        }
        transferTimer = 0;

        Container cargo = getCargo(vehicle);
        if (cargo != null) {
            // Chested horses start at slot 2; other cargo starts at slot 0.
            for (int i = getFirstCargoSlot(vehicle); i < cargo.m_6643_(); i++) {
                ItemStack stack = cargo.m_8020_(i);
                if (stack.m_41619_()) {
                    continue;
                }
                // addItem returns what did not fit. For example, 64 items with room for 40 leave
                // 24, which are written back into the cargo slot and retried on the next cycle.
                ItemStack rest = storekeeper.addItem(stack.m_41777_());
                if (rest.m_41613_() == stack.m_41613_()) {
                    // Inventory full - put away what is carried first.
                    this.startPutAway(level, area);
                    return;
                }
                cargo.m_6836_(i, rest);
                // Marks the cargo changed after its slot was rewritten.
                cargo.m_6596_();
                storekeeper.m_6674_(InteractionHand.MAIN_HAND);
                return; // one stack per transfer cycle
            }
        }

        // Vehicle is fully unloaded.
        this.leaveVehicle();
        this.finishVehicle(level, area);
    }

    private void tickSortTake(ServerLevel level, StorageArea area) {
        // The chest planned for the pass is gone: finish the take right away.
        Container chest = this.chestPos == null ? null : area.storageMap.get(this.chestPos);
        if (chest == null) {
            this.finishTake(level, area);
            return;
        }

        if (this.moveToPosition(this.chestPos, 3)) {
            return;
        }

        // moveToPosition also returns false on timeout; isNear tells real arrival from giving up.
        if (!this.isNear(this.chestPos)) {
            this.markUnreachable(level, this.chestPos);
            this.finishTake(level, area);
            return;
        }

        this.openContainer(level, this.chestPos);
        storekeeper.m_21563_().m_24964_(this.chestPos.m_252807_());

        if (++transferTimer < TRANSFER_TIME) {
            return;
        }
        transferTimer = 0;

        // Take one movable stack per transfer cycle.
        if (storekeeper.hasFreeInvSlot()) {
            for (int i = 0; i < chest.m_6643_(); i++) {
                ItemStack stack = chest.m_8020_(i);
                // StorageSorter decides per stack whether it belongs elsewhere, given the current
                // plan and the excluded chests.
                if (!StorageSorter.canMove(area, this.chestPos, stack, this.unreachableChests)) {
                    continue;
                }
                ItemStack rest = storekeeper.addItem(stack.m_41777_());
                // Nothing fit in the inventory, so taking stops here.
                if (rest.m_41613_() == stack.m_41613_()) {
                    break;
                }
                chest.m_6836_(i, rest);
                chest.m_6596_();
                storekeeper.m_6674_(InteractionHand.MAIN_HAND);
                return; // still open - the next stack follows in the same pass
            }
        }

        // Reached only when no movable stack is left or the inventory is full; the source chest is
        // then compacted once.
        StorageSorter.compact(chest);
        this.finishTake(level, area);
    }

    private void tickPutAway(ServerLevel level, StorageArea area) {
        // Takes the lowest carried slot each tick; stack below is the live inventory stack.
        int slot = this.getNextCarriedSlot();
        if (slot < 0) {
            this.finishPutAway(level);
            return;
        }
        ItemStack stack = storekeeper.getInventory().m_8020_(slot);

        if (this.chestPos == null) {
            // The planned target is tried first, with the keeper's position passed to
            // StorageSorter.
            this.chestPos = StorageSorter.findTarget(area, stack, storekeeper.m_20182_(), null, this.unreachableChests);
            if (this.chestPos == null) {
                // No planned target - any chest with space will do.
                this.chestPos = StorageSorter.findAnySpace(area, stack, storekeeper.m_20182_(), this.unreachableChests);
            }
            if (this.chestPos == null) {
                // Storage full - retry after the cooldown.
                if (!fullReported) {
                    storekeeper.notifyOwner(Component.m_237110_("chat.workers.text.storekeeperStorageFull",
                            storekeeper.m_7755_().getString()));
                    fullReported = true;
                }
                // Only the IDLE put-away is blocked; the keeper returns to idle still carrying the
                // items.
                putAwayBlockedUntil = level.m_46467_() + FULL_RETRY_TIME;
                this.finishPutAway(level);
                return;
            }
            // A previously open chest is closed before walking to a different target.
            if (!this.chestPos.equals(this.openContainerPos)) {
                this.closeContainer(level);
            }
        }

        Container chest = area.storageMap.get(this.chestPos);
        // The target vanished from the map, so a new one is picked on the next tick.
        if (chest == null) {
            this.chestPos = null;
            return;
        }

        if (this.moveToPosition(this.chestPos, 3)) {
            return;
        }

        // The chest is now excluded from both lookups, so the next tick picks another target.
        if (!this.isNear(this.chestPos)) {
            this.markUnreachable(level, this.chestPos);
            this.chestPos = null;
            return;
        }

        this.openContainer(level, this.chestPos);
        storekeeper.m_21563_().m_24964_(this.chestPos.m_252807_());

        if (++transferTimer < TRANSFER_TIME) {
            return;
        }
        transferTimer = 0;

        // insert returns the remainder. For example, a 64 stack into a chest with room for 10
        // leaves 54, which is written back to the same slot and gets a new target next tick.
        ItemStack rest = StorageSorter.insert(chest, stack);
        if (rest.m_41613_() < stack.m_41613_()) {
            storekeeper.m_6674_(InteractionHand.MAIN_HAND);
            fullReported = false; // the storage has space again
        }
        storekeeper.getInventory().m_6836_(slot, rest);
        this.chestPos = null; // continue with the next stack
    }

    // --- state transitions -----------------------------------------------------------------------

    private void claim(StorageArea area) {
        // The claim is written on both the area and the keeper, which is what isCurrentAreaValid
        // checks each tick.
        area.setStorekeeperUUID(storekeeper.m_20148_());
        storekeeper.currentStorageArea = area;
        storekeeper.storageUUID = area.m_20148_();
        storekeeper.storagePos = area.m_20097_();
        unreachableChests.clear();
        sortTimer = SORT_INTERVAL; // start sorting right at the first idle wait cycle
        this.setState(State.WALK_TO_CENTER);
    }

    private boolean startSort(ServerLevel level, StorageArea area) {
        // Chests that could not be reached are retried after the cooldown.
        if (unreachableUntil != 0 && level.m_46467_() > unreachableUntil) {
            // The expiry is checked only here, so unreachable chests stay excluded from put-aways
            // until the next sort attempt.
            unreachableChests.clear();
            unreachableUntil = 0;
        }
        // Rescans before planning so the plan sees the chests as they are now.
        area.scanStorageBlocks();
        // Plan the pass, taking the carried stacks into account.
        StorageSorter.plan(area, this.getCarriedStacks());
        // Returns null when no chest holds anything that needs moving.
        BlockPos source = StorageSorter.findSource(area, storekeeper.m_20182_(), this.unreachableChests);
        if (source == null) {
            return false;
        }
        this.chestPos = source;
        transferTimer = 0;
        this.setState(State.SORT_TAKE);
        return true;
    }

    private void finishTake(ServerLevel level, StorageArea area) {
        // Closes the source chest before any put-away walk starts.
        this.closeContainer(level);
        this.chestPos = null;
        if (this.hasCarriedItems()) {
            this.startPutAway(level, area);
        } else {
            this.setState(State.IDLE);
        }
    }

    private void startPutAway(ServerLevel level, StorageArea area) {
        // Rescans and replans with the current carried stacks so the put-away targets fit what is
        // actually held.
        area.scanStorageBlocks();
        StorageSorter.plan(area, this.getCarriedStacks());
        this.chestPos = null;
        transferTimer = 0;
        this.setState(State.PUT_AWAY);
    }

    private void finishPutAway(ServerLevel level) {
        // Ends a put-away, whether everything was stored or the storage was found full.
        this.closeContainer(level);
        this.chestPos = null;
        // Check for vehicles right away and try sorting soon after.
        vehicleTimer = VEHICLE_CHECK_INTERVAL;
        // Example: sortTimer becomes 580, so a vehicle scan runs on the next idle tick and a sort
        // after 20 more idle ticks.
        sortTimer = SORT_INTERVAL - VEHICLE_CHECK_INTERVAL;
        this.setState(State.IDLE);
    }

    private void finishVehicle(ServerLevel level, StorageArea area) {
        // Carried items from the unload are put away first; otherwise the keeper goes idle.
        if (this.hasCarriedItems()) {
            this.startPutAway(level, area);
        } else {
            this.setState(State.IDLE);
        }
    }

    // --- area handling ---------------------------------------------------------------------------

    private boolean isCurrentAreaValid() {
        StorageArea area = storekeeper.currentStorageArea;
        // All four must hold: the area exists, is not removed, lets this keeper work, and names
        // this keeper as its storekeeper.
        return area != null
                && !area.m_213877_()
                && area.canWorkHere(storekeeper)
                && storekeeper.m_20148_().equals(area.getStorekeeperUUID());
    }

    /**
     * Free for this keeper: nobody owns it, it names this keeper, or it is held by a
     * keeper that is no longer alive or bound to a different storage.
     */
    private boolean isFreeFor(ServerLevel level, StorageArea area) {
        // Ownership is decided by the UUID stored on the area.
        UUID listed = area.getStorekeeperUUID();
        if (listed == null || listed.equals(storekeeper.m_20148_())) {
            return true;
        }
        // A claim is stale, and may be taken over, when its UUID does not resolve to a
        // StorekeeperEntity in this level, or that keeper is dead or bound to another storage.
        if (!(level.m_8791_(listed) instanceof StorekeeperEntity occupant)
                || !occupant.m_6084_()
                || !area.m_20148_().equals(occupant.storageUUID)) {
            return true;
        }
        // Conflict: a living keeper is bound to this area.
        return false;
    }

    @Nullable
    private StorageArea findFreeArea(ServerLevel level) {
        StorageArea best = null;
        // Searches with a range of 128 and keeps the nearest free area by m_20280_; on a tie the
        // first one found wins.
        for (StorageArea area : storekeeper.findWorkAreas(StorageArea.class, 128)) {
            if (area != null && area.canWorkHere(storekeeper) && this.isFreeFor(level, area)) {
                if (best == null || area.m_20280_(storekeeper) < best.m_20280_(storekeeper)) {
                    best = area;
                }
            }
        }
        return best;
    }

    private static BlockPos getCenter(StorageArea area) {
        // The center of the area box, as a block position.
        return BlockPos.m_274446_(area.getArea().m_82399_());
    }

    // --- inventory helpers -----------------------------------------------------------------------

    /** Lowest used inventory slot, equipment and kept food excluded. */
    private int getNextCarriedSlot() {
        // Example: if kept food is in slot 8, slots 6 and 7 are empty and slot 9 holds a stack,
        // this returns 9.
        SimpleContainer inventory = storekeeper.getInventory();
        int keptFood = this.getKeptFoodSlot();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            if (i != keptFood && !inventory.m_8020_(i).m_41619_()) {
                return i;
            }
        }
        return -1;
    }

    /** The first inventory slot holding a stack the keeper wants to keep. */
    private int getKeptFoodSlot() {
        // Only the first kept stack is excluded. Further stacks the keeper wants to keep count as
        // carried and get put away.
        SimpleContainer inventory = storekeeper.getInventory();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && storekeeper.wantsToKeep(stack)) {
                return i;
            }
        }
        return -1;
    }

    private boolean hasCarriedItems() {
        return this.getNextCarriedSlot() >= 0;
    }

    /** Live view of all re-sortable inventory stacks (excluding equipment and kept food). */
    private List<ItemStack> getCarriedStacks() {
        // Uses the same exclusions as getNextCarriedSlot, so the plan and the put-away agree on
        // which stacks are carried.
        List<ItemStack> list = new ArrayList<>();
        SimpleContainer inventory = storekeeper.getInventory();
        int keptFood = this.getKeptFoodSlot();
        for (int i = FIRST_INV_SLOT; i < inventory.m_6643_(); i++) {
            if (i != keptFood && !inventory.m_8020_(i).m_41619_()) {
                list.add(inventory.m_8020_(i));
            }
        }
        return list;
    }

    private boolean isNear(BlockPos pos) {
        // Example: a chest at y 64 and the keeper at y 66.5 gives a gap of 2.5, within the
        // vertical limit.
        return storekeeper.getHorizontalDistanceTo(pos.m_252807_()) < CHEST_REACH + 1D
                && Math.abs(storekeeper.m_20186_() - pos.m_123342_()) < CHEST_REACH;
    }

    private void markUnreachable(ServerLevel level, BlockPos pos) {
        // The position stays excluded until the shared cooldown expires.
        unreachableChests.add(pos);
        if (unreachableUntil == 0) {
            unreachableUntil = level.m_46467_() + UNREACHABLE_TIME;
        }
    }

    // --- vehicle handling ------------------------------------------------------------------------

    /**
     * Finds a parked, unloadable vehicle in or around the storage area. An entity only counts as a
     * vehicle after it has been seen at the same position for {@link #PARKED_SCANS} scans in a row.
     */
    private boolean findParkedVehicle(ServerLevel level, StorageArea area) {
        // Same inflated box that isVehicleStillParked later requires the access part to touch.
        AABB box = area.getArea().m_82400_(VEHICLE_SCAN_INFLATE);
        long now = level.m_46467_();
        // Expired blocks are removed before any candidate is checked.
        blockedVehicles.values().removeIf(until -> until < now);

        // Group parts back to their owner entity, keeping the part closest to the keeper.
        Map<UUID, Entity[]> candidates = new LinkedHashMap<>(); // id -> {owner, closest part}
        // Entities matching isVehicleCandidate in the box. Parts are resolved to their owner, and
        // a part is skipped when its owner is not a candidate itself.
        for (Entity entity : level.m_6249_((Entity) null, box, this::isVehicleCandidate)) {
            Entity root = getVehicleOf(level, entity);
            if (root != entity && !isVehicleCandidate(root)) {
                continue;
            }
            Entity[] best = candidates.get(root.m_20148_());
            // Per owner, the part closest to the keeper is kept as the access point.
            if (best == null || this.getDistance(entity.m_20191_()) < this.getDistance(best[1].m_20191_())) {
                candidates.put(root.m_20148_(), new Entity[]{root, entity});
            }
        }

        // Drop vehicles that left the area entirely from the stillness tracking.
        lastVehiclePos.keySet().retainAll(candidates.keySet());
        // Tracking is dropped for vehicles not seen in this scan, so a vehicle that comes back
        // starts its count at 0.
        stillScans.keySet().retainAll(candidates.keySet());

        Entity best = null;
        Entity bestPart = null;
        double bestDist = Double.MAX_VALUE;
        for (Entity[] pair : candidates.values()) {
            Entity root = pair[0];
            UUID id = root.m_20148_();

            // put returns the previous position. A squared move under 0.01, that is under 0.1
            // block, adds one still scan; anything else resets the count to 0.
            Vec3 previous = lastVehiclePos.put(id, root.m_20182_());
            int still = previous != null && previous.m_82557_(root.m_20182_()) < PARKED_MOVEMENT
                    ? stillScans.getOrDefault(id, 0) + 1 : 0;
            stillScans.put(id, still);

            // A vehicle must be still long enough, not blocked, unloadable and holding some cargo.
            // The nearest such vehicle, measured by its access part, wins.
            if (still < PARKED_SCANS || blockedVehicles.containsKey(id) || !this.isUnloadable(root) || !hasCargo(root)) {
                continue;
            }
            double dist = this.getDistance(pair[1].m_20191_());
            if (dist < bestDist) {
                best = root;
                bestPart = pair[1];
                bestDist = dist;
            }
        }

        if (best == null) {
            return false;
        }
        // Recording the chosen vehicle also fixes its position, for the parked check while moving
        // and unloading.
        vehicle = best;
        vehicleAccess = bestPart;
        vehicleParkedPos = best.m_20182_();
        return true;
    }

    private boolean isVehicleCandidate(Entity entity) {
        // Living entities count only as chested horses with a chest. Other entities need to be a
        // Container or expose an item handler capability.
        if (!entity.m_6084_() || entity instanceof Player || entity instanceof AbstractWorkAreaEntity) {
            return false;
        }
        if (entity instanceof LivingEntity) {
            return entity instanceof AbstractChestedHorse horse && horse.m_30502_();
        }
        return entity instanceof Container || entity.getCapability(ForgeCapabilities.ITEM_HANDLER).isPresent();
    }

    /** Resolves a part entity to a nearby entity it counts as. */
    private static Entity getVehicleOf(ServerLevel level, Entity entity) {
        // Container entities and living entities are their own root. For other entities, the first
        // entity within 16 blocks that passes the entity's m_7306_ check is used, or the entity
        // itself when none does.
        if (entity instanceof ContainerEntity || entity instanceof LivingEntity) {
            return entity;
        }
        List<Entity> chained = level.m_6249_(entity, entity.m_20191_().m_82400_(16D), entity::m_7306_);
        return chained.isEmpty() ? entity : chained.get(0);
    }

    /** Not unloadable while a player or courier rides it, or when a chested horse belongs to another owner. */
    private boolean isUnloadable(Entity entity) {
        // Any player or courier riding the vehicle blocks unloading.
        for (Entity passenger : entity.m_20197_()) {
            if (passenger instanceof Player || passenger instanceof CourierEntity) {
                return false;
            }
        }
        if (entity instanceof AbstractChestedHorse horse) {
            // Horses with no owner are allowed; an owned horse must match the keeper's owner.
            if (horse.m_21805_() != null && !horse.m_21805_().equals(storekeeper.getOwnerUUID())) {
                return false;
            }
        }
        return getCargo(entity) != null;
    }

    private boolean isVehicleStillParked(StorageArea area) {
        // Runs every tick during approach and unload.
        if (vehicle == null || !vehicle.m_6084_() || vehicleParkedPos == null) {
            return false;
        }
        if (vehicleAccess == null || !vehicleAccess.m_6084_()) {
            // The part used for access is gone - continue with the vehicle itself.
            vehicleAccess = vehicle;
        }
        // A squared distance over 1 means the vehicle moved more than one block from where it was
        // chosen.
        if (vehicle.m_20182_().m_82557_(vehicleParkedPos) > 1D) {
            return false; // moved away
        }
        if (!vehicleAccess.m_20191_().m_82381_(area.getArea().m_82400_(VEHICLE_SCAN_INFLATE))) {
            return false; // left the storage and its surroundings
        }
        // Rechecked every tick, so a player mounting the vehicle ends the unload.
        return isUnloadable(vehicle);
    }

    private double getVehicleDistance() {
        // Returns MAX_VALUE without a target, which keeps a reach check from passing.
        if (vehicle == null || vehicleAccess == null) {
            return Double.MAX_VALUE;
        }
        return Math.min(this.getDistance(vehicleAccess.m_20191_()), this.getDistance(vehicle.m_20191_()));
    }

    private void leaveVehicle() {
        // Clears only the current target; the stillness and block maps are kept.
        vehicle = null;
        vehicleAccess = null;
        vehicleParkedPos = null;
    }

    @Nullable
    private static Container getCargo(Entity entity) {
        if (entity instanceof AbstractChestedHorse horse) {
            // The horse inventory is used only when the horse carries a chest.
            return horse.m_30502_() ? horse.f_30520_ : null;
        }
        if (entity instanceof Container container) {
            return container.m_6643_() > 0 ? container : null;
        }
        IItemHandler handler = entity.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
        // A modifiable item handler is wrapped so it can be used as a Container; other handlers
        // give no cargo.
        if (handler instanceof IItemHandlerModifiable modifiable && modifiable.getSlots() > 0) {
            return new RecipeWrapper(modifiable);
        }
        return null;
    }

    private static int getFirstCargoSlot(Entity entity) {
        // Cargo slots for chested horses start at index 2.
        return entity instanceof AbstractChestedHorse ? 2 : 0;
    }

    private static boolean hasCargo(Entity entity) {
        // True when any slot from the first cargo slot on holds items.
        Container cargo = getCargo(entity);
        if (cargo == null) {
            return false;
        }
        for (int i = getFirstCargoSlot(entity); i < cargo.m_6643_(); i++) {
            if (!cargo.m_8020_(i).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    private double getDistance(AABB box) {
        // Zero when the keeper stands inside the box.
        return getClosestPoint(box, storekeeper.m_20182_()).m_82554_(storekeeper.m_20182_());
    }

    private static Vec3 getClosestPoint(AABB box, Vec3 pos) {
        // Clamps each axis into the box. Example: a box spanning x 0 to 2 with the keeper at x 5
        // gives x 2.
        return new Vec3(
                Math.max(box.f_82288_, Math.min(pos.f_82479_, box.f_82291_)),
                Math.max(box.f_82289_, Math.min(pos.f_82480_, box.f_82292_)),
                Math.max(box.f_82290_, Math.min(pos.f_82481_, box.f_82293_))
        );
    }

    // --- container animation ---------------------------------------------------------------------

    private void openContainer(ServerLevel level, BlockPos pos) {
        // Opening the chest that is already open does nothing, so this can be called every tick.
        if (pos.equals(openContainerPos)) {
            return;
        }
        this.closeContainer(level);
        this.interactContainer(level, pos, true);
        openContainerPos = pos;
    }

    private void closeContainer(ServerLevel level) {
        if (openContainerPos != null) {
            this.interactContainer(level, openContainerPos, false);
            openContainerPos = null;
        }
    }

    /** Plays the chest open/close animation and sound. */
    private void interactContainer(ServerLevel level, @Nullable BlockPos pos, boolean open) {
        // Only chest block entities are affected.
        if (pos == null) {
            return;
        }
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof ChestBlockEntity)) {
            return; // only chests are animated
        }
        BlockState state = level.m_8055_(pos);
        Block block = state.m_60734_();
        CompoundTag nbt = blockEntity.getPersistentData();
        // The open flag is stored in the chest's persistent data, so repeated opens or closes do
        // not replay the sound or block event.
        boolean isOpened = nbt.m_128471_("isOpened");
        if (open && !isOpened) {
            level.m_7696_(pos, block, 1, 1);
            level.m_5594_(null, pos, SoundEvents.f_11749_, storekeeper.m_5720_(), 0.7F,
                    0.8F + 0.4F * storekeeper.m_217043_().m_188501_());
            nbt.m_128379_("isOpened", true);
        } else if (!open && isOpened) {
            level.m_7696_(pos, block, 1, 0);
            level.m_5594_(null, pos, SoundEvents.f_11747_, storekeeper.m_5720_(), 0.7F,
                    0.8F + 0.4F * storekeeper.m_217043_().m_188501_());
            nbt.m_128379_("isOpened", false);
        }
    }

    // --- movement ---------------------------------------------------------------------------------

    /**
     * Moves towards the target. Returns true while still on the way; after
     * {@link #MAX_MOVE_TICKS} the navigation is stopped and the caller has to resolve the
     * position itself.
     */
    private boolean moveToPosition(BlockPos pos, int thresholdBlocks) {
        // A new target restarts the timeout; the same target keeps counting.
        if (!pos.equals(moveTarget)) {
            moveTarget = pos;
            moveTicks = 0;
        }

        double dist = storekeeper.getHorizontalDistanceTo(pos.m_252807_());

        if (dist < thresholdBlocks) {
            moveTicks = 0;
            storekeeper.m_21573_().m_26573_();
            return false;
        }

        // Once past the limit, every call returns false until the target changes or setState
        // clears it. Callers treat that like arrival and check reach themselves.
        if (++moveTicks > MAX_MOVE_TICKS) {
            storekeeper.m_21573_().m_26573_();
            return false;
        }

        // The path is requested every tick while the keeper is still on the way.
        storekeeper.m_21573_().m_26519_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), 0.8F);
        storekeeper.m_21563_().m_24964_(pos.m_252807_());
        return true;
    }

    private void setState(State s) {
        this.state = s;
        // Clearing the move target makes the next moveToPosition start a fresh timeout, even
        // toward the same position.
        this.moveTarget = null;
        this.moveTicks = 0;
    }
}
