package com.ixtavel.recruits.entities.ai.controller.ship;

import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * An A* pathfinder for ships over a coarse top-down grid of navigable water columns.
 *
 * <p>Each cell is classified by how much room a hull has around it, and the search prefers
 * roomier water. One instance caches its cell classes, so it serves one ship and one set of
 * obstacles.</p>
 */
public final class ShipPathfinder {

    /** Deepest water column probed below the surface, in blocks. */
    public static final int MAX_DEPTH = 7;

    /** Tallest headroom probed above the surface, in blocks. */
    public static final int MAX_HEADROOM = 31;

    /**
     * Farthest distance the search may reach, in blocks. Past it the search plans toward the
     * point on the line to the goal that sits this far out.
     */
    public static final double HORIZON = 128.0;

    /** Grid cell size in blocks. */
    static final int CELL = 2;

    /** Cap on expanded nodes per search. */
    private static final int MAX_NODES = 3000;

    /** No step closer to the goal in this many expansions stops the search. */
    private static final int STAGNATION = 1500;

    /** Radius, in cells around the origin, within which a cell the hull does not fit may still be {@link #ESCAPE}. */
    private static final int ESCAPE_RADIUS = 4;

    /** Rings beyond the open ring a cell needs to be {@link #WIDE}. */
    private static final int WIDE_EXTRA = 3;

    private static final double HEURISTIC_WEIGHT = 1.3; // Weighted A*: the heuristic is inflated.

    private static final double DIAGONAL = Math.sqrt(2.0);

    /** Heuristic slack within which a clear partial end is preferred over a tight one. */
    private static final double PARTIAL_SLACK = 5.2;

    private static final int[][] NEIGHBOURS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** Offsets from a cell's centre tried in order when fitting the hull disc into the cell. */
    private static final double[][] OFFSETS = {
            {0.0, 0.0}, {0.5, 0.0}, {-0.5, 0.0}, {0.0, 0.5}, {0.0, -0.5},
            {1.0, 0.0}, {-1.0, 0.0}, {0.0, 1.0}, {0.0, -1.0},
            {0.5, 0.5}, {0.5, -0.5}, {-0.5, 0.5}, {-0.5, -0.5},
            {1.0, 0.5}, {1.0, -0.5}, {-1.0, 0.5}, {-1.0, -0.5},
            {0.5, 1.0}, {-0.5, 1.0}, {0.5, -1.0}, {-0.5, -1.0},
            {1.0, 1.0}, {1.0, -1.0}, {-1.0, 1.0}, {-1.0, -1.0}
    };

    /** The hull fits at no offset in the cell. */
    public static final byte BLOCKED = 0;

    /** The hull does not fit, but the cell is near the origin and a small disc fits at its centre. */
    public static final byte ESCAPE = 1;

    /** The hull fits, with fewer than the clear ring count of free rings around it. */
    public static final byte TIGHT = 2;

    /** At least the clear ring count of free rings. */
    public static final byte CLEAR = 3;

    /** At least the open ring count of free rings. */
    public static final byte OPEN = 4;

    /** At least the wide ring count of free rings. */
    public static final byte WIDE = 5;

    /** Extra cost of a step into a cell, per class. */
    private static final double[] EXTRA_COST = {0, 8, 3, 1, 0.3, 0};

    /** Horizontal radius {@link #ships} looks for other ships in. */
    private static final double SCAN = 64.0;

    /** Added to half a beam around ship capsules and water probes. */
    private static final double MARGIN = 0.5;

    /** Speed under which a ship counts as lying still. */
    public static final float LYING_STILL = 0.05f;

    /** Spacing of the intermediate lane points {@link #keepRight} adds along a leg. */
    private static final double LANE_STEP = 16.0;

    /** How far {@link #keepRight} looks sideways for free water. */
    private static final double LANE_LOOK = 24.0;

    /** Per-level cache of probed water columns. */
    private static final class WaterCache {

        /**
         * Weak keys let a cache go once its Level is no longer referenced elsewhere.
         */
        private static final Map<Level, WaterCache> BY_LEVEL = new WeakHashMap<>();

        /** Ticks after which the cache is cleared. */
        private static final long CLEAR_INTERVAL = 1200L;

        private final WeakReference<Level> level;

        private final Long2IntOpenHashMap columns = new Long2IntOpenHashMap();

        private long clearedAt;

        private WaterCache(Level level) {
            this.level = new WeakReference<>(level);
            // -1 marks an unset entry, so cached "no water" (0) stays distinct from "not probed".
            columns.defaultReturnValue(-1);
            clearedAt = level.m_46467_();
        }

        static WaterCache of(Level level) {
            WaterCache cache = BY_LEVEL.computeIfAbsent(level, WaterCache::new);
            long now = level.m_46467_();
            // Cleared after 1200 ticks, or when the clock reads earlier than the last clear.
            if (now - cache.clearedAt > CLEAR_INTERVAL || now < cache.clearedAt) {
                cache.columns.clear();
                cache.clearedAt = now;
            }
            return cache;
        }

