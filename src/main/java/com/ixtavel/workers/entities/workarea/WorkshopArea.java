/*
 * Keeps a workshop area that regularly scans its bounds for a crafting table, furnaces, blast
 * furnaces and storage containers, and exposes the storage containers as one merged Container.
 * scanArea fills the position maps, then rebuildSlotMap turns the container map into two parallel
 * lookups that every merged-slot call resolves through. A list of at most MAX_ORDERS craft orders
 * is kept on the server, saved with the entity and mirrored to clients as NBT in the ORDERS
 * accessor. Order edits and inventory changes through the merged view set a check request, which
 * consumeCheckRequest hands out at most once per CHECK_COOLDOWN of level time. Scanning, order
 * pushing and storage queries run only on the server.
 */
package com.ixtavel.workers.entities.workarea;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.WorkshopAreaScreen;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.CraftsmanEntity;
import com.ixtavel.workers.inventory.WorkshopEditOrderContainer;
import com.ixtavel.workers.network.MessageOpenWorkshopEditOrderScreen;
import com.ixtavel.workers.world.CraftOrder;
import com.ixtavel.workers.world.simulation.WorkersSimulation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Work area whose containers form one merged inventory for the craftsman, with slot numbering
 * continuous across the containers in map order. One craftsman per workshop.
 */
public class WorkshopArea extends AbstractWorkAreaEntity implements IPermissionArea, Container {

