/*
 * Decides whether a rectangular footprint can be levelled, and builds the data used to level it.
 * read() takes one ground height per column, stepping down through trunks and fluid, and rejects
 * the site for nearby big water or unsuitable ground. It then passes the heights to check()
 * (median target) or checkAt() (fixed target), which enforce the cut, fill and tree limits and
 * return a Ground. slab(), netMaterials() and middleY() rescan the columns with groundY(). slab()
 * and netMaterials() both take their cover from surroundingMaterial(), so the built slab and its
 * cost agree. Every method is static and nothing is kept between calls.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.world.Foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Ground checks and levelling slabs for village builds: judges whether a
 * footprint can be levelled within the cut and fill limits, and builds the
 * one-block slab that levels it.
 */
public final class Terraform {
    private Terraform() {}

    /** Upper bound for the configured fill depth. */
    public static final int MAX_FILL = 4;

    public static final int BUILDING_TOLERANCE = 3;

    /** Upper bound for the configured cut height. */
    public static final int MAX_CUT = 6;

    private static final int RING = 3;

    /**
     * The configured cut and fill are capped at MAX_CUT and MAX_FILL, so a configured 10 still
     * gives 6 and 4. treeCut() takes the configured cut uncapped, so a trunk top may stand further
     * above the target than ground may.
     */
    static int maxCut() { return Math.min(MAX_CUT, WorkersServerConfig.FoundationMaxCutHeight.get()); }
    static int maxFill() { return Math.min(MAX_FILL, WorkersServerConfig.FoundationMaxFillDepth.get()); }
    static int treeCut() { return WorkersServerConfig.FoundationMaxCutHeight.get(); }

    /**
     * targetY is the level to build at, minY and maxY are the lowest and highest sampled ground,
     * and paths records whether any dry column's surface counted as road.
     */
    public record Ground(int targetY, int minY, int maxY, boolean paths) {
        public boolean isFlat() {
            // Flat means at most one block of relief and no road columns; e.g. heights 64 to 65
            // without road pass, while 64 to 66, or any road, fail.
            return maxY - minY <= 1 && !paths;
        }

        /** Height difference between the lowest and highest ground. */
        public int range() {
            return maxY - minY;
        }
    }

    /** Reads a foundation site, levelled to the median ground height. */
    @Nullable
    public static Ground read(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        return read(level, minX, minZ, maxX, maxZ, null, 0);
    }

    /**
     * Reads a site that must also keep a 3 block margin clear of big water,
     * optionally against a fixed target level.
     */
    @Nullable
    public static Ground readAwayFromWater(ServerLevel level, int minX, int minZ, int maxX, int maxZ,
            @Nullable Integer targetY) {
        // A margin of 3 grows only the water test box by three blocks on each side; the sampled
        // columns are still just the footprint.
        return read(level, minX, minZ, maxX, maxZ, targetY, 3);
    }

    /** Reads a site against a fixed target level instead of the median. */
    @Nullable
    public static Ground readAt(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int targetY) {
        return read(level, minX, minZ, maxX, maxZ, targetY, 0);
    }

    @Nullable
    private static Ground read(ServerLevel level, int minX, int minZ, int maxX, int maxZ,
            @Nullable Integer planY, int waterMargin) {
        // big water within the footprint plus the margin rules the site out
        SiteFinder.WaterBodies water = new SiteFinder.WaterBodies(level);
        // With a waterMargin of 0 the test box is the footprint itself.
        if (water.bigWithin(minX - waterMargin, minZ - waterMargin, maxX + waterMargin, maxZ + waterMargin)) {
            return null;
        }

        // One sample per column in x-major order, e.g. a 5 by 4 footprint gives 20 entries; i
        // indexes ys and treeYs in the same order as the loops.
        int size = (maxX - minX + 1) * (maxZ - minZ + 1);
        int[] ys = new int[size];
        // top of each column including trunks, for the tree cut limit
        int[] treeYs = new int[size];
        int i = 0;
        boolean paths = false;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // If any column's chunk fails this level check, the whole site is rejected rather
                // than judged on partial data.
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    return null;
                }

