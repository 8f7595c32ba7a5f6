/*
 * Runs a commander's siege of one enemy claim as a state machine keyed by Phase, with each phase
 * an inner IState class registered in the constructor. tick() advances the machine by 10 per call,
 * after it handles a pending cancel and a periodic rule check. A mission goes from validation and
 * camp planning through the march, reconnaissance, evaluation and an optional wait for the
 * player's order, then into bombardment or a direct storm, then holding, and ends in capture,
 * withdrawal or return. Shared fields such as the claim id, camp, home, hold point, estimate and
 * pending Order carry data between phases and across save() and load(). Most placement helpers
 * read the WallScout and ClaimScout that reconnaissance fills.
 */
package com.ixtavel.recruits.entities.ai.commander.claim;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.compat.siegeweapons.Catapult;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.ai.commander.CommanderBrain;
import com.ixtavel.recruits.entities.ai.commander.battle.ArmyRole;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderBattle;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.commander.battle.EnemyPicture;
import com.ixtavel.recruits.entities.ai.commander.battle.ForceEstimator;
import com.ixtavel.recruits.entities.ai.commander.battle.TargetAssigner;
import com.ixtavel.recruits.entities.ai.commander.fsm.IState;
import com.ixtavel.recruits.entities.ai.commander.fsm.StateMachine;
import com.ixtavel.recruits.util.ClaimUtil;
import com.ixtavel.recruits.util.FormationUtils;
import com.ixtavel.recruits.util.RecruitCommanderUtil;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsPlayerInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

/**
 * A commander's siege of an enemy claim: it marches to a camp, scouts the wall, estimates the chance
 * of success, bombards the wall if needed, storms the claim and holds it.
 */
public final class SiegeMission {

    /**
     * lookTicks grows by 10 per tick() call, so timeToLook() returns true on every fourth call.
     * Hold adds this same value to hopelessTicks so that the count follows elapsed time.
     */
    private static final int LOOK_INTERVAL = 40;
    /**
     * At 10 per tick() call, a waiting phase repeats its reminder after 240 calls.
     */
    private static final int REMINDER_TICKS = 2400;
    /**
     * Sets how often tick() checks the rules again: 200 / 10 means every twentieth call while
     * isBeforeHold() is true.
     */
    private static final int VALIDATE_INTERVAL = 200;
    /**
     * Bombard runs its checks when its own counter is a multiple of this value; with steps of 10,
     * that is every twentieth tick spent in the phase.
     */
    private static final int BREACH_CHECK_INTERVAL = 200;
    /**
     * Age, measured in the level's game time read in Recon, after which a new intel noise factor
     * is drawn. Repeated recons inside this span reuse the same error, so the garrison estimate
     * does not jump between re-evaluations.
     */
    private static final int INTEL_REDRAW_TICKS = 2400;
    /** Enemies this close to the camp or a catapult count as an attack on the camp. */
    private static final double CAMP_ALERT = 32;
    /** Distance of the battery from the wall. */
    private static final double BATTERY_DISTANCE = 50;
    /** Farthest the battery is pushed out while it would still stand inside the claim. */
    private static final double BATTERY_MAX = 100;
    /**
     * Sideways gap between neighbouring catapults; with three engineers the offsets from the
     * battery centre are -6, 0 and 6.
     */
    private static final double BATTERY_SPACING = 6;
    /**
     * The shield line stands this far from the battery centre toward the wall, and the ranged line
     * stands at half of it (6).
     */
    private static final double BATTERY_GUARD = 12;
    /**
     * How far past the entry, along the inward direction, Assault sets the hold point.
     */
    private static final double HOLD_DEPTH = 16;
    /** A storm moves on to holding after this long at the latest. */
    private static final int ASSAULT_MAX_TICKS = 3600;
    /** Bombardment evaluates anew after this long without a breach. */
    private static final int BOMBARD_MAX_TICKS = 12000;
    /**
     * Hold withdraws once the losing ratio has built up to this value; at 40 added per look, that
     * takes five looks in a row.
     */
    private static final int HOPELESS_TICKS = 200;
    private static final double CAMP_CLEARANCE = 16;

    /**
     * isActive() is defined as any phase but IDLE, and the change hook reports every phase except
     * IDLE.
     */
    public enum Phase {
        IDLE, VALIDATE, PLAN, MARCH_TO_CAMP, ROAD_FIGHT, RECON, EVALUATE, AWAIT_ORDER,
        CAMP, BOMBARD, CAMP_FIGHT, WAIT_OWNER, ASSAULT, HOLD, CAPTURED, WITHDRAW, RETURN
    }

    /**
     * Set by decide(). tick() consumes CANCEL in any phase, AwaitOrder is the only reader of
     * ATTACK and REEVALUATE, and proceed() clears it. An ATTACK given in another phase therefore
     * waits for AwaitOrder or is wiped by proceed().
     */
    public enum Order { NONE, ATTACK, REEVALUATE, CANCEL }

    /** Angles tried around the outward direction when picking the camp. */
    private static final double[] CAMP_ANGLES = {0, 22.5, -22.5, 45, -45, 67.5, -67.5, 90, -90};

    private final CommanderBrain brain;
    private final CommanderEntity leader;
    /**
     * Drives the phase classes; it starts in IDLE and every transition passes through the onChange
     * hook registered below.
     */
    private final StateMachine<SiegeMission, Phase> fsm;
    /**
     * Holds the wall survey made in Recon (target, entry, inward direction, access, thickness).
     * start() does not reset it; Recon scans again before proceed() reads it.
     */
    private final WallScout wall = new WallScout();

    /**
     * Only the id is kept; claim() looks the claim up again on every use and treats a removed
     * claim as gone.
     */
    private @Nullable UUID claimId;
    /**
     * Built in Validate or startRetake for the current claim, and cleared by start() and load(),
     * so a loaded mission rebuilds it in Validate.
     */
    private @Nullable ClaimScout scout;

    /**
     * Where start() or startRetake() was called; Return marches here, and when it is null Return
     * marches to wherever the leader is.
     */
    private @Nullable Vec3 home;
    /**
     * Staging spot chosen by Plan and snapped to the ground in Recon; it is the anchor for
     * deployCamp, the battery direction, CampFight's area and Withdraw's target.
     */
    private @Nullable Vec3 camp;
    /**
     * Gathering spot inside the claim, set by Assault from the wall entry or by startRetake;
     * gatherInClaim does nothing while it is null.
     */
    private @Nullable Vec3 holdPoint;

    /**
     * Last result of Evaluate; AwaitOrder, screenState() and writeStatus() read it, and start()
     * clears it.
     */
    private @Nullable SiegeEstimate estimate;
    /**
     * Owning faction id when the siege began; Hold compares it with the current owner to notice
     * the claim changing hands.
     */
    private @Nullable String ownerAtStart;
    private Order order = Order.NONE;
    /**
     * The phase CampFight goes back to after a won fight; the interrupted phase sets it before
     * switching.
     */
    private Phase resume = Phase.EVALUATE;
    /**
     * Garrison size from Recon: the count of possible defenders scaled by (1 + intelNoise),
     * rounded and never negative.
     */
    private int defenderEstimate;
    /**
     * Lies between minus and plus the configured error, and stays fixed until the next redraw.
     */
    private double intelNoise;
    /**
     * Long.MIN_VALUE means no draw yet, which forces a draw on the next Recon.
     */
    private long intelDrawnAt = Long.MIN_VALUE;
    /**
     * Marks a mission restored by load(): Validate then skips the march announcement and may
     * resume at the stored camp.
     */
    private boolean resumed;
    /**
     * Set by load() when the saved mission was withdrawing or returning; Validate then sends it
     * straight to RETURN.
     */
    private boolean resumeReturning;
    /**
     * True once the formation has formed and the march has begun; travelTarget() hides the
     * destination until then.
     */
    private boolean marchStarted;
    /**
     * Keeps Hold from repeating its message about another party leading the siege; it is reset
     * each time Hold is entered.
     */
    private boolean reportedOtherSiege;

    /**
     * Counters advanced by 10 per tick. lookTicks is shared by every caller of timeToLook(), so in
     * one tick only the first caller sees true.
     */
    private int lookTicks;
    private int validateTicks;
    private int reminderTicks;
    private int hopelessTicks;

