/*
 * Keeps one index per dimension of work area entities, by chunk and by UUID, so lookups near a
 * position or by id do not scan every entity. add, remove and move keep both maps in step and do
 * nothing for entities not on a server level. The chunk lists are only as current as the chunk
 * numbers callers pass in, while queries skip removed entities. clearAll drops every dimension's
 * index.
 */
package com.ixtavel.workers.world;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class WorkAreaIndex {

    /**
     * Keyed by dimension, so each level has its own independent index.
     */
    private static final Map<ResourceKey<Level>, WorkAreaIndex> INDICES = new HashMap<>();

    /**
     * Keyed by the packed long form of a chunk position; lists never stay empty because remove
     * deletes them.
     */
    private final Long2ObjectOpenHashMap<List<AbstractWorkAreaEntity>> byChunk = new Long2ObjectOpenHashMap<>();

    private final Map<UUID, AbstractWorkAreaEntity> byId = new HashMap<>();

    private WorkAreaIndex() {
    }

    public static WorkAreaIndex get(ServerLevel level) {
        return INDICES.computeIfAbsent(level.dimension(), dimension -> new WorkAreaIndex());
    }

    public static void clearAll() {
        INDICES.clear();
    }

    public static void add(AbstractWorkAreaEntity area, long chunk) {
        if (!(area.level() instanceof ServerLevel level)) {
            return;
        }
        WorkAreaIndex index = get(level);
        index.byId.put(area.getUUID(), area);
        List<AbstractWorkAreaEntity> list = index.byChunk.computeIfAbsent(chunk, key -> new ArrayList<>(2));
        // Prevents duplicates when an entity is added twice for the same chunk.
        if (!list.contains(area)) {
            list.add(area);
        }
    }

    public static void remove(AbstractWorkAreaEntity area, long chunk) {
        if (!(area.level() instanceof ServerLevel level)) {
            return;
        }
        WorkAreaIndex index = get(level);
        // The two-argument remove only drops the mapping if it still points to this exact
        // instance, so removing a stale entity cannot evict a newer one with the same UUID.
        index.byId.remove(area.getUUID(), area);
        List<AbstractWorkAreaEntity> list = index.byChunk.get(chunk);
        if (list != null) {
            list.remove(area);
            if (list.isEmpty()) {
                index.byChunk.remove(chunk);
            }
        }
    }

    /**
     * Removal happens first so an entity is never listed in both chunks at once.
     */
    public static void move(AbstractWorkAreaEntity area, long from, long to) {
        remove(area, from);
        add(area, to);
    }

    @Nullable
    public AbstractWorkAreaEntity get(UUID uuid) {
        AbstractWorkAreaEntity area = byId.get(uuid);
        // Entities marked removed are treated as absent even while still mapped.
        return area == null || area.isRemoved() ? null : area;
    }

    @Nullable
    public <T extends AbstractWorkAreaEntity> T get(UUID uuid, Class<T> type) {
        AbstractWorkAreaEntity area = get(uuid);
        return type.isInstance(area) ? type.cast(area) : null;
    }

    /**
     * Block bounds are shifted right by 4 to get chunk coordinates, which floors for negatives
     * too: center x 10 and range 20 give chunks -1 to 1. Candidates from those chunks are then
     * checked against an exact cube, including height.
     */
    public <T extends AbstractWorkAreaEntity> List<T> inRange(Class<T> type, BlockPos center, int range) {
        List<T> result = new ArrayList<>();
        int minX = (center.getX() - range) >> 4;
        int maxX = (center.getX() + range) >> 4;
        int minZ = (center.getZ() - range) >> 4;
        int maxZ = (center.getZ() + range) >> 4;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                List<AbstractWorkAreaEntity> list = byChunk.get(ChunkPos.asLong(cx, cz));
                if (list == null) {
                    continue;
                }
                for (AbstractWorkAreaEntity area : list) {
                    if (!type.isInstance(area) || area.isRemoved()) {
                        continue;
                    }
                    BlockPos pos = area.blockPosition();
                    if (Math.abs(pos.getX() - center.getX()) <= range
                            && Math.abs(pos.getZ() - center.getZ()) <= range
                            && Math.abs(pos.getY() - center.getY()) <= range) {
                        result.add(type.cast(area));
                    }
                }
            }
        }
        return result;
    }

    public <T extends AbstractWorkAreaEntity> List<T> inChunks(Class<T> type, Collection<ChunkPos> chunks) {
        List<T> result = new ArrayList<>();
        for (ChunkPos chunk : chunks) {
            List<AbstractWorkAreaEntity> list = byChunk.get(chunk.toLong());
            if (list == null) {
                continue;
            }
            for (AbstractWorkAreaEntity area : list) {
                if (type.isInstance(area) && !area.isRemoved()) {
                    result.add(type.cast(area));
                }
            }
        }
        return result;
    }
}