                int heightmapY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The heightmap gives the height just above the top blocking block, so subtracting
                // one lands on that block. top keeps the column height including trunks.
                int top = heightmapY - 1;
                int y = top;
                BlockState surface = level.m_8055_(p.m_122178_(x, y, z));
                // step down through trunks to the ground beneath them
                while (surface.m_204336_(BlockTags.f_13106_) && y > level.m_141937_()) {
                    y--;
                    surface = level.m_8055_(p.m_122178_(x, y, z));
                }

                // A dry column must be natural ground or road and have free space above it. ys
                // gets the ground below the trunks, while treeYs keeps the trunk top, so a tall
                // trunk can reject the site through the tree cut limit.
                if (surface.m_60819_().m_76178_() && !surface.m_204336_(BlockTags.f_13047_)) {
                    if (!SiteFinder.isNaturalGround(surface) && !ClaimScan.isRoadSurface(surface)) {
                        return null;
                    }
                    if (!SiteFinder.isFreeAbove(level.m_8055_(p.m_122178_(x, y + 1, z)))) {
                        return null;
                    }
                    if (ClaimScan.isRoadSurface(surface)) {
                        paths = true;
                    }
                    ys[i] = y;
                    treeYs[i] = top;
                    i++;
                    continue;
                }

                // step down through fluid to the bottom beneath it
                while ((!surface.m_60819_().m_76178_() || surface.m_204336_(BlockTags.f_13047_)) && y > level.m_141937_()) {
                    y--;
                    surface = level.m_8055_(p.m_122178_(x, y, z));
                }
                // Beneath fluid the bottom must still be natural ground or road. Here treeYs
                // equals ys, and a flooded column never sets paths.
                if (!SiteFinder.isNaturalGround(surface) && !ClaimScan.isRoadSurface(surface)) {
                    return null;
                }

