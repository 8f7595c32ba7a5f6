package com.ixtavel.recruits.pathfinding;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.ai.navigation.RecruitCollision;

import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks recruits and collidable entities per server level and rebuilds an immutable
 * {@link ObstacleSnapshot} every {@link #REFRESH_INTERVAL} ticks, but only when the
 * tracked obstacles changed. Pathfinders query the volatile snapshot reference directly.
 * <p>
 * Shapes are frozen for the interval: obstacles may move or vanish slightly after
 * snapshotting.
 */
public final class ObstacleIndex {
    private static final int REFRESH_INTERVAL = 20; // ticks (~1s)
    /**
     * Compared with a squared speed, so the 0.05 threshold is stored as 0.0025 and no square root
     * is needed.
     */
    private static final double STANDING_SPEED_SQR = 0.05 * 0.05;

    /** Live indices keyed by level so several dimensions can be served at once. */
    private static final Map<ServerLevel, ObstacleIndex> INDICES = new ConcurrentHashMap<>();

    /**
     * Entities are held by reference identity. Join and leave events add and remove them, and
     * refresh also prunes removed ones.
     */
    private final Set<Entity> tracked = new ReferenceOpenHashSet<>();
    /**
     * Only ever replaced whole, never changed in place, so a reader sees either the old snapshot
     * or the new one.
     */
    private volatile ObstacleSnapshot snapshot = ObstacleSnapshot.EMPTY;
    private long lastStateHash;

    /**
     * View of the current snapshot for a pathfinder standing in {@code entity}. May briefly
     * include obstacles that died since the last rebuild, but the snapshot itself is
     * immutable.
     */
    public static ObstacleSnapshot.Query query(Mob entity) {
        // Client levels and levels that never saw a qualifying entity have no index, so they get
        // NONE.
        ObstacleIndex index = entity.m_9236_() instanceof ServerLevel level ? INDICES.get(level) : null;
        return index == null ? ObstacleSnapshot.Query.NONE : index.snapshot.query(entity);
    }

    /** Classifies a tracked entity for the snapshot; {@code null} means "not an obstacle". */
    @Nullable
    private static ObstacleSnapshot.Obstacle toObstacle(Entity entity) {
        if (!entity.m_6084_()) return null;
        if (entity instanceof AbstractRecruitEntity recruit) {
            // Only recruits whose body stands still and whose navigation is done count.
            Entity body = RecruitCollision.bodyOf(recruit);
            boolean standing = body != null
                    && body.m_20184_().m_165925_() < STANDING_SPEED_SQR
                    && recruit.m_21573_().m_26571_();
            return standing ? new ObstacleSnapshot.Obstacle(body.m_19879_(), true, recruit.getGroup(), body.m_20191_()) : null;
        }
        // Other collidable entities block paths unless they are spectators.
        return entity.m_5829_() && !entity.m_5833_() ? new ObstacleSnapshot.Obstacle(entity.m_19879_(), false, null, entity.m_20191_()) : null;
    }

    /** Rebuilds the snapshot unless no tracked entity changed footprint or side since last time. */
    private void refresh() {
        List<ObstacleSnapshot.Obstacle> obstacles = new ArrayList<>();
        long hash = 17;
        Iterator<Entity> it = tracked.iterator();
        while (it.hasNext()) {
            Entity entity = it.next();
            // This also drops entities whose leave event was missed.
            if (entity.m_213877_()) { // removed from the world
                it.remove();
                continue;
            }
            ObstacleSnapshot.Obstacle obstacle = toObstacle(entity);
            if (obstacle == null) continue;
            obstacles.add(obstacle);
            // Quantized box: small jitter doesn't force a rebuild, relocation does.
            hash = hash * 31 + obstacle.id();
            // Only the minimum corner is hashed, in quarter-block steps. For example, minX 10.30
            // and 10.45 both give floor(41.2..41.8) = 41 and hash the same, while 10.50 gives 42
            // and forces a rebuild.
            hash = hash * 31 + Mth.m_14107_(obstacle.box().f_82288_ * 4);
            hash = hash * 31 + Mth.m_14107_(obstacle.box().f_82289_ * 4);
            hash = hash * 31 + Mth.m_14107_(obstacle.box().f_82290_ * 4);
            hash = hash * 31 + Objects.hashCode(obstacle.group());
        }
        // An unchanged hash keeps the old snapshot, boxes included, until the next interval.
        if (hash == lastStateHash) return;
        lastStateHash = hash;
        // An empty result reuses EMPTY, which makes query() hand out the shared NONE.
        snapshot = obstacles.isEmpty() ? ObstacleSnapshot.EMPTY : new ObstacleSnapshot(obstacles);
    }

    /**
     * Runs after the handlers registered at higher priorities.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // Recruits are tracked even when not collidable, because toObstacle decides at each
        // refresh whether they count. The index is created on the first qualifying join.
        if (event.getLevel() instanceof ServerLevel level && (entity instanceof AbstractRecruitEntity || entity.m_5829_())) {
            INDICES.computeIfAbsent(level, l -> new ObstacleIndex()).tracked.add(entity);
        }
    }

    @SubscribeEvent
    public static void onEntityLeave(EntityLeaveLevelEvent event) {
        ObstacleIndex index = event.getLevel() instanceof ServerLevel level ? INDICES.get(level) : null;
        if (index != null) index.tracked.remove(event.getEntity());
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Refreshes only on game times that are multiples of 20, such as 20, 40 and 60.
        if (level.m_46467_() % REFRESH_INTERVAL != 0) return;
        ObstacleIndex index = INDICES.get(level);
        if (index != null) index.refresh();
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Drops the index and its entity references together with the level.
        if (event.getLevel() instanceof ServerLevel level) INDICES.remove(level);
    }
}