        /** {@code -1} where the chunk is not loaded, {@code 0} where there is no water, else {@code depth | headroom << 3}. */
        int get(int x, int surfaceY, int z) {
            long key = BlockPos.m_121882_(x, surfaceY, z);
            int cached = this.columns.get(key);

            if (cached >= 0) {
                return cached;
            }

            Level level = this.level.get();

            if (level == null || !level.m_7232_(x >> 4, z >> 4)) {
                return -1; // Unloaded: not cached, probed again later.
            }

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, surfaceY, z);
            int depth = 0;

            // Depth stops at MAX_DEPTH so it fits the 3-bit field.
            while (depth < ShipPathfinder.MAX_DEPTH && passable(pos, true)) {
                depth++;
                pos.m_122184_(0, -1, 0);
            }

            int headroom = ShipPathfinder.MAX_HEADROOM;

            // Headroom stays full unless the MOTION_BLOCKING height rises above the block over the
            // surface. Columns without water are never measured upward.
            if (depth > 0 && level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) > surfaceY + 1) {
                headroom = 0;
                pos.m_122178_(x, surfaceY + 1, z); // Something is above the surface: measure up to it.
                while (headroom < ShipPathfinder.MAX_HEADROOM && passable(pos, false)) {
                    headroom++;
                    pos.m_122184_(0, 1, 0);
                }
            }

