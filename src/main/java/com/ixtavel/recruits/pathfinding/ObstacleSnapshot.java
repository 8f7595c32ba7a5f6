package com.ixtavel.recruits.pathfinding;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * An immutable obstacle index: entity boxes bucketed into block cells for fast
 * "is any entity in this block" lookups. Built by {@link ObstacleIndex} and shared among
 * pathfinders. Each obstacle is flagged either as a standing recruit or as a solid entity,
 * so solid blocking and crowding by standing recruits can be tested separately.
 */
public final class ObstacleSnapshot {
    /** One tracked entity frozen at snapshot time. */
    record Obstacle(int id, boolean standing, @Nullable UUID group, AABB box) {
    }

    /**
     * Shared empty snapshot. query() on it always returns NONE.
     */
    static final ObstacleSnapshot EMPTY = new ObstacleSnapshot(List.of());

    /**
     * Subtracted from max edges so a box ending exactly on a block boundary does not claim the
     * next cell. For example, maxX 11.0 gives floor(10.9999) = 10.
     */
    private static final double EPS = 1.0E-4;
    /** Obstacles spanning more cells than this are left out of the snapshot. */
    private static final int MAX_CELLS_PER_OBSTACLE = 4096;

    /** Obstacles bucketed by the packed block position of every cell their box covers. */
    private final Long2ObjectMap<Obstacle[]> cells;
    private final boolean hasSolid;
    private final boolean hasStanding;

    ObstacleSnapshot(List<Obstacle> obstacles) {
        Long2ObjectOpenHashMap<List<Obstacle>> building = new Long2ObjectOpenHashMap<>();
        boolean solid = false, standing = false;
        for (Obstacle obstacle : obstacles) {
            AABB box = obstacle.box();
            int x0 = Mth.m_14107_(box.f_82288_);
            int x1 = Mth.m_14107_(box.f_82291_ - EPS);
            int y0 = Mth.m_14107_(box.f_82289_);
            int y1 = Mth.m_14107_(box.f_82292_ - EPS);
            int z0 = Mth.m_14107_(box.f_82290_);
            int z1 = Mth.m_14107_(box.f_82293_ - EPS);
            // Computed in long so huge boxes cannot overflow int. A 16x16x16 box (4096 cells) is
            // kept, but 17x16x16 is skipped entirely: it is never bucketed and does not set either
            // flag.
            if ((long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1) > MAX_CELLS_PER_OBSTACLE) continue;
            for (int x = x0; x <= x1; x++) {
                for (int y = y0; y <= y1; y++) {
                    for (int z = z0; z <= z1; z++) {
                        // Most cells hold one or two obstacles.
                        building.computeIfAbsent(BlockPos.m_121882_(x, y, z), c -> new ArrayList<>(2)).add(obstacle);
                    }
                }
            }
            if (obstacle.standing()) {
                standing = true;
            } else {
                solid = true;
            }
        }
        // Lists are frozen into arrays so the finished snapshot is never modified.
        this.cells = new Long2ObjectOpenHashMap<>(building.size());
        for (Long2ObjectMap.Entry<List<Obstacle>> entry : building.long2ObjectEntrySet()) {
            this.cells.put(entry.getLongKey(), entry.getValue().toArray(new Obstacle[0]));
        }
        this.hasSolid = solid;
        this.hasStanding = standing;
    }

    /**
     * View for one pathfinding mob: its own vehicles and obstacles passed to
     * {@link Query#ignoreObstaclesAt} get ignored.
     */
    Query query(Mob entity) {
        // No cells means nothing can match, so no per-mob query is allocated.
        return cells.isEmpty() ? Query.NONE : new Query(this, entity);
    }

    /**
     * Per-mob and mutable through ignoredIds, so one instance serves a single pathfinding run.
     */
    public static final class Query {
        public static final Query NONE = new Query(EMPTY, null);

        private final ObstacleSnapshot snapshot;
        private final IntArrayList ignoredIds = new IntArrayList(2);
        private final int selfId;
        @Nullable
        private final UUID selfGroup;
        private final double halfWidth, height;

