package com.ixtavel.recruits.entities.ai.commander.battle;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.CommanderBrain;
import com.ixtavel.recruits.entities.ai.commander.claim.ClaimScout;
import com.ixtavel.recruits.entities.ai.commander.fsm.IState;
import com.ixtavel.recruits.entities.ai.commander.fsm.StateMachine;
import com.ixtavel.recruits.util.FormationUtils;
import com.ixtavel.recruits.util.RecruitCommanderUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * Handles every battle the commander fights, from the first sighting through formation, positioning,
 * shield decisions and either a win or an orderly withdrawal.
 */
public final class CommanderBattle {

    public enum Phase { IDLE, ASSESS, MOVE_IN, HOLD, ADVANCE, APPROACH, CHARGE, ENGAGE, WITHDRAW, REFORM }

    public enum Result { RUNNING, WON, LOST }

    private static final int ASSESS_INTERVAL = 40;
    private static final int ENGAGE_INTERVAL = 20;
    private static final int MIN_DWELL = 100;

    /** Farther than this, the army marches toward the enemy first. */
    private static final double MOVE_IN_RANGE = 40.0;
    /** The march stops this much inside MOVE_IN_RANGE before the enemy. */
    private static final double MOVE_IN_MARGIN = 6.0;
    /** Marching into the memory and not finding him closes within this, then reforms. */
    private static final double MOVE_IN_SEARCH = 8.0;
    /** A new goal closer than this to the current one does not redirect the march. */
    private static final double MOVE_IN_RETARGET = 12.0;
    /** Give up after this long — he is hiding or fled. */
    private static final int MOVE_IN_MAX_TICKS = 1800;

    /** Gap between men in a normal line. */
    private static final double SPACING = 1.75;
    /** Gap between men in melee: the line closes up. */
    private static final double TIGHT_SPACING = 1.2;
    private static final double PUSH_STEP = 3.0;        // blocks per push
    /**
     * The push stops this far short of the nearest enemy ahead.
     */
    private static final double PUSH_CONTACT = 2.5;
    private static final double PUSH_TURN_DEGREES = 35.0; // the line turns only past this angle
    /**
     * The gap from the back of the front rows to the ranged line, and from the melee centre to the
     * ranged during a charge.
     */
    private static final double RANGED_BEHIND = 7.0;
    /** The commander stands this far behind the back of his line. */
    private static final double COMMANDER_BEHIND = 4.0;
    /** Cavalry takes the flanks, this far beyond each end of the line. */
    private static final double FLANK_GAP = 6.0;

    /** Within this gap a stronger army charges; beyond it, it approaches in formation. */
    private static final double CHARGE_DISTANCE = 30.0;
    /** The line closes to here before melee starts. */
    private static final double CONTACT_DISTANCE = 14.0;
    /** Withdrawing is only tried while the enemy is farther than this. */
    private static final double ESCAPE_DISTANCE = 12.0;
    private static final double BREAK_OFF_MARGIN = 10.0;

    /** Walking pace of men without a shield while the shield line is up. */
    private static final float SHIELD_PACE = 0.55F;
    /**
     * While holding, melee targets beyond this are dropped, and a non-shooting enemy this close
     * lowers shields.
     */
    private static final double MELEE_NEAR_SQR = 6.0 * 6.0;
    private static final double ANY_NEAR_SQR = 3.0 * 3.0;
    /**
     * How long being shot at keeps a shield raised.
     */
    private static final int SHOT_AT_TICKS = 100;

    /**
     * The slow advance steps between STEP and MAX_STEP, and at least every STEP_MAX_TICKS.
     */
    private static final double STEP = 8.0;
    private static final double MAX_STEP = 20.0;
    private static final int STEP_MAX_TICKS = 120;
    private static final double APPROACH_STEP = 5.0;
    /**
     * The withdrawal ends once the front is this far away.
     */
    private static final double WITHDRAW_SAFE = 48.0;
    /** One leg of the withdrawal: back 24, form back up, back up again. */
    private static final double WITHDRAW_LEG = 24.0;
    /** The run to the next regroup point walks the troops back faster. */
    private static final float WITHDRAW_PACE = 1.3F;
    private static final int WITHDRAW_MAX_TICKS = 20 * 60;

    private static final int REFORM_MAX_TICKS = 200;
    /**
     * A troop this close to its hold position counts as in its slot.
     */
    private static final double IN_LINE_SQR = 3.0 * 3.0;

    private static final int MOVEMENT_SAMPLES = 5;

    /** Monsters within this distance keep the square from calming down. */
    private static final double MONSTERS_NEAR = 24.0;
    /** Quiet for this long (5s) and the square against monsters moves on. */
    private static final int MONSTERS_CALM_TICKS = 100;
    /** After holding this long against monsters only, the commander lets them go. */
    private static final int MONSTERS_MAX_TICKS = 600;

    /**
     * "Surrounded" means enemies within this range on all sides of the army, with no gap in the
     * ring wider than SURROUND_MAX_GAP. Measured from the centre of the army.
     */
    private static final double SURROUND_RANGE = 32.0;
    /** The widest angle without an enemy that still counts as surrounded. */
    private static final double SURROUND_MAX_GAP = Math.toRadians(200.0);
    /** Gap between men in the square. */
    private static final double SQUARE_SPACING = 2.0;

    /** The strongest ~15% of the army guard the commander. */
    private static final double GUARD_SHARE = 0.15;
    /**
     * The guard share once the commander is wounded.
     */
    private static final double WOUNDED_GUARD_SHARE = 0.30;
    /** Below this many men there is no bodyguard. */
    private static final int GUARD_MIN_ARMY = 4;
    private static final double GUARD_RADIUS = 2.5;
    /**
     * Enemies within 10 blocks of the commander draw the guard.
     */
    private static final double GUARD_REACH_SQR = 10.0 * 10.0;
    /** A released troop this far from its target walks straight to it. */
    private static final double CLOSE_IN_SQR = 16.0 * 16.0;
    /** Farther than half the line width plus this from the centre, a melee troop counts as straggling. */
    private static final double STRAGGLE_MARGIN = 8.0;
    /** A straggler counts as back only this many blocks closer than the limit. */
    private static final double STRAGGLE_BACK = 4.0;
    private static final float STRAGGLER_PACE = 1.3F;
    /** How long a raised shield keeps facing forward. */
    private static final long SHIELD_FACING_TICKS = 30L;

    /** Cannonballs within this range are watched. */
    private static final double CANNON_WATCH = 64.0;
    /** A troop within this distance of an impact steps away. */
    private static final double CANNON_RADIUS = 3.0;
    /** Farthest step a troop takes to dodge. */
    private static final double CANNON_MAX_STEP = 4.0;
    /**
     * How long a dodging troop holds its escape spot.
     */
    private static final int CANNON_DODGE_TICKS = 40;
    /** How far ahead a ball's flight is simulated. */
    private static final int CANNON_FLIGHT_TICKS = 80;
    /** Fallback gravity until a ball's fall has been measured. */
    private static final double CANNON_GRAVITY = 0.05;

    private final CommanderBrain brain;
    private final CommanderEntity leader;
    private final StateMachine<CommanderBattle, Phase> fsm;
    private final EnemyPicture enemy = new EnemyPicture();

    /**
     * The recent enemy centres, oldest first and at most five, read by enemyFlees().
     */
    private final Deque<Vec3> enemyCenters = new ArrayDeque<>();

    /** The bodyguard that stays with the commander for the whole battle. */
    private final Set<UUID> guards = new HashSet<>();

    /** Troops with their own job, skipped by formation and guards. */
    private final Set<UUID> detached = new HashSet<>();

    /** Troops released from the formation (ids, not entities — they can die). */
    private final Set<Integer> released = new HashSet<>();
    /**
     * Maps each entity id to the tick until which it counts as shot at.
     */
    private final Map<Integer, Long> shotAt = new HashMap<>();

    /** Where each troop is running away to, until when. Both emptied on every start(). */
    private final Map<Integer, Vec3> dodgeSpot = new HashMap<>();
    private final Map<Integer, Long> dodgeUntil = new HashMap<>();

    /** Last time and vertical speed of every ball seen — used to measure its gravity. */
    private final Map<Integer, double[]> ballSeen = new HashMap<>();

