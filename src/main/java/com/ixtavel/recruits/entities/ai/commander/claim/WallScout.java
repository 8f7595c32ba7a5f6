/*
 * Finds the way into a claim from the border side that faces the camp, classed as OPEN, BREACH or
 * CLOSED. scan resets most fields and refills access, entry, inward, target, thickness and the
 * breach columns; the getters and isBreachOpen only read what the last scan left, so scan must run
 * first. For each border column, measure walks the terrain heightmap inward from outside the
 * border to find where the ground rises into a wall and drops again. breakable then checks the
 * blocks inside that span. Openable gates win first, then wall-free columns, then the thinnest
 * breakable wall.
 */
package com.ixtavel.recruits.entities.ai.commander.claim;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Looks at the side of a claim that faces the camp and finds a way in.
 *
 * Openings, best first:
 *   OPEN    - an openable gate or door, or a border spot without a wall, on the camp side.
 *   BREACH  - the wall is solid on this side, but a column of it can be broken. The thinnest
 *             breakable wall is chosen, the nearest one on ties.
 *   CLOSED  - no opening was found.
 *
 * "Thickness" is the number of columns from the wall's outer face to where the ground
 * drops again on the inner side.
 */
public final class WallScout {

    public enum Access { OPEN, BREACH, CLOSED }

    /**
     * Used both as the minimum height change that marks a wall edge and as how many blocks outside
     * the wall face a breaching army stands.
     */
    private static final int WALL_STEP = 2;
    /**
     * Walls wider than this are treated as unknown and are never chosen for a breach.
     */
    private static final int MAX_THICKNESS = 8;
    private static final double SIDE_WIDTH = 48.0D;
    private static final float MAX_BREAKABLE_RESISTANCE = 100.0F;

    private Access access = Access.CLOSED;
    // where the army enters, or stands in front of the wall when breaching
    @Nullable private BlockPos entry;
    /**
     * Defaults to +x, and scan does not reset it, so after a CLOSED scan it keeps the value from
     * the previous scan.
     */
    private Vec3 inward = new Vec3(1, 0, 0);
    // one block above the wall's outer face at outside ground level
    @Nullable private BlockPos target;
    private int thickness;
    /**
     * Holds only the x and z of each wall column; y is always 0 and is never read.
     */
    private final List<BlockPos> breachColumns = new ArrayList<>();
    private int outsideHeight;

