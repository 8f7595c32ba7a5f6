package com.ixtavel.recruits.entities.ai.controller.ship;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CaptainEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.commander.claim.ClaimScout;
import com.ixtavel.recruits.governor.ClaimHarbour;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.SeaRoute;
import com.ixtavel.recruits.world.SimulatedTravelManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Team;

/**
 * A claim mission for a ship captain. {@code DEFEND} keeps station off a claim of our faction or of
 * an ally, {@code SIEGE} blockades a claim of a faction we are at war with. The captain first sails a
 * planned sea way to the claim, then cycles through sea spots near it.
 *
 * If hand-over is allowed, during a siege the soldiers aboard go ashore to a commander of our team
 * who is besieging the claim, and come back aboard when there is no such commander any more. On a
 * defend mission they go ashore to the claim's governor or a defending commander while the claim is
 * under siege and outnumbered, and come back aboard once the siege is over.
 *
 * A mission that is impossible or over ends with a message to the owner.
 */
public final class CaptainMission {

    public enum Type {NONE, DEFEND, SIEGE}

    private static final int SPOTS = 4;
    private static final double SPACING = 32; // distance between sea spots
    private static final double REACHED = 24;
    private static final int SCAN_INTERVAL = 600;   // re-scan for sea spots near the claim
    private static final int COUNT_INTERVAL = 100;  // re-count attackers and defenders on the claim
    private static final double BESIEGER_RANGE = 160;
    /** How many chunks around the claim are searched for water. */
    public static final int MAX_CHUNKS = 3;
    /** Ticks between requests for a sea way. */
    private static final int WAY_RETRY = 1200;
    /** Distance at which a waypoint counts as reached. */
    private static final double CORNER_REACHED = 20;
    private final CaptainEntity captain;
    private final List<BlockPos> spots = new ArrayList<>();
    private Type type = Type.NONE;
    @Nullable
    private UUID claimId;
    private CommanderRisk risk = CommanderRisk.NORMAL;
    private boolean handed;
    private int spotIndex;
    private int nextScan;
    private int nextCount;
    private boolean outnumbered;
    /** Whether soldiers may be handed over ashore - synced so the screen shows the choice. */
    private boolean handOver;
    @Nullable
    private int[] way;
    private int wayIndex;
    private long waySignature;
    private int nextWayRequest;
    private boolean wayWanted;
    private int wayY;
    /** Set while {@link #start} changes the captain's follow state. */
    private boolean internal;

    public CaptainMission(CaptainEntity captain) {
        this.captain = captain;
    }

    public Type getType() {
        return type;
    }

    public boolean isActive() {
        return type != Type.NONE;
    }

    public boolean isInternal() {
        return internal;
    }

    /** Assigns the mission, validating the claim now - refusal comes with the reason. */
    public void start(Type type, RecruitsClaim claim, @Nullable Player player) {
        var name = captain.getName().getString();
        var rule = refusal(type, claim);
        if (rule != null) {
            tell(player, Component.translatableWithFallback("chat.recruits.text.captain_mission_refused", "%s: I cannot do that: %s.", name,
                    Component.translatableWithFallback("chat.recruits.text.captain_mission_rule_" + rule, ruleFallback(rule), MAX_CHUNKS)));
            return;
        }
        this.type = type;
        this.claimId = claim.getUUID();
        this.handed = false;
        spots.clear();
        spotIndex = 0;
        nextScan = 0;
        nextCount = 0;
        forgetWay();
        var state = captain.getLeaderState();
        // Anything but idle or stopped is stopped for the mission.
        if (state != AbstractLeaderEntity.State.IDLE && state != AbstractLeaderEntity.State.STOPPED)
            captain.setPatrolState(AbstractLeaderEntity.State.STOPPED);
        // Marked internal so the follow-state change is known to come from the mission.
        internal = true;
        // The internal flag is raised only for this call, so listeners of the follow state can
        // tell it comes from the mission.
        captain.setFollowState(0);
        internal = false;
        apply();
        tell(player, type == Type.SIEGE
                ? Component.translatableWithFallback("chat.recruits.text.captain_mission_siege", "%s: We blockade %s from the sea.", name, claim.getName())
                : Component.translatableWithFallback("chat.recruits.text.captain_mission_defend", "%s: We defend %s from the water.", name, claim.getName()));
    }