    private Result result = Result.RUNNING;
    private CommanderRisk risk = CommanderRisk.NORMAL;
    private boolean holdOnly;
    private boolean allowWithdraw = true;
    /** The line stands instead of pushing forward. */
    private boolean holdGround;
    /** Hold the ground in a square. */
    private boolean square;
    /** Last formation actually formed, so a change between line and square re-forms at once. */
    private boolean formedSquare;
    /** Frozen when the square forms: the whole ring then stays put instead of crawling after the crowd. */
    @Nullable
    private Vec3 squareCenter;
    /**
     * Set by every look that finds an enemy.
     */
    private boolean surrounded;
    /** The commander has spoken about being wounded once; he does not repeat it. */
    private boolean wounded;
    @Nullable
    private Predicate<Vec3> zone;
    private boolean reportedStart;
    /**
     * As decide() reads it, a higher ratio favours this army. It stays 1.0 until the first
     * sighting.
     */
    private double ratio = 1.0;

    private int assessTicks;

    /**
     * Counts looks in a row without an enemy; any sighting resets it.
     */
    private int emptyLooks;
    /** Where the front of the line stands. */
    @Nullable
    private Vec3 anchor;
    /** Unit vector the line faces. Holds its value when no one is around to read "toward". */
    private Vec3 forward = new Vec3(1, 0, 0);
    private int stepTicks;
    /** Where the enemy was last seen. */
    @Nullable
    private Vec3 lastEnemyCenter;

    @Nullable
    private Vec3 moveInGoal;

    private int calmTicks;
    private long lastSeenAt;
    /** Time without seeing the enemy before he counts as gone. */
    private static final int GONE_TICKS = 10 * 20;
    /** How far short of monsters the march stops. */
    private static final double MONSTERS_APPROACH = 12.0;

    @Nullable
    private Vec3 withdrawTo;

    public CommanderBattle(CommanderBrain brain, CommanderEntity leader) {
        this.brain = brain;
        this.leader = leader;

        this.fsm = new StateMachine<>(Phase.class, this, Phase.IDLE);
        // IDLE never names a next phase, so only start() leads out of it.
        fsm.add(Phase.IDLE, battle -> null);
        fsm.add(Phase.ASSESS, new Assess());
        fsm.add(Phase.MOVE_IN, new MoveIn());
        fsm.add(Phase.HOLD, new Hold());
        fsm.add(Phase.ADVANCE, new Advance(false));
        fsm.add(Phase.APPROACH, new Advance(true));
        fsm.add(Phase.CHARGE, new Charge());
        fsm.add(Phase.ENGAGE, new Engage());
        fsm.add(Phase.WITHDRAW, new Withdraw());
        fsm.add(Phase.REFORM, new Reform());

        fsm.onChange((from, to) -> {
            if (to != Phase.IDLE) {
                this.brain.reportState("battle", to, describe(to));
            }
        });
    }

    public void start(CommanderRisk risk, boolean holdOnly, boolean allowWithdraw, @Nullable Predicate<Vec3> zone) {
        this.risk = risk;
        this.zone = zone;
        this.holdOnly = holdOnly;
        this.allowWithdraw = allowWithdraw;
        this.result = Result.RUNNING;
        this.wounded = false;
        this.reportedStart = false;
        this.emptyLooks = 0;
        // Setting this to now means enemyGone() needs 200 ticks from the start before ASSESS can
        // end the battle as won.
        this.lastSeenAt = leader.m_9236_().m_46467_();
        // Starting at the interval makes the first tick() look at once, and ASSESS waits for that
        // look.
        this.assessTicks = ASSESS_INTERVAL;
        // Every per-battle map is cleared, so entity ids from an earlier battle do not carry over.
        enemyCenters.clear();
        shotAt.clear();
        released.clear();
        guards.clear();
        detached.clear();
        dodgeSpot.clear();
        dodgeUntil.clear();
        ballSeen.clear();
        enemy.order(null);
        anchor = null;
        squareCenter = null;
        withdrawTo = null;
        lastEnemyCenter = null;
        moveInGoal = null;

        // back to IDLE first, so ASSESS is entered anew even when a battle was already running
        fsm.set(Phase.IDLE);
        fsm.force(Phase.ASSESS);
    }

    /** Player selected a target for the battle. */
    public void orderAttack(LivingEntity target) {
        enemy.order(target);
        // The counter is set the same way so the next tick() looks again at once and reads the
        // ordered target.
        assessTicks = ASSESS_INTERVAL;
    }

    /** These soldiers keep their own job — their ids are skipped by formation and guards. */
    public void setDetached(Collection<UUID> soldiers) {
        detached.clear();
        detached.addAll(soldiers);
    }

    public void stop() {
        fsm.force(Phase.IDLE);
    }

    public void tick() {
        if (fsm.is(Phase.IDLE)) return;
        if (!(leader.m_9236_() instanceof ServerLevel level)) return;

        // Each call counts as 10 ticks, the same amount handed to fsm.tick. So the look runs every
        // fourth call, or every second call in melee.
        assessTicks += 10;
        int interval = engaged() ? ENGAGE_INTERVAL : ASSESS_INTERVAL;
        if (assessTicks >= interval) {
            assessTicks = 0;
            look(level);
        }

        fsm.tick(10);

        // Upkeep runs after the phase tick, so it sees the phase just entered, and it is skipped
        // once the battle ended this call. Dodging goes last so its hold positions win over those
        // set by formations and the guard.
        if (!fsm.is(Phase.IDLE)) {
            updateShields(level.m_46467_());
            guardCommander();
            dodgeCannonBalls(level, level.m_46467_());
        }
    }

    public Result result() {
        return result;
    }

    public boolean isRunning() {
        return !fsm.is(Phase.IDLE);
    }

    public Phase getPhase() {
        return fsm.get();
    }

    public double getRatio() {
        return ratio;
    }

    /** Wounds are fed in here; he speaks about them once. */
    public void onCommanderWounded() {
        if (wounded) return;
        wounded = true;
        brain.tell(true, "chat.recruits.text.commander_battle_wounded",
                "%s: I am badly wounded. More men guard me, we fight on.", leader.m_7755_().getString());
        chooseGuards();
    }

    private String describe(Phase phase) {
        String ratio = String.format("%.1f", this.ratio);
        return switch (phase) {
            case ASSESS -> "enemy in sight";
            case MOVE_IN -> enemy.isEmpty()
                    ? "enemy out of sight, going to where he was seen"
                    : "enemy far away, going straight to " + (int) MOVE_IN_RANGE + " blocks before him";
            case HOLD -> square ? enemy.isOnlyMonsters() ? "monsters, square, hold"
                    : "surrounded, square, hold" : "order hold, the line stands";
            case ADVANCE -> "about as strong, slow advance, shields up, ratio " + ratio;
            case APPROACH -> enemy.isOrdered() ? "ordered attack, advancing in formation"
                    : "stronger, advancing in formation, ratio " + ratio;
            case CHARGE -> enemy.isOrdered() ? "ordered attack, everybody charges"
                    : "stronger, everybody charges, ratio " + ratio;
            case ENGAGE -> holdGround ? "melee, the line holds its ground" : "melee, the line pushes";
            case WITHDRAW -> "too strong, we fall back, ratio " + ratio;
            case REFORM -> "enemy gone, forming up";
            default -> "";
        };
    }

    // ------------------------------------------------------------------
    // the look: one pass over the enemy, writing everything the phases read
    // ------------------------------------------------------------------

    private void look(ServerLevel level) {
        List<AbstractRecruitEntity> own = brain.army.units();

        enemy.update(level, leader, own, zone, brain::ignores);

        if (enemy.isEmpty()) {
            emptyLooks++;
            return;
        }
        emptyLooks = 0;
        lastSeenAt = level.m_46467_();

        List<LivingEntity> ownFighters = new ArrayList<>(own);
        // The commander counts among his own fighters for the ratio.
        ownFighters.add(leader);
        ratio = ForceEstimator.ratio(ownFighters, enemy.target());

        Vec3 now = enemy.targetCenter();
        // Without a centre, the last known position and the samples keep their old values.
        if (now != null) {
            lastEnemyCenter = now;
            enemyCenters.addLast(now);
            while (enemyCenters.size() > MOVEMENT_SAMPLES) enemyCenters.removeFirst();
        }

        surrounded = computeSurrounded(EnemyPicture.center(own, leader.m_20182_()));
        chooseGuards();

        // targets are handed out according to the phase
        if (fsm.is(Phase.CHARGE)) {
            TargetAssigner.assign(fighters(), enemy.target(), false);
            closeIn();
            followCharge();
        } else if (fsm.is(Phase.ENGAGE)) {
            // positions stay, targets follow: the next swing hits the target that is actually there
            TargetAssigner.assign(fighters(), enemy.target(), enemy.isOnlyMonsters());
            closeIn();
            pushLine();
        } else if (!fsm.is(Phase.WITHDRAW) && !fsm.is(Phase.MOVE_IN)) {
            TargetAssigner.assign(shooters(), enemy.target(), enemy.isOnlyMonsters());
            holdMeleeTargets();
        }
    }

    // ------------------------------------------------------------------
    // the decision: force ratio and stance turn into the next phase
    // ------------------------------------------------------------------

