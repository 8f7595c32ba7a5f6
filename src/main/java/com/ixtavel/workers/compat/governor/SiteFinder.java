/*
 * Finds a place for a rectangular building footprint inside a claim. find lays a grid of candidate
 * origins over the claim's loaded chunks and sorts them by distance to an anchor. It then hands
 * each origin, with two facings, to check, which tests claim bounds, ground type, levelness,
 * headroom, overlap with existing work areas, the optional village layout and the requirement; at
 * runs check on one given origin. isPaused and searched keep a per-key pause time in a tag so that
 * a failed search is not rerun every tick. WaterBodies separately classifies surface water as a
 * small puddle or a big body, caching the answer per column.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.Tags;

/**
 * Choosing where a new building may go. Candidate ground is walked only inside the loaded claimed
 * chunks, and a site must not overlap an existing work area.
 */
public final class SiteFinder {

    /** Default limit on how far the highest ground column of a footprint may sit above the lowest. */
    public static final int MAX_HEIGHT_DIFFERENCE = 3;

    /** Clear ground kept between two buildings. */
    public static final int SPACING = 0;

    /** Columns between candidate footprint origins. */
    private static final int GRID_STEP = 3;
    /** Candidate footprints the searcher will test before it gives up. */
    private static final int MAX_CANDIDATES = 900;
    /** Columns with trees a lumber site must offer. */
    private static final int MIN_TREE_COLUMNS = 3;

    /** Ticks a failed site search stays paused before it runs again. */
    public static final long SEARCH_PAUSE = 6000L;

    /** Most water columns a body may have and still count as a puddle. */
    public static final int PUDDLE_MAX = 16;
    /** Water found this far below the surface makes a body big. */
    public static final int PUDDLE_DEPTH = 2;

    public static final int BIG_WATER_MARGIN = 3;

    /** A resolved place for a building: where its origin block goes and which way it faces. */
    public record Site(BlockPos origin, Direction facing) {}

    /** What ground the building needs under it beyond being free and level. */
    public enum Requirement {
        /** Any level ground that fits. */
        NONE,
        /** Water just outside the footprint. */
        WATER_NEAR,
        /** Tillable ground under every column, free of trees. */
        TILLABLE,
        /** At least {@link #MIN_TREE_COLUMNS} columns with trees on them. */
        TREES
    }

    /**
     * Holds only static helpers and nested types, so it cannot be instantiated from outside.
     */
    private SiteFinder() {}

    /**
     * The free site closest to {@code anchor} among those passing {@code allowed} (pass null for
     * the claim's whole loaded ground), where the footprint extends {@code width} blocks to the
     * facing's right and {@code depth} blocks in front of its origin, with {@code height} free
     * blocks above the ground.
     */
    @Nullable
    public static Site find(ClaimInventory inv, BlockPos anchor, int width, int depth, int height,
                            Requirement requirement) {
        // Delegates with MAX_HEIGHT_DIFFERENCE, no layout and no filter, so any level ground in
        // the loaded claim may be chosen.
        return find(inv, anchor, width, depth, height, requirement, MAX_HEIGHT_DIFFERENCE);
    }

    @Nullable
    public static Site find(ClaimInventory inv, BlockPos anchor, int width, int depth, int height,
                            Requirement requirement, int maxHeightDifference) {
        return find(inv, anchor, width, depth, height, requirement, maxHeightDifference, null);
    }

    /**
     * A placer holding a {@link VillageLayout.Occupancy} passes it, and sites on blocked ground or
     * over a road are refused.
     */
    @Nullable
    public static Site find(ClaimInventory inv, BlockPos anchor, int width, int depth, int height,
                            Requirement requirement, int maxHeightDifference,
                            @Nullable VillageLayout.Occupancy layout) {
        return find(inv, anchor, width, depth, height, requirement, maxHeightDifference, layout, null);
    }

