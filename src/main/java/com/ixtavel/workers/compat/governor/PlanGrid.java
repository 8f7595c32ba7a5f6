/*
 * Builds a client-side tile map of the claimed chunks and answers placement questions against it.
 * read sizes the grid to the bounding rectangle of the chunks, classifies each loaded column,
 * marks the given boxes and road tiles as taken, and then builds the prefix sums that make free
 * checks cheap. probe, probeField and probeForest each test one box and return a Probe holding a
 * fit level, a reason key and two counts. fit sweeps a square across the grid and paints every
 * tile that some placement could cover. Columns in unloaded or unclaimed chunks inside the
 * rectangle keep kind UNKNOWN, which always counts against a box.
 */
package com.ixtavel.workers.compat.governor;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side scan of the claimed chunks: the surface kind and heights of every column,
 * plus the tiles already taken by given boxes and road tiles.
 */
@OnlyIn(Dist.CLIENT)
final class PlanGrid {
    /**
     * The array default, so every column that is never read stays UNKNOWN.
     */
    static final byte UNKNOWN = 0;
    /** Natural ground with free space above. */
    static final byte GROUND = 1;
    /** Road surface with free space above. */
    static final byte PATH = 2;
    /**
     * Set when the ground block has fluid or carries the extra tag checked in readColumn. Such
     * columns keep tillable false and forest 0.
     */
    static final byte WATER = 3;
    /**
     * Any read surface that is neither free road nor free natural ground.
     */
    static final byte BUILT = 4;

    /**
     * The FIT values are ordered by quality, so fit can keep the best result with a simple
     * comparison.
     */
    static final byte FIT_NONE = 0;
    /** Fits once the ground is shaped. */
    static final byte FIT_SHAPE = 1;
    /** Fits on ground that is already flat. */
    static final byte FIT_FLAT = 2;

    /**
     * Spacing in blocks between the square origins that fit tries.
     */
    private static final int STEP = 3;

    /**
     * Block coordinates of the grid's west and north edges; always multiples of 16.
     */
    final int minX;
    final int minZ;
    final int width;
    final int depth;
    /** Indexed (z - minZ) * width + (x - minX). */
    final byte[] kind;
    /** Surface height below any logs. */
    final int[] ground;
    /** Highest block below leaves and open air. */
    final int[] top;
    /** Tiles covered by the given boxes or road tiles. */
    final boolean[] taken;
    /** Natural dirt-tagged ground with nothing standing on it. */
    final boolean[] tillable;
    /** Forest value of the column: 1 trunk, 2 wet, 3 built, 0 nothing. */
    final byte[] forest;

    /**
     * Packed chunk coordinates of the claimed chunks. inClaim uses them to reject boxes that reach
     * into unclaimed chunks inside the bounding rectangle.
     */
    private final Set<Long> claimed = new HashSet<>();
    /** Prefix sums of unknown, water, built or taken tiles: "is this box free" is four reads. */
    private final int[] badSum;

