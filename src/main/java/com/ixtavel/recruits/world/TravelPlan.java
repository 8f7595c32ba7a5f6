package com.ixtavel.recruits.world;

import com.ixtavel.recruits.RecruitEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Where a travelling group heads: a followed player or companion, or a list of points, optionally
 * along a sea way. The sea-ride progress is not saved and is rebuilt from the group's position.
 */
public class TravelPlan {

    /**
     * In game ticks: 1200 ticks is one minute at 20 ticks per second.
     */
    public static final long TARGET_GRACE = 1200L;
    /**
     * Marks the target as present. A real game time is never negative, so this cannot clash with a
     * stored start time.
     */
    private static final long TARGET_PRESENT = -1L;

    //* the player or companion being followed; null for points */
    @Nullable public UUID targetPlayer;
    @Nullable public UUID targetCompanion;
    public boolean targetLost;
    private long targetGoneSince = TARGET_PRESENT;
    public final List<BlockPos> points = new ArrayList<>();
    public int index;
    public boolean water;

    //* route mode fields */
    public boolean route;
    public boolean cycle;
    public boolean returning;
    //* seconds to hold at each point; missing entries mean none */
    public final List<Integer> waits = new ArrayList<>();
    public boolean waiting;
    public long waitUntil;
    //* the way the group swims */
    @Nullable
    public SeaRoute sea;

    /** signature of the way this plan was given */
    public long waySignature;
    /** the destination the way was asked for */
    @Nullable
    public BlockPos wayEnd;

    /** the way can be cut short where its scouted end was uncertain */
    public boolean mayTurnBack;
    public boolean turnedBack;

    /** game time of the last way request; transient, a loaded plan answers once right away */
    public transient long wayAskedAt = Long.MIN_VALUE / 2;

    /** index of a leg whose scouted end turned out uncertain, waiting to turn back */
    private transient int blockedLeg = -1;
    /** waypoint ride progress — transient and relative to the way's own geometry */
    private transient int seaLeg = Integer.MIN_VALUE;
    private transient int seaCorner;

    public static TravelPlan toPlayer(UUID player, @Nullable BlockPos fallback) {
        TravelPlan plan = new TravelPlan();
        plan.targetPlayer = player;
        if (fallback != null) plan.points.add(fallback.immutable());
        return plan;
    }

    public static TravelPlan toCompanion(UUID companion, @Nullable BlockPos fallback) {
        TravelPlan plan = new TravelPlan();
        plan.targetCompanion = companion;
        if (fallback != null) plan.points.add(fallback.immutable());
        return plan;
    }

    public static TravelPlan toPoint(BlockPos point) {
        TravelPlan plan = new TravelPlan();
        plan.points.add(point.immutable());
        return plan;
    }

    /**
     * Where the group presently is heading. Null while waiting for a target that has
     * left this dimension, or once every point has been reached.
     */
    @Nullable
    public Vec3 resolve(MinecraftServer server, ResourceKey<Level> dimension, long gameTime) {
        if (targetPlayer != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(targetPlayer);
            if (player != null && player.isAlive() && player.level().dimension().equals(dimension)) {
                targetGoneSince = TARGET_PRESENT;
                return player.position();
            }

            // The first absent tick starts the grace clock. If the player leaves at 5000, resolve
            // returns null until 6200.
            if (targetGoneSince == TARGET_PRESENT) targetGoneSince = gameTime;
            if (gameTime - targetGoneSince < TARGET_GRACE) return null;

            // Gone too long: let go of the player and fall back to the points.
            targetPlayer = null;
            targetLost = true;
        }

        // A companion gets no grace. It is dropped as soon as it has neither a live entity nor a
        // stored record in this dimension.
        if (targetCompanion != null) {
            Vec3 companion = companionPosition(server, dimension);
            if (companion != null) return companion;

            targetCompanion = null;
            targetLost = true;
        }

        BlockPos point = currentPoint();
        return point == null ? null : Vec3.atCenterOf(point);
    }

