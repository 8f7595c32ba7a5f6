/*
 * Computes, without changing the world, the three lists a builder needs before placing a structure
 * given as a map from position to wanted block: headroom to remove above it, terrain to cut inside
 * its box, and fill for voids beneath its lowest layer. The clear and cut passes share the
 * axis-aligned box from Bounds and read the level only through block lookups and one heightmap
 * query. Clear and cut return plain positions, while fill returns BuildBlock pairs with a chosen
 * material. No state is kept between calls, so callers choose which passes to run and in what
 * order to apply the results.
 */
package com.ixtavel.workers.world;

import com.ixtavel.workers.entities.workarea.BuildArea;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

// Pure volumetric math for foundation work. Three concerns, kept separate:
//
//   CLEAR  — headroom above the structure (never below it).
//   CUT    — blocks inside the structure's footprint, from just above its bottom layer up to the
//            terrain top (capped), that the structure does not already want there.
//   FILL   — voids under the structure's bottom layer, walked downward until ground is found
//            or the maximum depth is reached.
//
// No world writes; only positions and blocks are returned.
public final class Foundation {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private Foundation() {}

    // ---------------------------------------------------------------------------------- //
    // CLEAR: headroom above the topmost structure blocks.
    // ---------------------------------------------------------------------------------- //
    public static List<BlockPos> computeClear(Level level, Map<BlockPos, BlockState> structure, int height) {
        List<BlockPos> cuts = new ArrayList<>();
        // An empty structure has no box, and returning early keeps Bounds from handing back its
        // untouched int extremes.
        if (structure.isEmpty()) return cuts;
        Bounds b = Bounds.of(structure.keySet());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Every column of the bounding box is walked, including columns the structure leaves
        // empty, so an L-shaped plan clears its whole rectangle. The y range starts one above the
        // highest block anywhere in the structure; a height of zero or less makes the range empty
        // and yields nothing.
        for (int x = b.minX; x <= b.maxX; x++) for (int z = b.minZ; z <= b.maxZ; z++) {
            for (int y = b.maxY + 1; y <= b.maxY + height; y++) {
                p.m_122178_(x, y, z);
                BlockState cur = level.m_8055_(p);
                // The cursor is reused on every step, so an immutable copy is what gets stored.
                if (!cur.m_60795_() && isCuttable(level, p, cur)) cuts.add(p.m_7949_());
            }
        }
        return cuts;
    }