    private PlanGrid(List<ChunkPos> chunks) {
        int minCX = Integer.MAX_VALUE;
        int minCZ = Integer.MAX_VALUE;
        int maxCX = Integer.MIN_VALUE;
        int maxCZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : chunks) {
            this.claimed.add(chunk.m_45588_());
            minCX = Math.min(minCX, chunk.f_45578_);
            minCZ = Math.min(minCZ, chunk.f_45579_);
            maxCX = Math.max(maxCX, chunk.f_45578_);
            maxCZ = Math.max(maxCZ, chunk.f_45579_);
        }
        // For example, chunks (2,5) and (4,5) give minX = 32, width = 48 and depth = 16, which
        // includes unclaimed chunk (3,5) if it is missing from the list.
        this.minX = minCX * 16;
        this.minZ = minCZ * 16;
        this.width = (maxCX - minCX + 1) * 16;
        this.depth = (maxCZ - minCZ + 1) * 16;
        this.kind = new byte[width * depth];
        this.ground = new int[width * depth];
        this.top = new int[width * depth];
        this.taken = new boolean[width * depth];
        this.tillable = new boolean[width * depth];
        this.forest = new byte[width * depth];
        // One extra row and column of zeros let free subtract at the grid edge without bounds
        // checks.
        this.badSum = new int[(width + 1) * (depth + 1)];
    }

    /** Reads every loaded claimed column and marks the boxes and road tiles as taken. */
    static PlanGrid read(ClientLevel level, List<ChunkPos> chunks,
                         List<int[]> boxes, List<int[]> roadTiles) {
        PlanGrid grid = new PlanGrid(chunks);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (ChunkPos chunk : chunks) {
            // Chunks the client has not loaded are skipped, so their columns stay UNKNOWN.
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                continue;
            }
            for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x++) {
                for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z++) {
                    grid.readColumn(level, pos, x, z);
                }
            }
        }
        for (int[] box : boxes) {
            grid.take(box[0], box[1], box[2], box[3]);
        }
        for (int[] tile : roadTiles) {
            // Road tiles are 2×2 blocks in tile coordinates. For example, tile (5,-3) covers x
            // 10..11 and z -6..-5.
            grid.take(tile[0] * 2, tile[1] * 2,
                    tile[0] * 2 + 2 - 1, tile[1] * 2 + 2 - 1);
        }
        // This must run after all take calls, because taken tiles feed the sums that free reads.
        grid.sumBad();
        return grid;
    }

    private void readColumn(ClientLevel level, BlockPos.MutableBlockPos pos, int x, int z) {
        int i = index(x, z);
        int minY = level.m_141937_();
        // One below the heightmap height is the topmost motion-blocking block of the column.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockState state = level.m_8055_(pos.m_122178_(x, y, z));
        // Steps down past leaves and past non-solid blocks without fluid, stopping above the world
        // bottom.
        while (y > minY && (state.m_204336_(BlockTags.f_13035_)
                || (!state.m_280555_() && state.m_60819_().m_76178_()))) {
            y--;
            state = level.m_8055_(pos.m_122178_(x, y, z));
        }
        // top is recorded before logs are skipped, so on a trunk column top stays above ground.
        // probeField rejects such a column as "trees".
        this.top[i] = y;
        while (state.m_204336_(BlockTags.f_13106_) && y > minY) {
            y--;
            state = level.m_8055_(pos.m_122178_(x, y, z));
        }
        this.ground[i] = y;
        // Fluid at ground level, or the tagged block, makes the column WATER and returns early, so
        // tillable and forest keep their defaults.
        if (!state.m_60819_().m_76178_() || state.m_204336_(BlockTags.f_13047_)) {
            this.kind[i] = WATER;
            return;
        }
        // Only the single block just above the ground is checked for free space.
        boolean freeAbove = SiteFinder.isFreeAbove(level.m_8055_(pos.m_122178_(x, y + 1, z)));
        if (ClaimScan.isRoadSurface(state) && freeAbove) {
            this.kind[i] = PATH;
        } else if (SiteFinder.isNaturalGround(state) && freeAbove) {
            this.kind[i] = GROUND;
        } else {
            this.kind[i] = BUILT;
        }
        // A column is tillable only if it is GROUND, dirt-tagged, and has nothing standing above
        // its ground block.
        this.tillable[i] = kind[i] == GROUND && state.m_204336_(BlockTags.f_144274_)
                && this.top[i] == y;
        // The third value from GovernorFields.column is stored as the forest code described on the
        // field.
        this.forest[i] = (byte) GovernorFields.column(level, x, z)[2];
    }

    private void take(int x0, int z0, int x1, int z1) {
        // Corners are inclusive and clamped to the grid, so a box partly outside marks only its
        // overlap.
        for (int x = Math.max(x0, minX); x <= Math.min(x1, minX + width - 1); x++) {
            for (int z = Math.max(z0, minZ); z <= Math.min(z1, minZ + depth - 1); z++) {
                taken[index(x, z)] = true;
            }
        }
    }

    private void sumBad() {
        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                // UNKNOWN, WATER, BUILT or taken tiles count as 1. Untaken GROUND and PATH tiles
                // count as 0.
                int bad = kind[z * width + x] == UNKNOWN || kind[z * width + x] == WATER
                        || kind[z * width + x] == BUILT || taken[z * width + x] ? 1 : 0;
                // A standard 2D prefix sum: the cell at (x+1, z+1) holds the number of bad tiles
                // in columns 0..x and rows 0..z.
                badSum[(z + 1) * (width + 1) + x + 1] = bad + badSum[z * (width + 1) + x + 1]
                        + badSum[(z + 1) * (width + 1) + x] - badSum[z * (width + 1) + x];
            }
        }
    }

    int index(int x, int z) {
        return (z - minZ) * width + (x - minX);
    }

    /**
     * Only the ring up to "reach" blocks outside the box is scanned, and ring tiles off the grid
     * are ignored. For example, box x 0..4 with reach 2 scans x -2..6 but skips 0..4.
     */
    boolean waterNear(int x0, int z0, int x1, int z1, int reach) {
        for (int x = x0 - reach; x <= x1 + reach; x++) {
            for (int z = z0 - reach; z <= z1 + reach; z++) {
                if ((x < x0 || x > x1 || z < z0 || z > z1) && contains(x, z)
                        && kind[index(x, z)] == WATER) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean contains(int x, int z) {
        return x >= minX && x < minX + width && z >= minZ && z < minZ + depth;
    }

    /**
     * Inclusion-exclusion over badSum gives the bad-tile count of the box in four reads. The
     * corners must lie on the grid, which callers check with contains first.
     */
    private boolean free(int x0, int z0, int x1, int z1) {
        int a = x0 - minX;
        int b = z0 - minZ;
        int c = x1 - minX + 1;
        int d = z1 - minZ + 1;
        int w = width + 1;
        return badSum[d * w + c] - badSum[b * w + c] - badSum[d * w + a] + badSum[b * w + a] == 0;
    }

    /**
     * The shift floors toward negative infinity, so x = -3 maps to chunk -1. The border widens the
     * box before it is converted to chunks.
     */
    private boolean inClaim(int x0, int z0, int x1, int z1, int border) {
        for (int cx = (x0 - border) >> 4; cx <= (x1 + border) >> 4; cx++) {
            for (int cz = (z0 - border) >> 4; cz <= (z1 + border) >> 4; cz++) {
                if (!claimed.contains(ChunkPos.m_45589_(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * fit is one of the FIT values and reason is a key. probe puts blocks to cut and fill in cut
     * and fill, while probeForest puts the trunk count in cut.
     */
    record Probe(byte fit, String reason, int cut, int fill) {
    }

    /**
     * Whether a building box fits, and why not. Boxes off the grid or whose chunks, widened
     * by the border in limits[3], leave the claim are "outside"; an unread tile inside makes
     * the box "unknown".
     */
    Probe probe(int x0, int z0, int x1, int z1, int[] limits) {
        // limits[0..2] go to Terraform.check, and limits[3] is the chunk border used for the claim
        // test.
        if (!contains(x0, z0) || !contains(x1, z1) || !inClaim(x0, z0, x1, z1, limits[3])) {
            return new Probe(FIT_NONE, "outside", 0, 0);
        }
        if (!free(x0, z0, x1, z1)) {
            // When the box is not free, the scan finds why: an unknown tile returns at once, water
            // outranks built, and if neither is found the tiles were only taken.
            String reason = "taken";
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    int i = index(x, z);
                    if (kind[i] == UNKNOWN) {
                        return new Probe(FIT_NONE, "unknown", 0, 0);
                    } else if (kind[i] == WATER) {
                        reason = "water";
                    } else if (kind[i] == BUILT && !reason.equals("water")) {
                        reason = "built";
                    }
                }
            }
            return new Probe(FIT_NONE, reason, 0, 0);
        }
        // Terraform returns null when the ground cannot be shaped within the limits, which is
        // reported as "steep".
        Terraform.Ground g = ground(x0, z0, x1, z1, limits);
        if (g == null) {
            return new Probe(FIT_NONE, "steep", 0, 0);
        }
        if (g.isFlat()) {
            return new Probe(FIT_FLAT, "flat", 0, 0);
        }
        // For example, maxY 70, targetY 67 and minY 65 give cut 3 and fill 2.
        return new Probe(FIT_SHAPE, "shaping", g.maxY() - g.targetY(), g.targetY() - g.minY());
    }

    /** The ground and top heights of a box, as terraform wants them. */
    @Nullable
    private Terraform.Ground ground(int x0, int z0, int x1, int z1, int[] limits) {
        // Heights are packed with x as the outer loop and z as the inner one, and Terraform.check
        // receives them in that order.
        int[] heights = new int[(x1 - x0 + 1) * (z1 - z0 + 1)];
        int[] tops = new int[heights.length];
        boolean paths = false;
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int i = index(x, z);
                // Any road tile in the box sets the flag passed to Terraform.
                if (kind[i] == PATH) {
                    paths = true;
                }
                heights[n] = this.ground[i];
                tops[n] = this.top[i];
                n++;
            }
        }
        return Terraform.check(heights, tops, paths, limits[0], limits[1], limits[2]);
    }

    /**
     * Whether a box can become a field: every tile tillable with nothing on top, and the
     * ground varying by at most one block.
     */
    Probe probeField(int x0, int z0, int x1, int z1) {
        if (!contains(x0, z0) || !contains(x1, z1) || !inClaim(x0, z0, x1, z1, 0)) {
            return new Probe(FIT_NONE, "outside", 0, 0);
        }
        // report the earliest problem in this order found anywhere in the box
        String[] order = {"unknown", "taken", "built", "water", "trees", "not_tillable"};
        int worst = order.length;
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int i = index(x, z);
                // Each tile gets the rank of its own first problem; "trees" means something stands
                // above the ground. The lowest rank in the box wins.
                int problem = kind[i] == UNKNOWN ? 0
                        : taken[i] ? 1
                        : kind[i] == BUILT ? 2
                        : kind[i] == WATER ? 3
                        : top[i] != ground[i] ? 4
                        : !tillable[i] ? 5
                        : order.length;
                // Heights are gathered even after a problem is found, but they only matter when no
                // problem was found.
                worst = Math.min(worst, problem);
                min = Math.min(min, ground[i]);
                max = Math.max(max, ground[i]);
            }
        }
        if (worst < order.length) {
            return new Probe(FIT_NONE, order[worst], 0, 0);
        }
        // more than one block of relief is too steep for a field
        if (max - min > 1) {
            return new Probe(FIT_NONE, "steep", 0, 0);
        }
        // Equal heights give FIT_FLAT, and one block of relief gives FIT_SHAPE. For example,
        // ground of 64 and 65 needs shaping.
        return new Probe(max == min ? FIT_FLAT : FIT_SHAPE, "field", 0, 0);
    }

    /**
     * Whether a box can become a forest area: nothing taken or built, not too wet,
     * and at least a few trunks; cut carries the trunk count.
     */
    Probe probeForest(int x0, int z0, int x1, int z1) {
        if (!contains(x0, z0) || !contains(x1, z1) || !inClaim(x0, z0, x1, z1, 0)) {
            return new Probe(FIT_NONE, "outside", 0, 0);
        }
        int trunks = 0;
        int wet = 0;
        boolean taken = false;
        boolean built = false;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int i = index(x, z);
                // An unread tile stops the scan at once. Every other tile is tallied, and the
                // checks below report taken, then built, then wet, then few trees.
                if (kind[i] == UNKNOWN) {
                    return new Probe(FIT_NONE, "unknown", 0, 0);
                }
                if (this.taken[i]) {
                    taken = true;
                }
                if (forest[i] == 3) {
                    built = true;
                } else if (forest[i] == 2) {
                    wet++;
                } else if (forest[i] == 1) {
                    trunks++;
                }
            }
        }
        if (taken) {
            return new Probe(FIT_NONE, "taken", trunks, 0);
        }
        if (built) {
            return new Probe(FIT_NONE, "built", trunks, 0);
        }
        // More than 64 wet columns rejects the box. For scale, a 16×16 box holds 256 columns.
        if (wet > 64) {
            return new Probe(FIT_NONE, "wet", trunks, 0);
        }
        // At least 3 trunk columns are needed; the count is returned in cut even when the box is
        // rejected.
        if (trunks < 3) {
            return new Probe(FIT_NONE, "few_trees", trunks, 0);
        }
        return new Probe(FIT_FLAT, "forest", trunks, 0);
    }

    /**
     * Marks every tile covered by some free, terraformable square of the given size, tried
     * on a grid of STEP blocks: FIT_FLAT where such a square is already flat, else FIT_SHAPE.
     */
    byte[] fit(int size, int[] limits) {
        byte[] fit = new byte[width * depth];
        // Starts are aligned to multiples of STEP in world coordinates, and floorDiv keeps
        // negative coordinates aligned. For example, minX -32 starts at -33, which the check below
        // skips.
        int x0 = Math.floorDiv(minX, STEP) * STEP;
        int z0 = Math.floorDiv(minZ, STEP) * STEP;
        // The loop bounds keep the far corner of each square on the grid.
        for (int x = x0; x + size - 1 < minX + width; x += STEP) {
            for (int z = z0; z + size - 1 < minZ + depth; z += STEP) {
                if (x < minX || z < minZ) {
                    continue;
                }
                int x1 = x + size - 1;
                int z1 = z + size - 1;
                // The cheap chunk and prefix-sum checks run before the per-tile ground scan.
                if (!inClaim(x, z, x1, z1, limits[3]) || !free(x, z, x1, z1)) {
                    continue;
                }
                Terraform.Ground g = ground(x, z, x1, z1, limits);
                if (g == null) {
                    continue;
                }
                // A tile covered by several squares keeps the best result any of them gives.
                byte result = g.isFlat() ? FIT_FLAT : FIT_SHAPE;
                for (int bx = x; bx <= x1; bx++) {
                    for (int bz = z; bz <= z1; bz++) {
                        int i = index(bx, bz);
                        if (fit[i] < result) {
                            fit[i] = result;
                        }
                    }
                }
            }
        }
        return fit;
    }
}