                ys[i] = y;
                treeYs[i] = y;
                i++;
            }
        }

        // A given plan level is judged as it is; otherwise the median of the samples becomes the
        // target.
        if (planY != null) {
            return checkAt(ys, treeYs, paths, planY, maxCut(), maxFill(), treeCut());
        }
        return check(ys, treeYs, paths, maxCut(), maxFill(), treeCut());
    }

    /** Judges samples against a fixed target level; rejects cuts and fills past the limits. */
    @Nullable
    static Ground checkAt(int[] ys, int[] treeYs, boolean paths, int targetY,
                          int maxCut, int maxFill, int treeCut) {
        if (ys.length == 0) {
            return null;
        }
        int lo = Integer.MAX_VALUE;
        int hi = Integer.MIN_VALUE;
        for (int i = 0; i < ys.length; i++) {
            // Cut is how far ground sits above the target and fill is how far below it; e.g.
            // target 64 with maxCut 6 and maxFill 4 accepts ground from 60 to 70.
            if (ys[i] - targetY > maxCut || targetY - ys[i] > maxFill) {
                return null;
            }
            // Trunk tops are held to the separate treeCut limit, measured from the same target.
            if (treeYs[i] - targetY > treeCut) {
                return null;
            }
            lo = Math.min(lo, ys[i]);
            hi = Math.max(hi, ys[i]);
        }
        // The result is built only when every sample passes, so lo and hi are the exact range of
        // the accepted footprint.
        return new Ground(targetY, lo, hi, paths);
    }

    /** Levels samples to their median; rejects cuts and fills past the limits. */
    @Nullable
    public static Ground check(int[] ys, int[] treeYs, boolean paths, int maxCut, int maxFill, int treeCut) {
        if (ys.length == 0) {
            return null;
        }

        // Sorting a clone leaves ys aligned with treeYs for the per-column tree test below.
        int[] sorted = ys.clone();
        Arrays.sort(sorted);
        // For an even count this takes the upper median: heights 62, 63, 65, 66 give sorted[2] =
        // 65.
        int median = sorted[sorted.length / 2];
        for (int i = 0; i < ys.length; i++) {
            if (ys[i] - median > maxCut || median - ys[i] > maxFill) {
                return null;
            }
            if (treeYs[i] - median > treeCut) {
                return null;
            }
        }

        // After sorting, the first and last entries are the lowest and highest ground.
        return new Ground(median, sorted[0], sorted[sorted.length - 1], paths);
    }

    /** A one block high slab that levels the area to {@code targetY}. */
    public static CompoundTag slab(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int targetY) {
        return slab(level, minX, minZ, maxX, maxZ, targetY, false);
    }

    /**
     * A one block high slab that levels the area to {@code targetY}. With
     * {@code flat}, columns below the target get air instead of fill, and only
     * natural ground at the target is kept.
     */
    public static CompoundTag slab(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int targetY, boolean flat) {
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // the neighbors' surface material, so the slab blends with the land
        BlockState fill = surroundingMaterial(level, minX, minZ, maxX, maxZ);

        ListTag blocks = new ListTag();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // groundY() also steps past one more block type than read() does, so these heights
                // can differ from the ones the site was judged on.
                int y = groundY(level, p, x, z);
                BlockState ground = level.m_8055_(p.m_122178_(x, y, z));
                BlockState surface;
                // With flat, a column below the target gets this block instead of its own
                // material, so no fill is placed.
                if (y < targetY && flat) {
                    surface = Blocks.f_50016_.m_49966_();
                } else if (y < targetY) {
                    // raised columns are filled with the column's own material
                    surface = Foundation.materialFor(ground);
                } else {
                    // keep a solid, dry block already at the target; otherwise use the cover
                    BlockState atY = level.m_8055_(p.m_122178_(x, targetY, z));
                    // The block at the target is replaced by the cover when it is road, when
                    // m_60795_ holds, when it holds fluid, or, with flat, when it is not natural
                    // ground; otherwise it is kept.
                    boolean vehicleSurface = ClaimScan.isRoadSurface(atY)
                            || atY.m_60795_() || !atY.m_60819_().m_76178_()
                            || (flat && !SiteFinder.isNaturalGround(atY));
                    surface = vehicleSurface ? fill : atY;
                }
                CompoundTag tag = new CompoundTag();
                // Positions are offsets from the min X, min Z corner, and all sit at y 0 because
                // the slab is one block high.
                tag.m_128405_("x", x - minX);
                tag.m_128405_("y", 0);
                tag.m_128405_("z", z - minZ);
                tag.m_128365_("state", NbtUtils.m_129202_(surface));
                blocks.add(tag);
            }
        }

        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("width", width);
        nbt.m_128405_("height", 1);
        nbt.m_128405_("depth", depth);
        // The tag holds width, height 1, depth, a facing string and the block list; VanillaFarms
        // starts such slabs with Direction.SOUTH.
        nbt.m_128359_("facing", "south");
        nbt.m_128365_("blocks", blocks);
        return nbt;
    }

    /** Where a slab of the area is placed: at the target level at its max X, min Z corner. */
    public static BlockPos origin(int maxX, int minZ, int targetY) {
        // E.g. an area spanning x 10 to 14 and z 20 to 23 at target 64 gives (14, 64, 20).
        return new BlockPos(maxX, targetY, minZ);
    }

    /**
     * Net items levelling the area to {@code targetY} needs: fill for columns
     * below the target and cover for road at the target, less the material
     * dug out of columns above it.
     */
    public static List<ItemStack> netMaterials(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int targetY) {
        // A LinkedHashMap keeps items in first-seen order, so the result follows the scan order.
        Map<Item, Integer> net = new LinkedHashMap<>();
        // same cover as slab() uses
        Item fill = surroundingMaterial(level, minX, minZ, maxX, maxZ).m_60734_().m_5456_();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                int y = groundY(level, p, x, z);
                BlockState ground = level.m_8055_(p.m_122178_(x, y, z));
                Item own = Foundation.materialFor(ground).m_60734_().m_5456_();
                if (y < targetY) {
                    // A column below the target needs targetY - y of its own material; e.g. ground
                    // at 61 with target 64 adds 3.
                    net.merge(own, targetY - y, Integer::sum);
                } else {
                    if (ClaimScan.isRoadSurface(ground) && y == targetY) {
                        // Road at the target costs one cover item, except for a path column when
                        // the cover item is the one compared here; then nothing is added.
                        if (!ClaimScan.isPath(ground) || fill != Items.f_42329_) {
                            net.merge(fill, 1, Integer::sum);
                        }
                        continue;
                    }
                    // material dug out above the target counts against the need
                    for (int cy = targetY + 1; cy <= y; cy++) {
                        BlockState atYn = level.m_8055_(p.m_122178_(x, cy, z));
                        Item m = Foundation.materialFor(atYn).m_60734_().m_5456_();
                        net.merge(m, -1, Integer::sum);
                    }
                }
            }
        }

        List<ItemStack> result = new ArrayList<>();
        for (Map.Entry<Item, Integer> e : net.entrySet()) {
            // Only positive balances are returned, so a surplus of one material never offsets
            // another.
            if (e.getValue() > 0) {
                result.add(new ItemStack(e.getKey(), e.getValue()));
            }
        }
        return result;
    }

    /** The most common natural surface block in the ring around the area, so fill blends with the land. */
    public static BlockState surroundingMaterial(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        Map<BlockState, Integer> counts = new HashMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Scans a three-block ring outside the area, skipping columns inside it and columns whose
        // chunk fails the level check.
        for (int x = minX - 3; x <= maxX + 3; x++) {
            for (int z = minZ - 3; z <= maxZ + 3; z++) {
                if (x >= minX && x <= maxX && z >= minZ && z <= maxZ) {
                    continue;
                }
                if (!level.m_7232_(x >> 4, z >> 4)) {
                    continue;
                }
                BlockState ground = level.m_8055_(p.m_122178_(x, groundY(level, p, x, z), z));
                if (SiteFinder.isNaturalGround(ground) && !ClaimScan.isRoadSurface(ground)) {
                    counts.merge(Foundation.materialFor(ground), 1, Integer::sum);
                }
            }
        }

        // This default is the starting best and also the result when no ring column qualifies.
        // Ties keep whichever state the HashMap yields first.
        BlockState best = Blocks.f_50493_.m_49966_();
        int bestCount = 0;
        for (Map.Entry<BlockState, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCount) {
                bestCount = e.getValue();
                best = e.getKey();
            }
        }

        // this block is never used as cover; fall back to the default
        if (best.m_60713_(Blocks.f_50652_)) {
            return Blocks.f_50493_.m_49966_();
        }

        return best;
    }

    /** The median ground height of an area. */
    static int middleY(ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        // Uses the same upper median as check(), but on groundY() heights and without any limit
        // checks.
        int[] ys = new int[(maxX - minX + 1) * (maxZ - minZ + 1)];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int i = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                ys[i++] = groundY(level, p, x, z);
            }
        }
        Arrays.sort(ys);
        return ys[ys.length / 2];
    }

    /** The ground surface of a column, below any trunks standing on it. */
    static int groundY(ServerLevel level, BlockPos.MutableBlockPos p, int x, int z) {
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
        BlockState surface = level.m_8055_(p.m_122178_(x, y, z));

        // The loop also stops at the level's m_141937_ height, so a column made only of
        // stepped-over blocks returns that height.
        while ((surface.m_204336_(BlockTags.f_13106_) || surface.m_60713_(Blocks.f_50335_)) && y > level.m_141937_()) {
            y--;
            surface = level.m_8055_(p.m_122178_(x, y, z));
        }

        return y;
    }
}