    /**
     * The next corner of the current sea leg not yet reached, the destination once the
     * leg is done, or null when the leg's scouted part ends here.
     */
    @Nullable
    public Vec3 seaStop(double x, double z, Vec3 destination) {
        // Cleared on every call, so shouldTurnBack only reflects the latest seaStop.
        blockedLeg = -1;
        if (sea == null) return destination; // land travel

        boolean back = (route && !cycle && returning) || turnedBack;
        // Legs join consecutive points. On a cycle, the leg leading into the current point wraps
        // around: index 0 with 4 points rides leg 3. Math.max guards floorMod against an empty
        // list.
        int leg = turnedBack || followsTarget() ? 0
                : !route ? index
                : cycle ? Math.floorMod(index - 1, Math.max(1, points.size()))
                : back ? index : index - 1;
        // For example, index 0 on a forward route gives leg -1, which goes straight to the
        // destination.
        if (leg < 0 || leg >= sea.legs()) return destination;

        int[] way = sea.leg(leg);
        int corners = way.length / 2;
        // on a new leg or direction, resume from the corner nearest the current position
        int key = back ? -leg - 1 : leg;
        if (seaLeg != key) {
            seaLeg = key;
            seaCorner = nearestCorner(way, back, x, z);
        }
        while (seaCorner < corners) {
            // Backward rides read corners from the end: with 4 corners, step 0 is corner 3.
            int at = (back ? corners - 1 - seaCorner : seaCorner) * 2;
            double cx = way[at] + 0.5;
            double cz = way[at + 1] + 0.5;
            // skip corners already reached
            if (Math.abs(cx - x) > 1 || Math.abs(cz - z) > 1) return new Vec3(cx, destination.y, cz);
            seaCorner++;
        }
        // the leg's end was not scouted: stop here
        if (sea.isPartial(leg) && !back) {
            blockedLeg = leg;
            return null;
        }
        return destination;
    }

    public void setWay(@Nullable SeaRoute way) {
        sea = way;
        // Forces the next seaStop to pick its corner again from the group's position.
        seaLeg = Integer.MIN_VALUE;
    }

    /** the group stopped at the end of a partial leg and may turn back there */
    public boolean shouldTurnBack() {
        // Routes turn back only on ungenerated legs. Point and target travel turn back at most
        // once, and only when mayTurnBack is set.
        return blockedLeg >= 0 && sea != null && (route ? sea.isUngenerated(blockedLeg) : mayTurnBack && !turnedBack);
    }

    /**
     * Cut the way short at the blocked leg. A route goes back the way it came,
     * a target hunt gives up and heads for the leg's start as an ordinary point.
     */
    public void turnBack() {
        int leg = blockedLeg;
        blockedLeg = -1;
        seaLeg = Integer.MIN_VALUE;
        if (route) {
            // Index moves to the blocked leg's start point, and the route becomes there-and-back
            // heading home. Math.max keeps index 0 from becoming -1.
            int from = cycle ? Math.floorMod(index - 1, Math.max(1, points.size())) : index - 1;
            cycle = false;
            returning = true;
            index = Math.max(0, from);
            return;
        }
        turnedBack = true;
        // Without a sea way the array is empty, so no point is added below.
        int[] way = sea == null ? new int[0] : sea.leg(leg);
        if (followsTarget()) {
            targetPlayer = null;
            targetCompanion = null;
            targetLost = true;
            // The way stores x,z pairs only, so the new point sits at y 0.
            if (points.isEmpty() && way.length >= 2) points.add(new BlockPos(way[0], 0, way[1]));
        } else if (way.length >= 2) {
            // point travel: head for the leg's start instead
            points.clear();
            points.add(new BlockPos(way[0], 0, way[1]));
            index = 0;
        }
    }

    /**
     * Index of the corner to ride to next: the end of the segment nearest (x, z),
     * or its start when (x, z) lies before that segment.
     */
    private static int nearestCorner(int[] way, boolean back, double x, double z) {
        // Projects (x, z) onto each segment, clamped to its ends. For the segment (0,0)-(10,0),
        // the position (4,2) gives along 0.4, so the result is the segment's end. The position
        // (-3,1) gives -0.3, so the result is its start. Ties keep the earlier segment, a
        // zero-length segment counts as its start, and fewer than two corners return 0.
        int corners = way.length / 2;
        int best = 0;
        double bestSqr = Double.MAX_VALUE;
        for (int i = 0; i + 1 < corners; i++) {
            int startAt = (back ? corners - 1 - i : i) * 2;
            int endAt = (back ? corners - 2 - i : i + 1) * 2;
            double dx = way[endAt] - way[startAt];
            double dz = way[endAt + 1] - way[startAt + 1];
            double lengthSqr = dx * dx + dz * dz;
            double along = lengthSqr < 1e-6 ? 0 : ((x - way[startAt]) * dx + (z - way[startAt + 1]) * dz) / lengthSqr;
            double clamped = Math.max(0, Math.min(1, along));
            double px = way[startAt] + dx * clamped - x;
            double pz = way[startAt + 1] + dz * clamped - z;
            double sqr = px * px + pz * pz;
            if (sqr < bestSqr) {
                bestSqr = sqr;
                best = along <= 0 ? i : i + 1;
            }
        }
        return best;
    }