    /** The reason the mission cannot be taken, or null; on success the sea spots are filled. */
    @Nullable
    private String refusal(Type type, RecruitsClaim claim) {
        // Outside a server level the refusal reason is the generic claim reason.
        if (!(captain.level() instanceof ServerLevel level)) return "claim";
        if (!captain.isSteeringShip()) return "ship"; // no mission for a captain on land
        var captainTeam = captain.getTeam();
        if (claim.isRemoved || claim.isAdmin || claim.getOwnerFaction() == null || captainTeam == null)
            return "claim";
        if (type == Type.DEFEND && !ClaimScout.mayDefend(captainTeam, claim))
            return "defend";
        if (type == Type.SIEGE && !atWar(captainTeam, claim))
            return "war";
        var sea = ClaimHarbour.seaNear(level, claim, MAX_CHUNKS, SPOTS, SPACING);
        // Empty spots only refuse the mission when the search was complete. An incomplete search
        // is left to the rescan in tick.
        if (sea.spots().isEmpty() && sea.complete()) return "water";
        spots.clear();
        spots.addAll(sea.spots());
        return null;
    }

    /** English fallback text for a refusal or end reason. */
    private static String ruleFallback(String rule) {
        return switch (rule) {
            case "ship" -> "I need a ship for that";
            case "defend" -> "it is not a claim of my faction or of an ally";
            case "war" -> "we are not at war with this faction";
            case "water" -> "there is no water within %s chunks of the claim";
            case "sea" -> "no way over water leads to the claim";
            case "ungenerated" -> "the world is not generated up to the claim";
            default -> "this claim cannot be chosen";
        };
    }

    private boolean atWar(Team team, RecruitsClaim claim) {
        var ownerFaction = claim.getOwnerFactionStringID();
        // A faction is never at war with itself, and without a diplomacy manager no war is
        // assumed.
        if (team.getName().equals(ownerFaction) || FactionEvents.recruitsDiplomacyManager == null) return false;
        return FactionEvents.recruitsDiplomacyManager.getRelation(team.getName(), ownerFaction)
                == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }

    /** Ends the mission without a message. */
    public void stop() {
        // Returning early here makes a second stop or end a no-op.
        if (type == Type.NONE) return;
        type = Type.NONE;
        claimId = null;
        spots.clear();
        forgetWay();
        // The crew goes back aboard.
        if (handed) captain.shipController.recallHandedOver();
        handed = false;
        captain.shipController.setMissionPoint(null);
        apply();
    }

    public void setRisk(CommanderRisk risk) {
        this.risk = risk;
        apply();
    }

    public void setHandOver(boolean handOver) {
        this.handOver = handOver;
        apply();
    }

    /** Sets the ship controller's damage threshold for the chosen risk and syncs the mission. */
    private void apply() {
        var ship = captain.shipController;
        // A higher threshold means the ship gives up at less damage. Without a mission the
        // threshold is 0.33 whatever risk is chosen.
        ship.setSeriousDamage(type == Type.NONE ? 0.33f : switch (risk) {
            case CAUTIOUS -> 0.5f;
            case NORMAL -> 0.33f;
            case RISKY -> 0.2f;
        }); // what the player chose
        captain.syncMission(type.ordinal(), claimId, risk.ordinal(), handOver);
    }