            // Depth never exceeds MAX_DEPTH (7), so it fits in the low 3 bits, and headroom (at
            // most 31) goes in the next 5. For example, depth 3 with headroom 31 gives 3 | 248 =
            // 251. Any water makes the value nonzero, so 0 can only mean no water.
            int value = depth == 0 ? 0 : depth | (headroom << 3);
            this.columns.put(key, value);
            return value;
        }

        private boolean passable(BlockPos pos, boolean water) {
            Level level = this.level.get();
            BlockState state = level.m_8055_(pos);
            return (!water || state.m_60819_().m_205070_(FluidTags.f_13131_))
                    && state.m_60812_(level, pos).m_83281_();
        }
    }

    /** Whether a block column takes the hull. */
    @FunctionalInterface
    private interface Columns {

        boolean fits(int x, int z);
    }

    /**
     * g is final, so a cheaper path creates a new node rather than updating this one.
     */
    private static final class Node implements Comparable<Node> {
        final int x;
        final int z;
        @Nullable
        final Node parent;
        final double g;
        double h;
        /**
         * Also set on a node replaced by a cheaper one, so its queue entry is skipped.
         */
        boolean closed;

        Node(int x, int z, @Nullable Node parent, double g, double h) {
            this.x = x;
            this.z = z;
            this.parent = parent;
            this.g = g;
            this.h = h;
        }

        @Override
        public int compareTo(Node o) {
            return Double.compare(g + h, o.g + o.h);
        }
    }

    /**
     * Other ships as capsules {@code {x0, z0, x1, z1, radius}}, with the ships they belong to at
     * the same index.
     */
    public record Obstacles(List<double[]> capsules, List<Entity> ships) {

        static final Obstacles NONE = new Obstacles(List.of(), List.of());

        /** Only the ships that are lying still. */
        public Obstacles lyingStill() {
            List<double[]> capsules = new ArrayList<>();
            List<Entity> ships = new ArrayList<>();

            for (int i = 0; i < this.ships.size(); i++) {
                if (Math.abs(SmallShipsBridge.getSpeed(this.ships.get(i))) > LYING_STILL) {
                    continue;
                }

                capsules.add(this.capsules.get(i));
                ships.add(this.ships.get(i));
            }

            // The same instance is returned when no ship was dropped.
            return ships.size() == this.ships.size() ? this : new Obstacles(capsules, ships);
        }

        /**
         * Only the ships not moving along {@code direction} at about {@code speed} or faster;
         * ships going the same way at least as fast are left out.
         */
        public Obstacles notAheadOf(Vec3 direction, float speed) {
            List<double[]> capsules = new ArrayList<>();
            List<Entity> ships = new ArrayList<>();

            for (int i = 0; i < this.ships.size(); i++) {
                Entity other = this.ships.get(i);
                Vec3 its = CaptainShipController.forward(other.m_146908_());
                double along = SmallShipsBridge.getSpeed(other)
                        * (its.f_82479_ * direction.f_82479_ + its.f_82481_ * direction.f_82481_);

                // along is the other ship's signed speed component along direction. A negative own
                // speed counts as 0, and the 0.02 slack keeps ships going just as fast out of the
                // result.
                if (along >= Math.max(0f, speed) - 0.02) {
                    continue;
                }

                capsules.add(this.capsules.get(i));
                ships.add(other);
            }

            return new Obstacles(capsules, ships);
        }

        /** Whether a point lies inside one of the capsules. */
        boolean covers(double x, double z) {
            for (double[] c : this.capsules) {
                if (capsuleDistanceSqr(c, x, z) <= c[4] * c[4]) {
                    return true;
                }
            }

            return false;
        }

        /** Whether a hull of the given half beam moving straight between two points touches one of the capsules. */
        public boolean crosses(double fromX, double fromZ, double toX, double toZ, double halfBeam) {
            // Checks steps + 1 points about one block apart, both ends included.
            int steps = Math.max(1, (int) Math.ceil(Math.hypot(toX - fromX, toZ - fromZ)));

            for (double[] c : this.capsules) {
                double reach = c[4] + halfBeam;

                for (int i = 0; i <= steps; i++) {
                    double t = (double) i / steps;

                    if (capsuleDistanceSqr(c, fromX + (toX - fromX) * t, fromZ + (toZ - fromZ) * t) <= reach * reach) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * One planned route. {@code reachedGoal} means the search closed the goal cell itself and the
     * goal was not cut back to the horizon.
     */
    public record Result(List<double[]> waypoints, boolean reachedGoal) {}

    private final Columns columns;

    private final double tight;

    private final int clearRing;

    private final int openRing;

    private final int wideRing;

    /**
     * Origin as a cell, for the ESCAPE radius.
     */
    private final int originX;

    private final int originZ;

    private final Long2ByteOpenHashMap fits = new Long2ByteOpenHashMap();

    private final Long2ByteOpenHashMap classes = new Long2ByteOpenHashMap();

    /**
     * OFFSETS index where the hull fits in a cell. An absent entry means the centre.
     */
    private final Long2ByteOpenHashMap fitAt = new Long2ByteOpenHashMap();

    private ShipPathfinder(Columns columns, ShipProfile profile, double originX, double originZ) {
        this.columns = columns;
        this.tight = profile.tightRadius();
        // Free rings, in cells, beyond the tight radius that each class needs.
        this.clearRing = Math.max(1, (int) Math.ceil((profile.clearRadius() - this.tight) / CELL));
        this.openRing = Math.max(this.clearRing, (int) Math.ceil((profile.swingRadius() - this.tight) / CELL));
        this.wideRing = this.openRing + WIDE_EXTRA;
        this.originX = cellOf(originX);
        this.originZ = cellOf(originZ);
    }

    /** A pathfinder over the ship's water, with the obstacles' capsules blocked. */
    public static ShipPathfinder of(Entity ship, ShipProfile profile, Obstacles obstacles) {
        Columns water = waterFor(ship, profile);
        Columns columns = obstacles.capsules().isEmpty() ? water
                : (x, z) -> !obstacles.covers(x + 0.5, z + 0.5) && water.fits(x, z);
        return new ShipPathfinder(columns, profile, ship.m_20185_(), ship.m_20189_());
    }

    /** Whether a disc of the given radius around the point is water the ship can sail. */
    public static boolean isOpenWater(Entity ship, ShipProfile profile, double x, double z, double radius) {
        return discFits(waterFor(ship, profile), x, z, radius);
    }

    /** Whether the water along {@code heading} takes the hull for {@code look} blocks plus half its length. */
    public static boolean isWaterAhead(Entity ship, ShipProfile profile, Vec3 heading, double look) {
        Columns water = waterFor(ship, profile);
        double half = profile.beam / 2.0 + MARGIN;
        double ahead = look + profile.length * 0.5;

        // One disc per block. For example, look 10 with a length of 8 gives 14 probes.
        for (double d = 1.0; d <= ahead; d++) {
            if (!discFits(water, ship.m_20185_() + heading.f_82479_ * d, ship.m_20189_() + heading.f_82481_ * d, half)) {
                return false;
            }
        }

        return true;
    }

    /** Whether the straight line between two points crosses only {@link #WIDE} cells. */
    public boolean isWide(double fromX, double fromZ, double toX, double toZ) {
        return isClear(fromX, fromZ, toX, toZ, WIDE);
    }

    /**
     * The ships around this one as capsules. A capsule this ship already sits in is shrunk so that
     * it does not enclose it.
     */
    public static Obstacles ships(Entity ship) {
        List<Boat> hulls = ship.m_9236_().m_6443_(Boat.class,
                ship.m_20191_().m_82377_(SCAN, 8.0, SCAN),
                candidate -> candidate != ship && candidate.m_6084_()
                        && candidate.m_20186_() > ship.m_20186_() - 1.5 && SmallShipsBridge.isShip(candidate));

        if (hulls.isEmpty()) {
            return Obstacles.NONE;
        }

        List<double[]> capsules = new ArrayList<>(hulls.size());
        List<Entity> ships = new ArrayList<>(hulls.size());

        for (Boat other : hulls) {
            CompoundTag profile = SmallShipsBridge.getProfile(other);
            // Floors of 2 blocks of length and 1 of beam keep a missing or zero size from giving a
            // degenerate capsule.
            double length = Math.max(2.0, profile.m_128457_("Length"));
            double beam = Math.max(1.0, profile.m_128457_("Beam"));
            Vec3 fwd = CaptainShipController.forward(other.m_146908_());
            double[] hull = {
                    other.m_20185_() - fwd.f_82479_ * length / 2.0, other.m_20189_() - fwd.f_82481_ * length / 2.0,
                    other.m_20185_() + fwd.f_82479_ * length / 2.0, other.m_20189_() + fwd.f_82481_ * length / 2.0,
                    beam / 2.0 + MARGIN};

            // Shrink a capsule this ship is already inside.
            double inside = Math.sqrt(capsuleDistanceSqr(hull, ship.m_20185_(), ship.m_20189_()));

            // Leaves the capsule 1 block short of this ship's position. For example, a radius of
            // 2.5 with the ship 1.2 from the spine becomes 0.2. Closer than 1 shrinks the capsule
            // to its bare spine.
            if (inside < hull[4]) {
                hull[4] = Math.max(0.0, inside - 1.0);
            }

            capsules.add(hull);
            ships.add(other);
        }

        return new Obstacles(capsules, ships);
    }

    /**
     * The first contact of two hulls keeping course and speed within {@code horizon} ticks, checked
     * every two ticks, as {@code {ticks, own closing speed, other's closing speed}}; null if they
     * stay clear or already overlap.
     */
    @Nullable
    public static double[] contact(double x, double z, float yaw, float speed,
                               double length, double beam, double ox, double oz, float oyaw,
                               float ospeed, double olength, double obeam, int horizon) {
        Vec3 u = CaptainShipController.forward(yaw);
        Vec3 w = CaptainShipController.forward(oyaw);
        // Half beams plus 0.25. For example, beams of 3 and 2 give 2.75, and a start gap under 2.5
        // counts as already overlapping.
        double clearance = beam / 2.0 + obeam / 2.0 + 0.25;

        for (int t = 0; t <= horizon; t += 2) {
            double px = x + u.f_82479_ * speed * t;
            double pz = z + u.f_82481_ * speed * t;
            double qx = ox + w.f_82479_ * ospeed * t;
            double qz = oz + w.f_82481_ * ospeed * t;
            double gap = segmentDistance(px, pz, u.f_82479_, u.f_82481_, length / 2.0,
                    qx, qz, w.f_82479_, w.f_82481_, olength / 2.0);

            if (t == 0 && gap < clearance - 0.25) {
                return null; // Already overlapping.
            }

            if (gap < clearance) {
                // Never reports 0 ticks. A first-sample gap inside the 0.25 band counts as 1.
                return approach(px, pz, u, speed, qx, qz, w, ospeed, Math.max(1, t));
            }
        }

        return null;
    }

    private static double[] approach(double px, double pz, Vec3 u, double speed,
                                     double qx, double qz, Vec3 w, double ospeed, int ticks) {
        double nx = qx - px;
        double nz = qz - pz;
        // Coincident centres would divide by zero, so the normal falls back to a near-zero length.
        double n = Math.max(1e-6, Math.hypot(nx, nz));
        nx /= n;
        nz /= n;
        return new double[] {
                ticks,
                (u.f_82479_ * nx + u.f_82481_ * nz) * speed,
                (w.f_82479_ * nx + w.f_82481_ * nz) * ospeed
        };
    }

    /**
     * Closest distance between two segments given by centre, unit direction and half-length
     * ({@code ha}, {@code hb}).
     */
    static double segmentDistance(double ax, double az, double dax, double daz, double ha,
                                          double bx, double bz, double dbx, double dbz, double hb) {
        double rx = ax - bx;
        double rz = az - bz;
        double b = dax * dbx + daz * dbz;
        double c = dax * rx + daz * rz;
        double f = dbx * rx + dbz * rz; // |da| = |db| = 1, so a = e = 1.
        double denom = 1.0 - b * b;
        // Closest-points solve for unit directions. Nearly parallel segments have no unique
        // solution, so s starts at 0.
        double s = denom > 1e-9 ? clamp((b * f - c) / denom, -ha, ha) : 0.0; // Parallel: start from the centre.
        double t = clamp(b * s + f, -hb, hb);
        s = clamp(b * t - c, -ha, ha); // The clamp moved t; recompute s for it.

        double px = ax + dax * s - (bx + dbx * t);
        double pz = az + daz * s - (bz + dbz * t);
        return Math.hypot(px, pz);
    }

    private static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Squared distance from a capsule's spine to a point. */
    private static double capsuleDistanceSqr(double[] c, double x, double z) {
        double dx = c[2] - c[0];
        double dz = c[3] - c[1];
        double lengthSqr = dx * dx + dz * dz;
        // A capsule with zero-length spine measures from its first end.
        double t = lengthSqr < 1e-6 ? 0.0
                : Math.max(0.0, Math.min(1.0, ((x - c[0]) * dx + (z - c[1]) * dz) / lengthSqr));
        double px = c[0] + dx * t - x;
        double pz = c[1] + dz * t - z;
        return px * px + pz * pz;
    }

    /**
     * Plans one leg. A goal farther than {@link #HORIZON} is replaced by the point that far along
     * the line to it. If the goal is not reached, the route ends at the best partial end found.
     */
    public Result plan(double fromX, double fromZ, double goalX, double goalZ) {
        double dx = goalX - fromX;
        double dz = goalZ - fromZ;
        double distance = Math.hypot(dx, dz);

        // For example, a goal 300 blocks east is cut to 128 blocks east. A staged leg never
        // reports reachedGoal, even if the search closes the cut goal.
        boolean staged = distance > HORIZON;

        if (staged) {
            goalX = fromX + dx / distance * HORIZON;
            goalZ = fromZ + dz / distance * HORIZON;
        }

        int gx = cellOf(goalX);
        int gz = cellOf(goalZ);
        Long2ObjectOpenHashMap<Node> nodes = new Long2ObjectOpenHashMap<>();
        PriorityQueue<Node> open = new PriorityQueue<>();
        Node start = new Node(cellOf(fromX), cellOf(fromZ), null, 0, 0);
        start.h = heuristic(start.x, start.z, gx, gz);
        nodes.put(key(start.x, start.z), start);
        open.add(start);
        Node closest = start;
        Node bestTight = null;
        Node bestClear = null;
        int expanded = 0;
        int sinceCloser = 0;
        boolean reached = false;

        while (!open.isEmpty() && expanded < MAX_NODES && sinceCloser < STAGNATION) {
            Node node = open.poll();

            // Superseded nodes stay in the queue marked closed and are dropped here when polled.
            if (node.closed) {
                continue;
            }

            node.closed = true;
            expanded++;

            // Progress is measured by h alone. STAGNATION (1500) expansions without a smaller h
            // end the search before MAX_NODES.
            if (node.h < closest.h) {
                closest = node;
                sinceCloser = 0;
            } else {
                sinceCloser++;
            }

            // Reaching the goal overrides both partial candidates, so the goal cell is used
            // whatever its class.
            if (node.x == gx && node.z == gz) {
                bestTight = node;
                bestClear = null;
                reached = true;
                break;
            }

            byte cls = classOf(node.x, node.z);
            // The start is never a partial end, so a partial route always moves. If no other node
            // qualifies, best stays null and the route is empty.
            boolean tight = cls >= TIGHT && node != start;
            boolean clear = cls >= CLEAR && node != start;

            if (tight && (bestTight == null || node.h < bestTight.h)) {
                bestTight = node;
            }

            if (clear && (bestClear == null || node.h < bestClear.h)) {
                bestClear = node;
            }

            for (int[] step : NEIGHBOURS) {
                int nx = node.x + step[0];
                int nz = node.z + step[1];
                byte to = classOf(nx, nz);

                if (to == BLOCKED) {
                    continue;
                }

                boolean diagonal = step[0] != 0 && step[1] != 0;

                // No cutting between two walls: a diagonal needs at least one open flank.
                if (diagonal && classOf(node.x + step[0], node.z) == BLOCKED
                        && classOf(node.x, node.z + step[1]) == BLOCKED) {
                    continue;
                }

                if (!stepFits(node.x, node.z, nx, nz)) {
                    continue;
                }

                // Step length times (1 + extra). For example, a diagonal into a TIGHT cell costs
                // 1.414 × 4 ≈ 5.66, and a straight step into a WIDE cell costs 1.
                double g = node.g + (diagonal ? DIAGONAL : 1.0) * (1.0 + EXTRA_COST[to]);
                long key = key(nx, nz);
                Node next = nodes.get(key);

                // Closed nodes are never reopened. A cheaper path to an open cell replaces its
                // node, because g is final.
                if (next == null || (!next.closed && g < next.g)) {
                    if (next != null) {
                        next.closed = true; // Superseded by the better node below.
                    }

                    Node better = new Node(nx, nz, node, g, heuristic(nx, nz, gx, gz));
                    nodes.put(key, better);
                    open.add(better);
                }
            }
        }

        // Prefer a clear end unless it is much farther from the goal than the tight one.
        Node best = bestTight;

        // h is in weighted cells, so 5.2 / 1.3 = 4 cells, or 8 blocks. A clear end up to that much
        // farther from the goal still wins over a tight one.
        if (bestClear != null && (best == null || bestClear.h <= best.h + PARTIAL_SLACK)) {
            best = bestClear;
        }

        boolean reachedGoal = reached && !staged;
        return new Result(best == null ? List.of() : smooth(best, fromX, fromZ), reachedGoal);
    }

    private List<double[]> smooth(Node end, double fromX, double fromZ) {
        List<Node> chain = new ArrayList<>();

        for (Node node = end; node != null; node = node.parent) {
            chain.add(node);
        }

        Collections.reverse(chain);
        List<double[]> corners = new ArrayList<>();
        byte[] narrowest = new byte[chain.size()];
        // The first segment starts at the real position, not at the start cell's point.
        double cx = fromX;
        double cz = fromZ;

        // Greedy shortcutting. From the current point, jump to the furthest later node whose
        // straight line holds the narrowest class met along the chain up to it; otherwise take the
        // next node. The start node itself is never emitted, and a one-node chain gives an empty
        // list.
        for (int at = 0; at < chain.size() - 1; ) {
            byte running = WIDE;

            for (int j = at + 1; j < chain.size(); j++) {
                running = (byte) Math.min(running, classOf(chain.get(j).x, chain.get(j).z));
                narrowest[j] = running;
            }

            int furthest = at + 1;

            for (int j = chain.size() - 1; j > at + 1; j--) {
                // Skip to the furthest node reachable in a straight line without dropping below
                // the narrowest class on the way.
                if (isClear(cx, cz, pointX(chain.get(j)), pointZ(chain.get(j)), narrowest[j])) {
                    furthest = j;
                    break;
                }
            }

            cx = pointX(chain.get(furthest));
            cz = pointZ(chain.get(furthest));
            corners.add(new double[] {cx, cz});
            at = furthest;
        }

        return corners;
    }

    /**
     * Moves the route toward the right-hand side of the water by up to {@code lane}, keeping each
     * shifted point only where the line to it stays clear. If even the plain points no longer fit,
     * the corners are returned unchanged.
     */
    public List<double[]> keepRight(double fromX, double fromZ, List<double[]> corners,
                                    double lane, boolean moveEnd) {
        if (corners.isEmpty() || lane <= 0.0) {
            return corners;
        }

        List<double[]> plain = new ArrayList<>();
        List<double[]> moved = new ArrayList<>();
        double px = fromX;
        double pz = fromZ;

        for (int i = 0; i < corners.size(); i++) {
            double[] corner = corners.get(i);
            double dx = corner[0] - px;
            double dz = corner[1] - pz;
            double length = Math.hypot(dx, dz);

            // A corner on top of the previous one gives no direction.
            if (length < 1e-6) {
                continue;
            }

            double ux = dx / length;
            double uz = dz / length;

            // Lane points sit every 16 blocks but none within 8 of the corner. For example, a
            // 40-block leg gets points at 16 and 32, and a 20-block leg gets none.
            for (double t = LANE_STEP; t <= length - LANE_STEP / 2.0; t += LANE_STEP) {
                double sx = px + ux * t;
                double sz = pz + uz * t;
                plain.add(new double[] {sx, sz});
                moved.add(onLane(sx, sz, ux, uz, lane));
            }

            // At a corner the lane follows the average of the incoming and outgoing directions.
            boolean last = i == corners.size() - 1;
            double vx = ux;
            double vz = uz;

            if (!last) {
                double[] next = corners.get(i + 1);
                double ox = next[0] - corner[0];
                double oz = next[1] - corner[1];
                double out = Math.hypot(ox, oz);

                // When the outgoing leg nearly reverses the incoming one, the summed direction is
                // close to zero. In that case the incoming direction is kept rather than
                // normalising a near-zero vector.
                if (out > 1e-6 && Math.hypot(ux + ox / out, uz + oz / out) > 0.2) {
                    vx = ux + ox / out;
                    vz = uz + oz / out;
                    double v = Math.hypot(vx, vz);
                    vx /= v;
                    vz /= v;
                }
            }

            plain.add(corner);
            moved.add(last && !moveEnd ? corner : onLane(corner[0], corner[1], vx, vz, lane));
            px = corner[0];
            pz = corner[1];
        }

        List<double[]> way = new ArrayList<>(moved.size());
        double lx = fromX;
        double lz = fromZ;

        for (int i = 0; i < moved.size(); i++) {
            double[] point = moved.get(i);

            // Identity compare: onLane always returns a new array, so only an end left unmoved
            // shares the corner object with the plain list.
            if (point != plain.get(i) && !isClear(lx, lz, point[0], point[1], TIGHT)) {
                point = plain.get(i); // The shifted point does not fit: fall back to the plain one.
            }

            // Every point must connect to the previous one through TIGHT or better. If even the
            // plain point fails, the whole shift is dropped.
            if (!isClear(lx, lz, point[0], point[1], TIGHT)) {
                return corners;
            }

            way.add(point);
            lx = point[0];
            lz = point[1];
        }

        return way;
    }

    /** Where the right lane runs past {@code (x, z)} along {@code (ux, uz)}; the point itself where the water is too narrow. */
    private double[] onLane(double x, double z, double ux, double uz, double beam) {
        // (-uz, ux) is the direction treated as right of the heading.
        double rx = -uz;
        double rz = ux;
        double right = free(x, z, rx, rz);
        double left = free(x, z, -rx, -rz);
        double width = left + right;
        double to;

        if (width >= 2.0 * beam) {
            // For example, with right = 10, left = 4 and a beam of 3: width 14 ≥ 6, so to = min(9,
            // 3 + min(3, 3.5)) = 6. That is the channel's middle (3 to the right) plus one beam,
            // kept a block off the right edge.
            to = Math.min(right - 1.0, (right - left) / 2.0 + Math.min(beam, width / 4.0));
        } else if (width >= beam + 1.0) {
            to = Math.min(right - 0.5, (right - left) / 2.0 + beam / 2.0);
        } else {
            return new double[] {x, z}; // Too narrow for a lane.
        }

        // A shift between -0.5 and 0 is dropped. A larger negative one moves the point left,
        // toward the channel's middle.
        if (to <= 0.0 && to > -0.5) {
            return new double[] {x, z};
        }

        return new double[] {x + rx * to, z + rz * to};
    }

    /** Free room sideways along {@code (dx, dz)}, in whole blocks, up to {@link #LANE_LOOK}. */
    private double free(double x, double z, double dx, double dz) {
        // Probes whole-block steps. The count is the last free distance, so 0 means even one block
        // sideways fails.
        for (double d = 1.0; d <= LANE_LOOK; d++) {
            if (!discFits(this.columns, x + dx * d, z + dz * d, this.tight)) {
                return d - 1.0;
            }
        }

        return LANE_LOOK;
    }

    /** Whether a straight line crosses no cell below {@code minClass}, probing the hull disc in tight cells. */
    private boolean isClear(double fromX, double fromZ, double toX, double toZ, byte minClass) {
        int sx = cellOf(fromX);
        int sz = cellOf(fromZ);
        double dx = toX - fromX;
        double dz = toZ - fromZ;
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dz)));

        // Samples are about one block apart, denser than the 2-block cells, so no crossed cell is
        // skipped.
        for (int i = 1; i <= steps; i++) {
            double px = fromX + dx * i / steps;
            double pz = fromZ + dz * i / steps;
            int x = cellOf(px);
            int z = cellOf(pz);

            if (x == sx && z == sz) {
                continue; // The start cell is not checked.
            }

            byte cls = classOf(x, z);

            if (cls < minClass) {
                return false;
            }

            // In tight cells the class alone does not prove the line: probe the hull disc itself.
            if (minClass >= TIGHT && cls < CLEAR && !discFits(this.columns, px, pz, this.tight)) {
                return false;
            }
        }

        return true;
    }

    /** The cached class of a cell, stored plus one so that zero means unknown. */
    private byte classOf(int cx, int cz) {
        long key = key(cx, cz);
        byte known = this.classes.get(key);

        if (known != 0) {
            return (byte) (known - 1);
        }

        byte cls = measureClass(cx, cz);
        this.classes.put(key, (byte) (cls + 1));
        return cls;
    }

    private byte measureClass(int cx, int cz) {
        if (!fitsTight(cx, cz)) {
            int ox = cx - this.originX;
            int oz = cz - this.originZ;

            // Only near the origin, so a ship stuck in tight water can still get out.
            boolean nearOrigin = ox * ox + oz * oz <= ESCAPE_RADIUS * ESCAPE_RADIUS;
            // A radius of 4 cells is 8 blocks, compared squared. An ESCAPE cell only needs a
            // 0.5-block disc at its centre.
            return nearOrigin && discFits(this.columns, centre(cx), centre(cz), 0.5) ? ESCAPE : BLOCKED;
        }

        int ring = 0;

        // Counts consecutive free rings outward. The first ring with a blocked cell ends the
        // count, and the count stops at wideRing because WIDE needs no more.
        while (ring < this.wideRing && annulusFits(cx, cz, ring + 1)) {
            ring++;
        }

        if (ring < this.clearRing) {
            return TIGHT;
        }

        if (ring < this.openRing) {
            return CLEAR;
        }

        if (ring < this.wideRing) {
            return OPEN;
        }

        return WIDE;
    }

    /** Whether the hull fits in every cell of ring {@code k} around a cell. */
    private boolean annulusFits(int cx, int cz, int k) {
        // Ring k holds the cells whose squared offset d lies in (k² - k, k² + k]. These bands are
        // consecutive, so the rings tile the plane with no gap. For example, k = 1 takes d 1..2
        // (the 8 neighbours), k = 2 takes d 4..5, and k = 3 takes d 8..10.
        int inner = (k - 1) * (k - 1) + (k - 1);
        int outer = k * k + k;

        for (int i = -k; i <= k; i++) {
            for (int j = -k; j <= k; j++) {
                int d = i * i + j * j;

                if (d > inner && d <= outer && !fitsTight(cx + i, cz + j)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Whether the hull disc fits at one of the {@link #OFFSETS} in a cell; the result and the
     * offset found are cached.
     */
    private boolean fitsTight(int cx, int cz) {
        long key = key(cx, cz);
        byte known = this.fits.get(key);

        if (known != 0) {
            // fits holds 0 for unknown, 1 for fits and 2 for blocked.
            return known == 1;
        }

        double x = centre(cx);
        double z = centre(cz);

        for (int i = 0; i < OFFSETS.length; i++) {
            if (discFits(this.columns, x + OFFSETS[i][0], z + OFFSETS[i][1], this.tight)) {
                this.fits.put(key, (byte) 1);

                // Only nonzero offsets are stored. A missing entry reads back as 0, the centre.
                if (i > 0) {
                    this.fitAt.put(key, (byte) i);
                }

                return true;
            }
        }

        this.fits.put(key, (byte) 2);
        return false;
    }

    /**
     * Whether the hull disc fits along the line between the fitting offsets of two cells, probed
     * at half-block steps. Two centred ends need no probe.
     */
    private boolean stepFits(int fromX, int fromZ, int toX, int toZ) {
        // A cell the hull does not fit in (an ESCAPE cell) is taken at its centre.
        int a = fitsTight(fromX, fromZ) ? this.fitAt.get(key(fromX, fromZ)) : 0;
        int b = fitsTight(toX, toZ) ? this.fitAt.get(key(toX, toZ)) : 0;

        if (a == 0 && b == 0) {
            return true;
        }

        double ax = centre(fromX) + OFFSETS[a][0];
        double az = centre(fromZ) + OFFSETS[a][1];
        double bx = centre(toX) + OFFSETS[b][0];
        double bz = centre(toZ) + OFFSETS[b][1];
        // Half-block probes. For example, a 2-block step gives 4 steps and probes at 0.5, 1.0 and
        // 1.5. The ends are already known to fit, so they are not probed.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(bx - ax, bz - az) * 2));

        for (int i = 1; i < steps; i++) {
            double t = (double) i / steps;

            if (!discFits(this.columns, ax + (bx - ax) * t, az + (bz - az) * t, this.tight)) {
                return false;
            }
        }

        return true;
    }

    private double pointX(Node node) {
        return centre(node.x) + OFFSETS[offsetOf(node)][0];
    }

    private double pointZ(Node node) {
        return centre(node.z) + OFFSETS[offsetOf(node)][1];
    }

    /** The index into {@link #OFFSETS} used by {@link #pointX} and {@link #pointZ}: the cached fitting offset, else the centre. */
    private int offsetOf(Node node) {
        if (!fitsTight(node.x, node.z)) {
            return 0; // ESCAPE cell: the centre is all there is.
        }

        return this.fitAt.get(key(node.x, node.z));
    }

    private static boolean discFits(Columns columns, double x, double z, double radius) {
        double radiusSqr = radius * radius;
        int minX = (int) Math.floor(x - radius);
        int maxX = (int) Math.floor(x + radius);
        int minZ = (int) Math.floor(z - radius);
        int maxZ = (int) Math.floor(z + radius);

        for (int bx = minX; bx <= maxX; bx++) {
            // Nearest point of block (bx, bz) to the disc centre. The strict compare below ignores
            // a block that only touches the rim. For example, at x = 0.5 with radius 0.5, block 1
            // sits exactly at 0.5 and is not tested.
            double nx = Math.max(bx, Math.min(x, bx + 1.0)) - x;

            for (int bz = minZ; bz <= maxZ; bz++) {
                double nz = Math.max(bz, Math.min(z, bz + 1.0)) - z;

                if (nx * nx + nz * nz < radiusSqr && !columns.fits(bx, bz)) {
                    return false;
                }
            }
        }

        return true;
    }

    private static double heuristic(int x, int z, int gx, int gz) {
        int dx = Math.abs(gx - x);
        int dz = Math.abs(gz - z);
        // Octile distance in cells, scaled by 1.3. For example, dx = 3 and dz = 1 give (3 + 0.414)
        // × 1.3 ≈ 4.44. The inflation trades the guarantee of a shortest route for fewer
        // expansions.
        return (Math.max(dx, dz) + (DIAGONAL - 1.0) * Math.min(dx, dz)) * HEURISTIC_WEIGHT;
    }

    static int cellOf(double coordinate) {
        // Floors toward negative infinity, so -0.5 falls in cell -1, not 0.
        return (int) Math.floor(coordinate / CELL);
    }

    static double centre(int cell) {
        // For example, cell 3 gives 7.0 and cell -1 gives -1.0.
        return cell * CELL + CELL / 2.0;
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32; the mask stops a negative z from
        // sign-extending over x. For example, key(1, -1) is 0x00000001FFFFFFFF, which differs from
        // key(0, -1).
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    /** The block columns deep enough and with enough headroom for the ship, at its water surface. */
    private static Columns waterFor(Entity ship, ShipProfile profile) {
        Level level = ship.m_9236_();
        WaterCache cache = WaterCache.of(level);
        int surfaceY = surfaceY(level, ship.m_20185_(), ship.m_20186_(), ship.m_20189_());
        int depth = profile.requiredDepth;
        // Capped at MAX_HEADROOM so that a column probed as fully open can meet it.
        int headroom = Math.min(MAX_HEADROOM, (int) Math.ceil(profile.airDraft));
        return (x, z) -> {
            int column = cache.get(x, surfaceY, z);
            // The low 3 bits are depth and the rest is headroom, as packed in WaterCache.get. An
            // unloaded column (-1) never fits.
            return column >= 0 && (column & 7) >= depth && (column >> 3) >= headroom;
        };
    }

    /**
     * The Y of the top water block from one above the position down to three below it, or the
     * position's own block Y if there is none.
     */
    public static int surfaceY(Level level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int top = (int) Math.floor(y) + 1;

        // Five levels, from one above the block Y down to three below. The surface is water with
        // no water directly above it.
        for (int by = top; by >= top - 4; by--) {
            if (level.m_6425_(pos.m_122178_(bx, by, bz)).m_205070_(FluidTags.f_13131_)
                    && !level.m_6425_(pos.m_122178_(bx, by + 1, bz)).m_205070_(FluidTags.f_13131_)) {
                return by;
            }
        }

        return (int) Math.floor(y);
    }
}