    public SiegeMission(CommanderBrain brain, CommanderEntity leader) {
        this.brain = brain;
        this.leader = leader;
        this.fsm = new StateMachine<>(Phase.class, this, Phase.IDLE);

        // A null result from a state's tick keeps the current phase; every phase class below
        // relies on this. IDLE always stays.
        fsm.add(Phase.IDLE, m -> null);
        fsm.add(Phase.VALIDATE, new Validate());
        fsm.add(Phase.PLAN, new Plan());
        fsm.add(Phase.MARCH_TO_CAMP, new MarchToCamp());
        fsm.add(Phase.ROAD_FIGHT, new RoadFight());
        fsm.add(Phase.RECON, new Recon());
        fsm.add(Phase.EVALUATE, new Evaluate());
        fsm.add(Phase.AWAIT_ORDER, new AwaitOrder());
        fsm.add(Phase.CAMP, new Camp());
        fsm.add(Phase.BOMBARD, new Bombard());
        fsm.add(Phase.CAMP_FIGHT, new CampFight());
        fsm.add(Phase.WAIT_OWNER, new WaitOwner());
        fsm.add(Phase.ASSAULT, new Assault());
        fsm.add(Phase.HOLD, new Hold());
        fsm.add(Phase.CAPTURED, new Captured());
        fsm.add(Phase.WITHDRAW, new Withdraw());
        fsm.add(Phase.RETURN, new Return());

        // Reports each phase change to the brain for display; changes into IDLE are not reported.
        fsm.onChange((from, to) -> {
            if (to != Phase.IDLE) {
                brain.reportState("siege", to, "");
            }
        });
    }

    // ---- Decisions ---------------------------------------------------------------------------------

    /** The nearest claim the commander may besiege, or null. */
    public static @Nullable RecruitsClaim findTarget(CommanderEntity leader) {
        // Without a claim manager there is nothing to search.
        if (ClaimEvents.recruitsClaimManager == null) return null;
        RecruitsClaim best = null;
        double bestDist = Double.MAX_VALUE;
        for (RecruitsClaim claim : ClaimEvents.recruitsClaimManager.getAllClaims()) {
            // Only claims that pass checkRules are candidates. Distance is measured to the nearest
            // claimed chunk, so a large claim counts by its closest part.
            if (claim == null || checkRules(leader, claim) != null) continue;
            double dist = distanceTo(leader.m_20182_(), claim);
            if (dist < bestDist) {
                bestDist = dist;
                best = claim;
            }
        }
        // Null when no claim qualifies. Because the comparison is strict, on equal distances the
        // claim met first in iteration order stays.
        return best;
    }

    /** Why this claim may not be besieged, or null when it may. */
    public static @Nullable Component checkRules(CommanderEntity leader, RecruitsClaim claim) {
        // The rules are checked in a fixed order and the first failure gives the reason:
        // dimension, claim state, own faction, then war.
        if (leader.m_9236_().m_46472_() != Level.f_46428_) {
            return Component.m_264568_("chat.recruits.text.commander_siege_rule_dimension",
                    "claims exist only in the Overworld");
        }
        // Removed, admin and ownerless claims are refused before any faction lookup.
        if (claim.isRemoved || claim.isAdmin || claim.getOwnerFaction() == null) {
            return Component.m_264568_("chat.recruits.text.commander_siege_rule_claim", "this claim cannot be besieged");
        }
        Team team = leader.m_5647_();
        // Having no team and having no faction manager both end in the "need a faction" reason.
        RecruitsFaction own = team == null || FactionEvents.recruitsFactionManager == null
                ? null : FactionEvents.recruitsFactionManager.getFactionByStringID(team.m_5758_());
        if (own == null) {
            return Component.m_264568_("chat.recruits.text.commander_siege_rule_faction",
                    "I need a faction to besiege a claim");
        }
        // team cannot be null here, because own is null whenever team is. Only an ENEMY relation
        // allows the siege; a missing diplomacy manager or any other relation falls through to the
        // war reason.
        if (FactionEvents.recruitsDiplomacyManager != null
                && FactionEvents.recruitsDiplomacyManager.getRelation(team.m_5758_(), claim.getOwnerFactionStringID())
                == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
            return null;
        }
        return Component.m_264642_("chat.recruits.text.commander_siege_rule_war",
                "we are not at war with the owner of %s", claim.getName());
    }