    /** One mission tick. */
    public void tick() {
        if (type == Type.NONE || !(captain.level() instanceof ServerLevel level) || ClaimEvents.recruitsClaimManager == null) return;
        // Off the helm the mission waits.
        if (!captain.isSteeringShip()) return;
        var claim = claimId == null ? null : ClaimEvents.recruitsClaimManager.getClaim(claimId);
        var name = captain.getName().getString();
        var team = captain.getTeam();
        if (claim == null || claim.isRemoved || team == null) {
            end("claim");
            return;
        }
        if (type == Type.SIEGE) {
            if (team.getName().equals(claim.getOwnerFactionStringID())) {
                // The claim is ours now - no blockade of our own: we hold it.
                tell(Component.translatableWithFallback("chat.recruits.text.captain_mission_taken",
                        "%s: %s is ours - we stay and defend it.", name, claim.getName()));
                if (handed) captain.shipController.recallHandedOver();
                handed = false; // nothing left to besiege
                // The tick goes on as a DEFEND mission from here, so the defend checks below apply
                // at once.
                type = Type.DEFEND;
                apply();
            } else if (!atWar(team, claim)) {
                end("war");
                return;
            }
        } else if (!ClaimScout.mayDefend(team, claim)) {
            end("defend");
            return;
        }
        var now = captain.tickCount;
        var bend = followWay(level, claim, now);
        // While a waypoint is being steered to, hand-over is still decided each tick, but the sea
        // spots are not used.
        if (bend != null) {
            captain.shipController.setMissionPoint(bend);
            handOverTick(level, claim, team);
            return;
        }
        // nextScan is set before scanning, so an incomplete empty scan is repeated every
        // SCAN_INTERVAL ticks and not every tick.
        if (spots.isEmpty() && now >= nextScan) {
            nextScan = now + SCAN_INTERVAL;
            var sea = ClaimHarbour.seaNear(level, claim, MAX_CHUNKS, SPOTS, SPACING);
            if (sea.spots().isEmpty() && sea.complete()) {
                end("water");
                return;
            }
            spots.addAll(sea.spots());
        }
        captain.shipController.setMissionPoint(nextSpot(level, claim));
        handOverTick(level, claim, team);
    }

    /**
     * How close to the claim's centre the sea way may end: the farthest claimed chunk plus the
     * water search reach, in blocks.
     */
    private static int goalReach(RecruitsClaim claim) {
        var center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        int reach = 0;
        for (var chunk : claim.getClaimedChunks())
            reach = Math.max(reach, Math.max(Math.abs(chunk.x - center.x), Math.abs(chunk.z - center.z)));
        // The reach is counted in chunks as the largest of the x and z offsets from the centre
        // chunk. For example, chunks up to 2 away give (2 + 3) * 16 + 8 = 88 blocks, so no way is
        // planned within 120 blocks.
        return (reach + MAX_CHUNKS) * 16 + 8;
    }

    private static BlockPos middle(RecruitsClaim claim) {
        var center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        return new BlockPos(center.getMiddleBlockX(), 64, center.getMiddleBlockZ());
    }

    /**
     * Follows the sea way to the claim one waypoint at a time, skipping ahead when the next waypoint
     * is closer than the current one. Returns the waypoint to steer to, the ship's own position while
     * a way is awaited, or null when the claim is near or the way is done.
     */
    @Nullable
    private BlockPos followWay(ServerLevel level, RecruitsClaim claim, int now) {
        var ship = captain.getVehicle();
        if (ship == null) return null;
        var goal = middle(claim);
        double distance = Math.hypot(ship.getX() - goal.getX(), ship.getZ() - goal.getZ());
        var reach = goalReach(claim);
        if (way == null) {
            // Within goalReach plus 32 blocks of the claim's middle the captain sails the sea
            // spots directly and never asks for a way.
            if (distance <= reach + 32) return null; // close enough: no way needed
            if (now >= nextWayRequest) requestWay(level, claim, ship);
            // Hold position until the way arrives.
            return ship.blockPosition();
        }
        // The way is a flat array of x/z pairs, so it holds length / 2 waypoints and waypoint i
        // sits at indices 2i and 2i + 1.
        while (wayIndex < way.length / 2) {
            double here = Math.hypot(ship.getX() - way[wayIndex * 2], ship.getZ() - way[wayIndex * 2 + 1]);
            double ahead = wayIndex + 1 < way.length / 2
                    ? Math.hypot(ship.getX() - way[(wayIndex + 1) * 2], ship.getZ() - way[(wayIndex + 1) * 2 + 1]) : Double.MAX_VALUE;
            // A waypoint is passed once the ship is within CORNER_REACHED of it, or once the next
            // waypoint is already closer. This keeps a ship that drifted past a corner from
            // turning back to it. The last waypoint has no next one (ahead is MAX_VALUE), so it is
            // only passed by coming within 20 blocks.
            if (!(here <= CORNER_REACHED) && !(ahead < here)) break;
            wayIndex++;
        }
        if (wayIndex >= way.length / 2) return null;
        return new BlockPos(way[wayIndex * 2], ship.getBlockY(), way[wayIndex * 2 + 1]);
    }

