// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiManager: the points of interest of a
// level, read from its blocks, and which of them are taken by a villager.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;

public class PoiManager {
    /** The level's placed blocks, by position. */
    private final Map<BlockPos, BlockState> blocks;
    private final Set<BlockPos> taken = new HashSet<>();

    public PoiManager(Map<BlockPos, BlockState> blocks) {
        this.blocks = blocks;
    }

    /** existsAtPosition(type, pos): whether the block there makes a point of interest of that type. */
    public boolean m_217874_(ResourceKey<PoiType> type, BlockPos pos) {
        PoiType poi = BuiltInRegistries.f_256941_.m_7745_(type.m_135782_());
        BlockState state = blocks.get(pos);
        return poi != null && state != null && poi.m_148692_(state);
    }

    public enum Occupancy {
        ANY, HAS_SPACE
    }

    /** findAll(type, pos, center, radius, occupancy): the points of a fitting type within radius of center. */
    public java.util.stream.Stream<BlockPos> m_27138_(java.util.function.Predicate<net.minecraft.core.Holder<PoiType>> type,
            java.util.function.Predicate<BlockPos> pos, BlockPos center, int radius, Occupancy occupancy) {
        long max = (long) radius * radius;
        return blocks.entrySet().stream()
                .filter(e -> e.getKey().m_123331_(center) <= max && pos.test(e.getKey()))
                .filter(e -> occupancy != Occupancy.HAS_SPACE || !taken.contains(e.getKey()))
                .filter(e -> PoiTypes.m_218075_(e.getValue()).filter(type).isPresent())
                .map(Map.Entry::getKey);
    }

    /** getInChunk(type, chunk, occupancy): the points of a fitting type in the chunk. */
    public java.util.stream.Stream<PoiRecord> m_27117_(java.util.function.Predicate<net.minecraft.core.Holder<PoiType>> type,
            net.minecraft.world.level.ChunkPos chunk, Occupancy occupancy) {
        return blocks.entrySet().stream()
                .filter(e -> e.getKey().m_123341_() >> 4 == chunk.f_45578_ && e.getKey().m_123343_() >> 4 == chunk.f_45579_)
                .flatMap(e -> PoiTypes.m_218075_(e.getValue()).filter(type).map(h -> new PoiRecord(e.getKey(), h)).stream());
    }

    /** getCountInRange(type, center, radius, occupancy) */
    public long m_27121_(java.util.function.Predicate<net.minecraft.core.Holder<PoiType>> type, BlockPos center, int radius,
            Occupancy occupancy) {
        return m_27138_(type, p -> true, center, radius, occupancy).count();
    }

    /** take(type, pos filter, center, radius): takes the nearest free fitting point within radius. */
    public java.util.Optional<BlockPos> m_217946_(java.util.function.Predicate<net.minecraft.core.Holder<PoiType>> type,
            java.util.function.BiPredicate<net.minecraft.core.Holder<PoiType>, BlockPos> pos, BlockPos center, int radius) {
        long max = (long) radius * radius;
        java.util.Optional<BlockPos> found = blocks.entrySet().stream()
                .filter(e -> e.getKey().m_123331_(center) <= max && !taken.contains(e.getKey()))
                .filter(e -> PoiTypes.m_218075_(e.getValue()).filter(type).filter(h -> pos.test(h, e.getKey())).isPresent())
                .map(Map.Entry::getKey)
                .min(java.util.Comparator.comparingDouble(p -> p.m_123331_(center)));
        found.ifPresent(this::take);
        return found;
    }

    /** The host's side: a villager takes the point of interest. */
    public void take(BlockPos pos) {
        taken.add(pos.m_7949_());
    }

    /** release(pos): the point of interest is free again; it must have been taken. */
    public void m_27154_(BlockPos pos) {
        if (!taken.remove(pos)) throw new IllegalStateException("POI never taken at " + pos);
    }

    /** The host's side: whether the point of interest is taken. */
    public boolean isTaken(BlockPos pos) {
        return taken.contains(pos);
    }
}