    @Nullable
    private Vec3 companionPosition(MinecraftServer server, ResourceKey<Level> dimension) {
        ServerLevel level = server.getLevel(dimension);
        Entity entity = level == null ? null : level.getEntity(targetCompanion);
        if (entity != null && entity.isAlive()) return entity.position();

        // Not loaded: fall back to the record's stored position.
        RecruitsCompanionManager companions = RecruitEvents.recruitsCompanionManager;
        CompanionRecord record = companions == null ? null : companions.get(targetCompanion);
        // The stored position counts only when the record is in the asked dimension.
        if (record != null && record.dimension.equals(dimension.location()))
            return Vec3.atCenterOf(record.pos);

        return null;
    }

    public boolean followsPlayer() {
        return targetPlayer != null;
    }

    public boolean followsTarget() {
        return targetPlayer != null || targetCompanion != null;
    }

    public boolean isWaitingForTarget() {
        return targetPlayer != null && targetGoneSince != TARGET_PRESENT;
    }

    @Nullable
    public BlockPos currentPoint() {
        return index >= 0 && index < points.size() ? points.get(index) : null;
    }

    /** the dwell time set for the current point, in seconds */
    public int currentWaitSeconds() {
        // Negative waits count as none.
        return index >= 0 && index < waits.size() ? Math.max(0, waits.get(index)) : 0;
    }

    /** Move on to the next point of a route, obeying cycle/there-and-back. */
    public void advanceRoute() {
        if (points.isEmpty()) return;
        boolean last = index >= points.size() - 1;

        if (cycle) {
            index = last ? 0 : index + 1;
        } else if (returning) {
            if (index <= 0) {
                returning = false;
                index = Math.min(1, points.size() - 1);
            } else index--;
        } else if (last) {
            returning = true;
            index = Math.max(0, index - 1);
        } else {
            index++;
        }
    }

    /**
     * Move on to the next point of a plain point travel.
     *
     * @return false once the last point is reached
     */
    public boolean nextPoint() {
        // On false the index stays on the last point.
        if (index + 1 >= points.size()) return false;
        index++;
        return true;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (targetPlayer != null) tag.putUUID("TargetPlayer", targetPlayer);
        if (targetCompanion != null) tag.putUUID("TargetCompanion", targetCompanion);
        tag.putBoolean("TargetLost", targetLost);
        tag.putLong("TargetGoneSince", targetGoneSince);

        long[] packed = new long[points.size()];
        for (int i = 0; i < packed.length; i++) packed[i] = points.get(i).asLong();
        tag.putLongArray("Points", packed);

        tag.putInt("Index", index);
        tag.putBoolean("Water", water);
        // Only point travel saves WaySignature. A loaded route always reads it back as 0.
        if (!route && sea != null) {
            tag.put("Sea", sea.save());
            tag.putLong("WaySignature", waySignature);
        }
        if (!route) {
            if (wayEnd != null) tag.putLong("WayEnd", wayEnd.asLong());
            tag.putBoolean("MayTurnBack", mayTurnBack);
            tag.putBoolean("TurnedBack", turnedBack);
        }
        if (route) {
            tag.putBoolean("Route", true);
            tag.putBoolean("Cycle", cycle);
            tag.putBoolean("Returning", returning);
            tag.putIntArray("Waits", waits);
            tag.putBoolean("Waiting", waiting);
            tag.putLong("WaitUntil", waitUntil);
            if (sea != null) tag.put("Sea", sea.save());
        }
        return tag;
    }

    public static TravelPlan load(CompoundTag tag) {
        TravelPlan plan = new TravelPlan();
        if (tag.hasUUID("TargetPlayer")) plan.targetPlayer = tag.getUUID("TargetPlayer");
        if (tag.hasUUID("TargetCompanion")) plan.targetCompanion = tag.getUUID("TargetCompanion");
        plan.targetLost = tag.getBoolean("TargetLost");
        // A tag without this key loads as a present target.
        plan.targetGoneSince = tag.contains("TargetGoneSince") ? tag.getLong("TargetGoneSince") : TARGET_PRESENT;

        for (long packed : tag.getLongArray("Points")) plan.points.add(BlockPos.of(packed));

        plan.index = tag.getInt("Index");
        plan.water = tag.getBoolean("Water");
        plan.route = tag.getBoolean("Route");
        plan.cycle = tag.getBoolean("Cycle");
        plan.returning = tag.getBoolean("Returning");
        for (int wait : tag.getIntArray("Waits")) plan.waits.add(wait);
        plan.waiting = tag.getBoolean("Waiting");
        plan.waitUntil = tag.getLong("WaitUntil");
        if (tag.contains("Sea", Tag.TAG_COMPOUND)) plan.sea = SeaRoute.load(tag.getCompound("Sea"));
        plan.waySignature = tag.getLong("WaySignature");
        if (tag.contains("WayEnd")) plan.wayEnd = BlockPos.of(tag.getLong("WayEnd"));
        plan.mayTurnBack = tag.getBoolean("MayTurnBack");
        plan.turnedBack = tag.getBoolean("TurnedBack");
        return plan;
    }
}