    /**
     * Asks the travel manager to plan a sea way to the claim; the answer comes back through
     * {@link #onWay}. Asked again after {@link #WAY_RETRY} ticks while no way is known.
     */
    private void requestWay(ServerLevel level, RecruitsClaim claim, Entity ship) {
        var manager = SimulatedTravelManager.get();
        var profile = captain.shipController.getProfile();
        // The next request time is set before the null checks, so a missing manager or profile is
        // retried every WAY_RETRY ticks and not every tick.
        nextWayRequest = captain.tickCount + WAY_RETRY;
        if (manager == null || profile == null) return;
        // Mixing in tickCount gives each request its own signature, so onWay can tell an answer to
        // an older request from the newest one.
        long signature = (long) claim.getUUID().hashCode() * 31 + ship.getId() + captain.tickCount;
        waySignature = signature;
        wayWanted = true;
        var requested = signature;
        // The deck height handed to the planner is one block above the water surface under the
        // ship.
        int deck = ShipPathfinder.surfaceY(level, ship.getX(), ship.getY(), ship.getZ()) + 1;
        var goal = middle(claim);
        // This id differs from the captain's own UUID in the high bits and is the same for every
        // request this captain makes.
        var us = new UUID(captain.getUUID().getMostSignificantBits() ^ 0x6d697373696f6eL, captain.getUUID().getLeastSignificantBits());
        manager.planSeaWay(level, us, ship.blockPosition(), goal, goalReach(claim), signature,
                profile.requiredDepth, profile.tightRadius(), deck, route -> onWay(route, requested));
    }

    /** A planned way came back - only the answer to the newest request is taken. */
    private void onWay(SeaRoute route, long signature) {
        // Answers that arrive after stop, after forgetWay or after a newer request are dropped.
        // This is why wayWanted and the signature must be set before planSeaWay is called.
        if (!wayWanted || signature != waySignature || type == Type.NONE) return;
        wayWanted = false;
        // wayWanted is already false and nextWayRequest lies in the future, so an empty answer
        // leads to a new request once WAY_RETRY ticks have passed.
        if (route.legs() < 1 || route.leg(0).length < 2) return; // no way this time: asked again later
        // A partial leg ends the mission rather than sailing part of the way. An ungenerated world
        // is reported separately from a claim that water does not reach.
        if (route.isPartial(0)) { // the way does not reach the claim
            end(route.isUngenerated(0) ? "ungenerated" : "sea");
            return;
        }
        this.way = route.leg(0);
        wayIndex = 0;
        // The height is fixed when the way arrives and is used for every target reported by
        // travelTarget.
        wayY = captain.getBlockY();
    }

    /** The end of the sea way being followed, or null when none is. */
    @Nullable
    public BlockPos travelTarget() {
        if (type == Type.NONE || way == null || wayIndex >= way.length / 2) return null;
        return new BlockPos(way[way.length - 2], wayY, way[way.length - 1]);
    }

    /** The rest of the way as x/z pairs, starting with the given position. */
    @Nullable
    public int[] wayLeft(double startX, double startZ) {
        if (travelTarget() == null) return null;
        // The result holds one start pair plus the remaining pairs. For example, 5 waypoints (10
        // ints) with wayIndex 2 give 6 + 2 = 8 ints.
        var result = new int[(way.length - wayIndex * 2) + 2];
        result[0] = (int) Math.floor(startX);
        result[1] = (int) Math.floor(startZ);
        System.arraycopy(way, wayIndex * 2, result, 2, way.length - wayIndex * 2);
        return result;
    }

    private void forgetWay() {
        way = null;
        wayIndex = 0;
        wayWanted = false;
        nextWayRequest = 0;
    }

