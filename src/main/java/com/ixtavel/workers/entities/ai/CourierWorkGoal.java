package com.ixtavel.workers.entities.ai;

import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.KitchenArea;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CourierAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.phys.AABB;

/**
 * The courier's work: the areas at the waypoints of its route, where it loads and delivers goods,
 * and their containers.
 */
public class CourierWorkGoal {

    /** Areas within this many blocks of a waypoint belong to it. */
    private static final int TARGET_RANGE = 16;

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