    @Nullable
    public static Site find(ClaimInventory inv, BlockPos anchor, int width, int depth, int height,
                            Requirement requirement, int maxHeightDifference,
                            @Nullable VillageLayout.Occupancy layout,
                            @Nullable Predicate<BlockPos> allowed) {
        ServerLevel level = inv.level;

        // Candidate column origins across the loaded claimed chunks, nearest the anchor first.
        List<long[]> places = new ArrayList<>(); // {distance, x, z}
        for (ChunkPos chunk : inv.claim.getClaimedChunks()) {
            // Chunks that are not loaded contribute no candidates, so the search never reads them.
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue;
            // Offsets 0, 3, 6, 9, 12 and 15 on each axis give 36 candidate origins per loaded
            // chunk.
            for (int dx = 0; dx < 16; dx += GRID_STEP) {
                for (int dz = 0; dz < 16; dz += GRID_STEP) {
                    int x = chunk.m_45604_() + dx;
                    int z = chunk.m_45605_() + dz;
                    // Squared distance is computed in long to avoid overflow; only the ordering
                    // matters, so no square root is taken.
                    long dist = (long) (x - anchor.m_123341_()) * (x - anchor.m_123341_())
                            + (long) (z - anchor.m_123343_()) * (z - anchor.m_123343_());
                    places.add(new long[]{dist, x, z});
                }
            }
        }
        // List.sort is stable, so candidates at equal distance keep the claim's chunk order.
        places.sort(Comparator.comparingLong(p -> p[0]));

        int tested = 0;
        for (long[] place : places) {
            int x = (int) place[1];
            int z = (int) place[2];
            // The filter sees the candidate column at the anchor's height, not at the ground
            // height that check later finds.
            if (allowed != null && !allowed.test(new BlockPos(x, anchor.m_123342_(), z))) continue;
            // The nearest axis direction of the horizontal vector points toward the anchor, and a
            // candidate on the anchor itself falls back to north. Example: a candidate 10 blocks
            // west of the anchor gets east toward it, so away is west.
            Direction toAnchor = (x == anchor.m_123341_() && z == anchor.m_123343_())
                    ? Direction.NORTH
                    : Direction.m_122372_(anchor.m_123341_() - x, 0.0F, anchor.m_123343_() - z);
            Direction away = toAnchor.m_122424_(); // footprint extends away from the anchor
            // Each origin tries away and then its clockwise turn; with away west, the second
            // facing is north.
            for (Direction facing : new Direction[]{away, away.m_122427_()}) {
                // The cap counts facings, not origins, so at most 450 origins are checked; origins
                // refused by allowed do not count.
                if (++tested > MAX_CANDIDATES) return null;
                Site site = check(inv, level, x, z, facing, width, depth, height, requirement, maxHeightDifference, layout);
                // The first passing site is returned, and because places is sorted it is the
                // nearest one tested.
                if (site != null) return site;
            }
        }
        return null;
    }

    /** Checks one given origin and facing instead of searching. */
    @Nullable
    public static Site at(ClaimInventory inv, int x, int z, Direction facing, int width, int depth, int height,
                          Requirement requirement, int maxHeightDifference,
                          @Nullable VillageLayout.Occupancy layout) {
        // Runs the same checks as the search, including the requirement, but with no distance
        // order, facing choice or candidate cap.
        return check(inv, inv.level, x, z, facing, width, depth, height, requirement, maxHeightDifference, layout);
    }