    // ---------------------------------------------------------------------------------- //
    // CUT: blocks in the footprint up to the terrain top, capped at maxCutAbove over the
    // structure top. Blocks the structure already wants (or can replace directly), liquids
    // and unbreakable blocks are skipped.
    // ---------------------------------------------------------------------------------- //
    public static List<BlockPos> computeCut(Level level, Map<BlockPos, BlockState> structure, int maxCutAbove) {
        List<BlockPos> cuts = new ArrayList<>();
        if (structure.isEmpty()) return cuts;
        Bounds b = Bounds.of(structure.keySet());
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = b.minX; x <= b.maxX; x++) for (int z = b.minZ; z <= b.maxZ; z++) {
            // Leaves do not raise the terrain height, by the heightmap type chosen, and
            // subtracting one turns the height value into the y of the top block itself.
            int terrainTop = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
            // The cut reaches at least the structure's top and at most maxCutAbove over it.
            // Example: maxY 70, terrain top 75 and maxCutAbove 3 give min(max(70,75),73)=73; with
            // terrain at 65 the result is 70, so the full structure height is still scanned.
            int top = Math.min(Math.max(b.maxY, terrainTop), b.maxY + maxCutAbove);
            // Starting at minY + 1 leaves the structure's bottom layer, and anything beneath it,
            // to the fill pass.
            for (int y = b.minY + 1; y <= top; y++) {
                p.m_122178_(x, y, z);
                BlockState cur = level.m_8055_(p);
                if (cur.m_60795_() || !isCuttable(level, p, cur)) continue;
                BlockState wanted = structure.get(p);
                // A block that already matches the wanted state, or that BuildArea says can be
                // replaced in place, need not be cut first; positions the structure does not list
                // are cut whenever they are cuttable.
                if (wanted != null && (cur.equals(wanted) || BuildArea.canDirectlyReplace(cur, wanted))) continue;
                cuts.add(p.m_7949_());
            }
        }
        return cuts;
    }

    // ---------------------------------------------------------------------------------- //
    // FILL: void columns directly under the structure.
    // ---------------------------------------------------------------------------------- //
    public static List<BuildBlock> computeFill(Level level, Map<BlockPos, BlockState> structure,
                                               @Nullable BlockState fillOverride, int maxDepth) {
        return computeFill(level, structure, fillOverride, maxDepth, false);
    }

    // fillWater: water cells below the structure also count as voids.
    public static List<BuildBlock> computeFill(Level level, Map<BlockPos, BlockState> structure,
                                               @Nullable BlockState fillOverride, int maxDepth, boolean fillWater) {
        List<BuildBlock> fills = new ArrayList<>();
        // A non-positive depth leaves no cells to walk, so nothing is filled.
        if (structure.isEmpty() || maxDepth <= 0) return fills;

        int bottomY = Integer.MAX_VALUE;
        for (BlockPos p : structure.keySet()) bottomY = Math.min(bottomY, p.m_123342_());

        List<BlockPos> bottomCells = new ArrayList<>();
        // Columns start only under cells at the minimum y; cells on higher layers are never
        // walked.
        for (BlockPos p : structure.keySet()) if (p.m_123342_() == bottomY) bottomCells.add(p);

        // Insertion order keeps columns in the order their bottom cells were found, which follows
        // the structure map's key iteration, so the fill list comes out grouped by column.
        Map<BlockPos, List<BlockPos>> columns = new LinkedHashMap<>();
        // Ground found under each column picks that column's fill material; the counts give the
        // most common material as the fallback for columns where no ground was reached.
        Map<BlockPos, BlockState> columnGround = new HashMap<>();
        Map<BlockState, Integer> groundCounts = new HashMap<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (BlockPos bottom : bottomCells) {
            List<BlockPos> column = new ArrayList<>();
            // Probes downward one block at a time from just beneath the bottom cell, so each
            // column lists its cells top to bottom. Example: bottomY 64 and maxDepth 4 probe y 63,
            // 62, 61 and 60.
            for (int d = 1; d <= maxDepth; d++) {
                p.m_122178_(bottom.m_123341_(), bottomY - d, bottom.m_123343_());
                BlockState cur = level.m_8055_(p);
                // Water counts only when fillWater is set, the fluid is in the water tag, and the
                // block is replaceable or a liquid block; a non-replaceable block holding water
                // therefore ends the column.
                boolean water = fillWater && !cur.m_60819_().m_76178_()
                    && cur.m_60819_().m_205070_(FluidTags.f_13131_)
                    && (cur.m_247087_() || cur.m_60734_() instanceof LiquidBlock);
                // The column ends at the first block that is not a void.
                if (isFillable(cur) || water) {
                    column.add(p.m_7949_());
                    continue;
                }
                // Only fluid-free blocks record ground. A fluid-holding block that ends the
                // column, such as water with fillWater off, names no material, so that column
                // later uses the majority. Ground is recorded even when the column above it is
                // empty.
                if (cur.m_60819_().m_76178_()) { // ground without fluid
                    columnGround.put(bottom, cur);
                    // Votes are keyed by the mapped fill material, not the raw ground block, so
                    // different ground blocks that map alike pool their votes.
                    groundCounts.merge(materialFor(cur), 1, Integer::sum);
                }
                // A column that runs all maxDepth steps without stopping has no known ground
                // either.
                break;
            }
            // A bottom cell sitting directly on ground gets no column, though it may already have
            // cast a ground vote.
            if (!column.isEmpty()) columns.put(bottom, column);
        }
        if (columns.isEmpty()) return fills;

        // Columns without ground use the most common ground material (dirt if none was found);
        // an explicit fill override wins over everything.
        BlockState majority = Blocks.f_50493_.m_49966_();
        int best = 0;
        for (Map.Entry<BlockState, Integer> e : groundCounts.entrySet()) {
            // Strict greater-than keeps the first maximum met, so HashMap iteration order decides
            // ties. Example: votes of 3 and 1 pick the material with 3.
            if (e.getValue() > best) { best = e.getValue(); majority = e.getKey(); }
        }
        for (Map.Entry<BlockPos, List<BlockPos>> col : columns.entrySet()) {
            BlockState ground = columnGround.get(col.getKey());
            boolean known = ground != null;
            // Order of choice: the override, then this column's own ground mapped through
            // materialFor, then the majority.
            BlockState material = (fillOverride != null) ? fillOverride
                    : known ? materialFor(ground) : majority;
            // The swap also applies to the override when the column's ground is unknown, while
            // columns with found ground keep a falling material since that ground lies under them.
            if (!known) material = nonFalling(material); // no falling blocks where no ground supports them
            for (BlockPos cell : col.getValue()) fills.add(new BuildBlock(cell, material));
        }
        return fills;
    }

    // Map a ground block to a fill block by its kind.
    public static BlockState materialFor(BlockState ground) {
        // Tests run in order and the first match wins; several branches return the ground block's
        // own default state, which drops any properties it had.
        if (ground.m_60713_(Blocks.f_49993_)) return Blocks.f_49993_.m_49966_();
        if (ground.m_204336_(BlockTags.f_13029_)) return Blocks.f_49992_.m_49966_();
        if (ground.m_60713_(Blocks.f_50062_) || ground.m_60713_(Blocks.f_50394_)) {
            return ground.m_60734_().m_49966_();
        }
        if (ground.m_204336_(BlockTags.f_198156_)) return ground.m_60734_().m_49966_();
        if (ground.m_60713_(Blocks.f_49994_) || ground.m_204336_(BlockTags.f_13061_)
            || ground.m_60713_(Blocks.f_50652_) || ground.m_60713_(Blocks.f_50079_)) {
            return Blocks.f_50652_.m_49966_();
        }
        // Anything else fills with the default material.
        return Blocks.f_50493_.m_49966_();
    }

    // Swap gravity-affected blocks for a non-falling counterpart.
    private static BlockState nonFalling(BlockState s) {
        // Two specific blocks get named counterparts, any other FallingBlock becomes one fixed
        // block, and all else passes through unchanged.
        if (s.m_60713_(Blocks.f_49992_)) return Blocks.f_50062_.m_49966_();
        if (s.m_60713_(Blocks.f_49993_)) return Blocks.f_50394_.m_49966_();
        if (s.m_60734_() instanceof FallingBlock) return Blocks.f_50652_.m_49966_();
        return s;
    }

    // Air, or a replaceable block holding no fluid.
    private static boolean isFillable(BlockState s) {
        if (s.m_60795_()) return true;
        return s.m_247087_() && s.m_60819_().m_76178_();
    }

    // Skip liquids and unbreakable blocks (negative destroy speed).
    private static boolean isCuttable(Level level, BlockPos pos, BlockState s) {
        if (s.m_60734_() instanceof LiquidBlock) return false;
        // A destroy speed of zero still counts as cuttable; only negative values are refused.
        return s.m_60800_(level, pos) >= 0f;
    }

    /**
     * Inclusive minimum and maximum per axis over a set of positions. For an empty collection the
     * fields stay at the int extremes, which is why every caller checks for emptiness first.
     */
    private record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        static Bounds of(Collection<BlockPos> positions) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos p : positions) {
                minX = Math.min(minX, p.m_123341_()); minY = Math.min(minY, p.m_123342_()); minZ = Math.min(minZ, p.m_123343_());
                maxX = Math.max(maxX, p.m_123341_()); maxY = Math.max(maxY, p.m_123342_()); maxZ = Math.max(maxZ, p.m_123343_());
            }
            return new Bounds(minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
}
