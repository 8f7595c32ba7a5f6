package com.ixtavel.recruits.entities.ai.commander;

import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.ai.commander.fsm.IState;
import com.ixtavel.recruits.entities.ai.commander.fsm.StateMachine;
import com.ixtavel.recruits.util.FormationUtils;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * The army's movement: forming up, the column march and closing ranks.
 *
 * <p>Every order ends as hold positions in a column behind the commander
 * ({@link #formation}). While marching, stragglers are paced ({@link #pace}),
 * and when too much of the army falls too far behind the column stops and
 * waits for them.
 */
public final class CommanderMarch {

    public enum Phase {
        /** Not marching. */
        HALT,
        /** Taking formation at the starting position before a march. */
        FORM_UP,
        /** Marching the waypoint trail. */
        MARCH,
        /** Column waits for stragglers to close ranks. */
        REGROUP,
        /** Leader is blocked - sidestepping and reporting. */
        STUCK
    }

    // formation geometry
    private static final int COLUMN_WIDTH = 5;
    private static final double COLUMN_SPACING = 1.75;
    private static final double COLUMN_DISTANCE = 3.0;
    private static final double FORMATION_STEP_SQR = 3D * 3D;

    // regroup
    private static final double COHESION_REGROUP = 0.7;
    private static final double COHESION_READY = 0.85;
    private static final int MARCH_MIN_TICKS = 100;
    /** After this the stragglers are given up - never wait forever. */
    private static final int REGROUP_MAX_TICKS = 1800;

    // stuck
    private static final int STUCK_AFTER_TICKS = 300;
    private static final int STUCK_SIDESTEP_TICKS = 60;
    private static final double STUCK_SIDESTEP = 8.0;

    // pace ({@link #FORMATION_STEP_SQR} is the same idea for {@link #formation})
    private static final double PACE_IN_COLUMN_SQR = 6D * 6D;
    private static final double PACE_BEHIND_SQR = 12D * 12D;
    /** Pace while within the column - slightly slower to keep the group together. */
    private static final float IN_COLUMN_PACE = 0.85F;
    /** Extra speed for soldiers dropping behind. */
    private static final float CATCH_UP = 0.3F;
    /** Speed cap while an engine is part of the army. */
    private static final float ENGINE_PACE = 0.45F;

    // escort - the army follows the commander while the march is halted
    /** Pace while escorting. */
    private static final float ESCORT_PACE = 1.0F;
    /**
     * Waiting starts below 60% near and ends only at 85%, so the commander does not flip between
     * waiting and walking around one value.
     */
    private static final double BEHIND_SHARE_WAIT = 0.6;
    private static final double BEHIND_SHARE_GO = 0.85;
    private static final double BEHIND_MARGIN = 10.0;
    private static final int ESCORT_WAIT_MAX_TICKS = 600;
    /** Pause after a wait ran out before waiting again. */
    private static final int ESCORT_WAIT_PAUSE_TICKS = 400;

    private final CommanderBrain brain;
    private final CommanderEntity leader;
    private final StateMachine<CommanderMarch, Phase> fsm;

    private boolean formed;
    private boolean arrived;

    private int formUpLimit;
    private boolean formUpReport;

    private int moveTicks;
    private @Nullable Vec3 lastFormation;

    private @Nullable BlockPos target;
    private double bestDistance = Double.MAX_VALUE;
    private int noProgressTicks;
    private int stuckRounds;
    private boolean stuckReported;

    // escort state
    private @Nullable Vec3 escortFrom;
    private @Nullable Vec3 escortDirection;
    private int escortWaitTicks;
    private int escortPauseTicks;

    CommanderMarch(CommanderBrain brain, CommanderEntity leader) {
        this.brain = brain;
        this.leader = leader;

        this.fsm = new StateMachine<>(Phase.class, this, Phase.HALT);
        // HALT never leaves on its own; only the public calls move the machine out of it.
        this.fsm.add(Phase.HALT, m -> null);
        this.fsm.add(Phase.FORM_UP, new FormUp());
        this.fsm.add(Phase.MARCH, new March());
        this.fsm.add(Phase.REGROUP, new Regroup());
        this.fsm.add(Phase.STUCK, new Stuck());
    }

    /**
     * Gathers the army in formation at the commander's current position.
     */
    public void formUp(int limitTicks, boolean report) {
        formed = false;
        arrived = false;
        formUpLimit = limitTicks;
        formUpReport = report;
        fsm.set(Phase.HALT);
        fsm.force(Phase.FORM_UP);
    }

    /**
     * Marches the waypoint trail
     */
    public void start() {
        arrived = false;
        fsm.force(Phase.MARCH);
    }

    /**
     * Stops the army, optionally freezing it on the spot.
     */
    public void halt(boolean stand) {
        fsm.force(Phase.HALT);
        leader.m_21573_().m_26573_();

        if (stand) stand();
    }

    public void tick() {
        // Every counter in this class steps by 10 per call, matching the 10 passed here, so all
        // tick limits must stay multiples of 10 or checks such as "ticks % 100 == 0" never match.
        fsm.tick(10);
    }

    /**
     * Keeps the army in formation behind the commander while the march is
     * halted, facing the way the commander last moved.
     */
    public void escort() {
        // Escorting only applies while no march phase is running.
        if (!fsm.is(Phase.HALT)) return;

        // fresh leg - regroup and get back into column
        Vec3 pos = leader.m_20182_();
        // A null start point, set by resetEscort(), marks a fresh leg and forces a full re-layout.
        boolean fresh = escortFrom == null;
        if (fresh) escortFrom = pos;

        double dx = pos.f_82479_ - escortFrom.f_82479_;
        double dz = pos.f_82481_ - escortFrom.f_82481_;
        double moved = Math.sqrt(dx * dx + dz * dz);

        // The facing only changes after the commander has moved 1.5 blocks, so small shuffles do
        // not swing the column around. Dividing by the distance moved gives a unit vector.
        if (moved >= 1.5) {
            escortDirection = new Vec3(dx / moved, 0, dz / moved);
            escortFrom = pos;
        }

        Vec3 forward = escortDirection != null ? escortDirection
                : Vec3.m_82498_(0, leader.m_146908_());
        // With an engine the escort pace is capped at 0.45.
        formation(fresh, forward, hasEngines() ? Math.min(ESCORT_PACE, ENGINE_PACE) : ESCORT_PACE);
        escortWait();
    }

    /**
     * Makes the commander wait while too much of the army is behind; gives up
     * after a while and pauses before waiting again.
     */
    private void escortWait() {
        // The pause counts down on every call, waiting or not; a new wait can only start once it
        // is used up.
        if (escortPauseTicks > 0) escortPauseTicks -= 10;

        boolean wait = leader.waitForArmy;
        if (wait) {
            escortWaitTicks += 10;
            if (!armyBehind(BEHIND_SHARE_GO)) wait = false;
            else if (escortWaitTicks >= ESCORT_WAIT_MAX_TICKS) {
                // waited too long - go on and pause waiting for a while
                wait = false;
                escortPauseTicks = ESCORT_WAIT_PAUSE_TICKS;
            }
        } else if (escortPauseTicks <= 0 && armyBehind(BEHIND_SHARE_WAIT)) {
            wait = true;
            escortWaitTicks = 0;
        }

        leader.waitForArmy = wait;
    }

    /**
     * Stops an ongoing escort wait.
     * @see #escortWait
     */
    public void stopEscortWait() {
        leader.waitForArmy = false;
        escortWaitTicks = 0;
        escortPauseTicks = 0;
    }

    /**
     * Whether too much of the army, or any engine, is further from the
     * commander than the column needs.
     */
    private boolean armyBehind(double share) {
        List<AbstractRecruitEntity> units = brain.army.units();
        if (units.isEmpty()) return false;

        // Same width rule as in formation(), so the allowed distance matches the column actually
        // laid out. For 40 units: width 7, rows 6, margin 3 + 6 * 1.75 + 10 = 23.5 blocks.
        int width = Math.max(COLUMN_WIDTH, (int) Math.ceil(Math.sqrt(units.size())));
        int rows = (units.size() + width - 1) / width;
        double margin = COLUMN_DISTANCE + rows * COLUMN_SPACING + BEHIND_MARGIN;
        double limit = margin * margin;

        int near = 0;
        for (AbstractRecruitEntity unit : units) {
            boolean close = unit.m_20280_(leader) <= limit;

            // an engine falling behind is always waited for
            if (!close && isEngine(unit)) return true;

            if (close) near++;
        }

        // Behind means fewer near units than the share asks: with 40 units and share 0.6, fewer
        // than 24.
        return near < units.size() * share;
    }

    /**
     * Whether the unit is an engineer driving an engine.
     */
    private static boolean isEngine(AbstractRecruitEntity unit) {
        return unit instanceof SiegeEngineerEntity engineer && engineer.drivesEngine();
    }

    /**
     * Whether there is an engine to move - every maneuver then slows down.
     *
     * @return true when there is an engine in the army
     */
    private boolean hasEngines() {
        for (AbstractRecruitEntity unit : brain.army.units()) {
            if (isEngine(unit)) return true;
        }
        return false;
    }

    /** Resets the escort tracking. */
    public void resetEscort() {
        escortFrom = null;
        escortDirection = null;
        lastFormation = null;
    }

    /**
     * Whether a formation was completed since the last {@link #formUp}
     *
     * @return true when the formation was completed
     */
    public boolean isFormed() {
        return formed;
    }

    /**
     * Whether the end of the last march was reached
     * @return true when the end was reached
     */
    public boolean hasArrived() {
        return arrived;
    }

    /**
     * Whether the march is halted.
     *
     * @return true when the army is halted
     */
    public boolean isHalted() {
        return fsm.is(Phase.HALT);
    }

    /**
     * Whether the army is on its way along the waypoint trail.
     *
     * @return true when the army is marching
     */
    public boolean isWalking() {
        // REGROUP is left out: the column is standing then, not walking.
        return fsm.is(Phase.MARCH) || fsm.is(Phase.STUCK);
    }

    public Phase getPhase() {
        return fsm.get();
    }

    private final class FormUp implements IState<CommanderMarch, Phase> {

        @Override
        public void onEnter(CommanderMarch self) {
            leader.m_21573_().m_26573_();
            stand();
            formation(true);
        }

        @Override
        public Phase tick(CommanderMarch self) {
            int ticks = fsm.ticksInState();
            ArmyTracker army = brain.army;

            // Re-issues the layout every 100 ticks in case units got pushed off their hold
            // positions.
            if (ticks % 100 == 0) {
                formation(true);
            }

            boolean presentReached = army.presentShare() >= COHESION_READY;
            boolean reached = army.cohesion() >= COHESION_READY;

            // wait for the army within the limits
            if (!presentReached && ticks < formUpLimit) return null;
            // Two limits: presence is waited for up to formUpLimit, cohesion up to at least
            // REGROUP_MAX_TICKS. Either way the form-up ends with formed set and HALT.
            if (!reached && ticks < Math.max(formUpLimit, REGROUP_MAX_TICKS)) return null;

            // stragglers blocked by obstacles would stall the march forever - give them up
            if (!reached) {
                army.giveUpStragglers();
            }

            if (!presentReached && formUpReport) {
                brain.tell(false,
                        "chat.recruits.text.commander_form_up_timeout",
                        "%s: Marching with %s of %s soldiers, the others did not show up.",
                        leader.m_7755_().getString(), army.presentCount(), army.size());
            }

            formed = true;

            return Phase.HALT;
        }
    }

    private final class March implements IState<CommanderMarch, Phase> {

        @Override
        public void onEnter(CommanderMarch self) {
            // the leader walks on its own
            if (leader.getFollowState() != 0) leader.setFollowState(0);

            // move order on the first tick
            moveTicks = 20;
        }

        @Override
        public Phase tick(CommanderMarch self) {
            if (leader.currentWaypoint == null) {
                // no waypoint left - settle in place
                return Phase.HALT;
            }
            leader.refreshCurrentWaypointY();
            BlockPos waypoint = leader.currentWaypoint;
            // A new waypoint resets the progress watch and the stuck rounds and report.
            if (!waypoint.equals(target)) {
                target = waypoint;
                bestDistance = Double.MAX_VALUE;
                noProgressTicks = 0;
                stuckRounds = 0;
                stuckReported = false;
            }

            // arrival
            double distanceSqr = leader.m_20275_(waypoint.m_123341_(), waypoint.m_123342_(), waypoint.m_123343_());
            if (distanceSqr <= leader.getDistanceToReachWaypoint()) {
                leader.m_21573_().m_26573_();
                arrived = true;

                return Phase.HALT;
            }

            // the column stops and waits for stragglers
            if (fsm.ticksInState() >= MARCH_MIN_TICKS && brain.army.cohesion() < COHESION_REGROUP) {
                return Phase.REGROUP;
            }
            // too much of the army, or an engine, has fallen far behind
            if (fsm.ticksInState() >= 40 && armyBehind(BEHIND_SHARE_WAIT)) {
                return Phase.REGROUP;
            }

            // progress watch - a pathfinder failure looks like walking otherwise
            double distance = Math.sqrt(distanceSqr);
            // Only a gain of more than one block counts as progress, so jitter near a wall still
            // runs into STUCK after 300 ticks.
            if (distance < bestDistance - 1.0) {
                bestDistance = distance;
                noProgressTicks = 0;
            } else if ((noProgressTicks += 10) >= STUCK_AFTER_TICKS) {
                return Phase.STUCK;
            }

            moveTicks += 10;
            if (moveTicks >= 20) {
                moveTicks = 0;
                leader.m_21573_().m_26519_(waypoint.m_123341_(), waypoint.m_123342_(), waypoint.m_123343_(), marchSpeed());
            }
            formation(false);
            return null;
        }
    }

    private final class Regroup implements IState<CommanderMarch, Phase> {

        @Override
        public void onEnter(CommanderMarch self) {
            leader.m_21573_().m_26573_();
            stand();
            formation(true);
        }

        @Override
        public Phase tick(CommanderMarch self) {
            // close enough to keep marching
            if (brain.army.cohesion() >= COHESION_READY && !armyBehind(BEHIND_SHARE_GO)) {
                return Phase.MARCH;
            }

            // waiting forever would stall the march - drop the stragglers that
            // cannot follow at all
            if (fsm.ticksInState() >= REGROUP_MAX_TICKS) {
                int dropped = brain.army.giveUpStragglers();
                if (dropped > 0) {
                    brain.tell(false,
                            "chat.recruits.text.commander_stragglers",
                            "%s: %s stragglers cannot keep up, we march on.",
                            leader.m_7755_().getString(), dropped);
                }
                return Phase.MARCH;
            }
            return null;
        }
    }

    private final class Stuck implements IState<CommanderMarch, Phase> {

        @Override
        public void onEnter(CommanderMarch self) {
            stuckRounds++;

            // sidestep a little ahead, alternating the side each round
            Vec3 forward = direction();
            // (-z, 0, x) is the forward vector turned a quarter turn on the ground; odd rounds
            // step 8 blocks to one side, even rounds to the other, plus 2 blocks ahead.
            Vec3 sideways = new Vec3(-forward.f_82481_, 0, forward.f_82479_)
                    .m_82490_(stuckRounds % 2 == 0 ? -STUCK_SIDESTEP : STUCK_SIDESTEP);
            Vec3 target = leader.m_20182_().m_82549_(sideways).m_82549_(forward.m_82490_(2));

            BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(), BlockPos.m_274561_(target.f_82479_, target.f_82480_, target.f_82481_));
            // the leader must pathfind for itself here
            if (leader.getFollowState() != 0) leader.setFollowState(0);

            leader.m_21573_().m_26519_(ground.m_123341_(), ground.m_123342_(), ground.m_123343_(), marchSpeed());

            // stuckRounds is only reset when the waypoint changes, so this report is sent at most
            // once per waypoint.
            if (stuckRounds >= 3 && !stuckReported) {
                stuckReported = true;
                BlockPos pos = leader.m_20183_();
                brain.tell(false,
                        "chat.recruits.text.commander_stuck",
                        "%s: I cannot find a way at %s, %s, %s.",
                        leader.m_7755_().getString(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            }
        }

        @Override
        public Phase tick(CommanderMarch self) {
            if (fsm.ticksInState() < STUCK_SIDESTEP_TICKS) return null;

            // fresh chance - back to walking with the stuck detector reset
            bestDistance = Double.MAX_VALUE;
            noProgressTicks = 0;

            return Phase.MARCH;
        }
    }

    /**
     * Holds the commander at its current position.
     */
    private void stand() {
        leader.setHoldPos(leader.m_20182_());
        if (leader.getFollowState() != 3) leader.setFollowState(3);
    }

    private float marchSpeed() {
        float speed;
        switch (AbstractLeaderEntity.PatrolSpeed.fromIndex(leader.getPatrolSpeed())) {
            case SLOW -> speed = 0.6F;
            case NORMAL -> speed = 1.0F;
            case FAST -> speed = 1.2F;
            default -> throw new IncompatibleClassChangeError();
        }
        // an engine cannot turn, climb or close into anything tight - takes every maneuver easy
        return hasEngines() ? Math.min(speed, ENGINE_PACE) : speed;
    }

    private Vec3 direction() {
        BlockPos waypoint = leader.currentWaypoint;
        if (waypoint != null) {
            double dx = waypoint.m_123341_() + 0.5 - leader.m_20185_();
            double dz = waypoint.m_123343_() + 0.5 - leader.m_20189_();
            double length = Math.sqrt(dx * dx + dz * dz);
            // Within half a block of the waypoint the vector would be too short to normalize
            // reliably, so the commander's own facing is used.
            if (length > 0.5) return new Vec3(dx / length, 0, dz / length);
        }

        return Vec3.m_82498_(0, leader.m_146908_());
    }

    /**
     * Places the army in a column behind the commander, facing the march
     * direction, and paces it.
     */
    private void formation(boolean force) {
        formation(force, direction(), marchSpeed());
    }

    private void formation(boolean force, Vec3 direction, float pace) {
        List<AbstractRecruitEntity> units = brain.army.units();
        if (units.isEmpty()) return;

        Vec3 pos = leader.m_20182_();
        // The column is only laid out again when forced, on the first call, or after the commander
        // moved 3 blocks (9 squared); pacing still runs on every call.
        if (force || lastFormation == null || pos.m_82557_(lastFormation) >= FORMATION_STEP_SQR) {
            int width = Math.max(COLUMN_WIDTH, (int) Math.ceil(Math.sqrt(units.size())));
            FormationUtils.lineFormation(direction, units,
                    pos.m_82546_(direction.m_82490_(COLUMN_DISTANCE)),
                    width, COLUMN_SPACING, brain.marchHolds());
            lastFormation = pos;
        }
        pace(units, pace);
    }

    /**
     * Gives soldiers dropping behind the column a leg up, soldiers close to
     * the holding place slow down to keep the group together.
     */
    private static void pace(List<AbstractRecruitEntity> units, float pace) {
        for (AbstractRecruitEntity unit : units) {
            Vec3 holdPos = unit.getHoldPos();
            // A unit without a hold position counts as in the column and gets the slow pace.
            double distanceSqr = holdPos == null ? 0 : unit.m_20238_(holdPos);
            // With pace 1.0: up to 6 blocks 0.85, up to 12 blocks 1.0, beyond that 1.3. With an
            // engine capped at 0.45: 0.3825, 0.45 and 0.75.
            if (distanceSqr <= PACE_IN_COLUMN_SQR) {
                unit.moveSpeed = pace * IN_COLUMN_PACE;
            } else if (distanceSqr <= PACE_BEHIND_SQR) {
                unit.moveSpeed = pace;
            } else {
                unit.moveSpeed = pace + CATCH_UP;
            }
        }
    }
}