    private BlockPos nextSpot(ServerLevel level, RecruitsClaim claim) {
        if (spots.isEmpty()) { // no sea spot (yet): steer to the claim's centre, rescan later
            var center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
            return new BlockPos(center.getMiddleBlockX(), captain.getBlockY(), center.getMiddleBlockZ());
        }
        // The spot list can be refilled with fewer spots, so the index is brought back into range
        // first.
        if (spotIndex >= spots.size()) spotIndex = 0;
        var spot = spots.get(spotIndex);
        var ship = captain.getVehicle();
        if (ship != null) {
            // Distance is measured to the centre of the spot's block. At most one spot is advanced
            // per tick.
            double dist = Math.hypot(ship.getX() - spot.getX() - 0.5, ship.getZ() - spot.getZ() - 0.5);
            if (dist <= REACHED) {
                spotIndex = (spotIndex + 1) % spots.size();
                spot = spots.get(spotIndex);
            }
        }
        return spot;
    }

    /**
     * Decides about handing the soldiers aboard over ashore: during a SIEGE to a commander of our
     * team who is besieging the claim, otherwise to a defender of the claim while it is under siege
     * and outnumbered.
     */
    private void handOverTick(ServerLevel level, RecruitsClaim claim, Team team) {
        var ship = captain.shipController;
        if (handed && !ship.hasHandedOver()) handed = false; // nobody is handed over any more
        // Hand-over not allowed: bring everyone back aboard.
        if (!handOver) {
            if (handed) ship.recallHandedOver();
            handed = false;
            return;
        }
        var name = captain.getName().getString();
        if (type == Type.SIEGE) {
            // A commander of our team besieging the claim gets the soldiers.
            var besieger = besieger(level, claim, team);
            if (!handed && besieger != null && ship.soldiersAboard() > 0) {
                int n = ship.handOver(besieger);
                handed = n > 0;
                if (handed)
                    tell(Component.translatableWithFallback("chat.recruits.text.captain_handover_siege",
                            "%s: %s soldiers go ashore to %s for the siege.", name, n, besieger.getName().getString()));
            } else if (handed && besieger == null) { // the siege collapsed: everybody back aboard
                ship.recallHandedOver();
                handed = false;
            }
            return;
        }
        int now = captain.tickCount;
        if (now >= nextCount) {
            nextCount = now + COUNT_INTERVAL;
            // The count is cached for COUNT_INTERVAL ticks. A claim that is not under siege is
            // never outnumbered, and then the scan is skipped.
            outnumbered = claim.isUnderSiege && outnumbered(level, claim, team);
        }
        // Once handed over, the soldiers stay ashore until the siege is over, even if the claim
        // stops being outnumbered.
        if (!handed && outnumbered && ship.soldiersAboard() > 0) {
            var defender = defender(level, claim, team);
            if (defender != null) {
                int n = ship.handOver(defender);
                handed = n > 0;
                if (handed)
                    tell(Component.translatableWithFallback("chat.recruits.text.captain_handover_defend",
                            "%s: %s is about to fall - %s soldiers go ashore to %s.", name, claim.getName(), n, defender.getName().getString()));
            }
        } else if (handed && !claim.isUnderSiege) { // the siege is over: back aboard
            ship.recallHandedOver();
            handed = false;
        }
    }

    /** A living commander of our team near the claim whose siege targets this claim. */
    @Nullable
    private CommanderEntity besieger(ServerLevel level, RecruitsClaim claim, Team team) {
        // The box already spans the full build height, so it is widened only horizontally, by 160
        // blocks on each side.
        for (var commander : level.getEntitiesOfClass(CommanderEntity.class, claimBox(level, claim).inflate(BESIEGER_RANGE, 0, BESIEGER_RANGE),
                candidate -> candidate.isAlive() && candidate.getTeam() != null && team.getName().equals(candidate.getTeam().getName()))) {
            var brain = commander.getCommanderBrain();
            if (brain != null && claim.getUUID().equals(brain.siege.getClaimId())) return commander;
        }
        return null;
    }