    public void scan(ServerLevel level, ClaimScout claim, Vec3 camp) {
        access = Access.CLOSED;
        entry = null;
        target = null;
        thickness = 0;
        breachColumns.clear();

        List<BlockPos> side = campSide(claim, camp);
        if (side.isEmpty()) {
            access = Access.OPEN;
            // With no border spots, the entry is the border point in the direction from the core
            // toward the camp, and inward points from the camp to the core.
            entry = claim.borderToward(direction(Vec3.m_82539_(claim.getCore()), camp));
            inward = direction(camp, Vec3.m_82539_(claim.getCore()));
            return;
        }

        for (BlockPos gate : claim.getGates()) {
            BlockState state = level.m_8055_(gate);
            boolean opens = state.m_60734_() instanceof FenceGateBlock
                    || (state.m_60734_() instanceof DoorBlock && !state.m_60713_(Blocks.f_50166_));
            if (opens && onSide(gate, side)) {
                open(gate, claim, camp);
                return;
            }
        }

        BlockPos bestBreach = null;
        int bestThickness = Integer.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        double gapDistance = Double.MAX_VALUE;
        int bestOutside = 0;
        int[] bestOut = null;

        for (BlockPos column : side) {
            int[] out = claim.outward(column.m_123341_(), column.m_123343_());
            // A zero outward vector gives no direction to walk, so the column is skipped.
            if (out[0] == 0 && out[1] == 0) continue;
            Wall wall = measure(level, column, out);
            // Uses the camp's x and z at the column's own height, so the distance depends only on
            // horizontal offset.
            double distance = Vec3.m_82539_(column).m_82531_(camp.f_82479_, column.m_123342_(), camp.f_82481_);

            // A null from measure (no wall found) counts as an opening, and the one nearest the camp
            // wins. Once any opening is found, no later breach candidate is recorded.
            if (wall == null) {
                if (distance < gapDistance) {
                    access = Access.OPEN;
                    gapDistance = distance;
                    entry = column;
                }
            } else if (access != Access.OPEN && wall.breakable()
                    && (wall.thickness() < bestThickness
                    || (wall.thickness() == bestThickness && distance < bestDistance))) {
                // On equal thickness the strict comparison keeps the nearer column; on a full tie
                // the earlier column stays.
                bestThickness = wall.thickness();
                bestDistance = distance;
                bestBreach = wall.outerFace();
                bestOutside = wall.outsideHeight();
                bestOut = out;
            }
        }

        // A wall-free column beats any breach candidate, even a thinner one found earlier.
        if (access == Access.OPEN && entry != null) {
            open(entry, claim, camp);
            return;
        }
        if (bestBreach != null && bestOut != null) {
            access = Access.BREACH;
            thickness = bestThickness;
            outsideHeight = bestOutside;
            target = bestBreach.m_7494_();
            inward = new Vec3(-bestOut[0], 0, -bestOut[1]);
            // Example: face (10,64,5) with outward (1,0) gives an entry of (12,64,5), two blocks
            // in front of the face.
            entry = new BlockPos(
                    bestBreach.m_123341_() + bestOut[0] * WALL_STEP,
                    bestOutside,
                    bestBreach.m_123343_() + bestOut[1] * WALL_STEP);
            // Example: face x=10, outward (1,0), thickness 3 gives columns at x=10, 9 and 8,
            // walking inward.
            for (int i = 0; i < bestThickness; i++) {
                breachColumns.add(new BlockPos(
                        bestBreach.m_123341_() - bestOut[0] * i,
                        0,
                        bestBreach.m_123343_() - bestOut[1] * i));
            }
        }
    }

    private void open(BlockPos entry, ClaimScout claim, Vec3 camp) {
        access = Access.OPEN;
        this.entry = entry;
        inward = direction(Vec3.m_82539_(entry), Vec3.m_82539_(claim.getCore()));
    }

    /**
     * Keeps border spots no more than 48 blocks farther from the camp than the nearest one,
     * measured horizontally; a nearest distance of 20 keeps spots out to 68. Returns an empty list
     * if the claim has no border spots.
     */
    private List<BlockPos> campSide(ClaimScout claim, Vec3 camp) {
        List<BlockPos> side = new ArrayList<>();
        double nearest = Double.MAX_VALUE;
        for (BlockPos spot : claim.getBorderSpots()) {
            nearest = Math.min(nearest, Math.sqrt(horizontal(spot, camp)));
        }
        for (BlockPos spot : claim.getBorderSpots()) {
            if (Math.sqrt(horizontal(spot, camp)) <= nearest + SIDE_WIDTH) side.add(spot);
        }
        return side;
    }

    private boolean onSide(BlockPos gate, List<BlockPos> side) {
        for (BlockPos spot : side) {
            int dx = spot.m_123341_() - gate.m_123341_();
            int dz = spot.m_123343_() - gate.m_123343_();
            // Squared distance 4 accepts offsets such as (2,0) or (1,1), but not (2,1).
            if (dx * dx + dz * dz <= 4) return true;
        }
        return false;
    }

    private record Wall(int thickness, BlockPos outerFace, int outsideHeight, boolean breakable) {}