    /**
     * Smallest distance from the point to any claimed chunk's reference coordinates. It compares
     * squared values and takes one square root at the end; a claim with no chunks yields the
     * square root of Double.MAX_VALUE, a huge distance rather than an error.
     */
    private static double distanceTo(Vec3 from, RecruitsClaim claim) {
        double best = Double.MAX_VALUE;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            double d = chunk.m_151390_() - from.f_82479_;
            double e = chunk.m_151393_() - from.f_82481_;
            best = Math.min(best, d * d + e * e);
        }
        return Math.sqrt(best);
    }

    /** Takes the commander to a fresh claim. The commander remembers where it stands. */
    public void start(RecruitsClaim claim) {
        // Resets what a previous mission left behind. The wall survey is not reset here, because
        // Recon scans it again before it is used.
        this.claimId = claim.getUUID();
        this.ownerAtStart = claim.getOwnerFactionStringID();
        this.home = leader.m_20182_();
        this.camp = null;
        this.scout = null;
        this.estimate = null;
        this.order = Order.NONE;
        this.resumed = false;
        this.intelDrawnAt = Long.MIN_VALUE;
        // Resetting to IDLE first means the following force always starts from IDLE, whatever
        // phase an earlier mission was in.
        fsm.set(Phase.IDLE);
        fsm.force(Phase.VALIDATE);
    }

    /** Takes back a lost claim: the commander holds it from where it stands. */
    public void startRetake(RecruitsClaim claim) {
        this.claimId = claim.getUUID();
        this.ownerAtStart = claim.getOwnerFactionStringID();
        this.home = leader.m_20182_();
        // The camp is the current spot, so a withdrawal from the retake falls back here.
        this.camp = leader.m_20182_();
        // The scout is built here because Validate, which normally builds it, is skipped.
        this.scout = new ClaimScout(claim);
        this.estimate = null;
        this.order = Order.NONE;
        this.resumed = false;
        this.intelDrawnAt = Long.MIN_VALUE;
        // Hold gathers the army at this point, moved to the surface by surface().
        this.holdPoint = surface(leader.m_20182_());
        fsm.set(Phase.IDLE);
        // Goes straight into HOLD without validation, planning, recon or an estimate. Since HOLD
        // is outside isBeforeHold(), tick() does not check the rules again either.
        fsm.force(Phase.HOLD);
    }

    /** Drops the mission and unwinds what it started. */
    public void stop() {
        // Ends any battle, stops catapult fire and lowers shields before clearing the claim id.
        // After this, getClaimId() returns null and tick() does nothing.
        if (brain.battle.isRunning()) brain.battle.stop();
        stopBombardment();
        RecruitCommanderUtil.setRecruitsShields(brain.army.units(), false);
        claimId = null;
        fsm.force(Phase.IDLE);
    }

    public void decide(Order order) {
        // Only stores the order, so a later call overwrites an order that has not yet been used.
        this.order = order;
    }

    /** Where the commander is heading while it marches, once the march has started. */
    public @Nullable BlockPos travelTarget() {
        // Null while the formation is still forming, and in every phase except the march to camp
        // and the return home.
        if (!marchStarted) return null;
        if (fsm.is(Phase.MARCH_TO_CAMP) && camp != null) return BlockPos.m_274446_(camp);
        if (fsm.is(Phase.RETURN) && home != null) return BlockPos.m_274446_(home);
        return null;
    }

    // ---- Queries -----------------------------------------------------------------------------------

    public boolean isActive() {
        return fsm.get() != Phase.IDLE;
    }

    public @Nullable UUID getClaimId() {
        // Null whenever the machine is IDLE, so a stored id is not reported without a running
        // mission.
        return isActive() ? claimId : null;
    }

    public Phase getPhase() {
        return fsm.get();
    }

    public @Nullable SiegeEstimate getEstimate() {
        return estimate;
    }

    /** The state sign shown in the commander screen. */
    public int screenState() {
        // 0 is idle, 2 is waiting for an order that could attack (also before any estimate
        // exists), 4 is waiting while the estimate blocks an attack, and 1 is any other active
        // phase.
        if (!isActive()) return 0;
        if (fsm.is(Phase.AWAIT_ORDER)) {
            return estimate != null && estimate.blocked ? 4 : 2;
        }
        return 1;
    }

    // ---- Tick --------------------------------------------------------------------------------------

    public void tick() {
        if (!isActive()) return;
        // lookTicks grows in every phase; timeToLook() resets it.
        lookTicks += 10;

        // A cancel is taken in any active phase. isAtClaim() picks WITHDRAW near the claim, so the
        // army first falls back to the camp; otherwise RETURN heads straight home.
        if (order == Order.CANCEL) {
            order = Order.NONE;
            brain.tell(true, "chat.recruits.text.commander_siege_cancelled",
                    "%s: The siege is called off.", name());
            fsm.force(isAtClaim() ? Phase.WITHDRAW : Phase.RETURN);
        }

        // The counter keeps growing outside the checked phases. The first check after entering a
        // checked phase, for example PLAN after VALIDATE, therefore happens at once.
        validateTicks += 10;
        if (validateTicks >= VALIDATE_INTERVAL && isBeforeHold()) {
            validateTicks = 0;
            RecruitsClaim claim = claim();
            // A claim that has vanished gets the same reason as one that cannot be besieged.
            Component reason = claim == null
                    ? Component.m_264568_("chat.recruits.text.commander_siege_rule_claim", "this claim cannot be besieged")
                    : checkRules(leader, claim);
            if (reason != null) {
                brain.tell(true, "chat.recruits.text.commander_siege_aborted",
                        "%s: The siege is called off: %s.", name(), reason);
                fsm.force(isAtClaim() ? Phase.WITHDRAW : Phase.RETURN);
            }
        }

        // The machine advances by 10, the same step the counters above use, so ticksInState and
        // the phase counters share one unit.
        fsm.tick(10);
    }

    private boolean isBeforeHold() {
        Phase phase = fsm.get();
        // The rule check only applies while the attack is still ahead. VALIDATE checks on its own,
        // and from HOLD on the mission goes on even if the rules change.
        return phase != Phase.HOLD && phase != Phase.CAPTURED && phase != Phase.WITHDRAW
                && phase != Phase.RETURN && phase != Phase.VALIDATE;
    }

    private boolean isAtClaim() {
        Phase phase = fsm.get();
        // Phases at or near the claim, where a cancel or an abort goes through WITHDRAW. All other
        // phases, such as MARCH_TO_CAMP or ROAD_FIGHT, go straight to RETURN.
        return phase == Phase.CAMP || phase == Phase.BOMBARD || phase == Phase.CAMP_FIGHT
                || phase == Phase.ASSAULT || phase == Phase.HOLD || phase == Phase.AWAIT_ORDER
                || phase == Phase.RECON || phase == Phase.EVALUATE;
    }

    private boolean timeToLook() {
        // With steps of 10, this is true on every fourth tick. Because the reset is shared, a
        // second caller in the same tick sees false and has to wait a full round.
        if (lookTicks < LOOK_INTERVAL) return false;
        lookTicks = 0;
        return true;
    }

    private @Nullable RecruitsClaim claim() {
        if (claimId == null || ClaimEvents.recruitsClaimManager == null) return null;
        RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(claimId);
        // Looked up fresh each time; a claim that is flagged removed is treated as missing.
        return claim == null || claim.isRemoved ? null : claim;
    }

    private String name() {
        return leader.m_7755_().getString();
    }

    private String claimName() {
        RecruitsClaim claim = claim();
        return claim != null ? claim.getName() : "?";
    }

    private CommanderRisk risk() {
        return brain.getRisk();
    }

    private int threshold() {
        // Garrison size the server config sets for sieges; needed(), tooFewToHold() and Hold's
        // regather check build on it.
        return RecruitsServerConfig.SiegeClaimsRecruitsAmount.get();
    }

    /** How many must be inside the claim before the storm turns into holding. */
    private int needed() {
        // Adds a quarter of the threshold, at least 3. Threshold 10 gives 10 + max(3, 3) = 13, and
        // threshold 20 gives 20 + 5 = 25.
        int threshold = threshold();
        return threshold + Math.max(3, (int) Math.ceil(threshold * 0.25));
    }

    // ---- Travel ------------------------------------------------------------------------------------

    private void marchTo(Vec3 pos, boolean followers) {
        // Only the first and third coordinates come from the target; the middle coordinate is read
        // from the leader.
        leader.currentWaypoint = BlockPos.m_274561_(pos.f_82479_, leader.m_20186_(), pos.f_82481_);
        // Cleared so that marching() starts the walk only after the new formation has formed.
        marchStarted = false;
        // Whether followers come along decides the value passed to formUp: 1200 with followers,
        // 100 without.
        brain.march.formUp(followers ? 1200 : 100, followers);
    }

    /** Walks the march pattern once the formation is in place; true when the vanguard has arrived. */
    private boolean marching() {
        // Starts the march on the first call after the formation reports it is formed.
        if (!marchStarted && brain.march.isFormed()) {
            marchStarted = true;
            brain.march.start();
        }
        // A march that halted before arriving is started again, so a stop on the way does not
        // leave the mission stuck.
        if (marchStarted && brain.march.isHalted() && !brain.march.hasArrived()) brain.march.start();
        return marchStarted && brain.march.hasArrived();
    }

    // ---- Phases ------------------------------------------------------------------------------------

    /** Checks the rules; a mission restored from save carries on from here. */
    private final class Validate implements IState<SiegeMission, Phase> {
        @Override
        public Phase tick(SiegeMission m) {
            // A mission loaded while withdrawing or returning simply heads home again, without any
            // rule check.
            if (resumed && resumeReturning) {
                resumed = false;
                resumeReturning = false;
                return Phase.RETURN;
            }
            RecruitsClaim claim = claim();
            Component reason = claim == null
                    ? Component.m_264568_("chat.recruits.text.commander_siege_rule_claim", "this claim cannot be besieged")
                    : checkRules(leader, claim);
            if (reason != null) {
                brain.tell(true, "chat.recruits.text.commander_siege_refused",
                        "%s: I cannot besiege it: %s.", name(), reason);
                // The brain ends the mission; returning null leaves the phase change to it.
                brain.stopSiege();
                return null;
            }
            if (claim == null) return null;
            // A restored mission has no scout yet, and a scout for a different claim object is
            // replaced.
            if (scout == null || scout.getClaim() != claim) scout = new ClaimScout(claim);
            if (!resumed) {
                brain.tell(false, "chat.recruits.text.commander_siege_start",
                        "%s: We march on %s.", name(), claim.getName());
            }
            boolean wasResumed = resumed;
            resumed = false;
            // A restored mission with a stored camp resumes there. Within 24 of the camp it scouts
            // again at once; farther away it marches back to the camp without planning a new one.
            if (wasResumed && camp != null) {
                return leader.m_20182_().m_82554_(camp) < 24.0 ? Phase.RECON : Phase.MARCH_TO_CAMP;
            }
            return Phase.PLAN;
        }
    }

    /**
     * Picks the camp before the claim edge facing the commander, preferring a spot clear of other
     * enemy claims.
     */
    private final class Plan implements IState<SiegeMission, Phase> {
        @Override
        public Phase tick(SiegeMission m) {
            // Planning needs the scout that Validate builds.
            if (scout == null) return Phase.VALIDATE;
            // The nearest claimed chunk stands in for the claim edge. outward points from it
            // toward the leader, so the camp lands on the leader's side of the claim.
            ChunkPos nearest = scout.nearestChunk(leader.m_20182_());
            Vec3 edge = new Vec3(nearest.m_151390_() + 0.5, leader.m_20186_(), nearest.m_151393_() + 0.5);
            Vec3 outward = WallScout.direction(edge, leader.m_20182_());
            // The configured camp distance plus 8, measured from the edge point.
            double distance = 8 + RecruitsServerConfig.CommanderCampDistance.get();

            List<RecruitsClaim> others = otherHostileClaims();
            // A spot is good enough once every other hostile claim is at least 16 beyond the camp
            // distance away. With a config of 40, distance is 48 and safe is 64; because 8 is
            // subtracted below, other claims must lie 72 from the spot.
            double safe = distance + 16;
            Vec3 chosen = null;
            double bestClearance = -Double.MAX_VALUE;
            for (double angle : CAMP_ANGLES) {
                double radians = Math.toRadians(angle);
                // Rotates outward by the angle, keeping the middle component at 0.
                Vec3 rotated = new Vec3(
                        outward.f_82479_ * Math.cos(radians) - outward.f_82481_ * Math.sin(radians), 0,
                        outward.f_82479_ * Math.sin(radians) + outward.f_82481_ * Math.cos(radians));
                Vec3 spot = edge.m_82549_(rotated.m_82490_(distance));
                // A spot that is still inside the claim is pushed out in steps of 16, at most 8
                // times (128 blocks).
                for (int i = 0; i < 8 && scout.contains(spot); i++) {
                    spot = spot.m_82549_(rotated.m_82490_(16));
                }
                // With no other hostile claims, clearance stays at Double.MAX_VALUE and the first
                // angle, straight outward, is taken.
                double clearance = Double.MAX_VALUE;
                for (RecruitsClaim other : others) {
                    clearance = Math.min(clearance, distanceTo(spot, other) - 8.0);
                }
                // The first safe angle wins outright; until one is found, the spot farthest from
                // other hostile claims is kept as the fallback.
                if (clearance >= safe) {
                    chosen = spot;
                    bestClearance = clearance;
                    break;
                }
                if (clearance > bestClearance) {
                    bestClearance = clearance;
                    chosen = spot;
                }
            }
            camp = chosen;
            // The warning shows the clearance rounded down, and shows 0 when the spot lies within
            // 8 of another claim.
            if (bestClearance < safe) {
                brain.tell(true, "chat.recruits.text.commander_siege_camp_close",
                        "%s: Another enemy claim is close to every camp spot before %s - the camp stands %s blocks from it.",
                        name(), claimName(), (int) Math.max(0, bestClearance));
            }
            return Phase.MARCH_TO_CAMP;
        }
    }

    private final class MarchToCamp implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            // Marches with followers, so formUp gets the larger value.
            if (camp != null) marchTo(camp, true);
        }

        @Override
        public Phase tick(SiegeMission m) {
            // Without a camp, one is planned first.
            if (camp == null) return Phase.PLAN;
            // An enemy army noted on the leader turns the march into a road fight. This does not
            // happen when the army is empty or when the scout finds the leader near the claim at
            // range 3, where the siege phases deal with enemies instead.
            if (leader.enemyArmy != null && !brain.army.units().isEmpty() && !nearClaim()) {
                return Phase.ROAD_FIGHT;
            }
            // Arrival leads straight to reconnaissance.
            return marching() ? Phase.RECON : null;
        }

        @Override
        public void onExit(SiegeMission m) {
            // Halting on exit also covers leaving the march for a road fight or a forced phase.
            brain.march.halt(false);
        }
    }

    private boolean nearClaim() {
        return scout != null && scout.isNear(leader.m_20182_(), 3);
    }

    private final class RoadFight implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            // Starts the battle with no area limit, unlike CampFight, which passes a circle around
            // the camp.
            brain.battle.start(risk(), false, true, null);
        }

        @Override
        public Phase tick(SiegeMission m) {
            brain.battle.tick();
            CommanderBattle.Result result = brain.battle.result();
            if (result == CommanderBattle.Result.RUNNING) return null;
            // Clearing enemyArmy keeps MarchToCamp from starting the same road fight again at
            // once.
            leader.enemyArmy = null;
            RecruitCommanderUtil.setRecruitsShields(brain.army.units(), false);
            // A lost road fight abandons the siege and goes home. Any other end resumes the march,
            // and MarchToCamp's onEnter forms the army up again.
            if (result == CommanderBattle.Result.LOST) return Phase.RETURN;
            return Phase.MARCH_TO_CAMP;
        }

        @Override
        public void onExit(SiegeMission m) {
            // Stops a battle that is still running when the phase is left by force, for example by
            // a cancel.
            if (brain.battle.isRunning()) brain.battle.stop();
        }
    }

    /**
     * Surveys the claim and the wall and estimates the garrison with a noise that is redrawn
     * now and then.
     */
    private final class Recon implements IState<SiegeMission, Phase> {
        @Override
        public Phase tick(SiegeMission m) {
            RecruitsClaim claim = claim();
            // Stays in RECON until the claim, scout, camp and a server level are all present.
            if (claim == null || scout == null || camp == null || !(leader.m_9236_() instanceof ServerLevel level)) return null;

            // The camp is moved to the ground before the wall scan uses it as the viewpoint.
            BlockPos ground = FormationUtils.getPositionOrSurface(level, BlockPos.m_274446_(camp));
            camp = Vec3.m_82539_(ground);
            scout.survey(level);
            wall.scan(level, scout, camp);
            // Every living entity inside the claim that may defend it is counted, whether the army
            // sees it or not.
            List<LivingEntity> defenders = ClaimUtil.getLivingEntitiesInClaim(level, claim, entity ->
                    entity.m_6084_() && ClaimScout.mayDefend(entity.m_5647_(), claim));
            long now = level.m_46467_();
            // A new noise value is drawn on the first recon, and again once the last draw is at
            // least INTEL_REDRAW_TICKS old.
            if (intelDrawnAt == Long.MIN_VALUE || now - intelDrawnAt >= INTEL_REDRAW_TICKS) {
                double error = RecruitsServerConfig.CommanderIntelNoise.get();
                // A random draw r becomes (2r - 1) times the configured error. For example, r =
                // 0.75 with an error of 0.4 gives +0.2.
                intelNoise = (leader.m_217043_().m_188500_() * 2 - 1) * error;
                intelDrawnAt = now;
            }
            // Example: 10 defenders with noise +0.2 give 12. Any negative product is clamped to 0
            // by max.
            defenderEstimate = (int) Math.max(0, Math.round(defenders.size() * (1 + intelNoise)));
            return Phase.EVALUATE;
        }
    }

    /** Estimates the chance of success; a high, unblocked chance attacks without waiting for an order. */
    private final class Evaluate implements IState<SiegeMission, Phase> {
        @Override
        public Phase tick(SiegeMission m) {
            RecruitsClaim claim = claim();
            if (claim == null || !(leader.m_9236_() instanceof ServerLevel level)) return null;

            // Recomputed on every pass through EVALUATE, so after each RECON the estimate follows
            // the latest count and wall scan.
            estimate = estimate(level, claim);
            brain.tell(false, "chat.recruits.text.commander_siege_estimate",
                    "%s: %s - %s. Chance of success %s%%.",
                    name(), claim.getName(), estimate.reason, estimate.percent());

            // Only a HIGH, unblocked estimate attacks on its own; anything else waits for the
            // player.
            if (estimate.blocked || estimate.level != SiegeEstimate.Level.HIGH) return Phase.AWAIT_ORDER;
            return proceed();
        }
    }

    /** The estimate rests on what the commander has seen of its own force and of the garrison. */
    private SiegeEstimate estimate(ServerLevel level, RecruitsClaim claim) {
        List<AbstractRecruitEntity> army = brain.army.units();

        // The own side is the army, the leader and allied attackers already inside the claim. The
        // set keeps army members from being counted twice.
        List<LivingEntity> own = new ArrayList<>(army);
        own.add(leader);
        Set<LivingEntity> mine = new HashSet<>(own);
        for (LivingEntity attacker : ClaimUtil.getLivingEntitiesInClaim(level, claim, entity -> entity.m_6084_()
                && ClaimScout.isAttacker(entity, claim) && entity.m_5647_() != null && isAlly(entity.m_5647_().m_5758_()))) {
            if (!mine.contains(attacker)) own.add(attacker);
        }
        List<LivingEntity> enemies = new ArrayList<>();
        // The enemy list holds only defenders the army can see, while defenderEstimate from Recon
        // covers the whole garrison with noise. SiegeEstimate receives both.
        for (LivingEntity entity : ClaimUtil.getLivingEntitiesInClaim(level, claim, entity -> entity.m_6084_()
                && ClaimScout.mayDefend(entity.m_5647_(), claim))) {
            if (EnemyPicture.isSeen(leader, army, entity)) enemies.add(entity);
        }

        // Each engineer sitting on a catapult counts as one catapult and adds its explosion pots
        // to the ammo.
        int ammo = 0;
        int catapults = 0;
        for (SiegeEngineerEntity engineer : catapultEngineers()) {
            catapults++;
            ammo += wallAmmo(engineer);
        }
        // The army counts as supplied if it has food, or if the leader has either an upkeep
        // position or an upkeep id set.
        boolean supplied = brain.army.hasFood() || leader.getUpkeepPos() != null || leader.getUpkeepUUID() != null;

        return SiegeEstimate.compute(own, enemies, defenderEstimate, wall, ammo, catapults, supplied,
                threshold(), risk());
    }

    private static int wallAmmo(SiegeEngineerEntity engineer) {
        // Sums the stack sizes of inventory items whose id string contains both fragments; empty
        // stacks and items matching only one fragment are skipped.
        int count = 0;
        for (int i = 0; i < engineer.getInventory().m_6643_(); i++) {
            ItemStack stack = engineer.getInventory().m_8020_(i);
            String id = stack.m_41778_();
            if (!stack.m_41619_() && id.contains("siegeweapons") && id.contains("explosion_pot_item")) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /** An open wall is stormed directly, otherwise the camp is set up for bombardment. */
    private Phase proceed() {
        // Clears the order so that a used ATTACK cannot fire again later.
        order = Order.NONE;
        // Any access other than OPEN leads to the camp and bombardment first.
        return wall.getAccess() == WallScout.Access.OPEN ? storm() : Phase.CAMP;
    }

    private Phase storm() {
        RecruitsClaim claim = claim();
        // The storm waits while the owner must be online and is not; a missing claim goes straight
        // to ASSAULT.
        return claim != null && ownerAway(claim) ? Phase.WAIT_OWNER : Phase.ASSAULT;
    }

    /** Whether the config asks for the claim owner to be online and they are not. */
    private boolean ownerAway(RecruitsClaim claim) {
        if (!RecruitsServerConfig.SiegeRequiresOwnerOnline.get()) return false;
        RecruitsPlayerInfo owner = claim.getPlayerInfo();
        MinecraftServer server = leader.m_20194_();
        // An unknown owner or a missing server counts as present, so the siege is not held back in
        // those cases.
        return owner != null && server != null && server.m_6846_().m_11259_(owner.getUUID()) == null;
    }

    private final class WaitOwner implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            // Lays out the camp and announces the wait once on entry.
            deployCamp();
            reminderTicks = 0;
            remind();
        }

        @Override
        public Phase tick(SiegeMission m) {
            RecruitsClaim claim = claim();
            if (claim == null) return null;
            // A camp attack is fought first; afterwards the wait resumes through resume.
            if (campAttacked()) {
                resume = Phase.WAIT_OWNER;
                return Phase.CAMP_FIGHT;
            }
            // Goes straight to ASSAULT once the owner is online, without scanning the wall again.
            if (!ownerAway(claim)) {
                brain.tell(true, "chat.recruits.text.commander_siege_owner_back",
                        "%s: The owner of %s is online. We storm!", name(), claim.getName());
                return Phase.ASSAULT;
            }
            // The reminder repeats every REMINDER_TICKS counted ticks while the owner stays away.
            reminderTicks += 10;
            if (reminderTicks >= REMINDER_TICKS) {
                reminderTicks = 0;
                remind();
            }
            return null;
        }

        private void remind() {
            brain.tell(true, "chat.recruits.text.commander_siege_owner_offline",
                    "%s: The owner of %s is not online, the siege cannot start. We wait in the camp.",
                    name(), claimName());
        }
    }

    /** Waits at the camp until the attack is confirmed, a re-evaluation is asked for or the siege is called off. */
    private final class AwaitOrder implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            deployCamp();
            reminderTicks = 0;
            remind();
        }

        @Override
        public Phase tick(SiegeMission m) {
            // Reads and clears the order in one step, so each order acts only once. A CANCEL never
            // arrives here, because tick() consumes it first.
            Order decided = order;
            order = Order.NONE;
            if (decided == Order.REEVALUATE) return Phase.RECON;
            if (decided == Order.ATTACK) {
                // ATTACK is allowed when no estimate exists. A blocked estimate turns it into a
                // message, and the wait goes on.
                if (estimate == null || !estimate.blocked) return proceed();
                brain.tell(true, "chat.recruits.text.commander_siege_attack_blocked",
                        "%s: We cannot attack: %s.", name(), estimate.reason);
            }
            // campAttacked() only looks when timeToLook() allows it, about every fourth tick.
            if (campAttacked()) {
                resume = Phase.AWAIT_ORDER;
                return Phase.CAMP_FIGHT;
            }
            reminderTicks += 10;
            if (reminderTicks >= REMINDER_TICKS) {
                reminderTicks = 0;
                remind();
            }
            return null;
        }

        private void remind() {
            // Stays silent before any estimate exists.
            if (estimate == null) return;
            if (estimate.blocked) {
                brain.tell(true, "chat.recruits.text.commander_siege_await_blocked",
                        "%s: We wait before %s. An attack is not possible: %s. Re-evaluate or call the siege off in my screen.",
                        name(), claimName(), estimate.reason);
            } else {
                brain.tell(true, "chat.recruits.text.commander_siege_await",
                        "%s: We wait before %s. Chance of success %s%% (%s). Confirm the attack in my screen.",
                        name(), claimName(), estimate.percent(), estimate.reason);
            }
        }
    }

    private final class Camp implements IState<SiegeMission, Phase> {
        @Override
        public Phase tick(SiegeMission m) {
            // Lays out the camp and the battery once, announces the bombardment, then moves to
            // BOMBARD.
            deployCamp();
            deployBattery();
            brain.tell(false, "chat.recruits.text.commander_siege_bombard",
                    "%s: The camp stands. The catapults shoot at the wall of %s, %s blocks thick.",
                    name(), claimName(), wall.getThickness());
            return Phase.BOMBARD;
        }
    }

    /** Watches for the breach, the end of the ammunition and the time limit. */
    private final class Bombard implements IState<SiegeMission, Phase> {
        /**
         * Ticks spent in this phase, reset on each entry, so coming back from a camp fight
         * restarts the BOMBARD_MAX_TICKS limit.
         */
        private int checkTicks;

        @Override
        public void onEnter(SiegeMission m) {
            checkTicks = 0;
        }

        @Override
        public Phase tick(SiegeMission m) {
            // A camp attack comes first; CampFight lays out the camp and battery again before
            // coming back here.
            if (campAttacked()) {
                resume = Phase.BOMBARD;
                return Phase.CAMP_FIGHT;
            }
            if (!(leader.m_9236_() instanceof ServerLevel level)) return null;
            checkTicks += 10;
            // The rest runs only on multiples of the interval; because the counter moves in steps
            // of 10, the modulo hits exactly.
            if (checkTicks % BREACH_CHECK_INTERVAL != 0) return null;

            // A breach wins over the other checks, and storm() may still send the army to wait for
            // the owner.
            if (wall.isBreachOpen(level)) {
                brain.tell(false, "chat.recruits.text.commander_siege_breach", "%s: The wall is broken.", name());
                return storm();
            }
            int ammo = 0;
            for (SiegeEngineerEntity engineer : catapultEngineers()) ammo += wallAmmo(engineer);
            // Running out of pots and reaching the time limit both stop the catapults and scout
            // again; only the empty case tells the player.
            if (ammo == 0) {
                brain.tell(true, "chat.recruits.text.commander_siege_no_ammo",
                        "%s: The explosion pots are used up and the wall still stands. We evaluate anew.", name());
                stopBombardment();
                return Phase.RECON;
            }
            // At 200 per check, the limit is reached on the sixtieth check.
            if (checkTicks >= BOMBARD_MAX_TICKS) {
                stopBombardment();
                return Phase.RECON;
            }
            return null;
        }
    }

    /** An enemy came to the camp: fight near it, then go back to the phase that was interrupted. */
    private final class CampFight implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            // Falls back to the leader's spot when no camp is stored; the centre is captured once,
            // at entry.
            Vec3 center = camp != null ? camp : leader.m_20182_();
            // The predicate keeps the fight to positions within 80 of that centre.
            brain.battle.start(risk(), true, true, pos -> pos.m_82554_(center) <= 80);
        }

        @Override
        public Phase tick(SiegeMission m) {
            brain.battle.tick();
            CommanderBattle.Result result = brain.battle.result();
            if (result == CommanderBattle.Result.RUNNING) return null;
            // Shields are lowered whatever the result.
            RecruitCommanderUtil.setRecruitsShields(brain.army.units(), false);
            // A lost fight at the camp abandons the siege.
            if (result == CommanderBattle.Result.LOST) return Phase.RETURN;
            Phase back = resume;
            // Only bombardment needs its battery laid out again here; WAIT_OWNER and AWAIT_ORDER
            // lay out the camp in their own onEnter.
            if (back == Phase.BOMBARD) {
                deployCamp();
                deployBattery();
            }
            return back;
        }

        @Override
        public void onExit(SiegeMission m) {
            if (brain.battle.isRunning()) brain.battle.stop();
        }
    }

    /** Storms through the entry; holding starts once enough are inside the claim. */
    private final class Assault implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            // Bombardment ends as soon as the storm begins.
            stopBombardment();
            BlockPos entry = wall.getEntry();
            // Without an entry, nobody is placed and holdPoint stays as it was. The tick below can
            // still reach HOLD through the inside count or the time limit.
            if (entry == null || scout == null) return;
            Vec3 inward = wall.getInward();
            Vec3 gate = Vec3.m_82539_(entry);

            // The hold point lies 16 past the entry in the inward direction, moved to the ground.
            holdPoint = surface(gate.m_82549_(inward.m_82490_(HOLD_DEPTH)));

            // Ranged supports from before the entry; the other fighters storm to the hold point.
            List<AbstractRecruitEntity> ranged = new ArrayList<>();
            List<AbstractRecruitEntity> stormers = new ArrayList<>();
            for (AbstractRecruitEntity recruit : brain.army.units()) {
                ArmyRole role = ArmyRole.of(recruit);
                if (role == ArmyRole.RANGED) ranged.add(recruit);
                else if (role != ArmyRole.SIEGE && role != ArmyRole.SUPPORT) stormers.add(recruit);
            }
            // The ranged line faces inward 10 before the entry and is at least 6 wide; for
            // example, 20 archers give a width of 10.
            if (!ranged.isEmpty()) {
                FormationUtils.lineFormation(inward, ranged, gate.m_82546_(inward.m_82490_(10.0)),
                        Math.max(6, ranged.size() / 2), 1.75, true);
            }
            if (!stormers.isEmpty()) {
                // Stormers line up 5 wide at the hold point; only shield carriers block, and every
                // stormer's moveSpeed is set to 1.
                FormationUtils.lineFormation(inward, stormers, holdPoint, 5, 1.75, false);
                for (AbstractRecruitEntity recruit : stormers) {
                    recruit.setShouldBlock(ArmyRole.of(recruit) == ArmyRole.SHIELD);
                    recruit.moveSpeed = 1F;
                }
            }

            // The leader waits outside the entry.
            place(leader, gate.m_82546_(inward.m_82490_(14.0)));
            brain.tell(false, "chat.recruits.text.commander_siege_assault", "%s: Storm %s!", name(), claimName());
        }

        @Override
        public Phase tick(SiegeMission m) {
            // Works only once per look interval; with no scout, the phase waits.
            if (!timeToLook() || scout == null) return null;
            // Falls back when too few are left, except for a risky commander.
            if (tooFewToHold()) return Phase.WITHDRAW;

            List<AbstractRecruitEntity> inside = inside();
            int stormers = 0;
            for (AbstractRecruitEntity recruit : brain.army.units()) {
                ArmyRole role = ArmyRole.of(recruit);
                if (role != ArmyRole.RANGED && role != ArmyRole.SIEGE && role != ArmyRole.SUPPORT) stormers++;
            }
            // Gives all fighters targets among the seen enemies within 16 of the claim.
            TargetAssigner.assign(fighters(), enemiesAtClaim(16.0), false);

            // HOLD begins once needed() are inside, or once 80% of the stormers are inside (10
            // stormers need 8), or after ASSAULT_MAX_TICKS in the phase. The inside count also
            // includes ranged units and the leader.
            boolean full = inside.size() >= needed() || stormers > 0 && inside.size() >= stormers * 0.8;
            return full || fsm.ticksInState() >= ASSAULT_MAX_TICKS ? Phase.HOLD : null;
        }
    }

    /** Holds the claim until it is ours, taken by someone else, or the fight is hopeless. */
    private final class Hold implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            hopelessTicks = 0;
            reportedOtherSiege = false;
            // The first gathering moves every fighter to the hold point.
            gatherInClaim(true);
        }

        @Override
        public Phase tick(SiegeMission m) {
            RecruitsClaim claim = claim();
            // When the claim is gone, the army goes home directly without falling back to the
            // camp.
            if (claim == null) return Phase.RETURN;

            String owner = claim.getOwnerFactionStringID();
            Team own = leader.m_5647_();
            // The commander's own team now owns the claim, which counts as captured.
            if (own != null && own.m_5758_().equals(owner)) return Phase.CAPTURED;
            // The owner changed to another faction. If the commander's team may defend the claim,
            // the brain takes it over as a capture; otherwise the army withdraws.
            if (ownerAtStart != null && !ownerAtStart.equals(owner)) {
                // The owner changed: help an ally hold it, otherwise withdraw.
                if (ClaimScout.mayDefend(own, claim)) {
                    brain.tell(true, "chat.recruits.text.commander_siege_taken_by_ally",
                            "%s: %s was taken by our ally. We help them hold it.", name(), claim.getName());
                    brain.siegeCaptured(claim);
                    // Returns null, leaving what follows to the brain's siegeCaptured.
                    return null;
                }
                brain.tell(true, "chat.recruits.text.commander_siege_taken_by_other",
                        "%s: %s was taken by another faction. We go back.", name(), claim.getName());
                return Phase.WITHDRAW;
            }
            if (!timeToLook()) return null;

            // Reports once per Hold entry when the first listed attacking party is not the
            // commander's team.
            if (claim.isUnderSiege && !reportedOtherSiege && !claim.attackingParties.isEmpty() && own != null
                    && claim.attackingParties.get(0) != null
                    && !claim.attackingParties.get(0).getStringID().equals(own.m_5758_())) {
                reportedOtherSiege = true;
                if (isAlly(claim.attackingParties.get(0).getStringID())) {
                    brain.tell(true, "chat.recruits.text.commander_siege_help_ally",
                            "%s: Our ally %s leads this siege - we help them. If it succeeds, the claim goes to them.",
                            name(), claim.attackingParties.get(0).getTeamDisplayName());
                } else {
                    brain.tell(true, "chat.recruits.text.commander_siege_other_holds",
                            "%s: %s leads this siege. If it succeeds, the claim goes to them.",
                            name(), claim.attackingParties.get(0).getTeamDisplayName());
                }
            }

            if (tooFewToHold()) return Phase.WITHDRAW;

            // Gathers again when fewer than threshold + 2 are inside; with threshold 10, that
            // means below 12.
            if (inside().size() < threshold() + 2) gatherInClaim(false);

            List<LivingEntity> enemies = enemiesAtClaim(16.0);
            TargetAssigner.assign(fighters(), enemies, false);
            List<LivingEntity> own2 = new ArrayList<>(brain.army.units());
            own2.add(leader);
            // The hopeless count grows by 40 per look while seen enemies push the force ratio
            // below the risk's withdraw level. It resets as soon as no enemy is seen or the ratio
            // recovers, so five bad looks in a row reach 200 and withdraw.
            if (!enemies.isEmpty() && ForceEstimator.ratio(own2, enemies) < risk().withdrawBelow) {
                hopelessTicks += LOOK_INTERVAL;
            } else {
                hopelessTicks = 0;
            }
            return hopelessTicks >= HOPELESS_TICKS ? Phase.WITHDRAW : null;
        }
    }

    /** The claim is taken. */
    private final class Captured implements IState<SiegeMission, Phase> {
        @Override
        public Phase tick(SiegeMission m) {
            // Runs once: it announces and hands the claim to the brain, and a vanished claim ends
            // the siege instead.
            RecruitsClaim claim = claim();
            brain.tell(true, "chat.recruits.text.commander_siege_captured",
                    "%s: %s is ours! We hold it.", name(), claimName());
            if (claim != null) brain.siegeCaptured(claim);
            else brain.stopSiege();
            return null;
        }
    }

    /** An abort stops everything that is running and moves back to the camp. */
    private final class Withdraw implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            if (brain.battle.isRunning()) brain.battle.stop();
            stopBombardment();
            List<AbstractRecruitEntity> army = brain.army.units();
            // Targets are cleared and shields lowered before the army marches back.
            RecruitCommanderUtil.setRecruitsClearTargets(army);
            RecruitCommanderUtil.setRecruitsShields(army, false);
            brain.tell(true, "chat.recruits.text.commander_siege_withdraw",
                    "%s: We cannot hold the siege of %s and withdraw.", name(), claimName());
            // Falls back to the camp without followers; with no camp, the march target is the
            // leader's own spot.
            marchTo(camp != null ? camp : leader.m_20182_(), false);
        }

        @Override
        public Phase tick(SiegeMission m) {
            // Reaching the camp continues to RETURN for the march home.
            return marching() ? Phase.RETURN : null;
        }

        @Override
        public void onExit(SiegeMission m) {
            brain.march.halt(false);
        }
    }

    private final class Return implements IState<SiegeMission, Phase> {
        @Override
        public void onEnter(SiegeMission m) {
            // Catapults stop here too, because RETURN can be entered directly, for example after a
            // lost fight.
            stopBombardment();
            marchTo(home != null ? home : leader.m_20182_(), false);
        }

        @Override
        public Phase tick(SiegeMission m) {
            // Once home, the brain ends the siege; null keeps the phase until it does.
            if (!marching()) return null;
            brain.tell(false, "chat.recruits.text.commander_siege_returned", "%s: We are back.", name());
            brain.stopSiege();
            return null;
        }

        @Override
        public void onExit(SiegeMission m) {
            brain.march.halt(false);
        }
    }

    // ---- Placement ---------------------------------------------------------------------------------

    /** The direction toward the wall target, else the claim core, else where the leader looks. */
    private Vec3 towardClaim() {
        // Measured from the camp when there is one, otherwise from the leader.
        Vec3 from = camp != null ? camp : leader.m_20182_();
        BlockPos target = wall.getTarget() != null ? wall.getTarget() : scout != null ? scout.getCore() : null;
        return target == null
                ? Vec3.m_82498_(0, leader.m_146908_())
                : WallScout.direction(from, Vec3.m_82539_(target));
    }

    private void deployCamp() {
        if (camp == null) return;
        // axis points from the camp toward the claim; right is axis turned a quarter turn, with
        // the middle component at 0.
        Vec3 axis = towardClaim();
        Vec3 right = new Vec3(-axis.f_82481_, 0, axis.f_82479_);

        List<AbstractRecruitEntity> infantry = new ArrayList<>();
        List<AbstractRecruitEntity> ranged = new ArrayList<>();
        List<AbstractRecruitEntity> cavalry = new ArrayList<>();
        List<AbstractRecruitEntity> support = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            // Blocking is switched off for everyone; deployBattery turns it back on for shields
            // afterwards.
            recruit.setShouldBlock(false);
            switch (ArmyRole.of(recruit)) {
                case SHIELD, INFANTRY -> infantry.add(recruit);
                case RANGED -> ranged.add(recruit);
                case CAVALRY, HORSE_ARCHER -> cavalry.add(recruit);
                case SIEGE -> {
                    // Engineers on a catapult are placed by the battery.
                    if (!isOnCatapult(recruit)) support.add(recruit);
                }
                default -> support.add(recruit);
            }
        }
        // The line width is half of the larger count of infantry or ranged, at least 6. For
        // example, 30 infantry and 10 ranged give 15.
        int width = Math.max(6, Math.max(infantry.size(), ranged.size()) / 2);
        if (!infantry.isEmpty()) {
            // Infantry stands 6 ahead toward the claim and ranged at the camp point behind them.
            // Cavalry goes to the right flank at half the line width plus 8 (21.125 for width 15),
            // support 10 behind, and the leader 5 behind.
            FormationUtils.lineFormation(axis, infantry, camp.m_82549_(axis.m_82490_(6.0)), width, 1.75, true);
        }
        if (!ranged.isEmpty()) {
            FormationUtils.lineFormation(axis, ranged, camp, width, 1.75, true);
        }
        if (!cavalry.isEmpty()) {
            FormationUtils.squareFormation(axis, cavalry,
                    camp.m_82549_(right.m_82490_(width * 1.75 / 2 + 8.0)), 2.5, false);
        }
        if (!support.isEmpty()) {
            FormationUtils.squareFormation(axis, support, camp.m_82546_(axis.m_82490_(10.0)), 2.0, true);
        }
        place(leader, camp.m_82546_(axis.m_82490_(5.0)));
    }

    private void deployBattery() {
        BlockPos target = wall.getTarget();
        if (target == null || camp == null || scout == null) return;
        Vec3 wallPos = Vec3.m_82539_(target);
        // outward points from the wall target toward the camp.
        Vec3 outward = WallScout.direction(wallPos, camp);
        Vec3 right = new Vec3(-outward.f_82481_, 0, outward.f_82479_);

        // The battery stands outside the claim, at least 50 blocks from the wall.
        double distance = BATTERY_DISTANCE;
        Vec3 center = wallPos.m_82549_(outward.m_82490_(distance));
        // Pushed out in steps of 8 while still inside the claim: 50, 58, and so on up to 98. The
        // loop tests the limit before adding, so the last step can reach 106.
        while (scout.contains(center) && distance < BATTERY_MAX) {
            distance += 8;
            center = wallPos.m_82549_(outward.m_82490_(distance));
        }

        List<SiegeEngineerEntity> engineers = catapultEngineers();
        for (int i = 0; i < engineers.size(); i++) {
            SiegeEngineerEntity engineer = engineers.get(i);
            // Engineers are spread evenly around the centre; two engineers sit at -3 and +3.
            Vec3 slot = center.m_82549_(right.m_82490_((i - (engineers.size() - 1) / 2.0) * BATTERY_SPACING));
            place(engineer, slot);
            // Each engineer aims at the wall target and starts strategic fire.
            engineer.setStrategicFirePos(target);
            engineer.setShouldStrategicFire(true);
        }

        List<AbstractRecruitEntity> shields = new ArrayList<>();
        List<AbstractRecruitEntity> ranged = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role == ArmyRole.SHIELD) shields.add(recruit);
            else if (role == ArmyRole.RANGED) ranged.add(recruit);
        }
        // outward2 points back toward the wall, so the guards stand between the battery and the
        // wall: shields 12 ahead, ranged 6 ahead.
        Vec3 outward2 = outward.m_82548_();
        if (!shields.isEmpty()) {
            FormationUtils.lineFormation(outward2, shields, center.m_82549_(outward2.m_82490_(BATTERY_GUARD)),
                    Math.max(6, shields.size()), 1.75, true);
            for (AbstractRecruitEntity shield : shields) shield.setShouldBlock(true);
        }
        if (!ranged.isEmpty()) {
            FormationUtils.lineFormation(outward2, ranged, center.m_82549_(outward2.m_82490_(BATTERY_GUARD / 2)),
                    Math.max(6, ranged.size()), 1.75, true);
        }
    }

    /** Gathers everyone but siege and support troops in a square at the hold point, melee first. */
    private void gatherInClaim(boolean first) {
        if (holdPoint == null) return;
        List<AbstractRecruitEntity> army = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role != ArmyRole.SIEGE && role != ArmyRole.SUPPORT) army.add(recruit);
        }
        if (army.isEmpty()) return;
        // Melee units come first in the list, so the square fills with them before the others.
        army.sort(Comparator.comparingInt(r -> ArmyRole.of(r).isMelee() ? 0 : 1));

        Vec3 facing = Vec3.m_82498_(0, leader.m_146908_());
        facing = new Vec3(facing.f_82479_, 0, facing.f_82481_).m_82541_();
        // side is the square's edge count, and the anchor moves ahead by half its depth at spacing
        // 2. For example, 10 units give a side of 4 and an offset of 3.
        int side = (int) Math.ceil(Math.sqrt(army.size()));
        Vec3 anchor = holdPoint.m_82549_(facing.m_82490_((side - 1) * 2.0 / 2));
        FormationUtils.squareFormation(facing, army, anchor, 2.0, true);
        for (AbstractRecruitEntity recruit : army) recruit.setShouldBlock(false);
    }

    private void place(AbstractRecruitEntity recruit, Vec3 pos) {
        // Gives the unit a fixed hold position on the ground and sets follow state 3; the
        // formation flags are set so that holdFormation is off.
        recruit.setHoldPos(surface(pos));
        recruit.setFollowState(3);
        recruit.isInFormation = true;
        recruit.holdFormation = false;
    }

    private Vec3 surface(Vec3 pos) {
        BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(),
                BlockPos.m_274561_(pos.f_82479_, pos.f_82480_, pos.f_82481_));
        return Vec3.m_82539_(ground);
    }

    private void stopBombardment() {
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            // Only engineers that are currently firing are switched off.
            if (recruit instanceof SiegeEngineerEntity engineer && engineer.getShouldStrategicFire()) {
                engineer.setShouldStrategicFire(false);
            }
        }
    }

    private boolean isOnCatapult(AbstractRecruitEntity recruit) {
        Entity vehicle = recruit.m_20202_();
        // An engineer counts only while its vehicle is a catapult; other units never count.
        return recruit instanceof SiegeEngineerEntity && vehicle != null && Catapult.isCatapult(vehicle);
    }

    private List<SiegeEngineerEntity> catapultEngineers() {
        List<SiegeEngineerEntity> result = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (recruit instanceof SiegeEngineerEntity engineer && isOnCatapult(engineer)) result.add(engineer);
        }
        return result;
    }

    private List<AbstractRecruitEntity> fighters() {
        List<AbstractRecruitEntity> result = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            ArmyRole role = ArmyRole.of(recruit);
            // Every role except siege and support.
            if (role != ArmyRole.SIEGE && role != ArmyRole.SUPPORT) result.add(recruit);
        }
        return result;
    }

    /** Recruits and the leader inside the claim. */
    private List<AbstractRecruitEntity> inside() {
        List<AbstractRecruitEntity> result = new ArrayList<>();
        if (scout == null) return result;
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (scout.contains(recruit.m_20182_())) result.add(recruit);
        }
        // The leader is added as well, so it counts toward needed() and the assault ratio.
        if (scout.contains(leader.m_20182_())) result.add(leader);
        return result;
    }

    /** Whether too few are left to hold the claim; a risky commander never gives up for that. */
    private boolean tooFewToHold() {
        // Equivalent to fewer present recruits than the threshold: with threshold 10, 9 present is
        // too few and 10 is enough.
        if (risk() == CommanderRisk.RISKY) return false;
        return brain.army.presentCount() + 1 < threshold() + 1;
    }

    // ---- Enemies -----------------------------------------------------------------------------------

    private List<LivingEntity> enemiesAtClaim(double margin) {
        List<LivingEntity> result = new ArrayList<>();
        RecruitsClaim claim = claim();
        if (claim == null || scout == null || !(leader.m_9236_() instanceof ServerLevel level)) return result;
        // Turns the margin into the chunk count that isNear takes; 16 gives 1.
        int spread = (int) Math.ceil(margin / 16);
        List<AbstractRecruitEntity> known = brain.army.units();
        // A box search comes first, then the scout's nearness test by chunk and the visibility
        // check.
        AABB search = claimBox(claim, margin);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, search, LivingEntity::m_6084_)) {
            // Skips the leader, anything the leader should not attack, and civilians.
            if (entity == leader || !leader.shouldAttack(entity) || CommanderBrain.isCivilian(entity)) continue;
            if (!scout.isNear(entity.m_20182_(), spread)) continue;
            if (!EnemyPicture.isSeen(leader, known, entity)) continue;
            result.add(entity);
        }
        return result;
    }

    /** Whether a seen enemy is close to the camp or a catapult; checked once per look interval. */
    private boolean campAttacked() {
        // Only looks when timeToLook() allows it; otherwise it reports no attack.
        if (!timeToLook() || camp == null || !(leader.m_9236_() instanceof ServerLevel level)) return false;
        List<Vec3> positions = new ArrayList<>();
        positions.add(camp);
        for (SiegeEngineerEntity engineer : catapultEngineers()) positions.add(engineer.m_20182_());

        List<AbstractRecruitEntity> known = brain.army.units();
        // The box reaches 96 each way sideways and 24 up and down around the camp, so an enemy
        // near a catapult that stands outside this box is not found.
        AABB search = new AABB(camp, camp).m_82377_(CAMP_ALERT * 3, CAMP_ALERT * 0.75, CAMP_ALERT * 3);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, search, LivingEntity::m_6084_)) {
            if (entity == leader || !leader.shouldAttack(entity) || CommanderBrain.isCivilian(entity)) continue;
            boolean near = false;
            for (Vec3 position : positions) {
                if (entity.m_20182_().m_82554_(position) <= CAMP_ALERT) {
                    near = true;
                    break;
                }
            }
            if (near && EnemyPicture.isSeen(leader, known, entity)) {
                // enemyArmy is cleared before CampFight starts its own battle.
                leader.enemyArmy = null;
                return true;
            }
        }
        return false;
    }

    private boolean isAlly(String factionId) {
        Team team = leader.m_5647_();
        // Without a team or a diplomacy manager nobody is an ally, and the commander's own faction
        // never counts as one.
        if (team == null || FactionEvents.recruitsDiplomacyManager == null) return false;
        if (team.m_5758_().equals(factionId)) return false;
        return FactionEvents.recruitsDiplomacyManager.getRelation(team.m_5758_(), factionId)
                == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
    }

    /** Other hostile claims; the camp should stand clear of them. */
    private List<RecruitsClaim> otherHostileClaims() {
        List<RecruitsClaim> result = new ArrayList<>();
        Team team = leader.m_5647_();
        if (team == null || ClaimEvents.recruitsClaimManager == null || FactionEvents.recruitsDiplomacyManager == null) return result;
        for (RecruitsClaim claim : ClaimEvents.recruitsClaimManager.getAllClaims()) {
            if (claim == null || claim.isRemoved || claim.getOwnerFaction() == null) continue;
            // The target claim itself is left out.
            if (claim.getUUID().equals(claimId)) continue;
            if (FactionEvents.recruitsDiplomacyManager.getRelation(team.m_5758_(), claim.getOwnerFactionStringID())
                    == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                result.add(claim);
            }
        }
        return result;
    }

    /** Box over all chunks of the claim, for entity searches in world coordinates. */
    private AABB claimBox(RecruitsClaim claim, double margin) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            minX = Math.min(minX, chunk.m_45604_());
            minZ = Math.min(minZ, chunk.m_45605_());
            // Each maximum is raised by one; the box is then widened by the margin and spans 48 on
            // each side of the leader's m_20186_ value.
            maxX = Math.max(maxX, chunk.m_45608_() + 1);
            maxZ = Math.max(maxZ, chunk.m_45609_() + 1);
        }
        double y = leader.m_20186_();
        return new AABB(minX - margin, y - 48, minZ - margin, maxX + margin, y + 48, maxZ + margin);
    }

    // ---- Status & persistence ----------------------------------------------------------------------

    /** Writes the siege status for display. */
    public void writeStatus(CompoundTag tag) {
        tag.m_128359_("Phase", fsm.get().name());
        RecruitsClaim claim = claim();
        tag.m_128359_("Claim", claim != null ? claim.getName() : "?");
        if (estimate != null) {
            tag.m_128405_("Chance", estimate.percent());
            tag.m_128359_("Reason", Component.Serializer.m_130703_(estimate.reason));
        }
        tag.m_128405_("Defenders", defenderEstimate);
        // Access is written blank before a scout exists.
        tag.m_128359_("Access", scout != null ? wall.getAccess().name() : "");
        tag.m_128405_("Thickness", wall.getThickness());
        // The breach state is written only for BREACH access and in a server level.
        if (leader.m_9236_() instanceof ServerLevel level && wall.getAccess() == WallScout.Access.BREACH) {
            tag.m_128379_("BreachOpen", wall.isBreachOpen(level));
        }
        int ammo = 0;
        for (SiegeEngineerEntity engineer : catapultEngineers()) ammo += wallAmmo(engineer);
        tag.m_128405_("Ammo", ammo);
        tag.m_128405_("Inside", inside().size());
        tag.m_128405_("Needed", needed());
        if (claim != null) {
            tag.m_128379_("UnderSiege", claim.isUnderSiege);
            tag.m_128405_("Health", claim.getHealth());
        }
    }

    public void save(CompoundTag tag) {
        // Nothing is written for an idle mission, so load() finds no entry and returns false.
        if (claimId == null || !isActive()) return;
        CompoundTag nbt = new CompoundTag();
        nbt.m_128362_("Claim", claimId);
        if (ownerAtStart != null) nbt.m_128359_("Owner", ownerAtStart);
        if (home != null) {
            nbt.m_128347_("HomeX", home.f_82479_);
            nbt.m_128347_("HomeY", home.f_82480_);
            nbt.m_128347_("HomeZ", home.f_82481_);
        }
        if (camp != null) {
            nbt.m_128347_("CampX", camp.f_82479_);
            nbt.m_128347_("CampY", camp.f_82480_);
            nbt.m_128347_("CampZ", camp.f_82481_);
        }
        // Only the claim, owner, home, camp and whether the mission was heading back are stored;
        // the phase itself is not.
        nbt.m_128379_("Returning", fsm.is(Phase.RETURN) || fsm.is(Phase.WITHDRAW));
        tag.m_128365_("SiegeMission", nbt);
    }

    public boolean load(CompoundTag tag) {
        if (!tag.m_128441_("SiegeMission")) return false;
        CompoundTag nbt = tag.m_128469_("SiegeMission");
        // An entry without a UUID claim is rejected.
        if (!nbt.m_128403_("Claim")) return false;
        claimId = nbt.m_128342_("Claim");
        ownerAtStart = nbt.m_128441_("Owner") ? nbt.m_128461_("Owner") : null;
        home = nbt.m_128441_("HomeX") ? new Vec3(nbt.m_128459_("HomeX"), nbt.m_128459_("HomeY"), nbt.m_128459_("HomeZ")) : null;
        camp = nbt.m_128441_("CampX") ? new Vec3(nbt.m_128459_("CampX"), nbt.m_128459_("CampY"), nbt.m_128459_("CampZ")) : null;
        resumeReturning = nbt.m_128471_("Returning");
        // resumed makes Validate resume instead of starting fresh; the scout is rebuilt there.
        resumed = true;
        scout = null;
        // The mission always restarts in VALIDATE, which routes it to RETURN, RECON, MARCH_TO_CAMP
        // or PLAN.
        fsm.set(Phase.VALIDATE);
        return true;
    }
}