    private Phase decide() {
        // The order of the checks is the priority. decide() also writes square and holdGround,
        // which HOLD, ENGAGE and the formations read afterwards.
        double front = gap();

        boolean monsters = onlyMonsters();
        // A weak army does not march toward a distant enemy. An ordered attack is never weak.
        boolean weak = allowWithdraw && ratio < risk.withdrawBelow && !enemy.isOrdered();
        if (front > MOVE_IN_RANGE && !holdOnly && !weak && !monsters) {
            return Phase.MOVE_IN;
        }

        // Monsters only are never judged by the ratio: they get the defensive square.
        if (monsters) {
            square = true;
            holdGround = true;
            return Phase.HOLD;
        }

        // An order overrides holdOnly and the ratio. The attack check runs before the surround
        // check, so a strong enough army attacks even when surrounded.
        boolean ordered = enemy.isOrdered();
        if (ordered || !holdOnly && ratio >= risk.attackFrom) {
            holdGround = false;
            return front <= CHARGE_DISTANCE ? Phase.CHARGE : Phase.APPROACH;
        }

        if (surrounded) {
            square = true;
            holdGround = true;
            return Phase.HOLD;
        }

        // Withdrawal is tried only while the front gap exceeds 12 blocks. Closer than that, the
        // army stays and fights.
        if (allowWithdraw && ratio < risk.withdrawBelow && front > ESCAPE_DISTANCE) {
            return Phase.WITHDRAW;
        }

        // not strong enough to attack, not weak enough to withdraw
        square = false;
        holdGround = holdOnly;
        if (front <= CONTACT_DISTANCE) return Phase.ENGAGE;
        return holdGround ? Phase.HOLD : Phase.ADVANCE;
    }

    /**
     * Enemies in a wide ring around the army, with no gap in that ring wider than SURROUND_MAX_GAP.
     * Three is the minimum for a ring at all — two men are flanked, not surrounded.
     */
    private boolean computeSurrounded(Vec3 center) {
        List<Double> angles = new ArrayList<>();
        double rangeSqr = SURROUND_RANGE * SURROUND_RANGE;
        for (LivingEntity e : enemy.all()) {
            double dx = e.m_20185_() - center.f_82479_;
            double dz = e.m_20189_() - center.f_82481_;
            if (dx * dx + dz * dz > rangeSqr) continue;
            angles.add(Math.atan2(dz, dx));
        }
        // Without this check, two enemies on opposite sides would leave two gaps of 180° and
        // already pass the 200° test.
        if (angles.size() < 3) return false;

        angles.sort(Double::compare);
        // The gap across the ±π seam is the full circle minus the spread between the smallest and
        // largest bearing. The loop then checks the gaps between neighbours. Example: bearings of
        // -170°, -10° and 90° give gaps of 160° and 100°, and 100° across the seam. The widest is
        // 160°, which is under 200°, so the army counts as surrounded.
        double maxGap = 2 * Math.PI - (angles.get(angles.size() - 1) - angles.get(0));
        for (int i = 1; i < angles.size(); i++) {
            maxGap = Math.max(maxGap, angles.get(i) - angles.get(i - 1));
        }
        return maxGap < SURROUND_MAX_GAP;
    }

    // ------------------------------------------------------------------
    // upkeep that runs whichever phase is active
    // ------------------------------------------------------------------

    private void closeIn() {
        for (AbstractRecruitEntity recruit : troops()) {
            // Only released troops that do not shoot are sent after their targets.
            if (!released.contains(recruit.m_19879_()) || ArmyRole.of(recruit).shoots()) continue;
            LivingEntity target = recruit.m_5448_();
            if (target == null || !target.m_6084_()) continue;

            boolean away = recruit.m_20280_(target) > CLOSE_IN_SQR
                    || !recruit.m_21574_().m_148306_(target);
            // a troop already walking to its target keeps following it
            boolean paused = recruit.getFollowState() == 3;
            if (!away && !paused) continue;

            recruit.setHoldPos(target.m_20182_());
            if (recruit.getFollowState() != 3) recruit.setFollowState(3);
            recruit.holdFormation = false;
            recruit.isInFormation = false;
        }
    }

    private List<AbstractRecruitEntity> troops() {
        List<AbstractRecruitEntity> units = brain.army.units();
        // With nothing excluded, the army list is returned as it is.
        if (guards.isEmpty() && detached.isEmpty()) return units;
        List<AbstractRecruitEntity> troops = new ArrayList<>(units.size());
        for (AbstractRecruitEntity recruit : units) {
            if (!guards.contains(recruit.m_20148_()) && !detached.contains(recruit.m_20148_())) {
                troops.add(recruit);
            }
        }
        return troops;
    }

    private void chooseGuards() {
        List<AbstractRecruitEntity> units = brain.army.units();
        double share = wounded ? WOUNDED_GUARD_SHARE : GUARD_SHARE;
        // A small army has no spare men for a bodyguard.
        int wanted = units.size() < GUARD_MIN_ARMY ? 0 : (int) Math.ceil(units.size() * share);

        Set<UUID> present = new HashSet<>();
        for (AbstractRecruitEntity recruit : units) present.add(recruit.m_20148_());
        // Guards gone from the army are dropped. Guards beyond the wanted count are kept, so the
        // guard only ever fills up and never gives men back.
        guards.retainAll(present);

        if (guards.size() >= wanted) return;

        List<AbstractRecruitEntity> candidates = new ArrayList<>();
        for (AbstractRecruitEntity recruit : units) {
            if (guards.contains(recruit.m_20148_()) || detached.contains(recruit.m_20148_())) continue;
            ArmyRole role = ArmyRole.of(recruit);
            // siege and support units keep their jobs
            if (role == ArmyRole.SIEGE || role == ArmyRole.SUPPORT) continue;
            candidates.add(recruit);
        }
        candidates.sort((a, b) -> Double.compare(guardScore(b), guardScore(a)));

        for (int i = 0; i < candidates.size() && guards.size() < wanted; i++) {
            AbstractRecruitEntity recruit = candidates.get(i);
            guards.add(recruit.m_20148_());
            // A new guard leaves the charge and drops its old target, so it turns to its place in
            // the ring.
            released.remove(recruit.m_19879_());
            recruit.m_6710_(null);
        }
    }

    private static double guardScore(AbstractRecruitEntity recruit) {
        // Each experience level weighs as much as two points of the other two terms.
        return recruit.m_21223_() + recruit.m_21230_() + recruit.getXpLevel() * 2.0;
    }

    /**
     * The bodyguard forms a ring around the commander on its own positions and fights whatever is
     * in reach of him.
     */
    private void guardCommander() {
        if (guards.isEmpty()) return;

        List<AbstractRecruitEntity> guard = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (guards.contains(recruit.m_20148_())) guard.add(recruit);
        }
        if (guard.isEmpty()) return;

        Vec3 center = leader.m_20182_();
        LivingEntity threat = null;
        // The threat is the nearest target within 10 blocks of the commander.
        double threatSqr = GUARD_REACH_SQR;
        for (LivingEntity e : enemy.target()) {
            double distance = e.m_20280_(leader);
            if (distance < threatSqr) {
                threatSqr = distance;
                threat = e;
            }
        }