        private Query(ObstacleSnapshot snapshot, @Nullable Mob entity) {
            this.snapshot = snapshot;
            // With no mob, selfId is -1 and the probe size is zero.
            this.selfId = entity == null ? -1 : entity.m_19879_();
            Entity rider = entity == null ? null : entity.m_146895_();
            // A mount takes the group of its recruit rider.
            this.selfGroup = entity instanceof AbstractRecruitEntity self ? self.getGroup()
                    : rider instanceof AbstractRecruitEntity mounted ? mounted.getGroup() : null;
            // For example, width 0.6 gives a probe 0.3 either side of the block centre.
            this.halfWidth = entity == null ? 0 : entity.m_20205_() / 2.0;
            this.height = entity == null ? 0 : entity.m_20206_();
            // The mob's own vehicles would otherwise block its path.
            for (Entity vehicle = entity == null ? null : entity.m_20202_(); vehicle != null; vehicle = vehicle.m_20202_()) {
                ignoredIds.add(vehicle.m_19879_());
            }
        }

        /** @return whether the snapshot contains any solid (non-standing) obstacle at all. */
        public boolean hasSolidObstacles() {
            return snapshot.hasSolid;
        }

        /** Ignores all obstacles at or right next to this block for the rest of this query. */
        public void ignoreObstaclesAt(int x, int y, int z) {
            // This early return also keeps the shared NONE, whose snapshot is EMPTY, from ever
            // being mutated.
            if (snapshot.cells.isEmpty()) return;
            // The block centre must lie within 0.5 of the box. For example, a box with minX 10.2
            // matches x = 10 (centre 10.5) but not x = 9 (centre 9.5 < 9.7).
            double cx = x + 0.5, cy = y + 0.5, cz = z + 0.5;
            // Neighbour cells are scanned because a box within 0.5 of the centre can be bucketed
            // only in an adjacent cell.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        Obstacle[] inCell = snapshot.cells.get(BlockPos.m_121882_(x + dx, y + dy, z + dz));
                        if (inCell == null) continue;
                        for (Obstacle obstacle : inCell) {
                            AABB b = obstacle.box();
                            if (cx >= b.f_82288_ - 0.5 && cx <= b.f_82291_ + 0.5
                                    && cy >= b.f_82289_ - 0.5 && cy <= b.f_82292_ + 0.5
                                    && cz >= b.f_82290_ - 0.5 && cz <= b.f_82293_ + 0.5
                                    && !ignoredIds.contains(obstacle.id())) {
                                ignoredIds.add(obstacle.id());
                            }
                        }
                    }
                }
            }
        }

        public boolean isBlocked(int x, int y, int z) {
            // The flag check skips all cell lookups when no solid obstacle exists.
            return snapshot.hasSolid && intersectsObstacle(x, y, z, false);
        }

        public boolean isCrowded(int x, int y, int z) {
            return snapshot.hasStanding && intersectsObstacle(x, y, z, true);
        }

        /** @param standing whether to test against standing recruits (true) or solid entities (false) */
        private boolean intersectsObstacle(int x, int y, int z, boolean standing) {
            double minX = x + 0.5 - halfWidth, maxX = x + 0.5 + halfWidth;
            double minZ = z + 0.5 - halfWidth, maxZ = z + 0.5 + halfWidth;
            // The probe starts 0.01 above the block floor.
            double minY = y + 0.01, maxY = y + height;
            // Cell ranges use the same EPS rule as the buckets, so a probe ending on a boundary
            // does not read the next cell.
            for (int cx = Mth.m_14107_(minX); cx <= Mth.m_14107_(maxX - EPS); cx++) {
                for (int cy = Mth.m_14107_(minY); cy <= Mth.m_14107_(maxY - EPS); cy++) {
                    for (int cz = Mth.m_14107_(minZ); cz <= Mth.m_14107_(maxZ - EPS); cz++) {
                        Obstacle[] inCell = snapshot.cells.get(BlockPos.m_121882_(cx, cy, cz));
                        if (inCell == null) continue;
                        for (Obstacle obstacle : inCell) {
                            if (obstacle.standing() != standing || obstacle.id() == selfId) continue;
                            // Standing group mates don't crowd each other.
                            if (standing && selfGroup != null && selfGroup.equals(obstacle.group())) continue;
                            if (ignoredIds.contains(obstacle.id())) continue;
                            // Sharing a cell is only a coarse hit. The exact box test decides.
                            if (obstacle.box().m_82314_(minX, minY, minZ, maxX, maxY, maxZ)) return true;
                        }
                    }
                }
            }
            return false;
        }
    }
}