    /**
     * Starts as "None" and is set back to "None" every time the entity is loaded, so a name never
     * survives a reload.
     */
    public static final EntityDataAccessor<String> CRAFTSMAN_NAME = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135030_);
    /**
     * Written only by scanArea, from whether a crafting table position was found.
     */
    public static final EntityDataAccessor<Boolean> HAS_TABLE = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135035_);
    /**
     * This and the following three counters are written only by scanArea, so between scans they
     * show the last scan's result rather than live contents.
     */
    public static final EntityDataAccessor<Integer> FURNACE_COUNT = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Integer> CONTAINER_COUNT = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Integer> TOTAL_SLOTS = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Integer> FREE_SLOTS = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135028_);
    /**
     * Holds the order list encoded by CraftOrder.listToNbt; pushOrders writes it on the server and
     * clients decode it again in getOrders.
     */
    public static final EntityDataAccessor<CompoundTag> ORDERS = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135042_);
    // Synced storage toggle, saved as "useStorage".
    public static final EntityDataAccessor<Boolean> USE_STORAGE = SynchedEntityData.m_135353_(WorkshopArea.class,
            EntityDataSerializers.f_135035_);

    /** Minimum number of containers required by hasMinimumSetup. */
    public static final int MIN_CONTAINERS = 1;
    /** Minimum ticks between two check passes. */
    public static final int CHECK_COOLDOWN = 40;
    /**
     * The area is rescanned when the counter in the tick method is 1 and on every multiple of 200
     * after that.
     */
    private static final int SCAN_INTERVAL = 200;
    /**
     * Deferred order changes wait for the next multiple of 10, so several changes in a row lead to
     * one push. For example, a change marked at 23 is pushed at 30.
     */
    private static final int SYNC_INTERVAL = 10;
    /** Maximum number of standing crafting orders per workshop. */
    public static final int MAX_ORDERS = 16;
    public static final int STORAGE_RANGE = 128;

    // --- merged container map; insertion-ordered (scan order is deterministic) ---
    public Map<BlockPos, Container> containerMap = new LinkedHashMap<>();
    /**
     * Regular furnaces found by the last scan, keyed by immutable position; blast furnaces are
     * kept apart in the next map.
     */
    public Map<BlockPos, FurnaceBlockEntity> furnaceMap = new LinkedHashMap<>();
    public Map<BlockPos, BlastFurnaceBlockEntity> blastFurnaceMap = new LinkedHashMap<>();
    /**
     * The first crafting table met in scan order, or null when the last scan found none.
     */
    @Nullable
    public BlockPos craftingTablePos;

    /** global slot -> container position; rebuilt on scans and prunes. */
    private final List<BlockPos> slotPositions = new ArrayList<>();
    /**
     * Parallel to slotPositions: entry i is the local slot inside the container at
     * slotPositions[i]. Both are rebuilt together, so their lengths always match.
     */
    private int[] slotLocal = new int[0];

    /** Server-authoritative order list. */
    private final List<CraftOrder> orders = new ArrayList<>();
    /**
     * Set by onOrdersChanged(false) and cleared by pushOrders.
     */
    private boolean ordersDirty;

    /** Set when something changed since the last check pass. */
    private boolean checkRequested = true;
    /**
     * Starts one cooldown in the past, so the first request can be consumed at once: at level time
     * 0, 0 - (-40) = 40 is not below 40.
     */
    private long lastCheckTime = -CHECK_COOLDOWN;

    public WorkshopArea(EntityType<?> entityType, Level world) {
        super(entityType, world);
    }

    /**
     * Gives each synced accessor of this class its starting value after the parent's; USE_STORAGE
     * starts true, so storage is on unless a save says otherwise.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CRAFTSMAN_NAME, "None");
        this.f_19804_.m_135372_(HAS_TABLE, false);
        this.f_19804_.m_135372_(FURNACE_COUNT, 0);
        this.f_19804_.m_135372_(CONTAINER_COUNT, 0);
        this.f_19804_.m_135372_(TOTAL_SLOTS, 0);
        this.f_19804_.m_135372_(FREE_SLOTS, 0);
        this.f_19804_.m_135372_(ORDERS, new CompoundTag());
        this.f_19804_.m_135372_(USE_STORAGE, true);
    }

    /**
     * Replaces the order list wholesale with the one saved under "Orders". The storage toggle is
     * applied only when its key exists, so older saves keep the default of true.
     */
    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        this.orders.clear();
        this.orders.addAll(CraftOrder.listFromNbt(compound.m_128469_("Orders")));
        if (compound.m_128441_("useStorage")) {
            setUseStorage(compound.m_128471_("useStorage"));
        }
        // Pushes the loaded list right away, so the synced tag matches it without waiting for the
        // dirty flag and the sync interval.
        pushOrders();
        // reset the transient work state after loading
        setBeingWorkedOn(false);
        setCraftsmanName("None");
    }

    /**
     * Writes the same two keys that loading reads back; the scan maps are not saved and are
     * rebuilt by the first scan after load.
     */
    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128365_("Orders", CraftOrder.listToNbt(this.orders));
        compound.m_128379_("useStorage", getUseStorage());
    }

    @Override
    public Item getRenderItem() {
        return Items.f_41960_;
    }

    @Override
    @OnlyIn(Dist.CLIENT)
    public Screen getScreen(Player player) {
        return new WorkshopAreaScreen(this, player);
    }

    /**
     * Does nothing beyond the parent's tick on the client. On the server it rescans on the first
     * counter value and every SCAN_INTERVAL, and pushes deferred order changes on SYNC_INTERVAL
     * boundaries.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_20193_().m_5776_()) {
            return;
        }
        if (f_19797_ == 1 || f_19797_ % SCAN_INTERVAL == 0) {
            scanArea();
        }
        if (ordersDirty && f_19797_ % SYNC_INTERVAL == 0) {
            pushOrders();
        }
    }

    /**
     * Rebuilds every map from the blocks now in the area, so anything that vanished since the last
     * scan simply is not re-added. It then republishes the synced counters.
     */
    public void scanArea() {
        if (m_20193_().m_5776_()) {
            return;
        }
        // The area box is fetched lazily on the first scan that needs it.
        if (this.area == null) {
            this.area = getArea();
        }
        Level level = this.m_20193_();

        // All maps and the table position are cleared first, so stale entries from the previous
        // scan never survive.
        containerMap.clear();
        furnaceMap.clear();
        blastFurnaceMap.clear();
        craftingTablePos = null;

        BlockPos.m_121921_(area).forEach(pos -> {
            BlockEntity be = level.m_7702_(pos);
            BlockState blockState = level.m_8055_(pos);

            // Branch order sets priority: a crafting table is checked first, then furnaces and
            // blast furnaces not flagged removed. Other furnace types, hoppers and brewing stands
            // are then excluded, and only the rest can become storage.
            if (blockState.m_60713_(Blocks.f_50091_)
                    || blockState.m_60734_() instanceof CraftingTableBlock) {
                if (craftingTablePos == null) {
                    craftingTablePos = pos.m_7949_();
                }
            } else if (be instanceof FurnaceBlockEntity furnace && !furnace.m_58901_()) {
                // Positions are stored immutable, because the position handed out by the area
                // iteration may be reused for the next block.
                furnaceMap.put(pos.m_7949_(), furnace);
            } else if (be instanceof BlastFurnaceBlockEntity blastFurnace && !blastFurnace.m_58901_()) {
                blastFurnaceMap.put(pos.m_7949_(), blastFurnace);
            } else if (be instanceof AbstractFurnaceBlockEntity
                    || be instanceof HopperBlockEntity
                    || be instanceof BrewingStandBlockEntity) {
                // other furnace types / hoppers / brewing stands are not part of the crafter inventory
            } else {
                // Chests are read through ChestBlock rather than their block entity. A container
                // is added only when isAlreadyMapped returns false for it.
                Block block = blockState.m_60734_();
                if (block instanceof ChestBlock chestBlock) {
                    Container chest = ChestBlock.m_51511_(chestBlock, blockState, level, pos, false);
                    if (chest != null && !isAlreadyMapped(containerMap, chest)) {
                        containerMap.put(pos.m_7949_(), chest);
                    }
                } else if (be instanceof Container container) {
                    // Any other block entity that is a Container joins the merged inventory,
                    // unless it is flagged removed.
                    if (!be.m_58901_() && !isAlreadyMapped(containerMap, container)) {
                        containerMap.put(pos.m_7949_(), container);
                    }
                }
            }
        });

        // Must run before setTotalSlots, because m_6643_ reports the length of the slot map built
        // here.
        rebuildSlotMap();

        setHasTable(craftingTablePos != null);
        setFurnaceCount(furnaceMap.size());
        setContainerCount(containerMap.size());
        setTotalSlots(m_6643_());

        // Counts empty slots across all mapped containers. A partly filled stack counts as used,
        // so FREE_SLOTS is not a measure of item capacity.
        int free = 0;
        for (Container container : containerMap.values()) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                if (container.m_8020_(slot).m_41619_()) {
                    free++;
                }
            }
        }
        setFreeSlots(free);
    }

    /**
     * Numbers slots across containers in map order. With a 27-slot chest first and a 9-slot
     * container second, global slots 0 to 26 map to the chest and 27 to 35 to the second. Global
     * 30 resolves to the second container's local slot 3.
     */
    private void rebuildSlotMap() {
        slotPositions.clear();
        List<Integer> locals = new ArrayList<>();
        for (Map.Entry<BlockPos, Container> entry : containerMap.entrySet()) {
            for (int slot = 0; slot < entry.getValue().m_6643_(); slot++) {
                slotPositions.add(entry.getKey());
                locals.add(slot);
            }
        }
        // The boxed list is copied into a plain int array so slot lookups avoid unboxing.
        slotLocal = new int[locals.size()];
        for (int i = 0; i < locals.size(); i++) {
            slotLocal[i] = locals.get(i);
        }
    }

    /**
     * Basic crafting requires a crafting table, at least one furnace and one container in
     * bounds.
     */
    public boolean hasMinimumSetup() {
        // When any requirement is missing, a rescan runs before the answer is given. So each call
        // on an incomplete workshop triggers a full scan of the area.
        if (craftingTablePos == null || furnaceMap.isEmpty() || containerMap.size() < MIN_CONTAINERS) {
            scanArea();
        }
        return craftingTablePos != null && !furnaceMap.isEmpty() && containerMap.size() >= MIN_CONTAINERS;
    }

    /** All furnaces, regular first, in deterministic order. */
    public Map<BlockPos, AbstractFurnaceBlockEntity> getAllFurnaces() {
        // Blast furnaces are added after regular ones; since a scan puts a position in at most one
        // map, none overwrites another.
        Map<BlockPos, AbstractFurnaceBlockEntity> all = new LinkedHashMap<>(furnaceMap);
        all.putAll(blastFurnaceMap);
        return all;
    }

    /** Drop removed block entities; rebuilds the slot map on change. */
    public void pruneRemoved() {
        // Furnace entries are dropped when their block entity is flagged removed.
        furnaceMap.values().removeIf(BlockEntity::m_58901_);
        blastFurnaceMap.values().removeIf(BlockEntity::m_58901_);
        // Container entries are dropped only when the Container itself is a BlockEntity flagged
        // removed; other Container objects are kept until the next scan. The slot map is rebuilt
        // only when a container entry went away.
        boolean dirty = containerMap.entrySet().removeIf(e -> e.getValue() instanceof BlockEntity be
                && be.m_58901_());
        if (dirty) {
            rebuildSlotMap();
        }
    }

    /** Container position of a global slot. */
    @Nullable
    public BlockPos getSlotPos(int slot) {
        // Out-of-range and negative slots give null instead of throwing, which the merged
        // Container methods rely on.
        if (slot < 0 || slot >= slotPositions.size()) {
            return null;
        }
        return slotPositions.get(slot);
    }

    /** Resolves the owner container of a global slot and checks the local slot range. */
    @Nullable
    private Container getSlotContainer(int slot) {
        BlockPos pos = getSlotPos(slot);
        if (pos == null) {
            return null;
        }
        Container container = containerMap.get(pos);
        // A container whose block entity was removed since the last scan is treated as absent.
        if (container instanceof BlockEntity be && be.m_58901_()) {
            return null;
        }
        // Also rejects a local slot beyond the container's current size, in case that container
        // got smaller since the slot map was built.
        if (container == null || slotLocal[slot] >= container.m_6643_()) {
            return null;
        }
        return container;
    }

    // ------------------------------------------------------------------
    // Inventory queries
    // ------------------------------------------------------------------

    /** Total item count matching the predicate in all workshop containers. */
    public int countMatching(Predicate<ItemStack> predicate) {
        int total = 0;
        for (Container container : containerMap.values()) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (!stack.m_41619_() && predicate.test(stack)) {
                    // Sums stack sizes, not slots: matching stacks of 64, 64 and 10 give 138.
                    total += stack.m_41613_();
                }
            }
        }
        return total;
    }

    /** Copies of all non-empty stacks in the workshop containers. */
    public List<ItemStack> snapshotContents() {
        // Stacks come out in map order, then slot order. Each is a copy, so changing the returned
        // list leaves the containers as they are.
        List<ItemStack> out = new ArrayList<>();
        for (Container container : containerMap.values()) {
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (!stack.m_41619_()) {
                    out.add(stack.m_41777_());
                }
            }
        }
        return out;
    }

    /** Positions of all containers holding at least one matching stack. */
    public List<BlockPos> findContainersWith(Predicate<ItemStack> predicate) {
        List<BlockPos> out = new ArrayList<>();
        for (Map.Entry<BlockPos, Container> entry : containerMap.entrySet()) {
            Container container = entry.getValue();
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack stack = container.m_8020_(slot);
                if (!stack.m_41619_() && predicate.test(stack)) {
                    out.add(entry.getKey());
                    // Stops at the first match, so each container position appears at most once.
                    break;
                }
            }
        }
        return out;
    }

    /** How many items of this stack fit into a single container (merging + empty slots). */
    public static int getSpaceFor(Container container, ItemStack stack) {
        int space = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack existing = container.m_8020_(slot);
            if (existing.m_41619_()) {
                // An empty slot counts as room for a full stack of the given item. For a 64-stack
                // item, two empty slots plus a matching slot holding 40 give 64 + 64 + 24 = 152.
                space += stack.m_41741_();
            } else if (ItemStack.m_150942_(existing, stack)) {
                // Math.max keeps an overfull stack from reducing the total.
                space += Math.max(0, existing.m_41741_() - existing.m_41613_());
            }
        }
        return space;
    }

    /** True if any workshop container has room for the stack. */
    public boolean canStore(ItemStack stack) {
        // True as soon as one container has any room at all; it does not promise the whole stack
        // fits in one container.
        for (Container container : containerMap.values()) {
            if (getSpaceFor(container, stack) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills matching stacks, then empty slots, of a single container with the stack; returns how
     * much was inserted. Marks the container changed once if anything was inserted.
     * @param stack gets reduced accordingly.
     */
    public static int insertInto(Container container, ItemStack stack) {
        // The first pass tops up matching stacks, and the second places the rest into empty slots.
        // Example: 20 items with one matching slot at 50 of 64 put 14 into that slot and 6 into
        // the first empty slot.
        int inserted = 0;
        for (int slot = 0; slot < container.m_6643_() && !stack.m_41619_(); slot++) {
            ItemStack existing = container.m_8020_(slot);
            if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                int add = Math.min(stack.m_41613_(), existing.m_41741_() - existing.m_41613_());
                if (add > 0) {
                    existing.m_41769_(add);
                    stack.m_41774_(add);
                    inserted += add;
                }
            }
        }
        for (int slot = 0; slot < container.m_6643_() && !stack.m_41619_(); slot++) {
            if (container.m_8020_(slot).m_41619_()) {
                // The amount is capped at the item's max stack size, and split removes it from the
                // caller's stack.
                int put = Math.min(stack.m_41613_(), stack.m_41741_());
                container.m_6836_(slot, stack.m_41620_(put));
                inserted += put;
            }
        }
        // The changed mark is sent once, only when something went in.
        if (inserted > 0) {
            container.m_6596_();
        }
        return inserted;
    }

    // ------------------------------------------------------------------
    // Check cycle: a requested check is consumed at most once per cooldown.
    // ------------------------------------------------------------------

    /** Signals that something in or around the workshop changed. */
    public void requestCheck() {
        this.checkRequested = true;
    }

    /**
     * Consumes a pending check request if the cooldown has elapsed.
     * @return true if a check pass should run now.
     */
    public boolean consumeCheckRequest() {
        // A request stays pending while the cooldown runs. If the last check was at level time
        // 100, a call at 120 returns false (20 < 40). A call at 140 consumes the request.
        if (!checkRequested) {
            return false;
        }
        long time = m_20193_().m_46467_();
        if (time - lastCheckTime < CHECK_COOLDOWN) {
            return false;
        }
        checkRequested = false;
        lastCheckTime = time;
        return true;
    }

    /** Requests a check on all nearby workshops whose area contains the interacted container. */
    public static void onContainerInteraction(Level level, BlockPos pos) {
        // Only workshops found within 32 blocks of the position are examined at all.
        for (WorkshopArea workshop : level.m_45976_(WorkshopArea.class,
                new AABB(pos).m_82400_(32.0))) {
            AABB box = workshop.getArea();
            // Inclusive test of the block coordinates against each workshop's area box; a match
            // only sets a request flag, and the check itself waits for consumeCheckRequest.
            if (pos.m_123341_() >= box.f_82288_ && pos.m_123341_() <= box.f_82291_
                    && pos.m_123342_() >= box.f_82289_ && pos.m_123342_() <= box.f_82292_
                    && pos.m_123343_() >= box.f_82290_ && pos.m_123343_() <= box.f_82293_) {
                workshop.requestCheck();
            }
        }
    }

    // ------------------------------------------------------------------
    // Standing orders: identified by UUID, or by source key for managed orders.
    // ------------------------------------------------------------------

    public List<CraftOrder> getOrders() {
        // On the client this decodes a fresh list from the synced tag on every call, so changes to
        // that list are not kept. On the server it returns the live list itself.
        if (m_20193_().m_5776_()) {
            return CraftOrder.listFromNbt(this.f_19804_.m_135370_(ORDERS));
        }
        return orders;
    }

    /** Client: applies synced orders. */
    public void setClientOrders(CompoundTag tag) {
        // Ignored on the server, where the tag is always derived from the order list by
        // pushOrders.
        if (m_20193_().m_5776_()) {
            this.f_19804_.m_135381_(ORDERS, tag);
        }
    }

    public CompoundTag getSyncedOrdersTag() {
        return this.f_19804_.m_135370_(ORDERS);
    }

    @Nullable
    public CraftOrder getOrder(UUID uuid) {
        // Searches whatever getOrders returns on the current side, comparing by UUID.
        for (CraftOrder order : getOrders()) {
            if (order.uuid.equals(uuid)) {
                return order;
            }
        }
        return null;
    }

    /** Finds an order by its source key. */
    @Nullable
    public CraftOrder findOrder(String sourceKey) {
        if (sourceKey == null) {
            return null;
        }
        // Searches the server list directly; orders with a null sourceKey never match, and the
        // first match in list order wins.
        for (CraftOrder order : this.orders) {
            if (sourceKey.equals(order.sourceKey)) {
                return order;
            }
        }
        return null;
    }

    public boolean isOrderListFull() {
        // Counts through getOrders, so on the client the decoded synced list is measured.
        return getOrders().size() >= MAX_ORDERS;
    }

    public boolean addOrder(CraftOrder order) {
        // Same rules as addOrUpdateOrder, including replacement by UUID.
        return addOrUpdateOrder(order);
    }

    /**
     * Inserts or replaces an order by UUID.
     * @return false if the order list is full or the order is null.
     */
    public boolean addOrUpdateOrder(CraftOrder order) {
        if (order == null) {
            return false;
        }
        // An order with a known UUID replaces the old entry in place and keeps its list position;
        // this works even when the list is full.
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).uuid.equals(order.uuid)) {
                orders.set(i, order);
                onOrdersChanged(true);
                return true;
            }
        }
        // Only genuinely new orders are refused at MAX_ORDERS.
        if (orders.size() >= MAX_ORDERS) {
            return false;
        }
        orders.add(order);
        onOrdersChanged(true);
        return true;
    }

    public boolean removeOrder(UUID uuid) {
        // Orders are pushed only when something was actually removed.
        boolean removed = orders.removeIf(order -> order.uuid.equals(uuid));
        if (removed) {
            onOrdersChanged(true);
        }
        return removed;
    }

    /**
     * Inserts or updates an order by source key, reusing UUID and progress when the key
     * already exists.
     */
    @Nullable
    public CraftOrder upsertOrder(String sourceKey, CraftOrder template) {
        // The template is copied, so the caller's template object is never added to the list.
        CraftOrder existing = findOrder(sourceKey);
        CraftOrder order = template.copy();
        order.sourceKey = sourceKey;
        // An existing order's UUID, produced, stock and status carry over. So re-applying the same
        // source key updates settings without resetting progress or creating a duplicate.
        if (existing != null) {
            order.uuid = existing.uuid;
            order.produced = existing.produced;
            order.stock = existing.stock;
            order.status = existing.status;
        }
        order.clampValues();
        // Returns null only when the key is new and the list is already full.
        return addOrUpdateOrder(order) ? order : null;
    }

    /** Removes all orders whose source key starts with the prefix. */
    public int removeOrdersBySource(String prefix) {
        int before = orders.size();
        // Orders without a source key are never removed here.
        orders.removeIf(order -> order.sourceKey != null && order.sourceKey.startsWith(prefix));
        int removed = before - orders.size();
        if (removed > 0) {
            onOrdersChanged(true);
        }
        return removed;
    }

    /**
     * Publishes the orders now, or marks them for the next sync tick, and requests a check.
     */
    public void onOrdersChanged(boolean immediate) {
        // Immediate changes publish now; deferred ones wait for the dirty flag in the tick method.
        // Either way a check is requested.
        if (immediate) {
            pushOrders();
        } else {
            this.ordersDirty = true;
        }
        requestCheck();
        // WorkersSimulation is notified only on the server.
        if (!m_9236_().m_5776_()) {
            WorkersSimulation.onStateChanged(this);
        }
    }

    private void pushOrders() {
        // Serialises the whole server list each time, replacing the synced tag outright.
        this.f_19804_.m_135381_(ORDERS, CraftOrder.listToNbt(this.orders));
        this.ordersDirty = false;
    }

    /** Opens the screen for editing a single order; on the client, asks the server to open it. */
    public void openEditOrderGUI(Player player, CraftOrder order) {
        // The server opens the edit menu directly. The opening buffer carries this entity's
        // m_20148_ value and the order's NBT, so the client side of the menu gets both.
        if (player instanceof ServerPlayer sp) {
            NetworkHooks.openScreen(sp, new MenuProvider() {
                @Override
                public @NotNull Component m_5446_() {
                    return Component.m_237113_("workshop_order_edit_screen");
                }

                @Override
                public @NotNull AbstractContainerMenu m_7208_(int containerId, @NotNull Inventory playerInventory,
                        @NotNull Player menuPlayer) {
                    return new WorkshopEditOrderContainer(containerId, WorkshopArea.this, playerInventory, order);
                }
            }, buf -> {
                buf.m_130077_(this.m_20148_());
                buf.m_130079_(order.toNbt());
            });
        } else {
            // A client cannot open the menu itself, so it sends the entity's m_20148_ value and
            // the order to the server.
            WorkersMain.SIMPLE_CHANNEL
                    .sendToServer(new MessageOpenWorkshopEditOrderScreen(m_20148_(), order));
        }
    }

    // ------------------------------------------------------------------
    // IPermissionArea
    // ------------------------------------------------------------------

    @Override
    public boolean canWorkHere(AbstractWorkerEntity worker) {
        // Only CraftsmanEntity workers qualify; the parent's checks come next, and an area already
        // being worked on refuses everyone, which keeps one craftsman per workshop.
        if (!(worker instanceof CraftsmanEntity)) {
            return false;
        }
        if (!super.canWorkHere(worker)) {
            return false;
        }
        if (isBeingWorkedOn()) {
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // Container implementation: merged view over all workshop containers
    // ------------------------------------------------------------------

    @Override
    public int m_6643_() {
        // The merged size is the length of the last built slot map, so it stays at that value
        // until the next scan or prune.
        return slotLocal.length;
    }

    @Override
    public boolean m_7983_() {
        // Empty only when every mapped container reports empty; with no containers mapped it is
        // true.
        for (Container container : containerMap.values()) {
            if (!container.m_7983_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NotNull
    public ItemStack m_8020_(int slot) {
        Container container = getSlotContainer(slot);
        // Unresolvable slots read as the empty stack instead of throwing.
        return container == null ? ItemStack.f_41583_ : container.m_8020_(slotLocal[slot]);
    }

    @Override
    @NotNull
    public ItemStack m_7407_(int slot, int amount) {
        Container container = getSlotContainer(slot);
        if (container == null) {
            return ItemStack.f_41583_;
        }
        // A check is requested only when something was actually taken out.
        ItemStack removed = container.m_7407_(slotLocal[slot], amount);
        if (!removed.m_41619_()) {
            requestCheck();
        }
        return removed;
    }

    @Override
    @NotNull
    public ItemStack m_8016_(int slot) {
        Container container = getSlotContainer(slot);
        if (container == null) {
            return ItemStack.f_41583_;
        }
        ItemStack removed = container.m_8016_(slotLocal[slot]);
        if (!removed.m_41619_()) {
            requestCheck();
        }
        return removed;
    }

    @Override
    public void m_6836_(int slot, @NotNull ItemStack stack) {
        // Writes to an unresolvable slot are dropped silently, with no check request.
        Container container = getSlotContainer(slot);
        if (container == null) {
            return;
        }
        container.m_6836_(slotLocal[slot], stack);
        requestCheck();
    }

    @Override
    public boolean m_7013_(int slot, @NotNull ItemStack stack) {
        // Unresolvable slots never accept items; otherwise the owning container decides.
        Container container = getSlotContainer(slot);
        return container != null && container.m_7013_(slotLocal[slot], stack);
    }

    @Override
    public void m_6596_() {
        // Passes the changed mark on to every mapped container, then requests a check.
        for (Container container : containerMap.values()) {
            container.m_6596_();
        }
        requestCheck();
    }

    @Override
    public boolean m_6542_(@NotNull Player player) {
        return false;
    }

    @Override
    public void m_6211_() {
    }

    // ------------------------------------------------------------------
    // Synced getters / setters
    // ------------------------------------------------------------------

    public boolean getUseStorage() {
        return this.f_19804_.m_135370_(USE_STORAGE);
    }

    public void setUseStorage(boolean value) {
        this.f_19804_.m_135381_(USE_STORAGE, value);
    }

    public String getCraftsmanName() {
        return this.f_19804_.m_135370_(CRAFTSMAN_NAME);
    }

    public void setCraftsmanName(String name) {
        this.f_19804_.m_135381_(CRAFTSMAN_NAME, name);
    }

    public boolean hasTable() {
        return this.f_19804_.m_135370_(HAS_TABLE);
    }

    public void setHasTable(boolean value) {
        this.f_19804_.m_135381_(HAS_TABLE, value);
    }

    public int getFurnaceCount() {
        return this.f_19804_.m_135370_(FURNACE_COUNT);
    }

    public void setFurnaceCount(int x) {
        this.f_19804_.m_135381_(FURNACE_COUNT, x);
    }

    public int getContainerCount() {
        return this.f_19804_.m_135370_(CONTAINER_COUNT);
    }

    public void setContainerCount(int x) {
        this.f_19804_.m_135381_(CONTAINER_COUNT, x);
    }

    public int getTotalSlots() {
        return this.f_19804_.m_135370_(TOTAL_SLOTS);
    }

    public void setTotalSlots(int x) {
        this.f_19804_.m_135381_(TOTAL_SLOTS, x);
    }

    public int getFreeSlots() {
        return this.f_19804_.m_135370_(FREE_SLOTS);
    }

    public void setFreeSlots(int x) {
        this.f_19804_.m_135381_(FREE_SLOTS, x);
    }
}