        double start = Math.atan2(forward.f_82481_, forward.f_82479_);
        int size = guard.size();
        // Withdrawing, the whole bodyguard runs with the commander, else it walks at normal pace.
        boolean running = fsm.is(Phase.WITHDRAW);
        for (int i = 0; i < size; i++) {
            AbstractRecruitEntity recruit = guard.get(i);
            // Guards spread evenly around the commander, the first one on the facing. Four guards
            // stand at 0°, 90°, 180° and 270°, each 2.5 blocks out.
            double angle = start + 2 * Math.PI * i / size;
            Vec3 spot = center.m_82520_(Math.cos(angle) * GUARD_RADIUS, 0, Math.sin(angle) * GUARD_RADIUS);

            Vec3 hold = recruit.getHoldPos();
            // The hold position is renewed only when the slot moved more than 2 blocks (4
            // squared), so small moves of the commander do not resend every guard.
            if (hold == null || hold.m_82557_(spot) > 4.0) {
                BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(),
                        BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_));
                recruit.setHoldPos(Vec3.m_82539_(ground));
            }
            if (recruit.getFollowState() != 3) recruit.setFollowState(3);
            recruit.holdFormation = false;
            recruit.isInFormation = false;
            recruit.moveSpeed = running ? WITHDRAW_PACE : 1.0f;

            LivingEntity target = recruit.m_5448_();
            // With a threat, a guard whose target is missing, dead or beyond reach switches to it.
            // Without one, targets beyond reach are dropped so the guard stays in the ring.
            if (threat != null) {
                if (target == null || !target.m_6084_()
                        || target.m_20280_(leader) > GUARD_REACH_SQR) {
                    recruit.m_6710_(threat);
                }
            } else if (target != null && target.m_20280_(leader) > GUARD_REACH_SQR) {
                recruit.m_6710_(null);
            }
        }
    }

    private boolean engaged() {
        return fsm.is(Phase.ENGAGE) || fsm.is(Phase.CHARGE);
    }

    /** Melee troops drop targets that are out of reach while the line holds. */
    private void holdMeleeTargets() {
        double self = MELEE_NEAR_SQR;
        for (AbstractRecruitEntity recruit : troops()) {
            if (ArmyRole.of(recruit).shoots()) continue;
            LivingEntity target = recruit.m_5448_();
            if (target == null) continue;
            if (recruit.m_20280_(target) > self) recruit.m_6710_(null);
        }
    }

    private boolean enemyGone() {
        // Both conditions must hold: two empty looks in a row and 200 ticks since the last
        // sighting. A single missed look does not end the battle.
        return emptyLooks >= 2 && leader.m_9236_().m_46467_() - lastSeenAt >= GONE_TICKS;
    }

    /** The enemy is only monsters, and none of them is a raider. */
    private boolean onlyMonsters() {
        return enemy.isOnlyMonsters() && !hasRaiders(enemy.all());
    }

    private static boolean hasRaiders(List<LivingEntity> all) {
        for (LivingEntity e : all) {
            if (e instanceof Raider) return true;
        }
        return false;
    }

    /** When the enemy is gone: search where he was last seen, otherwise form up. */
    private Phase searchOrReform() {
        return lastEnemyCenter != null ? Phase.MOVE_IN : Phase.REFORM;
    }

    /** Chasing a fleeing enemy is how armies get ambushed or wander off. */
    private boolean enemyFlees() {
        // This needs three samples and an anchor, and compares the oldest of up to five enemy
        // centres with the newest. Example: an enemy 10 blocks from the anchor earlier and 17 now
        // has moved 7 away and stands past 12, so he counts as fleeing.
        if (enemyCenters.size() < 3 || anchor == null) return false;
        double then = enemyCenters.getFirst().m_82554_(anchor);
        double now = enemyCenters.getLast().m_82554_(anchor);
        return now - then > 6.0 && now > ESCAPE_DISTANCE;
    }

    private Phase letHimGo() {
        brain.letGo(enemy.target());
        brain.tell(false, "chat.recruits.text.commander_battle_let_go",
                "%s: The enemy flees, we let him go.", leader.m_7755_().getString());
        return Phase.REFORM;
    }

    private double distanceToFront() {
        return enemy.distanceTo(front());
    }

    /**
     * Distance from the anchor, along the facing, to the nearest enemy that remains — not to the
     * place he was when first sighted.
     */
    private double gap() {
        // Without an anchor, the distance is taken from the front troops instead.
        if (anchor == null) return distanceToFront();
        double best = Double.MAX_VALUE;
        for (LivingEntity e : enemy.target()) {
            double ahead = (e.m_20185_() - anchor.f_82479_) * forward.f_82479_
                    + (e.m_20189_() - anchor.f_82481_) * forward.f_82481_;
            if (ahead < best) best = ahead;
        }
        // With no targets the gap is MAX_VALUE, which decide() reads as beyond every range.
        // Enemies behind the anchor give 0.
        return best == Double.MAX_VALUE ? Double.MAX_VALUE : Math.max(0, best);
    }

    /**
     * The line never steps out of its zone on its own; an anchor that is already outside the zone
     * may move freely.
     */
    private boolean mayStep(Vec3 next) {
        return zone == null || zone.test(next)
                || anchor == null || !zone.test(anchor);
    }

    // ------------------------------------------------------------------
    // MoveIn — march toward the enemy or where he was last seen
    // ------------------------------------------------------------------

    /**
     * The army walks toward the enemy, or toward where he was last seen, until he is in range,
     * else gives up.
     */
    private final class MoveIn implements IState<CommanderBattle, Phase> {

        @Override
        public void onEnter(CommanderBattle battle) {
            moveInGoal = null;
            RecruitCommanderUtil.setRecruitsMoveSpeed(troops(), 1.0f);
            aim();
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            // With no sighting at all there is nowhere to march, so the army waits until the enemy
            // counts as gone and then reforms.
            if (lastEnemyCenter == null) return enemyGone() ? Phase.REFORM : null;

            Vec3 center = EnemyPicture.center(troops(), leader.m_20182_());
            double distance = enemy.isEmpty()
                    ? horizontal(center, lastEnemyCenter) : distanceToFront();

            double range = onlyMonsters() ? MONSTERS_NEAR : MOVE_IN_RANGE;
            if (!enemy.isEmpty() && distance <= range) {
                Phase next = decide();
                // Here MOVE_IN from decide() means stay in this phase.
                return next == Phase.MOVE_IN ? null : next;
            }

            // give up once at the goal with the enemy gone, or after too long
            boolean there = moveInGoal != null && horizontal(center, moveInGoal) < MOVE_IN_SEARCH;
            if ((there && enemyGone()) || fsm.ticksInState() >= MOVE_IN_MAX_TICKS) return Phase.REFORM;

            // a contact appearing further along the walk may end the march
            if (!enemy.isEmpty()) {
                Phase next = decide();
                if (next != Phase.MOVE_IN) return next;
            }

            if (fsm.ticksInState() % ASSESS_INTERVAL == 0) aim();
            return null;
        }

        @Override
        public int minDwellTicks() {
            return MIN_DWELL;
        }

        private void aim() {
            if (lastEnemyCenter == null) return;
            Vec3 center = EnemyPicture.center(troops(), leader.m_20182_());

            Vec3 toward = level(lastEnemyCenter.m_82546_(center));
            // stop short of the enemy: close when searching, farther from a visible enemy
            double before = enemy.isEmpty() ? 8 : onlyMonsters() ? MONSTERS_APPROACH
                    : MOVE_IN_RANGE - MOVE_IN_MARGIN;
            Vec3 goal = lastEnemyCenter.m_82546_(toward.m_82490_(before));
            // A goal within 12 blocks of the current one is ignored, so the line is not re-formed
            // for small shifts.
            if (moveInGoal != null && horizontal(moveInGoal, goal) < MOVE_IN_RETARGET) return;
            // already standing at the right distance: stay, do not back up
            if (horizontal(center, lastEnemyCenter) <= before) goal = center;
            // A goal outside the zone is replaced by the last enemy position itself.
            if (zone != null && !zone.test(goal)) goal = lastEnemyCenter;

            moveInGoal = goal;
            // Facing and anchor follow the goal, so formLine puts the line there facing the enemy.
            forward = toward;
            anchor = goal;
            formLine(false);
        }
    }

    // ------------------------------------------------------------------
    // Assess — look once, settle everything, pick the first real phase
    // ------------------------------------------------------------------

    private final class Assess implements IState<CommanderBattle, Phase> {

        @Override
        public Phase tick(CommanderBattle battle) {
            if (enemyGone()) return end(Result.WON);
            if (enemy.isEmpty()) return null; // the first look is still on the way

            if (!reportedStart) {
                reportedStart = true;
                brain.tell(false, "chat.recruits.text.commander_battle_contact",
                        "%s: %s enemies in sight, ratio of strength %s.",
                        leader.m_7755_().getString(), enemy.target().size(),
                        String.format("%.1f", ratio));
            }

            Vec3 enemyCenter = enemy.targetCenter();
            Vec3 center = EnemyPicture.center(troops(), leader.m_20182_());
            if (enemyCenter != null) forward = level(enemyCenter.m_82546_(center));

            // where the front stands, a few blocks ahead of the middle of the line
            anchor = center.m_82549_(forward.m_82490_(3));

            return decide();
        }
    }

    // ------------------------------------------------------------------
    // Hold / Advance / Approach / Charge / Engage / Withdraw / Reform
    // ------------------------------------------------------------------

    private final class Hold implements IState<CommanderBattle, Phase> {

        @Override
        public void onEnter(CommanderBattle battle) {
            calmTicks = 0;
            squareCenter = null; // the square freezes where the battle stands now
            form();
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            if (enemyGone()) return searchOrReform();

            if (enemy.isOnlyMonsters()) {
                // quiet while no monster is near the line
                calmTicks = distanceToFront() <= MONSTERS_NEAR ? 0 : calmTicks + 10;
                if (calmTicks >= MONSTERS_CALM_TICKS) return Phase.MOVE_IN;
                // After 600 ticks against monsters the commander lets them go, but never while
                // raiders are among them.
                if (fsm.ticksInState() >= MONSTERS_MAX_TICKS && !hasRaiders(enemy.all())) {
                    brain.letGo(enemy.all());
                    return Phase.REFORM;
                }
            }

            Phase next = decide();
            if (next != Phase.HOLD) return next;

            // re-form at once when line and square change places, otherwise on the assess beat
            if (square != formedSquare || fsm.ticksInState() % ASSESS_INTERVAL == 0) form();
            return null;
        }

        @Override
        public int minDwellTicks() {
            return MIN_DWELL;
        }

        private void form() {
            formedSquare = square;
            if (square) formSquare(); else formLine(true);
        }
    }

    private final class Advance implements IState<CommanderBattle, Phase> {

        private final boolean fast;
        private final Phase self;

        Advance(boolean fast) {
            this.fast = fast;
            this.self = fast ? Phase.APPROACH : Phase.ADVANCE;
        }

        @Override
        public void onEnter(CommanderBattle battle) {
            // Setting the counter to its maximum makes the first tick step at once.
            stepTicks = STEP_MAX_TICKS; // step right away
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            if (enemyGone()) {
                return lastEnemyCenter != null ? Phase.MOVE_IN : Phase.REFORM;
            }
            if (enemy.isEmpty()) return null;

            Phase next = decide();
            if (next != self) return next;

            stepTicks += 10;
            // the slow advance steps sooner once most of the line stands in its slots
            boolean aligned = inLineShare() >= 0.6;
            boolean due = fast
                    ? stepTicks >= ENGAGE_INTERVAL
                    : aligned && stepTicks >= ENGAGE_INTERVAL || stepTicks >= STEP_MAX_TICKS;

            if (due) {
                stepTicks = 0;
                Vec3 enemyCenter = enemy.targetCenter();
                if (enemyCenter != null && anchor != null) {
                    forward = level(enemyCenter.m_82546_(anchor));
                }
                if (anchor != null) {
                    // Approach walks into charge range, the slow advance walks to melee and stops.
                    double stop = fast ? CHARGE_DISTANCE : CONTACT_DISTANCE;
                    // The slow advance steps 60% of the distance still left to contact range,
                    // clamped to 8–20 blocks. A gap of 40 gives (40−14)×0.6 = 15.6, a gap of 20
                    // gives 8, and a gap of 60 gives 20. The approach always steps 5.
                    double step = fast ? APPROACH_STEP
                            : Math.max(STEP, Math.min(MAX_STEP, (gap() - stop) * 0.6));
                    Vec3 nextAnchor = anchor.m_82549_(forward.m_82490_(step));
                    // A refused step leaves the anchor where it is, but the line still re-forms
                    // toward the new facing.
                    if (mayStep(nextAnchor)) anchor = nextAnchor;
                }
                formLine(true);
            }
            return null;
        }

        @Override
        public int minDwellTicks() {
            return MIN_DWELL;
        }
    }

    private final class Charge implements IState<CommanderBattle, Phase> {

        @Override
        public void onEnter(CommanderBattle battle) {
            List<AbstractRecruitEntity> units = troops();
            RecruitCommanderUtil.setRecruitsMoveSpeed(units, 1.0f);
            released.clear();

            // melee and cavalry charge with shields down; bows stay where they are and shoot over them
            for (AbstractRecruitEntity recruit : units) {
                ArmyRole role = ArmyRole.of(recruit);
                if (role.shoots() || role == ArmyRole.SIEGE || role == ArmyRole.SUPPORT) continue;
                recruit.holdFormation = false;
                recruit.isInFormation = false;
                recruit.setShouldBlock(false);
                released.add(recruit.m_19879_());
            }

            TargetAssigner.assign(fighters(), enemy.target(), false);
            closeIn();
            followCharge();
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            if (enemyGone()) return searchOrReform();
            // a fleeing enemy is let go
            if (enemyFlees()) return letHimGo();
            // the fight turned against us: the commander turns the men back
            if (allowWithdraw && ratio < risk.withdrawBelow && gap() > ESCAPE_DISTANCE
                    && !enemy.isOrdered()) {
                return Phase.WITHDRAW;
            }
            return null;
        }

        @Override
        public int minDwellTicks() {
            return MIN_DWELL;
        }
    }

    private final class Engage implements IState<CommanderBattle, Phase> {

        @Override
        public void onEnter(CommanderBattle battle) {
            List<AbstractRecruitEntity> units = troops();
            RecruitCommanderUtil.setRecruitsMoveSpeed(units, 1.0f);
            released.clear();

            // a melee line stands and swings; cavalry breaks out unless the line holds its ground
            for (AbstractRecruitEntity recruit : units) {
                // Mounted troops are freed from the line unless it holds its ground. Follow state
                // 0 takes them off their hold position.
                if (!holdGround && ArmyRole.of(recruit).isMounted()) {
                    recruit.holdFormation = false;
                    recruit.isInFormation = false;
                    recruit.setFollowState(0);
                    released.add(recruit.m_19879_());
                }
            }

            if (anchor == null) anchor = leader.m_20182_();
            formLine(true);
            placeCommander();
            TargetAssigner.assign(fighters(), enemy.target(), enemy.isOnlyMonsters());
            closeIn();
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            if (enemyGone()) return searchOrReform();
            if (enemyFlees()) return letHimGo();
            // Melee is left at once only for a charge, a withdrawal or the square; any other plan
            // waits until the enemy is well away, so the line does not bounce between phases.
            Phase next = decide();
            if (next == Phase.CHARGE || next == Phase.WITHDRAW
                    || next == Phase.HOLD && square) {
                return next;
            }
            // Plans other than these wait until the gap exceeds 24 blocks, twice ESCAPE_DISTANCE.
            if (next == Phase.ENGAGE || gap() <= 2 * ESCAPE_DISTANCE) return null;
            return next;
        }

        @Override
        public int minDwellTicks() {
            return MIN_DWELL;
        }
    }

    private final class Withdraw implements IState<CommanderBattle, Phase> {

        @Override
        public void onEnter(CommanderBattle battle) {
            // Fall back straight away from the enemy, facing him.
            Vec3 enemyCenter = enemy.targetCenter();
            Vec3 center = EnemyPicture.center(troops(), leader.m_20182_());
            if (enemyCenter != null) forward = level(enemyCenter.m_82546_(center));
            // The first regroup point is 24 blocks straight back from the army's centre. The
            // facing keeps pointing at the enemy.
            withdrawTo = center.m_82546_(forward.m_82490_(WITHDRAW_LEG));

            released.clear();
            // Targets are cleared so the men run instead of turning to fight.
            RecruitCommanderUtil.setRecruitsClearTargets(troops());

            run();
            BlockPos leaderPos = leader.m_20183_();
            brain.tell(true, "chat.recruits.text.commander_battle_withdraw",
                    "%s: The enemy is too strong (ratio %s). We withdraw from %s, %s, %s.",
                    leader.m_7755_().getString(), String.format("%.1f", ratio),
                    leaderPos.m_123341_(), leaderPos.m_123342_(), leaderPos.m_123343_());
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            // The battle ends lost once no enemy is seen, the front is 48 blocks away, or 1200
            // ticks have passed.
            boolean safe = enemy.isEmpty() || distanceToFront() >= WITHDRAW_SAFE;
            if (safe || fsm.ticksInState() >= WITHDRAW_MAX_TICKS) {
                brain.tell(true, "chat.recruits.text.commander_battle_lost",
                        "%s: We have broken off the battle and fall back.",
                        leader.m_7755_().getString());
                return end(Result.LOST);
            }

            // Reached the regroup point: the next leg back.
            if (withdrawTo != null && leader.m_20182_().m_82557_(withdrawTo) < 64.0) {
                withdrawTo = withdrawTo.m_82546_(forward.m_82490_(WITHDRAW_LEG));
                run();
            } else if (fsm.ticksInState() % ASSESS_INTERVAL == 0) {
                run();
            }
            return null;
        }

        private void run() {
            if (withdrawTo == null) return;
            List<AbstractRecruitEntity> troops = troops();
            Vec3 away = forward.m_82490_(-1);
            // side is ceil(√n), at least 1. With 16 troops it is 4, so the square's reference sits
            // 4 blocks past withdrawTo, away from the enemy.
            int side = Math.max(1, (int) Math.ceil(Math.sqrt(troops.size())));
            if (!troops.isEmpty()) {
                FormationUtils.squareFormation(away, troops,
                        withdrawTo.m_82549_(away.m_82490_(side * SQUARE_SPACING / 2)), SQUARE_SPACING, true);
            }
            for (AbstractRecruitEntity recruit : troops) recruit.moveSpeed = WITHDRAW_PACE;
            // The anchor follows the regroup point, so later distances measure from the rear.
            anchor = withdrawTo;
            BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(),
                    BlockPos.m_274561_(withdrawTo.f_82479_, withdrawTo.f_82480_, withdrawTo.f_82481_));
            leader.setHoldPos(Vec3.m_82539_(ground));
            if (leader.getFollowState() != 3) leader.setFollowState(3);
        }
    }

    private final class Reform implements IState<CommanderBattle, Phase> {

        @Override
        public void onEnter(CommanderBattle battle) {
            List<AbstractRecruitEntity> units = troops();
            RecruitCommanderUtil.setRecruitsClearTargets(units);
            released.clear();
            for (AbstractRecruitEntity recruit : units) {
                // Shields come down and formation hold is dropped before the square forms around
                // the commander.
                recruit.setShouldBlock(false);
                recruit.holdFormation = false;
            }
            if (!units.isEmpty()) {
                Vec3 look = Vec3.m_82498_(0.0F, leader.m_146908_());
                FormationUtils.squareFormation(look, units, leader.m_20182_(), SQUARE_SPACING, false);
            }
        }

        @Override
        public Phase tick(CommanderBattle battle) {
            // The battle ends won when 80% of the troops stand within 3 blocks of their slots, or
            // after 200 ticks regardless. An empty army counts as formed at once.
            if (inLineShare() < 0.8 && fsm.ticksInState() < REFORM_MAX_TICKS) return null;
            brain.tell(false, "chat.recruits.text.commander_battle_won",
                    "%s: The battle is won.", leader.m_7755_().getString());
            return end(Result.WON);
        }
    }

    // ------------------------------------------------------------------
    // formations
    // ------------------------------------------------------------------

    /** Ranged behind the shield line, cavalry wide on the flanks, the commander behind them. */
    private void formLine(boolean hold) {
        if (anchor == null) return;

        List<AbstractRecruitEntity> front = new ArrayList<>();
        List<AbstractRecruitEntity> ranged = new ArrayList<>();
        List<AbstractRecruitEntity> riders = new ArrayList<>();
        List<AbstractRecruitEntity> rear = new ArrayList<>();
        List<AbstractRecruitEntity> infantry = new ArrayList<>();

        for (AbstractRecruitEntity recruit : troops()) {
            if (released.contains(recruit.m_19879_())) continue; // on a charge run, not a slot
            switch (ArmyRole.of(recruit)) {
                case SHIELD -> front.add(recruit);
                case INFANTRY -> infantry.add(recruit);
                case RANGED -> ranged.add(recruit);
                case CAVALRY, HORSE_ARCHER -> riders.add(recruit);
                default -> rear.add(recruit);
            }
        }
        // Shield bearers come first in the front list, infantry after them.
        front.addAll(infantry);

        // The width comes from the larger of the front and ranged groups, so both lines share one
        // width.
        int width = lineWidth(Math.max(front.size(), ranged.size()));
        Vec3 left = new Vec3(-forward.f_82481_, 0, forward.f_82479_);

        double rowDepth = 1.75 * 1.75;
        // Ceiling division: 13 men at width 6 make 3 rows.
        int frontRows = front.isEmpty() ? 0 : (front.size() + width - 1) / width;
        // With no front, the ranged stand on the anchor itself.
        Vec3 rangedPos = anchor.m_82546_(forward.m_82490_(frontRows * rowDepth + (front.isEmpty() ? 0 : RANGED_BEHIND)));
        int rangedRows = ranged.isEmpty() ? 0 : (ranged.size() + width - 1) / width;
        Vec3 rearPos = rangedPos.m_82546_(forward.m_82490_(rangedRows * rowDepth + COMMANDER_BEHIND + 3.0));

        // In melee the line is packed: gaps between men are where the enemy walks through.
        double frontSpacing = fsm.is(Phase.ENGAGE) ? TIGHT_SPACING : SPACING;
        if (!front.isEmpty()) {
            FormationUtils.lineFormation(forward, front, anchor, width, frontSpacing, hold);
        }
        if (!ranged.isEmpty()) {
            FormationUtils.lineFormation(forward, ranged, rangedPos, width, SPACING, true);
        }
        if (!rear.isEmpty()) {
            FormationUtils.lineFormation(forward, rear, rearPos, width, SPACING, true);
        }
        if (!riders.isEmpty()) {
            double flank = width * SPACING / 2 + FLANK_GAP;
            // The first half, rounded up, takes the left flank, so 5 riders give 3 left and 2
            // right. At width 10 each flank sits 10 × 1.75 / 2 + 6 = 14.75 blocks out.
            int half = (riders.size() + 1) / 2;
            int flankWidth = Math.max(2, (int) Math.ceil(Math.sqrt(half)));
            FormationUtils.lineFormation(forward, riders.subList(0, half),
                    anchor.m_82549_(left.m_82490_(flank)), flankWidth, 2.0, hold);
            if (half < riders.size()) {
                FormationUtils.lineFormation(forward, riders.subList(half, riders.size()),
                        anchor.m_82546_(left.m_82490_(flank)), flankWidth, 2.0, hold);
            }
        }

        // While the shield line is up, foot soldiers without a shield walk at shield pace.
        boolean shieldPace = shieldLineUp();
        for (AbstractRecruitEntity recruit : troops()) {
            // Released troops keep the pace of their charge run.
            if (released.contains(recruit.m_19879_())) continue; // at the charge run, not in line
            boolean slow = shieldPace && !ArmyRole.of(recruit).isMounted() && !hasShield(recruit);
            recruit.moveSpeed = slow ? SHIELD_PACE : 1.0f;
        }
        placeCommander();
    }

    /**
     * The army holds a square around a centre that is frozen at first formation, the commander
     * standing in the middle.
     */
    private void formSquare() {
        List<AbstractRecruitEntity> units = new ArrayList<>(troops());
        units.removeIf(recruit -> released.contains(recruit.m_19879_()));

        // The centre is frozen at first formation: a ring that follows its crowd keeps crawling.
        if (squareCenter == null) squareCenter = EnemyPicture.center(units, leader.m_20182_());
        Vec3 look = forward;

        if (!units.isEmpty()) {
            int side = (int) Math.ceil(Math.sqrt(units.size()));
            // The front edge sits half the square's depth ahead, so the middle falls on
            // squareCenter. 20 men give side 5 and a front 4 blocks ahead.
            Vec3 front = squareCenter.m_82549_(look.m_82490_((side - 1) * SQUARE_SPACING / 2));
            FormationUtils.squareFormation(look, units, front, SQUARE_SPACING, true);
            for (AbstractRecruitEntity recruit : units) recruit.moveSpeed = 1.0f;
        }

        BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(),
                BlockPos.m_274561_(squareCenter.f_82479_, squareCenter.f_82480_, squareCenter.f_82481_));
        leader.setHoldPos(Vec3.m_82539_(ground));
        if (leader.getFollowState() != 3) leader.setFollowState(3);
    }

    /** The released melee charges; the ranged follow behind it, the rest and the commander behind them. */
    private void followCharge() {
        List<AbstractRecruitEntity> melee = new ArrayList<>();
        List<AbstractRecruitEntity> ranged = new ArrayList<>();
        List<AbstractRecruitEntity> rear = new ArrayList<>();
        for (AbstractRecruitEntity recruit : troops()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (released.contains(recruit.m_19879_())) {
                melee.add(recruit);
            } else if (role.shoots() && !role.isMounted()) {
                ranged.add(recruit);
            } else if (!role.shoots()) {
                rear.add(recruit);
            }
        }

        Vec3 enemyCenter = enemy.targetCenter();
        Vec3 meleeCenter = EnemyPicture.center(melee, anchor != null ? anchor : leader.m_20182_());
        if (enemyCenter != null) {
            Vec3 toward = new Vec3(enemyCenter.f_82479_ - meleeCenter.f_82479_, 0,
                    enemyCenter.f_82481_ - meleeCenter.f_82481_);
            // The facing changes only when the melee centre is more than a block from the enemy
            // centre.
            if (toward.m_82556_() > 1) forward = toward.m_82541_();
        }
        // The anchor moves with the charging melee. The ranged follow 7 blocks behind, the rest 8
        // further back, and the commander 4 behind the ranged.
        anchor = meleeCenter;

        int width = lineWidth(ranged.size());
        Vec3 rangedPos = meleeCenter.m_82546_(forward.m_82490_(RANGED_BEHIND));
        if (!ranged.isEmpty()) {
            FormationUtils.lineFormation(forward, ranged, rangedPos, width, SPACING, true);
        }
        if (!rear.isEmpty()) {
            FormationUtils.lineFormation(forward, rear, rangedPos.m_82546_(forward.m_82490_(8.0)), width, SPACING, true);
        }
        BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(),
                BlockPos.m_274561_(rangedPos.f_82479_ - forward.f_82479_ * 4, rangedPos.f_82480_,
                        rangedPos.f_82481_ - forward.f_82481_ * 4));
        leader.setHoldPos(Vec3.m_82539_(ground));
        if (leader.getFollowState() != 3) leader.setFollowState(3);
    }

    /** Shields are up while advancing, or while the enemy shoots and the line stands or approaches. */
    private boolean shieldLineUp() {
        Phase phase = fsm.get();
        // The slow advance keeps shields up whether or not the enemy shoots.
        if (phase == Phase.ADVANCE) return true;
        boolean enemyShoots = enemy.targetShooters() > 0;
        return enemyShoots
                && (phase == Phase.HOLD || phase == Phase.APPROACH || phase == Phase.ASSESS);
    }

    /**
     * Drives every melee and mounted recruit's shield: stragglers lower it and hurry back; it is
     * down while running, reforming or with an enemy close in front; otherwise up after being shot
     * or while the shield line is up.
     */
    private void updateShields(long gameTime) {
        boolean lineUp = shieldLineUp();
        boolean running = fsm.is(Phase.WITHDRAW);

        List<LivingEntity> enemies = enemy.target();
        List<AbstractRecruitEntity> troops = troops();
        Vec3 center = EnemyPicture.center(troops, leader.m_20182_());
        double halfWidth = lineWidth(troops.size()) * SPACING / 2;

        // Every unit is covered, guards and released men included. Only detached troops are
        // skipped.
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (detached.contains(recruit.m_20148_())) continue;
            ArmyRole role = ArmyRole.of(recruit);
            // only melee and mounted troops that do not shoot carry shields here
            if (role.shoots() || !(role.isMelee() || role.isMounted())) continue;

            // stragglers lower their shields and hurry back to the line
            if (!running && !guards.contains(recruit.m_20148_()) && !released.contains(recruit.m_19879_())
                    && straggles(recruit, center, halfWidth + (role.isMounted() ? 14.0 : STRAGGLE_MARGIN))) {
                if (recruit.getShouldBlock()) recruit.setShouldBlock(false);
                recruit.moveSpeed = STRAGGLER_PACE;
                continue;
            }

            DamageSource last = recruit.m_21225_();
            if (last != null && last.m_269533_(DamageTypeTags.f_268524_)) {
                shotAt.put(recruit.m_19879_(), gameTime + SHOT_AT_TICKS);
            }
            Long until = shotAt.get(recruit.m_19879_());
            boolean shot = until != null && gameTime < until;

            boolean up = false;
            // Otherwise shields go up when the troop was shot at in the last 100 ticks, or while
            // the shield line is up.
            if (!running && !fsm.is(Phase.REFORM) && !enemyInFront(recruit, enemies)) {
                up = shot || lineUp;
            }

            if (recruit.getShouldBlock() != up) recruit.setShouldBlock(up);
            // a raised shield faces forward unless the recruit is fighting
            LivingEntity target = recruit.m_5448_();
            // The forward facing is renewed for 30 ticks on each call. In melee, a man with a live
            // target is left to face it.
            if (up && (!engaged() || target == null || !target.m_6084_())) {
                recruit.faceWithShield(forward, gameTime + SHIELD_FACING_TICKS);
            }
        }
    }

    /**
     * A troop without a live target counts as straggling when it is farther than the limit from the
     * army's centre; once straggling, it has to come STRAGGLE_BACK closer than the limit to stop.
     */
    private static boolean straggles(AbstractRecruitEntity recruit, Vec3 center, double limit) {
        LivingEntity target = recruit.m_5448_();
        if (target != null && target.m_6084_()) {
            recruit.setStraggling(false);
            return false;
        }
        double dx = center.f_82479_ - recruit.m_20185_();
        double dz = center.f_82481_ - recruit.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Once a troop straggles, it has to come STRAGGLE_BACK closer than the limit before it
        // stops. Example: 20 troops give a line width of 10 and a half-width of 8.75. A foot
        // soldier then straggles past 16.75 blocks and counts as back only inside 12.75.
        boolean straggling = recruit.isStraggling() ? distance > limit - STRAGGLE_BACK : distance > limit;
        recruit.setStraggling(straggling);
        return straggling;
    }

    private static boolean enemyInFront(AbstractRecruitEntity recruit, List<LivingEntity> enemies) {
        for (LivingEntity enemy : enemies) {
            double distance = recruit.m_20280_(enemy);
            // Any enemy within 3 blocks lowers the shield. A non-shooting enemy does so within 6.
            if (distance <= ANY_NEAR_SQR) return true;
            if (distance <= MELEE_NEAR_SQR && !ArmyRole.of(enemy).shoots()) return true;
        }
        return false;
    }

    private static boolean hasShield(AbstractRecruitEntity recruit) {
        ItemStack offhand = recruit.m_21206_();
        return !offhand.m_41619_() && offhand.canPerformAction(ToolActions.SHIELD_BLOCK);
    }

    /**
     * Every cannonball near the army is met where it will land: troops close to that spot step to
     * ground outside its blast reach for a short while.
     */
    private void dodgeCannonBalls(ServerLevel level, long gameTime) {
        List<AbstractRecruitEntity> units = brain.army.units();
        // This returns only with no units and no open dodge. With open dodges left, the cleanup
        // below still runs.
        if (units.isEmpty() && dodgeUntil.isEmpty()) return;

        Vec3 center = EnemyPicture.center(units, leader.m_20182_());
        AABB area = new AABB(center, center).m_82400_(CANNON_WATCH);
        List<Entity> balls = level.m_6443_(Entity.class, area, CommanderBattle::isCannonBall);

        List<LivingEntity> people = new ArrayList<>(units);
        people.add(leader);

        Set<Integer> seen = new HashSet<>();
        for (Entity ball : balls) {
            seen.add(ball.m_19879_());
            Vec3 impact = impactOf(ball, center.f_82480_, gameTime);
            if (impact == null) continue;
            for (LivingEntity person : people) {
                // A man already dodging keeps his first spot until it expires, even if another
                // ball threatens him.
                if (dodgeUntil.getOrDefault(person.m_19879_(), 0L) > gameTime) continue;
                double dx = person.m_20185_() - impact.f_82479_;
                double dz = person.m_20189_() - impact.f_82481_;
                if (dx * dx + dz * dz > CANNON_RADIUS * CANNON_RADIUS) continue;

                Vec3 spot = wayOut(level, person, impact, ball.m_20184_());
                if (spot == null) continue;
                dodgeSpot.put(person.m_19879_(), spot);
                dodgeUntil.put(person.m_19879_(), gameTime + CANNON_DODGE_TICKS);
            }
        }

        // Forget balls no longer in range, so a reused id starts a fresh measurement.
        ballSeen.keySet().retainAll(seen);

        if (dodgeUntil.isEmpty()) return;
        // Hold positions are set again on every call while the dodge lasts. Formations and the
        // bodyguard run earlier in the same tick and may have overwritten them.
        for (LivingEntity person : people) {
            Long until = dodgeUntil.get(person.m_19879_());
            if (until == null || gameTime >= until) continue;
            Vec3 spot = dodgeSpot.get(person.m_19879_());
            if (spot != null && person instanceof AbstractRecruitEntity recruit) {
                recruit.setHoldPos(spot);
                if (recruit.getFollowState() != 3) recruit.setFollowState(3);
            }
        }

        // Expired dodges are dropped and the spot map is trimmed to match, so both maps hold only
        // live dodges.
        dodgeUntil.values().removeIf(expiry -> expiry <= gameTime);
        dodgeSpot.keySet().retainAll(dodgeUntil.keySet());
    }

    /**
     * Where a ball will come down. Its gravity is measured from the change of its vertical speed
     * between two looks; until then CANNON_GRAVITY is assumed.
     */
    @Nullable
    private Vec3 impactOf(Entity ball, double groundY, long gameTime) {
        Vec3 motion = ball.m_20184_();

        double gravity = CANNON_GRAVITY;
        double[] last = ballSeen.get(ball.m_19879_());
        if (last != null && gameTime > last[0]) {
            // Gravity is the drop in vertical speed per tick between two looks. For example, vy
            // 0.30 and then 0.10 twenty ticks later gives 0.01. A reading outside 0.001–0.2 is
            // discarded and the assumed value is kept.
            double measured = (last[1] - motion.f_82480_) / (gameTime - last[0]);
            if (measured > 0.001 && measured < 0.2) gravity = measured;
        }
        // This is stored on the first sighting as well, so the first forecast for any ball always
        // uses CANNON_GRAVITY.
        ballSeen.put(ball.m_19879_(), new double[]{gameTime, motion.f_82480_});

        // Falling through the army's ground plane means it lands here.
        double x = ball.m_20185_(), y = ball.m_20186_(), z = ball.m_20189_();
        double vy = motion.f_82480_;
        for (int tick = 0; tick < CANNON_FLIGHT_TICKS; tick++) {
            x += motion.f_82479_;
            y += vy;
            z += motion.f_82481_;
            vy -= gravity;
            // Only a descending ball counts, at or below one block above the army's ground height.
            // A ball that does not come down within 80 simulated ticks gives null and is ignored.
            if (vy < 0 && y <= groundY + 1.0) return new Vec3(x, groundY, z);
        }
        return null;
    }

    /**
     * The nearest clear ground a man can step to, outside the blast reach and at most CANNON_MAX_STEP
     * away: within 2 blocks of his height, and not in any fluid.
     */
    @Nullable
    private Vec3 wayOut(ServerLevel level, LivingEntity person, Vec3 impact, Vec3 ballMotion) {
        Vec3 flight = new Vec3(ballMotion.f_82479_, 0, ballMotion.f_82481_);
        Vec3 side = flight.m_82556_() < 0.01
                ? new Vec3(-forward.f_82481_, 0, forward.f_82479_)
                : new Vec3(-flight.f_82481_, 0, flight.f_82479_).m_82541_();

        // Step back from the line's facing first, then to either side of the ball's flight.
        Vec3[] ways = {forward.m_82490_(-1), side, side.m_82490_(-1)};

        Vec3 best = null;
        double bestSteps = Double.MAX_VALUE;
        for (Vec3 way : ways) {
            // For each direction, only the first step that clears the blast radius is tried. The
            // break ends that direction whether or not its ground was usable. Because of steps <
            // bestSteps, a later direction wins only with a shorter step, so ties go to stepping
            // back.
            for (double steps = 1; steps <= CANNON_MAX_STEP && steps < bestSteps; steps++) {
                Vec3 spot = person.m_20182_().m_82549_(way.m_82490_(steps));
                double dx = spot.f_82479_ - impact.f_82479_;
                double dz = spot.f_82481_ - impact.f_82481_;
                if (dx * dx + dz * dz <= CANNON_RADIUS * CANNON_RADIUS) continue; // the step is still inside

                BlockPos ground = FormationUtils.getPositionOrSurface(level,
                        BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_));
                if (Math.abs(ground.m_123342_() - person.m_146904_()) <= 2
                        && level.m_6425_(ground).m_76178_()) {
                    best = Vec3.m_82539_(ground);
                    bestSteps = steps;
                }
                break;
            }
        }
        return best;
    }

    private static boolean isCannonBall(Entity entity) {
        if (!entity.m_6084_()) return false;
        ResourceLocation key = EntityType.m_20613_(entity.m_6095_());
        // Only entity types of one fixed namespace are watched. Within it, a projectile counts, or
        // any type whose path contains "ball" or "shot".
        if (key == null || !"smallships".equals(key.m_135827_())) return false;
        String path = key.m_135815_();
        return entity instanceof Projectile || path.contains("ball") || path.contains("shot");
    }

    /**
     * The line turns toward the enemy when he stands too far off its facing, and, unless it holds
     * its ground, steps toward the nearest enemy ahead until in contact.
     */
    private void pushLine() {
        if (anchor == null) return;
        List<LivingEntity> enemies = enemy.target();

        // turn only once the enemy is more than PUSH_TURN_DEGREES off the facing
        Vec3 center = enemy.targetCenter();
        if (center != null) {
            Vec3 toward = new Vec3(center.f_82479_ - anchor.f_82479_, 0, center.f_82481_ - anchor.f_82481_);
            // An enemy centre within a block of the anchor gives no new facing.
            if (toward.m_82556_() > 1) {
                toward = toward.m_82541_();
                double cos = toward.f_82479_ * forward.f_82479_ + toward.f_82481_ * forward.f_82481_;
                // The line turns only when the cosine drops below cos 35° ≈ 0.819. Smaller drifts
                // keep the old facing.
                if (cos < Math.cos(Math.toRadians(PUSH_TURN_DEGREES))) forward = toward;
            }
        }

        // A line holding its ground does not step forward.
        if (!holdGround) {
            double ahead = Double.MAX_VALUE;
            for (LivingEntity e : enemies) {
                double along = (e.m_20185_() - anchor.f_82479_) * forward.f_82479_
                        + (e.m_20189_() - anchor.f_82481_) * forward.f_82481_;
                if (along > -2) ahead = Math.min(ahead, along); // enemies well behind the line don't count
            }
            if (ahead != Double.MAX_VALUE && ahead > PUSH_CONTACT) {
                // The line steps at most 3 blocks and stops 2.5 short of the nearest enemy ahead.
                // With an enemy 4 ahead, the step is 1.5.
                Vec3 next = anchor.m_82549_(forward.m_82490_(Math.min(PUSH_STEP, ahead - PUSH_CONTACT)));
                if (mayStep(next)) anchor = next;
            }
        }
        formLine(true);
    }

    /** The commander stands on dry ground behind his line. */
    private void placeCommander() {
        if (anchor == null) return;

        double back = backOfLine() + COMMANDER_BEHIND;
        Vec3 spot = anchor.m_82546_(forward.m_82490_(back));
        BlockPos ground = FormationUtils.getPositionOrSurface(leader.m_9236_(),
                BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_));
        ground = ClaimScout.dryGround(leader.m_9236_(), ground, 8);
        leader.setHoldPos(Vec3.m_82539_(ground));
        if (leader.getFollowState() != 3) leader.setFollowState(3);
    }

    private double backOfLine() {
        int front = 0;
        int ranged = 0;
        for (AbstractRecruitEntity recruit : troops()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role.isMelee()) {
                front++;
            } else if (role == ArmyRole.RANGED) {
                ranged++;
            }
        }
        int width = lineWidth(Math.max(front, ranged));
        double rowDepth = 1.75 * 1.75;
        int frontRows = (front + width - 1) / width;
        int rangedRows = (ranged + width - 1) / width;
        // This estimates the line's depth behind the anchor: the front rows, the ranged gap only
        // when there is a front, then the ranged rows.
        return frontRows * rowDepth + (front > 0 ? RANGED_BEHIND : 0) + rangedRows * rowDepth;
    }

    private int lineWidth(int units) {
        // Half the men, rounded up, clamped to 6–30. 9 men give 6, 25 give 13, and 70 give 30.
        return Math.max(6, Math.min(30, (units + 1) / 2));
    }

    private List<AbstractRecruitEntity> front() {
        List<AbstractRecruitEntity> front = new ArrayList<>();
        for (AbstractRecruitEntity recruit : troops()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role.isMelee() || role.isMounted()) front.add(recruit);
        }
        // With no melee or mounted troops, the whole army serves as the front, so distances still
        // have a reference.
        return front.isEmpty() ? troops() : front;
    }

    private List<AbstractRecruitEntity> shooters() {
        List<AbstractRecruitEntity> shooters = new ArrayList<>();
        for (AbstractRecruitEntity recruit : troops()) {
            if (ArmyRole.of(recruit).shoots()) shooters.add(recruit);
        }
        return shooters;
    }

    /** Every troop that fights: siege and support units excluded. */
    private List<AbstractRecruitEntity> fighters() {
        List<AbstractRecruitEntity> fighters = new ArrayList<>();
        for (AbstractRecruitEntity recruit : troops()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role == ArmyRole.SIEGE || role == ArmyRole.SUPPORT) continue;
            fighters.add(recruit);
        }
        return fighters;
    }

    private double inLineShare() {
        List<AbstractRecruitEntity> units = troops();
        // An empty army counts as fully in line. Troops without a hold position count as out of
        // line.
        if (units.isEmpty()) return 1.0;
        int inLine = 0;
        for (AbstractRecruitEntity recruit : units) {
            Vec3 hold = recruit.getHoldPos();
            if (hold == null) continue;
            double dx = hold.f_82479_ - recruit.m_20185_();
            double dz = hold.f_82481_ - recruit.m_20189_();
            if (dx * dx + dz * dz <= IN_LINE_SQR) inLine++;
        }
        return (double) inLine / units.size();
    }

    /**
     * Height is ignored.
     */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static Vec3 level(Vec3 direction) {
        Vec3 flat = new Vec3(direction.f_82479_, 0, direction.f_82481_);
        double length = flat.m_82553_();
        // A near-zero horizontal vector falls back to +x, so callers always get a unit vector.
        if (length < 0.01) return new Vec3(1, 0, 0);
        return flat.m_82490_(1 / length);
    }

    private Phase end(Result result) {
        // The result is set before IDLE, so result() already holds it when isRunning() turns
        // false.
        this.result = result;
        return Phase.IDLE;
    }
}
