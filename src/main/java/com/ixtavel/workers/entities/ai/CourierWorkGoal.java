package com.ixtavel.workers.entities.ai;

import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.KitchenArea;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CourierAction;
import com.ixtavel.workers.world.StorageSorter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * The courier's work: it walks the waypoints of its route in order, and at each one loads the
 * goods its action names from the containers of the areas there, or delivers them into those
 * containers; after the last stop the route starts again.
 */
public class CourierWorkGoal extends Goal {

    /** Areas within this many blocks of a waypoint belong to it. */
    private static final int TARGET_RANGE = 16;
    /** A waypoint counts as reached within this many blocks. */
    private static final double STOP_REACH = 3D;

    private final CourierEntity courier;
    /** The index of the route's stop the courier walks to. */
    private int stop;

    public CourierWorkGoal(CourierEntity courier) {
        this.courier = courier;
        this.m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    @Override
    public boolean m_8036_() {
        return courier.shouldWork() && !courier.needsToGetToChest() && !courier.route.isEmpty();
    }

    @Override
    public boolean m_8045_() {
        return m_8036_();
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        if (courier.getFollowState() == 0) courier.setFollowState(6);
    }

    @Override
    public void m_8041_() {
        courier.m_21573_().m_26573_();
    }

    @Override
    public void m_8037_() {
        if (!(courier.m_20193_() instanceof ServerLevel level)) return;
        if (stop >= courier.route.size()) stop = 0;
        CourierAction action = courier.route.get(stop);
        BlockPos waypoint = action.waypoint;
        if (courier.getHorizontalDistanceTo(waypoint.m_252807_()) > STOP_REACH) {
            if (courier.m_21573_().m_26571_()) {
                courier.m_21573_().m_26519_(waypoint.m_123341_(), waypoint.m_123342_(), waypoint.m_123343_(), 0.8F);
            }
            return;
        }
        courier.m_21573_().m_26573_();
        int left = action.goods.m_41613_();
        for (AbstractWorkAreaEntity area : findTargetAreas(courier, level, waypoint, action.sourceType)) {
            for (Container container : getTargetContainersOf(area)) {
                left -= action.load ? load(container, action.goods, left) : deliver(container, action.goods, left);
            }
        }
        stop = (stop + 1) % courier.route.size();
    }

    /** Takes up to max of the goods from the container into the courier; returns how many. */
    private int load(Container container, ItemStack goods, int max) {
        int moved = 0;
        for (int slot = 0; slot < container.m_6643_() && moved < max; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, goods)) continue;
            int take = Math.min(max - moved, stack.m_41613_());
            take -= courier.addItem(stack.m_255036_(take)).m_41613_();
            stack.m_41774_(take);
            moved += take;
        }
        if (moved > 0) container.m_6596_();
        return moved;
    }

    /** Puts up to max of the carried goods into the container; returns how many. */
    private int deliver(Container container, ItemStack goods, int max) {
        int moved = 0;
        SimpleContainer inventory = courier.getInventory();
        for (int slot = AbstractWorkerEntity.FIRST_INV_SLOT; slot < inventory.m_6643_() && moved < max; slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, goods)) continue;
            int put = Math.min(max - moved, stack.m_41613_());
            put -= StorageSorter.insert(container, stack.m_255036_(put)).m_41613_();
            stack.m_41774_(put);
            moved += put;
        }
        if (moved > 0) inventory.m_6596_();
        return moved;
    }

    /** The living areas of the type near the waypoint that the courier's owner, or his team, may use. */
    public static Collection<AbstractWorkAreaEntity> findTargetAreas(CourierEntity courier, ServerLevel level,
                                                                     BlockPos waypoint, CourierAction.SourceType type) {
        Class<? extends AbstractWorkAreaEntity> areaClass = switch (type) {
            case STORAGE -> StorageArea.class;
            case MARKET -> MarketArea.class;
            case KITCHEN -> KitchenArea.class;
            case WORKSHOP -> WorkshopArea.class;
        };
        return new ArrayList<>(level.m_6443_(areaClass, new AABB(waypoint).m_82400_(TARGET_RANGE),
                area -> area.m_6084_() && mayUse(courier, area)));
    }

    /** The containers of the area a courier loads from or delivers to, freshly scanned where the area scans on demand. */
    public static Iterable<Container> getTargetContainersOf(AbstractWorkAreaEntity area) {
        if (area instanceof StorageArea storage) {
            storage.scanStorageBlocks();
            return new ArrayList<>(storage.storageMap.values());
        }
        if (area instanceof MarketArea market) {
            market.scanContainers();
            return new ArrayList<>(market.containerMap.values());
        }
        if (area instanceof KitchenArea kitchen) return new ArrayList<>(kitchen.containerMap.values());
        if (area instanceof WorkshopArea workshop) return new ArrayList<>(workshop.containerMap.values());
        return List.of();
    }

    private static boolean mayUse(CourierEntity courier, AbstractWorkAreaEntity area) {
        UUID owner = courier.getOwnerUUID();
        return owner != null && owner.equals(area.getPlayerUUID())
                || area.getTeamAccess() && courier.m_5647_() != null && courier.m_5647_().m_5758_().equals(area.getTeamStringID());
    }
}