    /** The claim's living governor, else a commander on the claim defending it. */
    @Nullable
    private LivingEntity defender(ServerLevel level, RecruitsClaim claim, Team team) {
        var governors = GovernorManager.get();
        var data = governors != null ? governors.getData(claim.getUUID()) : null;
        var governorId = data != null ? data.getGovernorId() : null;
        var governor = governorId != null ? level.getEntity(governorId) : null;
        if (governor instanceof LivingEntity living && living.isAlive()) return living;
        for (var commander : level.getEntitiesOfClass(CommanderEntity.class, claimBox(level, claim),
                candidate -> candidate.isAlive() && candidate.isDefending() && ClaimScout.mayDefend(candidate.getTeam(), claim))) {
            var brain = commander.getCommanderBrain();
            if (brain != null && claim.getUUID().equals(brain.defend.getClaimId())) return commander;
        }
        return null;
    }

    /** Whether the claim holds more attackers than defending recruits and players. */
    private boolean outnumbered(ServerLevel level, RecruitsClaim claim, Team team) {
        int attackers = 0, defenders = 0;
        var worthy = level.getEntitiesOfClass(LivingEntity.class, claimBox(level, claim),
                candidate -> candidate.isAlive() && GovernorManager.isInClaim(claim, candidate.blockPosition()));
        for (var candidate : worthy) {
            if (ClaimScout.isAttacker(candidate, claim))
                attackers++;
            else if ((candidate instanceof AbstractRecruitEntity || candidate instanceof Player) && ClaimScout.mayDefend(candidate.getTeam(), claim))
                defenders++;
        }
        // A tie counts as not outnumbered. An entity counted as an attacker is never also counted
        // as a defender.
        return attackers > defenders;
    }

    private static AABB claimBox(ServerLevel level, RecruitsClaim claim) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (var chunk : claim.getClaimedChunks()) {
            minX = Math.min(minX, chunk.getMinBlockX());
            minZ = Math.min(minZ, chunk.getMinBlockZ());
            // Adding one makes the box end at the far edge of the last block. A claim without
            // chunks gives a one-block box at the origin.
            maxX = Math.max(maxX, chunk.getMaxBlockX() + 1);
            maxZ = Math.max(maxZ, chunk.getMaxBlockZ() + 1);
        }
        if (minX == Integer.MAX_VALUE) return new AABB(BlockPos.ZERO);
        return new AABB(minX, level.getMinBuildHeight(), minZ, maxX, level.getMaxBuildHeight(), maxZ);
    }

    private void end(String rule) {
        tell(Component.translatableWithFallback("chat.recruits.text.captain_mission_ended", "%s: The mission is over: %s.", captain.getName().getString(),
                Component.translatableWithFallback("chat.recruits.text.captain_mission_rule_" + rule, ruleFallback(rule), MAX_CHUNKS)));
        // The message is sent before stop clears the mission state.
        stop();
    }

    private void tell(Component message) {
        tell(captain.getOwner(), message);
    }

    private static void tell(@Nullable Player player, Component message) {
        if (player != null) player.sendSystemMessage(message);
    }

    public void save(CompoundTag nbt) {
        var tag = new CompoundTag();
        // Type and risk are stored as ordinals, so reordering either enum changes the meaning of
        // saved data.
        tag.putInt("Type", type.ordinal());
        if (claimId != null) tag.putUUID("Claim", claimId);
        tag.putInt("Risk", risk.ordinal());
        tag.putBoolean("HandOver", handOver);
        tag.putBoolean("Handed", handed);
        nbt.put("Mission", tag);
    }

    public void load(CompoundTag nbt) {
        if (!nbt.contains("Mission")) return;
        var tag = nbt.getCompound("Mission");
        int typeIndex = tag.getInt("Type");
        // An unknown type index, or a missing claim, loads as no mission. The way is not saved, so
        // it is requested again after loading.
        type = typeIndex >= 0 && typeIndex < Type.values().length ? Type.values()[typeIndex] : Type.NONE;
        claimId = tag.hasUUID("Claim") ? tag.getUUID("Claim") : null;
        if (claimId == null) type = Type.NONE;
        risk = CommanderRisk.fromIndex(tag.getInt("Risk"));
        handOver = tag.getBoolean("HandOver");
        handed = false; // the saved hand-over state is not restored
        apply();
    }
}