    @Nullable
    private Wall measure(ServerLevel level, BlockPos column, int[] out) {
        // Starts three blocks outside the border column, so the walk begins on outside ground.
        int startX = column.m_123341_() + out[0] * 3;
        int startZ = column.m_123343_() + out[1] * 3;
        // An unloaded, too thick or still rising wall is no way in and no breach.
        Wall unknown = new Wall(MAX_THICKNESS + 1, column, column.m_123342_(), false);
        // Shifting block coordinates right by 4 gives chunk coordinates; the check stops the walk
        // from reading an unloaded chunk.
        if (!level.m_7232_(startX >> 4, startZ >> 4)) return unknown;

        int outside = height(level, startX, startZ);
        int previous = outside;
        int wallStart = -1;
        // Example with outside ground 64: heights 64, 67, 67, 67, 64 at steps 1 to 5 set wallStart
        // to 2, end the wall at step 5, and give a thickness of 3.
        for (int step = 1; step <= MAX_THICKNESS + 5; step++) {
            int x = startX - out[0] * step;
            int z = startZ - out[1] * step;
            if (!level.m_7232_(x >> 4, z >> 4)) return unknown;
            int y = height(level, x, z);
            if (wallStart < 0) {
                if (y - previous >= WALL_STEP) wallStart = step;
            } else if (previous - y >= WALL_STEP || y <= outside + 1) {
                int thickness = step - wallStart;
                if (thickness > MAX_THICKNESS) return unknown;
                BlockPos face = new BlockPos(startX - out[0] * wallStart, outside, startZ - out[1] * wallStart);
                return new Wall(thickness, face, outside, breakable(level, face, out, thickness));
            }
            // Stops early once the rise has lasted more than 8 columns without dropping.
            if (wallStart >= 0 && step - wallStart > MAX_THICKNESS) return unknown;
            previous = y;
        }
        // Null means no rise was found in 13 steps. A rise that never drops again gives an
        // unbreakable unknown wall instead.
        return wallStart >= 0 ? unknown : null;
    }

    /**
     * Checks every block from outside ground level up to the terrain top in each wall column. A
     * single block with a resistance above 100 makes the wall unbreakable.
     */
    private boolean breakable(ServerLevel level, BlockPos face, int[] out, int thickness) {
        for (int i = 0; i < thickness; i++) {
            int x = face.m_123341_() - out[0] * i;
            int z = face.m_123343_() - out[1] * i;
            int top = height(level, x, z);
            for (int y = face.m_123342_(); y < top; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState state = level.m_8055_(pos);
                if (state.m_60734_().m_7325_() > MAX_BREAKABLE_RESISTANCE) return false;
            }
        }
        return true;
    }

    public boolean isBreachOpen(ServerLevel level) {
        // Outside a breach this is true only for OPEN; CLOSED gives false.
        if (access != Access.BREACH) return access == Access.OPEN;
        for (BlockPos column : breachColumns) {
            if (!level.m_7232_(column.m_123341_() >> 4, column.m_123343_() >> 4)) return false;
            // The scout uses motion-blocking terrain, so compare terrain to terrain.
            if (height(level, column.m_123341_(), column.m_123343_()) > outsideHeight + 1) return false;
        }
        return true;
    }

    /**
     * Leaves are ignored, so tree canopies do not read as walls.
     */
    private static int height(ServerLevel level, int x, int z) {
        return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    /**
     * Returns the squared horizontal distance from the block's centre.
     */
    private static double horizontal(BlockPos pos, Vec3 to) {
        double dx = pos.m_123341_() + 0.5 - to.f_82479_;
        double dz = pos.m_123343_() + 0.5 - to.f_82481_;
        return dx * dx + dz * dz;
    }

    static Vec3 direction(Vec3 from, Vec3 to) {
        Vec3 flat = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
        // Offsets with a squared length under 1.0e-4 fall back to +x, which avoids normalising a
        // zero vector.
        return flat.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
    }

    public Access getAccess() { return access; }
    @Nullable public BlockPos getEntry() { return entry; }
    public Vec3 getInward() { return inward; }
    @Nullable public BlockPos getTarget() { return target; }
    public int getThickness() { return thickness; }

    public static final int SHOTS_PER_BLOCK = 3;
}