    @Nullable
    private static Site check(ClaimInventory inv, ServerLevel level, int x, int z, Direction facing,
                              int width, int depth, int height, Requirement requirement, int maxHeightDifference,
                              @Nullable VillageLayout.Occupancy layout) {
        Direction right = facing.m_122427_();
        // Far corner of the footprint. Example: origin 0,0 facing south steps z by +1 and has west
        // as right, stepping x by -1; with width 5 and depth 7 the far corner is -4,6.
        int farX = x + facing.m_122429_() * (depth - 1) + right.m_122429_() * (width - 1);
        int farZ = z + facing.m_122431_() * (depth - 1) + right.m_122431_() * (width - 1);
        // The footprint plus a border around it must lie inside the claim.
        int border = 4;
        // With a border of 4, that example needs x from -8 to 4 and z from -4 to 10 to lie inside
        // the claim.
        if (!VillageLayout.insideClaim(inv, Math.min(x, farX) - border, Math.min(z, farZ) - border,
                Math.max(x, farX) + border, Math.max(z, farZ) + border)) return null;

        // Every column of the footprint is checked, not just the corners.
        int columns = width * depth;
        int[] heights = new int[columns];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int n = 0;
        int trees = 0;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int d = 0; d < depth; d++) {
            for (int w = 0; w < width; w++) {
                int cx = x + facing.m_122429_() * d + right.m_122429_() * w;
                int cz = z + facing.m_122431_() * d + right.m_122431_() * w;
                // Each column must be in a claimed chunk that is loaded; a single miss rejects the
                // site.
                if (!inv.containsChunk(cx >> 4, cz >> 4) || !level.m_7232_(cx >> 4, cz >> 4)) return null;
                // The heightmap gives the first free block above the top motion-blocking non-leaf
                // block, so subtracting one lands on that block.
                int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz) - 1;
                BlockState ground = level.m_8055_(pos.m_122178_(cx, y, cz));
                // Walk down through tree logs to the ground they stand on.
                boolean tree = false;
                // The walk stops at the world's minimum height, so a column of logs cannot run
                // below the world.
                while (ground.m_204336_(BlockTags.f_13106_) && y > level.m_141937_()) {
                    tree = true;
                    y--;
                    ground = level.m_8055_(pos.m_122178_(cx, y, cz));
                }
                // Tested after the log walk, so the block under a trunk is judged as ground.
                if (!isNaturalGround(ground)) return null;
                // A column counts as a tree when at least one log was walked through; the count
                // feeds the TREES test at the end.
                if (tree) trees++;
                // TILLABLE rejects both tree columns and ground outside the tag, which NONE and
                // TREES allow.
                if (requirement == Requirement.TILLABLE && (tree || !ground.m_204336_(BlockTags.f_144274_))) {
                    return null;
                }
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                // The spread is tested as columns arrive, so a bumpy site is dropped before its
                // remaining columns are read. Example: with the default of 3, heights 64 and 68
                // reject it.
                if (maxY - minY > maxHeightDifference) return null;
                // Headroom is measured from each column's own ground, for height blocks.
                for (int up = 1; up <= height; up++) {
                    if (!isFreeAbove(level.m_8055_(pos.m_122178_(cx, y + up, cz)))) return null;
                }
                heights[n++] = y;
            }
        }
        // The pad sits on the median ground height.
        Arrays.sort(heights);
        // With an even count this picks the upper median: heights 64, 64, 65, 66 give 65.
        int baseY = heights[columns / 2];
        BlockPos origin = new BlockPos(x, baseY, z);
        // The box runs from the origin to the far corner raised by height and is used for the
        // overlap, layout and water tests.
        BlockPos far = origin.m_5484_(facing, depth - 1).m_5484_(right, width - 1).m_6630_(height - 1);
        AABB box = new AABB(origin).m_82367_(new AABB(far));
        // Any intersection with an existing work area rejects the site, whatever that area is for.
        for (AbstractWorkAreaEntity area : inv.areas) {
            if (area.getArea().m_82381_(box)) return null;
        }
        if (layout != null) {
            // The box is turned into whole-block bounds for the layout: the minimum is floored,
            // and the maximum is rounded up and reduced by one.
            int minX = (int) Math.floor(box.f_82288_);
            int minZ = (int) Math.floor(box.f_82290_);
            int maxX = (int) Math.ceil(box.f_82291_) - 1;
            int maxZ = (int) Math.ceil(box.f_82293_) - 1;
            if (layout.blocked(minX, minZ, maxX, maxZ) || layout.coversRoad(minX, minZ, maxX, maxZ)) return null;
        }
        // The water ring lies one block outside the box, so water must border the footprint; this
        // is tested only after the cheaper tests have passed.
        if (requirement == Requirement.WATER_NEAR && !hasWaterNear(level, box.m_82400_(1.0))) return null;
        // Needs trunks under at least three footprint columns.
        if (requirement == Requirement.TREES && trees < MIN_TREE_COLUMNS) return null;
        return new Site(origin, facing);
    }

    /**
     * The pause is stored as an absolute game time under sitePause: plus the key. A missing entry
     * reads as 0, so no pause applies until searched records a failure.
     */
    static boolean isPaused(ServerLevel level, CompoundTag md, String key) {
        return level.m_46467_() < md.m_128454_("sitePause:" + key);
    }

    /**
     * Call after each search: success clears the pause, and failure sets it to the current time
     * plus SEARCH_PAUSE. Example: a failure at tick 1000 keeps isPaused true until tick 7000.
     */
    static void searched(ServerLevel level, CompoundTag md, String key, boolean found) {
        if (found) {
            md.m_128473_("sitePause:" + key);
        } else {
            md.m_128356_("sitePause:" + key, level.m_46467_() + SEARCH_PAUSE);
        }
    }

    /** Tells puddles from big water bodies, caching the answer per column. */
    public static final class WaterBodies {
        private final ServerLevel level;
        /**
         * Cache keyed by the x and z of a single column packed into a long, holding whether that
         * column's water body is big.
         */
        private final Map<Long, Boolean> big = new HashMap<>();

        public WaterBodies(ServerLevel level) {
            this.level = level;
        }

        public boolean isWater(int x, int z) {
            // True when the surface block carries any fluid or is in one extra block tag.
            BlockState state = level.m_8055_(new BlockPos(x, surfaceY(x, z), z));
            return !state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13047_);
        }

        public int surfaceY(int x, int z) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            BlockState state = level.m_8055_(new BlockPos(x, y, z));
            // Looks through one fluid-free block lying on liquid, either one named block or a
            // replaceable one, so the liquid below counts as the surface.
            if (state.m_60819_().m_76178_() && (state.m_60713_(Blocks.f_50196_) || state.m_247087_())
                    && !level.m_8055_(new BlockPos(x, y - 1, z)).m_60819_().m_76178_()) {
                return y - 1;
            }
            return y;
        }

        public boolean isBig(int x, int z) {
            // Columns in unloaded chunks count as big, so unknown terrain is never treated as a
            // puddle.
            if (!level.m_7232_(x >> 4, z >> 4)) return true;
            // Dry columns are not bodies at all and are not cached.
            if (!isWater(x, z)) return false;
            Boolean known = big.get(ChunkPos.m_45589_(x, z));
            if (known != null) return known;

            // Flood the connected water surface until it proves too large, too deep or not water.
            ArrayDeque<long[]> open = new ArrayDeque<>();
            Set<Long> seen = new HashSet<>();
            open.add(new long[]{x, z});
            seen.add(ChunkPos.m_45589_(x, z));
            boolean isBig = false;
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            while (!open.isEmpty() && !isBig) {
                long[] column = open.poll();
                int cx = (int) column[0];
                int cz = (int) column[1];
                int y = surfaceY(cx, cz);
                BlockState state = level.m_8055_(pos.m_122178_(cx, y, cz));
                // A surface fluid other than water, such as lava, makes the body big.
                if (!state.m_60819_().m_76178_() && !state.m_60819_().m_205070_(FluidTags.f_13131_)) isBig = true;
                // Fluid two blocks under the surface means the body is deep; water at 63 with
                // fluid at 61 is enough.
                if (!level.m_8055_(pos.m_122178_(cx, y - PUDDLE_DEPTH, cz)).m_60819_().m_76178_()) isBig = true;
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    int nx = cx + d.m_122429_();
                    int nz = cz + d.m_122431_();
                    long key = ChunkPos.m_45589_(nx, nz);
                    if (seen.contains(key)) continue;
                    // Reaching an unloaded chunk stops the flood and marks the body big.
                    if (!level.m_7232_(nx >> 4, nz >> 4)) {
                        isBig = true;
                        break;
                    }
                    if (!isWater(nx, nz)) continue;
                    Boolean other = big.get(key);
                    // A neighbour already cached as big ends the search at once; one cached as
                    // small is still walked.
                    if (other != null && other) {
                        isBig = true;
                        break;
                    }
                    seen.add(key);
                    // The start column counts in seen, so a body of up to 16 columns stays a
                    // puddle, and the 17th column found makes it big.
                    if (seen.size() > PUDDLE_MAX) {
                        isBig = true;
                        break;
                    }
                    open.add(new long[]{nx, nz});
                }
            }
            // Every visited column gets the same verdict, so later calls on the same body hit the
            // cache; a flood cut short marks only the columns it reached.
            for (long key : seen) big.put(key, isBig);
            return isBig;
        }

        /**
         * Bounds are inclusive, and the first big column found ends the scan.
         */
        public boolean bigWithin(int minX, int minZ, int maxX, int maxZ) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (isBig(x, z)) return true;
                }
            }
            return false;
        }
    }

    static boolean isNaturalGround(BlockState state) {
        // Any block holding a fluid, including a waterlogged one, is refused as ground.
        if (!state.m_60819_().m_76178_()) return false;
        // Accepted ground is a fixed list of block tags and single blocks; anything else makes
        // check reject the site.
        return state.m_60713_(Blocks.f_50440_) || state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13029_) || state.m_204336_(Tags.Blocks.GRAVEL)
                || state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_198156_)
                || state.m_60713_(Blocks.f_50127_) || state.m_60713_(Blocks.f_50062_) || state.m_60713_(Blocks.f_50394_)
                || state.m_60713_(Blocks.f_50129_) || state.m_60713_(Blocks.f_220864_)
                || state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152537_)
                || state.m_60713_(Blocks.f_152499_);
    }

    static boolean isFreeAbove(BlockState state) {
        if (state.m_60795_()) return true;
        // A block holding a fluid blocks the headroom.
        if (!state.m_60819_().m_76178_()) return false;
        // Natural leaves are free, player-placed (persistent) leaves are not.
        if (state.m_60734_() instanceof LeavesBlock) {
            // A leaves block without the persistent property is treated as natural, and therefore
            // free.
            return !state.m_61138_(LeavesBlock.f_54419_) || !state.m_61143_(LeavesBlock.f_54419_);
        }
        // Logs count as free headroom, so trees standing on a footprint do not reject it.
        if (state.m_204336_(BlockTags.f_13106_)) return true;
        Block block = state.m_60734_();
        // Plants of the listed classes and the three named blocks are free; any other block is
        // free only if it is replaceable, in one of two tags, or one more named block.
        if (!(block instanceof BushBlock) && !(block instanceof SugarCaneBlock)
                && !(block instanceof CactusBlock) && !(block instanceof BambooStalkBlock)
                && !(block instanceof VineBlock) && !state.m_60713_(Blocks.f_50133_)
                && !state.m_60713_(Blocks.f_50186_) && !state.m_60713_(Blocks.f_50717_)) {
            return state.m_247087_() || state.m_204336_(BlockTags.f_13041_) || state.m_204336_(BlockTags.f_13104_)
                    || state.m_60713_(Blocks.f_50125_);
        }
        return true;
    }

    /** True if surface water lies within {@code reach} blocks outside the given rectangle. */
    public static boolean waterNear(ServerLevel level, int x0, int z0, int x1, int z1, int reach) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans the rectangle grown by reach but tests only the columns outside it. Example: a
        // rectangle from 0 to 4 on both axes with reach 3 scans -3 to 7 and skips 0 to 4.
        for (int x = x0 - reach; x <= x1 + reach; x++) {
            for (int z = z0 - reach; z <= z1 + reach; z++) {
                if ((x < x0 || x > x1 || z < z0 || z > z1) && level.m_7232_(x >> 4, z >> 4)) {
                    // WORLD_SURFACE stops at any non-air block, unlike the footprint's heightmap;
                    // columns in unloaded chunks are skipped.
                    int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    if (level.m_6425_(pos.m_122178_(x, y, z)).m_205070_(FluidTags.f_13131_)) return true;
                }
            }
        }
        return false;
    }

    /** True if surface water lies on the outer ring of the box. */
    private static boolean hasWaterNear(ServerLevel level, AABB box) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Minimum bounds are floored and maximum bounds rounded up and reduced by one, and only
        // the outermost ring of the given box is tested, not its inside.
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.ceil(box.f_82291_) - 1;
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.ceil(box.f_82293_) - 1;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if ((x == minX || x == maxX || z == minZ || z == maxZ) && level.m_7232_(x >> 4, z >> 4)) {
                    int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    if (level.m_6425_(pos.m_122178_(x, y, z)).m_205070_(FluidTags.f_13131_)) return true;
                }
            }
        }
        return false;
    }
}
