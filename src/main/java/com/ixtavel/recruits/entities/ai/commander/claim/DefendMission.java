package com.ixtavel.recruits.entities.ai.commander.claim;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.IHasTargetPriority;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Defends a claim of the commander's faction or of an ally as a state machine: marches there,
 * deploys the army, guards the claim and fights intruders and sieges.
 */
public final class DefendMission {

    /** Span of the defense states. */
    public enum Phase {
        /** Not defending. */
        IDLE,
        /** Checks that the claim may still be defended and picks the next phase. */
        VALIDATE,
        /** Marches the army to the claim. */
        MARCH,
        /** Fights an enemy army met on the march. */
        ROAD_FIGHT,
        /** Scans the claim once. */
        SURVEY,
        /** Places the army inside, ranged on the high spots. */
        DEPLOY,
        /** Guards the claim, scanning the border for intruders. */
        GUARD,
        /** Fights the intruders inside the claim. */
        INTERCEPT,
        /** Fights the attackers of a siege. */
        COUNTER_SIEGE,
        /** Beaten for good - holds the core to the last man. */
        LAST_STAND,
        /** The attack is over; hand the force back. */
        RECOVER
    }

    /** What the brain resumes once the attack is repulsed. */
    public enum Resume {
        /** Nothing to resume - keep guarding the claim. */
        NONE,
        PATROL,
        WANDER
    }

    private static final int LOOK_INTERVAL = 40;
    private static final int VALIDATE_INTERVAL = 200;
    /** Enemies this many chunks outside the claim are shot at. */
    private static final int GUARD_CHUNKS = 2;
    /** The last stand looks this many chunks around the claim. */
    private static final int ZONE_CHUNKS = 1;
    /** Hunters sent after each hidden attacker. */
    private static final int HUNTERS_PER_HIDDEN = 2;
    /** Defenders guarding one ladder. */
    private static final int LADDER_GUARDS = 3;
    /** A ladder not used again for this long is forgotten. */
    private static final int LADDER_FORGET_TICKS = 600;
    private static final double INSIDE_MARGIN = 3.0;
    /** Archer spots farther than this from the expected border are skipped. */
    private static final double ARCHER_SPOT_RANGE_SQR = 32.0 * 32.0;
    private static final int OPENING_MIN = 2;
    private static final int OPENING_MAX = 6;
    private static final double GATE_INSIDE = 2.0;
    private static final int HOPELESS_TICKS = 200;
    private static final int SALLY_MAX_GUARDS = 2;
    private static final double SALLY_RATIO = 1.25;
    private static final double BATTERY_GUARD_SQR = 256.0;

    private final CommanderBrain brain;
    private final CommanderEntity leader;
    private final StateMachine<DefendMission, Phase> fsm;

    /** The claim being defended; saved with the mission. */
    @Nullable private UUID claimId;
    /** Scan of the claim, renewed when a validate finds the claim object replaced. */
    @Nullable private ClaimScout scout;

    private Resume resume = Resume.NONE;
    private boolean surveyed;
    /** Direction from the core toward the last enemy contact. */
    @Nullable private Vec3 lastContact;
    /** The mounted fighters are out on a sally. */
    private boolean sallying;
    /** Ladder tops and the game time someone was last seen climbing them. */
    private final Map<BlockPos, Long> ladders = new HashMap<>();
    /** Defender - hidden attacker it currently hunts. */
    private final Map<UUID, LivingEntity> hunters = new HashMap<>();
    /** Defenders locked onto a ladder until the ladder is forgotten, mapped to their ladder's top. */
    private final Map<UUID, BlockPos> ladderGuards = new HashMap<>();
    /** The march toward the claim has actually been started - formation is only half of it. */
    private boolean marchStarted;
    /** The intro is said once per defense, not once per defense state. */
    private boolean announce;
    private int lookTicks;
    private int validateTicks;
    private int hopelessTicks;

    public DefendMission(CommanderBrain brain, CommanderEntity leader) {
        this.brain = brain;
        this.leader = leader;
        fsm = new StateMachine<>(Phase.class, this, Phase.IDLE);
        fsm.add(Phase.IDLE, ctx -> null);
        fsm.add(Phase.VALIDATE, new Validate());
        fsm.add(Phase.MARCH, new March());
        fsm.add(Phase.ROAD_FIGHT, new RoadFight());
        fsm.add(Phase.SURVEY, new Survey());
        fsm.add(Phase.DEPLOY, new Deploy());
        fsm.add(Phase.GUARD, new Guard());
        fsm.add(Phase.INTERCEPT, new Intercept());
        fsm.add(Phase.COUNTER_SIEGE, new CounterSiege());
        fsm.add(Phase.LAST_STAND, new LastStand());
        fsm.add(Phase.RECOVER, new Recover());
        fsm.onChange((from, to) -> {
            // Leaving to idle is not reported.
            if (to != Phase.IDLE) brain.reportState("defend", to, "");
        });
    }

    /** Starts defending a claim of our faction or an ally - the ownership is validated on the first tick. */
    public void start(RecruitsClaim claim, Resume resume) {
        this.claimId = claim.getUUID();
        this.resume = resume;
        this.surveyed = false;
        this.scout = null;
        this.lastContact = null;
        this.sallying = false;
        this.ladders.clear();
        this.ladderGuards.clear();
        this.announce = true;
        // Back to idle before forcing validate, so a defense that is already running starts over
        // from the first state.
        fsm.set(Phase.IDLE);
        fsm.force(Phase.VALIDATE);
    }

    /** Leaves the defense completely (back to idle) - the caller decides where the force goes. */
    public void stop() {
        if (brain.battle.isRunning()) brain.battle.stop();
        // Shields come off on every stop, whatever phase the defense was in.
        RecruitCommanderUtil.setRecruitsShields(brain.army.units(), false);
        claimId = null;
        scout = null;
        fsm.force(Phase.IDLE);
    }

    /** The claim's core - the travel target during the march. */
    @Nullable
    public BlockPos travelTarget() {
        // Null until the march has really started, so the commander does not head off alone while
        // the army still forms up.
        return fsm.is(Phase.MARCH) && marchStarted && scout != null ? scout.getCore() : null;
    }

    public boolean isActive() {
        return !fsm.is(Phase.IDLE);
    }

    public Phase getPhase() {
        return fsm.get();
    }

    @Nullable
    public UUID getClaimId() {
        return claimId;
    }

    public void tick() {
        if (!isActive()) return;
        // Each call counts as 10 game ticks for the look, validate and state timers. LOOK_INTERVAL
        // 40 gives a look every fourth call, and VALIDATE_INTERVAL 200 gives a claim check every
        // twentieth.
        lookTicks += 10;
        validateTicks += 10;
        // The periodic check is skipped while validating, because Validate checks the claim itself
        // and already reacts to a lost claim.
        if (validateTicks >= VALIDATE_INTERVAL && !fsm.is(Phase.VALIDATE)) {
            validateTicks = 0;
            if (claim() == null) {
                endBecauseLost();
                return;
            }
        }
        fsm.tick(10);
    }

    /** True on the tick the guard post should be looked around - in every phase that does so. */
    private boolean timeToLook() {
        if (lookTicks < LOOK_INTERVAL) return false;
        lookTicks = 0;
        return true;
    }

    @Nullable
    private RecruitsClaim claim() {
        if (claimId == null || ClaimEvents.recruitsClaimManager == null) return null;
        RecruitsClaim claim = ClaimEvents.recruitsClaimManager.getClaim(claimId);
        if (claim == null || claim.isRemoved || !ClaimScout.mayDefend(leader.m_5647_(), claim)) return null;
        return claim;
    }

    /** The claim can no longer be defended: retake it if we are still inside and strong enough, else stop. */
    private void endBecauseLost() {
        RecruitsClaim claim = claimId != null && ClaimEvents.recruitsClaimManager != null
                ? ClaimEvents.recruitsClaimManager.getClaim(claimId) : null;
        boolean inside = scout != null && scout.contains(leader.m_20182_());
        boolean enough = brain.army.presentCount() + 1 >= RecruitsServerConfig.SiegeClaimsRecruitsAmount.get();
        // claim() failed, but the raw claim may still exist under other owners. A retake needs the
        // leader inside the scanned area, the army plus the commander reaching the configured
        // siege amount, and a null answer from SiegeMission.checkRules.
        if (claim != null && !claim.isRemoved && inside && enough && SiegeMission.checkRules(leader, claim) == null) {
            brain.tell(true, "chat.recruits.text.commander_defend_retake",
                    "%s: %s has fallen - we are still inside and take it back.", name(), claim.getName());
            brain.retake(claim);
            return;
        }
        brain.tell(true, "chat.recruits.text.commander_defend_lost",
                "%s: The claim is no longer ours to defend. I stop here.", name());
        brain.stopDefend();
    }

    private final class Validate implements IState<DefendMission, Phase> {
        @Override
        public Phase tick(DefendMission mission) {
            RecruitsClaim claim = claim();
            if (claim == null) {
                brain.tell(true, "chat.recruits.text.commander_defend_invalid",
                        "%s: I can only defend a claim of my faction or of an ally.", name());
                brain.stopDefend();
                return null;
            }
            // Compares by reference. The scan is rebuilt only when the manager hands back a
            // different claim object, not when the same object changes.
            if (scout == null || scout.getClaim() != claim) scout = new ClaimScout(claim);
            if (announce) {
                announce = false;
                brain.tell(false, "chat.recruits.text.commander_defend_start", "%s: We defend %s.", name(), claim.getName());
            }
            if (!brain.army.units().isEmpty()) {
                // A siege wins over plain intruders. Both are fought only with an army present;
                // without one the defense marches or surveys instead. A siege is met from inside
                // the claim: from outside the army marches there first.
                if (claim.isUnderSiege) return scout.contains(leader.m_20182_()) ? Phase.COUNTER_SIEGE : Phase.MARCH;
                List<LivingEntity> intruders = enemiesNear(0);
                if (!intruders.isEmpty()) {
                    lastContact = direction(EnemyPicture.center(intruders, leader.m_20182_()));
                    return Phase.INTERCEPT;
                }
            }
            // With something to resume and no threat left, the defense goes straight to RECOVER,
            // which hands control back through the brain.
            if (resume != Resume.NONE) return Phase.RECOVER;
            Vec3 core = Vec3.m_82539_(scout.getCore());
            // Arrival here needs 24 blocks from the core, but the march stops at 16. Once close, a
            // revalidation does not restart the march.
            boolean there = scout.contains(leader.m_20182_()) && leader.m_20182_().m_82554_(core) < 24.0;
            return there ? Phase.SURVEY : Phase.MARCH;
        }
    }

    private final class March implements IState<DefendMission, Phase> {
        @Override
        public void onEnter(DefendMission ctx) {
            if (scout == null) return;
            leader.currentWaypoint = scout.getCore();
            marchStarted = false;
            brain.march.formUp(1200, true);
        }

        /** The march is assembled first and only then started. */
        @Override
        public Phase tick(DefendMission ctx) {
            if (scout == null) return Phase.VALIDATE;
            if (leader.enemyArmy != null && !brain.army.units().isEmpty()) return Phase.ROAD_FIGHT;
            // The march starts only once the formation has assembled. Starting it before would
            // leave stragglers behind.
            if (!marchStarted && brain.march.isFormed()) {
                marchStarted = true;
                brain.march.start();
            }
            // Restarts a march that halted short of the claim.
            if (marchStarted && brain.march.isHalted() && !brain.march.hasArrived()) brain.march.start();
            Vec3 core = Vec3.m_82539_(scout.getCore());
            boolean there = brain.march.hasArrived()
                    || scout.contains(leader.m_20182_()) && leader.m_20182_().m_82554_(core) < 16.0;
            return there ? Phase.SURVEY : null;
        }

        @Override
        public void onExit(DefendMission ctx) {
            // The march is halted on every way out of the state, including road fights.
            // March.onEnter forms up again on return.
            brain.march.halt(false);
        }
    }

    /** Fights an enemy army met on the way, then resumes the march. */
    private final class RoadFight implements IState<DefendMission, Phase> {
        @Override
        public void onEnter(DefendMission ctx) {
            brain.battle.start(risk(), false, true, null);
        }

        @Override
        public Phase tick(DefendMission ctx) {
            brain.battle.tick();
            if (brain.battle.result() != CommanderBattle.Result.RUNNING) {
                // Whatever the outcome, the march goes on without shields.
                leader.enemyArmy = null;
                // With no outcome check, a lost road fight also marches on.
                RecruitCommanderUtil.setRecruitsShields(brain.army.units(), false);
                return Phase.MARCH;
            }
            return null;
        }

        @Override
        public void onExit(DefendMission ctx) {
            if (brain.battle.isRunning()) brain.battle.stop();
        }
    }

    /** Scans the claim once, then deploys. */
    private final class Survey implements IState<DefendMission, Phase> {
        @Override
        public Phase tick(DefendMission ctx) {
            if (scout == null || !(leader.m_9236_() instanceof ServerLevel level)) return Phase.VALIDATE;
            scout.survey(level);
            surveyed = true;
            return Phase.DEPLOY;
        }
    }

    private final class Deploy implements IState<DefendMission, Phase> {
        @Override
        public void onEnter(DefendMission ctx) {
            deploy();
        }

        @Override
        public Phase tick(DefendMission ctx) {
            return Phase.GUARD;
        }
    }

    /** Watches the claim and its approach; intruders inside start the interception. */
    private final class Guard implements IState<DefendMission, Phase> {
        @Override
        public Phase tick(DefendMission ctx) {
            RecruitsClaim claim = claim();
            if (claim == null || scout == null) return null;
            // Checked on every call, not only on look ticks, so a siege is answered without delay.
            if (claim.isUnderSiege) return Phase.COUNTER_SIEGE;
            if (!timeToLook()) return null;
            // A forgotten ladder releases its guards, so the army is deployed anew.
            if (leader.m_9236_() instanceof ServerLevel level && manLadders(level, claim)) {
                deploy();
            }
            keepInside();
            // Enemies inside the claim are intercepted.
            List<LivingEntity> inside = enemiesNear(0);
            if (!inside.isEmpty()) {
                lastContact = direction(EnemyPicture.center(inside, leader.m_20182_()));
                return Phase.INTERCEPT;
            }
            // Outside the wall the approach band is observed, not fought: the ranged work down what comes close.
            List<LivingEntity> outside = enemiesNear(GUARD_CHUNKS);
            if (!outside.isEmpty()) {
                lastContact = direction(EnemyPicture.center(outside, leader.m_20182_()));
                TargetAssigner.assign(shooters(), outside, false);
            }
            return null;
        }
    }

    /** Fights intruders inside the claim as a battle kept within its borders. */
    private final class Intercept implements IState<DefendMission, Phase> {
        @Override
        public void onEnter(DefendMission ctx) {
            hopelessTicks = 0;
            // The battle zone keeps this scan. A scan replaced later does not change the borders
            // of a battle already running.
            ClaimScout zone = scout;
            // Ladder guards stay at their ladders instead of joining the battle.
            brain.battle.start(risk(), false, false,
                    pos -> zone != null && zone.contains(pos));
            brain.battle.setDetached(ladderGuards.keySet());
        }

        @Override
        public Phase tick(DefendMission ctx) {
            RecruitsClaim claim = claim();
            if (claim != null && claim.isUnderSiege) return Phase.COUNTER_SIEGE;
            // The looks continue: a ladder can arrive in the middle of a fight.
            if (claim != null && timeToLook() && leader.m_9236_() instanceof ServerLevel level) {
                manLadders(level, claim);
                brain.battle.setDetached(ladderGuards.keySet());
                keepInside();
            }
            brain.battle.tick();
            if (brain.battle.result() != CommanderBattle.Result.RUNNING) return Phase.RECOVER;
            // Shoot outside right after a look.
            if (lookTicks == 0) shootOutside();
            // Intercept ticks every call, so it adds 10. HOPELESS_TICKS of 200 means 20 calls in a
            // row below the withdraw ratio.
            if (brain.battle.getRatio() < risk().withdrawBelow) hopelessTicks += 10;
            else hopelessTicks = 0;
            return hopelessTicks >= HOPELESS_TICKS ? Phase.LAST_STAND : null;
        }

        @Override
        public void onExit(DefendMission ctx) {
            if (brain.battle.isRunning()) brain.battle.stop();
        }
    }

    /** Fights the attackers of a siege inside the claim. */
    private final class CounterSiege implements IState<DefendMission, Phase> {
        @Override
        public void onEnter(DefendMission ctx) {
            hopelessTicks = 0;
            sallying = false;
            brain.tell(true, "chat.recruits.text.commander_defend_siege",
                    "%s: %s is under siege. We fight the attackers in the claim.", name(), claimName());
            for (AbstractRecruitEntity recruit : brain.army.units()) {
                recruit.setShouldBlock(false);
                ArmyRole role = ArmyRole.of(recruit);
                // Everyone but ranged, siege and support leaves their post to fight.
                if (role != ArmyRole.RANGED && role != ArmyRole.SIEGE && role != ArmyRole.SUPPORT) {
                    // Ranged, siege and support keep the posts from deploy.
                    free(recruit);
                }
            }
            // A full counter makes the first tick after entering a look, so the siege is met at
            // once.
            lookTicks = LOOK_INTERVAL;
        }

        @Override
        public Phase tick(DefendMission ctx) {
            RecruitsClaim claim = claim();
            if (claim == null || !(leader.m_9236_() instanceof ServerLevel level)) return null;
            // All siege work runs only on look ticks, every 40 counted ticks.
            if (!timeToLook()) return null;
            List<LivingEntity> attackers = ClaimUtil.getLivingEntitiesInClaim(level, claim,
                    entity -> entity.m_6084_() && ClaimScout.isAttacker(entity, claim));
            if (attackers.isEmpty()) {
                // Wait while the siege lasts.
                if (claim.isUnderSiege) return null;
                return Phase.RECOVER;
            }
            // Ladders are manned before fighters are chosen, so newly posted ladder guards are
            // already left out of the assignment below.
            manLadders(level, claim);
            List<AbstractRecruitEntity> fighters = fighters();
            // Riders sent on a sally are removed from the general fight. On an empty List.of() the
            // removal does nothing.
            List<AbstractRecruitEntity> cavalry = sally(level, claim, fighters);
            fighters.removeAll(cavalry);
            // The ladder guards stay at their ladders.
            fighters.removeIf(recruit -> ladderGuards.containsKey(recruit.m_20148_()));
            // Hidden attackers get hunters of their own.
            huntHidden(attackers);
            fighters.removeIf(recruit -> hunters.containsKey(recruit.m_20148_()));
            keepInside();
            TargetAssigner.assign(fighters, attackers, false);
            shootOutside();
            setEngineerPriority(attackers);
            boolean hopeless = hopeless(attackers);
            return hopeless ? Phase.LAST_STAND : null;
        }

        @Override
        public void onExit(DefendMission ctx) {
            sallying = false;
            hunters.clear();
        }
    }

    private final class LastStand implements IState<DefendMission, Phase> {
        @Override
        public void onEnter(DefendMission ctx) {
            brain.tell(true, "chat.recruits.text.commander_defend_last_stand",
                    "%s: The enemy is too strong. We hold the core of %s to the last man.", name(), claimName());
            if (scout != null) ring(brain.army.units(), Vec3.m_82539_(scout.getCore()));
            lookTicks = LOOK_INTERVAL;
            hopelessTicks = 0;
        }

        @Override
        public Phase tick(DefendMission ctx) {
            RecruitsClaim claim = claim();
            if (claim == null || scout == null || !timeToLook()) return null;
            // Looks one chunk beyond the border. Only when nothing is there and no siege runs is
            // the stand over.
            List<LivingEntity> enemies = enemiesNear(ZONE_CHUNKS);
            if (enemies.isEmpty() && !claim.isUnderSiege) return Phase.RECOVER;
            // No walking chase: only what comes to the core.
            Vec3 core = Vec3.m_82539_(scout.getCore());
            List<LivingEntity> reachable = new ArrayList<>();
            for (LivingEntity enemy : enemies) {
                // 24 blocks, squared to 576 so no square root is needed.
                if (enemy.m_20182_().m_82557_(core) <= 24.0 * 24.0) reachable.add(enemy);
            }
            TargetAssigner.assign(fighters(), reachable, false);
            keepInside();
            List<LivingEntity> own = new ArrayList<>(brain.army.units());
            own.add(leader);
            // Fights again once the army and the commander at least match the enemy. The state
            // change is still bound by the 200-tick minimum dwell.
            boolean turned = !enemies.isEmpty() && ForceEstimator.ratio(own, enemies) >= 1.0;
            return turned ? (claim.isUnderSiege ? Phase.COUNTER_SIEGE : Phase.INTERCEPT) : null;
        }

        @Override
        public int minDwellTicks() {
            return 200;
        }
    }

    private final class Recover implements IState<DefendMission, Phase> {
        @Override
        public Phase tick(DefendMission ctx) {
            List<AbstractRecruitEntity> units = brain.army.units();
            RecruitCommanderUtil.setRecruitsClearTargets(units);
            for (AbstractRecruitEntity recruit : units) {
                recruit.setShouldBlock(false);
                recruit.holdFormation = false;
            }
            leader.enemyArmy = null;
            brain.tell(false, "chat.recruits.text.commander_defend_repulsed",
                    "%s: The attack on %s is repulsed.", name(), claimName());
            if (resume != Resume.NONE) {
                // The brain now owns the next step, so no phase is returned.
                brain.endDefendUntilRepulsed(resume);
                return null;
            }
            // A surveyed claim is redeployed directly; otherwise march there first.
            return surveyed ? Phase.DEPLOY : Phase.MARCH;
        }
    }

    /**
     * Positions the whole army: ranged on the high spots toward the expected side, foot at the
     * openings and in a reserve at the core, riders beside the core, siege engineers behind the
     * border, and the commander at the core.
     */
    private void deploy() {
        if (scout == null) return;
        List<AbstractRecruitEntity> units = new ArrayList<>(brain.army.units());
        // The ladder guards keep their posts.
        units.removeIf(recruit -> ladderGuards.containsKey(recruit.m_20148_()));
        Vec3 core = Vec3.m_82539_(scout.getCore());
        List<AbstractRecruitEntity> ranged = new ArrayList<>();
        List<AbstractRecruitEntity> melee = new ArrayList<>();
        List<AbstractRecruitEntity> mounted = new ArrayList<>();
        List<AbstractRecruitEntity> siege = new ArrayList<>();
        for (AbstractRecruitEntity recruit : units) {
            recruit.setShouldBlock(false);
            switch (ArmyRole.of(recruit)) {
                case RANGED -> ranged.add(recruit);
                case CAVALRY, HORSE_ARCHER -> mounted.add(recruit);
                case SIEGE -> siege.add(recruit);
                default -> melee.add(recruit);
            }
        }
        // The last contact wins over the side guessed from the scan. Both may be null.
        Vec3 side = lastContact != null ? lastContact : scout.likelyAttackSide();
        // Other defenders already in the claim count as cover for the spots they stand at.
        List<AbstractRecruitEntity> friends = otherDefenders();
        // Without a known side, the leader's facing stands in as the front.
        Vec3 ahead = side != null ? side : Vec3.m_82498_(0, leader.m_146908_());
        if (!ranged.isEmpty()) {
            List<BlockPos> spots = new ArrayList<>(scout.getHighSpots());
            // Spots nobody covers yet come first.
            spots.sort(Comparator.comparingInt(spot -> covered(friends, Vec3.m_82539_(spot))));
            // With a known side only spots near that border count, the nearest first.
            if (side != null) {
                BlockPos border = scout.borderToward(side);
                // Only spots within 32 blocks of the border toward the side are kept. The second
                // sort puts uncovered spots first, then the nearest.
                spots.removeIf(spot -> spot.m_123331_(border) > ARCHER_SPOT_RANGE_SQR);
                spots.sort(Comparator.comparingInt((BlockPos spot) -> covered(friends, Vec3.m_82539_(spot)))
                        .thenComparingDouble(spot -> spot.m_123331_(border)));
            }
            // Those without a spot form a line instead.
            List<AbstractRecruitEntity> rest = new ArrayList<>();
            for (int i = 0; i < ranged.size(); i++) {
                // Without a side and without a garrison the ranged spread over all spots.
                boolean undirected = side == null && friends.isEmpty();
                // Spreads the archers evenly over all spots. For example, 3 archers on 9 spots
                // take indices 0, 3 and 6. The long product keeps i times spots from overflowing.
                int index = undirected ? (spots.isEmpty() ? -1 : (int) ((long) i * spots.size() / ranged.size())) : i;
                if (index >= 0 && index < spots.size()) place(ranged.get(i), Vec3.m_82539_(spots.get(index)));
                else rest.add(ranged.get(i));
            }
            if (!rest.isEmpty()) {
                Vec3 line = side != null
                        ? Vec3.m_82539_(scout.borderToward(side)).m_82546_(side.m_82490_(4.0))
                        : core.m_82549_(ahead.m_82490_(10.0));
                FormationUtils.lineFormation(ahead, rest, line, Math.max(6, rest.size()), 1.75, true);
            }
        }
        List<AbstractRecruitEntity> reserve = guardOpenings(melee, side, friends);
        if (!reserve.isEmpty()) FormationUtils.squareFormation(ahead, reserve, core, 2.0, false);
        if (!mounted.isEmpty()) {
            // Riders wait in a square beside the core.
            Vec3 flank = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);
            FormationUtils.squareFormation(ahead, mounted, core.m_82549_(flank.m_82490_(10.0)), 2.5, false);
        }
        if (!siege.isEmpty()) {
            Vec3 gate = side != null
                    ? Vec3.m_82539_(scout.borderToward(side)).m_82546_(side.m_82490_(12.0))
                    : core.m_82546_(ahead.m_82490_(6.0));
            FormationUtils.lineFormation(ahead, siege, gate, Math.max(3, siege.size()), 6.0, true);
        }
        // Movement speed is reset for everyone deployed; ladder guards were taken out of the list
        // earlier.
        for (AbstractRecruitEntity recruit : units) recruit.moveSpeed = 1.0F;
        keepDry(units);
        // The commander stands at the core.
        place(leader, core);
    }

    /** Moves hold positions that lie on wet ground to dry ground nearby. */
    private void keepDry(List<AbstractRecruitEntity> units) {
        for (AbstractRecruitEntity recruit : units) {
            Vec3 hold = recruit.getHoldPos();
            if (hold == null) continue;
            BlockPos spot = BlockPos.m_274561_(hold.f_82479_, hold.f_82480_, hold.f_82481_);
            if (!ClaimScout.isWet(recruit.m_9236_(), spot)) continue;
            recruit.setHoldPos(Vec3.m_82539_(ClaimScout.dryGround(recruit.m_9236_(), spot, 10)));
        }
    }

    /**
     * Ground openings (gates, gaps) are covered by short lines facing out; openings already covered
     * by other defenders need fewer men. Returns the foot left over for the reserve.
     */
    private List<AbstractRecruitEntity> guardOpenings(List<AbstractRecruitEntity> melee, @Nullable Vec3 side, List<AbstractRecruitEntity> friends) {
        if (scout == null || melee.isEmpty() || scout.getOpenings().isEmpty()) return melee;
        List<ClaimScout.Opening> openings = new ArrayList<>(scout.getOpenings());
        // Uncovered openings first; then those toward the expected side, or gates and wide openings.
        Comparator<ClaimScout.Opening> order = Comparator.comparingInt(gap -> covered(friends, gap.spot()));
        if (side != null) {
            Vec3 border = Vec3.m_82539_(scout.borderToward(side));
            order = order.thenComparingDouble(gap -> gap.spot().m_82557_(border));
        } else {
            order = order.thenComparing(gap -> !gap.gate())
                    .thenComparing(Comparator.comparingInt(ClaimScout.Opening::width).reversed());
        }
        openings.sort(order);
        List<AbstractRecruitEntity> rest = new ArrayList<>(melee);
        // Shield bearers go to the openings first.
        rest.sort(Comparator.comparingInt(recruit -> ArmyRole.of(recruit) == ArmyRole.SHIELD ? 0 : 1));
        // At most this share of the foot guards openings; the rest forms the reserve.
        int budget = (int) Math.floor(melee.size() * 0.7);
        for (ClaimScout.Opening opening : openings) {
            int max = opening.gate() ? 10 : OPENING_MAX;
            int guards = Math.max(OPENING_MIN, Math.min(max,
                    opening.gate() ? opening.width() * 2 : (opening.width() + 1) / 2));
            guards -= covered(friends, opening.spot());
            // Openings that friends already cover well enough are skipped. The loop goes on,
            // because later openings may still need men.
            if (guards < OPENING_MIN) continue;
            guards = Math.min(guards, Math.min(budget, rest.size()));
            // Budget and free men only shrink, so once fewer than two are left, no later opening
            // can be manned either.
            if (guards < OPENING_MIN) break;
            List<AbstractRecruitEntity> stand = new ArrayList<>(rest.subList(0, guards));
            // The guards are copied out first, then removed from the pool through the view.
            rest.subList(0, guards).clear();
            budget -= guards;
            // Lines face outward, away from the claim.
            Vec3 facing = opening.inward().m_82490_(-1.0);
            if (opening.gate()) {
                // Gates get a line set a little inward.
                int side2 = Math.max(OPENING_MIN, Math.min(guards, opening.width()));
                Vec3 post = opening.spot().m_82549_(opening.inward().m_82490_(GATE_INSIDE));
                FormationUtils.lineFormation(facing, stand, post, side2, 1.5, true);
            } else {
                FormationUtils.lineFormation(facing, stand, opening.spot(), guards, 1.5, true);
            }
        }
        return rest;
    }

    private void place(AbstractRecruitEntity recruit, Vec3 spot) {
        BlockPos target = FormationUtils.getPositionOrSurface(recruit.m_9236_(), BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_));
        // Never post anyone in water.
        target = ClaimScout.dryGround(recruit.m_9236_(), target, 10);
        recruit.setHoldPos(Vec3.m_82539_(target));
        recruit.setFollowState(3);
        recruit.isInFormation = true;
        recruit.holdFormation = false;
    }

    private void ring(List<AbstractRecruitEntity> units, Vec3 center) {
        if (units.isEmpty()) return;
        // Leaves about 2.5 blocks of circumference per man, with a radius of at least 4. For
        // example, 20 men give a radius of about 7.96.
        double r = Math.max(4.0, 2.5 * units.size() / (2 * Math.PI));
        for (int i = 0; i < units.size(); i++) {
            double angle = 2 * Math.PI * i / units.size();
            AbstractRecruitEntity recruit = units.get(i);
            place(recruit, center.m_82520_(Math.cos(angle) * r, 0, Math.sin(angle) * r));
            recruit.setShouldBlock(ArmyRole.of(recruit) == ArmyRole.SHIELD);
        }
        place(leader, center);
    }

    /** Releases a recruit from its post so it can fight freely. */
    private static void free(AbstractRecruitEntity recruit) {
        recruit.holdFormation = false;
        recruit.isInFormation = false;
        recruit.setFollowState(0);
        recruit.moveSpeed = 1.0F;
    }

    /** Seen enemies inside the claim or within the given number of chunks around it. */
    private List<LivingEntity> enemiesNear(int chunksBeyondBorder) {
        List<LivingEntity> found = new ArrayList<>();
        RecruitsClaim claim = claim();
        if (claim == null || scout == null || !(leader.m_9236_() instanceof ServerLevel level)) return found;
        // A coarse box for the entity query, half a chunk wider than the band. scout.isNear then
        // applies the exact chunk test.
        AABB area = claimBox(claim, chunksBeyondBorder * 16 + 8);
        List<AbstractRecruitEntity> own = brain.army.units();
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (candidate == leader || !leader.shouldAttack(candidate)) continue;
            if (!scout.isNear(candidate.m_20182_(), chunksBeyondBorder)) continue;
            if (EnemyPicture.isSeen(leader, own, candidate)) found.add(candidate);
        }
        return found;
    }

    private AABB claimBox(RecruitsClaim claim, double margin) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            minX = Math.min(minX, chunk.m_45604_());
            minZ = Math.min(minZ, chunk.m_45605_());
            // The +1 turns the last block of the chunk into its outer edge, so the box covers
            // whole chunks.
            maxX = Math.max(maxX, chunk.m_45608_() + 1);
            maxZ = Math.max(maxZ, chunk.m_45609_() + 1);
        }
        double y = leader.m_20186_();
        // Only 48 blocks above and below the leader are searched.
        return new AABB(minX - margin, y - 48.0, minZ - margin, maxX + margin, y + 48.0, maxZ + margin);
    }

    /** Shooters without a living target fire at enemies outside the claim. */
    private void shootOutside() {
        List<AbstractRecruitEntity> idle = new ArrayList<>();
        for (AbstractRecruitEntity shooter : shooters()) {
            LivingEntity target = shooter.m_5448_();
            if (target == null || !target.m_6084_()) idle.add(shooter);
        }
        if (idle.isEmpty()) return;
        List<LivingEntity> outside = enemiesNear(GUARD_CHUNKS);
        if (scout != null) {
            // enemiesNear also returns enemies inside the claim. Those are left to the inside
            // fight, so the idle shooters get only the ones outside.
            outside.removeIf(enemy -> scout.contains(enemy.m_20182_()));
        }
        if (!outside.isEmpty()) TargetAssigner.assign(idle, outside, false);
    }

    /** Living recruits inside the claim that are not ours but may defend it. */
    private List<AbstractRecruitEntity> otherDefenders() {
        List<AbstractRecruitEntity> found = new ArrayList<>();
        RecruitsClaim claim = claim();
        if (claim == null || scout == null || !(leader.m_9236_() instanceof ServerLevel level)) return found;
        Set<java.util.UUID> own = new HashSet<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) own.add(recruit.m_20148_());
        ClaimScout scout = this.scout;
        for (AbstractRecruitEntity recruit : level.m_6443_(AbstractRecruitEntity.class, claimBox(claim, 0), unit -> unit.m_6084_()
                && !own.contains(unit.m_20148_())
                && scout.contains(unit.m_20182_())
                && ClaimScout.mayDefend(unit.m_5647_(), claim))) {
            found.add(recruit);
        }
        return found;
    }

    /** How many friends stand within eight blocks of a spot or a gap. */
    private static int covered(List<AbstractRecruitEntity> friends, Vec3 spot) {
        int n = 0;
        for (AbstractRecruitEntity friend : friends) {
            // Eight blocks, compared squared as 64.
            if (friend.m_20182_().m_82557_(spot) <= 8.0 * 8.0) n++;
        }
        return n;
    }

    private List<AbstractRecruitEntity> shooters() {
        List<AbstractRecruitEntity> shooters = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (ArmyRole.of(recruit).shoots()) shooters.add(recruit);
        }
        return shooters;
    }

    /**
     * Sends the {@link #HUNTERS_PER_HIDDEN} nearest free melee recruits after every attacker nobody
     * can see.
     */
    private void huntHidden(List<LivingEntity> attackers) {
        List<AbstractRecruitEntity> own = brain.army.units();
        List<LivingEntity> hidden = new ArrayList<>();
        for (LivingEntity attacker : attackers) {
            if (!EnemyPicture.isSeen(leader, own, attacker)) hidden.add(attacker);
        }
        // Forget hunters that left the army and targets that are no longer hidden.
        Set<java.util.UUID> present = new HashSet<>();
        for (AbstractRecruitEntity recruit : own) present.add(recruit.m_20148_());
        // A hunt ends when the hunter left the army, or when its target is seen again, dead, or no
        // longer among the attackers.
        hunters.entrySet().removeIf(entry -> !present.contains(entry.getKey()) || !hidden.contains(entry.getValue()));
        for (LivingEntity target : hidden) {
            int have = 0;
            for (LivingEntity hunted : hunters.values()) if (hunted == target) have++;
            while (have < HUNTERS_PER_HIDDEN) {
                AbstractRecruitEntity best = null;
                double bestSqr = Double.MAX_VALUE;
                for (AbstractRecruitEntity recruit : own) {
                    // Only melee recruits not already hunting and not guarding a ladder are
                    // picked. One recruit never hunts two targets.
                    if (!ArmyRole.of(recruit).isMelee() || hunters.containsKey(recruit.m_20148_())
                            || ladderGuards.containsKey(recruit.m_20148_())) continue;
                    double d = recruit.m_20280_(target);
                    if (d < bestSqr) {
                        bestSqr = d;
                        best = recruit;
                    }
                }
                if (best == null) break;
                hunters.put(best.m_20148_(), target);
                have++;
            }
        }
        // Send them: move to the target and fight it.
        for (AbstractRecruitEntity recruit : own) {
            LivingEntity target = hunters.get(recruit.m_20148_());
            if (target == null) continue;
            // The hold position follows the target on every look, so hunters keep closing in.
            recruit.setHoldPos(target.m_20182_());
            if (recruit.getFollowState() != 3) recruit.setFollowState(3);
            recruit.holdFormation = false;
            recruit.isInFormation = false;
            recruit.m_6710_(target);
        }
    }

    /** Pulls recruits that left the claim back inside, except ladder guards and riders on a sally. */
    private void keepInside() {
        if (scout == null) return;
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (scout.contains(recruit.m_20182_()) || ladderGuards.containsKey(recruit.m_20148_())) continue;
            // Riders on a sally may stay outside.
            if (sallying && ArmyRole.of(recruit).isMounted()) continue;
            // The target is cleared so the recruit does not chase back out after being placed
            // inside.
            recruit.m_6710_(null);
            place(recruit, insidePoint(recruit.m_20182_()));
        }
    }

    /** The first point inside the claim on the way toward the core, a few blocks further in. */
    private Vec3 insidePoint(Vec3 from) {
        Vec3 core = Vec3.m_82539_(scout.getCore());
        Vec3 step = new Vec3(core.f_82479_ - from.f_82479_, 0.0, core.f_82481_ - from.f_82481_);
        double length = step.m_82553_();
        // Within a block of the core there is no usable direction, so the core itself is used.
        if (length < 1.0) return core;
        step = step.m_82490_(1.0 / length);
        for (double s = 1.0; s < length; s += 1.0) {
            Vec3 point = from.m_82549_(step.m_82490_(s));
            if (scout.contains(point)) {
                // The point is pushed up to 3 more blocks inward, but never past the core. For
                // example, with the core 20 blocks away and the border crossed at 5, the post lies
                // 8 blocks along the way.
                return point.m_82549_(step.m_82490_(Math.min(INSIDE_MARGIN, length - s)));
            }
        }
        return core;
    }

    /**
     * Finds enemies climbing near the claim, remembers the wall top above them and keeps
     * {@link #LADDER_GUARDS} melee defenders there. Ladders not used for {@link #LADDER_FORGET_TICKS}
     * are forgotten. Reports once per new ladder.
     * @return true if a ladder was forgotten.
     */
    private boolean manLadders(ServerLevel level, RecruitsClaim claim) {
        if (scout == null) return false;
        long now = level.m_46467_();
        ClaimScout scout = this.scout;
        for (LivingEntity climber : level.m_6443_(LivingEntity.class, claimBox(claim, 16),
                entity -> entity.m_6084_() && entity.m_6147_() && leader.shouldAttack(entity)
                        && scout.isNear(entity.m_20182_(), 1))) {
            BlockPos top = wallTop(level, climber.m_20183_());
            if (top == null) continue;
            if (!ladders.containsKey(top)) {
                brain.tell(true, "chat.recruits.text.commander_defend_ladder",
                        "%s: The enemy climbs the wall at %s, %s, %s. We wait for him on top.",
                        name(), top.m_123341_(), top.m_123342_(), top.m_123343_());
            }
            // Every sighting renews the time, so a ladder still in use is never forgotten.
            ladders.put(top, now);
        }
        // A ladder unused for more than 600 game ticks is dropped. The result tells Guard to
        // redeploy.
        boolean forgot = ladders.values().removeIf(time -> now - time > LADDER_FORGET_TICKS);
        // Release the guards of forgotten ladders.
        ladderGuards.values().removeIf(guardTop -> !ladders.containsKey(guardTop));
        // Drop guards no longer in the army.
        Map<java.util.UUID, AbstractRecruitEntity> present = new HashMap<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) present.put(recruit.m_20148_(), recruit);
        ladderGuards.keySet().retainAll(present.keySet());
        for (BlockPos top : ladders.keySet()) {
            int have = 0;
            for (BlockPos guarded : ladderGuards.values()) if (guarded.equals(top)) have++;
            Vec3 spot = Vec3.m_82539_(top);
            while (have < LADDER_GUARDS) {
                AbstractRecruitEntity best = null;
                double bestSqr = Double.MAX_VALUE;
                for (AbstractRecruitEntity recruit : present.values()) {
                    // Each ladder is filled up to three guards, nearest melee first. Someone
                    // already guarding one ladder is not taken for another.
                    if (ladderGuards.containsKey(recruit.m_20148_()) || !ArmyRole.of(recruit).isMelee()) continue;
                    double d = recruit.m_20182_().m_82557_(spot);
                    if (d < bestSqr) {
                        bestSqr = d;
                        best = recruit;
                    }
                }
                if (best == null) break;
                ladderGuards.put(best.m_20148_(), top);
                hunters.remove(best.m_20148_());
                have++;
            }
        }
        for (Map.Entry<java.util.UUID, BlockPos> entry : ladderGuards.entrySet()) {
            AbstractRecruitEntity recruit = present.get(entry.getKey());
            if (recruit == null) continue;
            place(recruit, Vec3.m_82539_(entry.getValue()));
            // Set after place, which clears holdFormation, so ladder guards keep their post.
            recruit.holdFormation = true;
        }
        return forgot;
    }

    /**
     * Follows the climbable blocks up to the top and picks the free standing spot beside it that
     * lies closest to the core.
     */
    @Nullable
    private BlockPos wallTop(ServerLevel level, BlockPos at) {
        BlockPos top = at;
        // Climbs at most 32 blocks up the climbable column.
        for (int i = 0; i < 32 && level.m_8055_(top.m_7494_()).m_204336_(BlockTags.f_13082_); i++) top = top.m_7494_();
        // Null when the climber is not on a climbable block at all.
        if (!level.m_8055_(top).m_204336_(BlockTags.f_13082_)) return null;
        Vec3 core = Vec3.m_82539_(scout.getCore());
        BlockPos best = null;
        double bestSqr = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos ground = top.m_7918_(dx, dy, dz);
                    BlockPos feet = ground.m_7494_();
                    // A standing spot needs a sturdy top face below, and no solid block at the
                    // feet or the head.
                    if (!level.m_8055_(ground).m_60783_(level, ground, Direction.UP)) continue;
                    if (level.m_8055_(feet).m_280555_() || level.m_8055_(feet.m_7494_()).m_280555_()) continue;
                    double d = Vec3.m_82539_(feet).m_82557_(core);
                    if (d < bestSqr) {
                        bestSqr = d;
                        // Stored immutable, because it becomes a map key in ladders and
                        // ladderGuards.
                        best = feet.m_7949_();
                    }
                }
            }
        }
        return best;
    }

    /** Everyone of the army except siege engineers and support. */
    private List<AbstractRecruitEntity> fighters() {
        List<AbstractRecruitEntity> fighters = new ArrayList<>();
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role != ArmyRole.SIEGE && role != ArmyRole.SUPPORT) fighters.add(recruit);
        }
        return fighters;
    }

    private boolean hopeless(List<LivingEntity> enemies) {
        List<LivingEntity> own = new ArrayList<>(brain.army.units());
        own.add(leader);
        if (ForceEstimator.ratio(own, enemies) < risk().withdrawBelow) {
            // hopeless is called once per look, so each call stands for LOOK_INTERVAL ticks. With
            // HOPELESS_TICKS at 200, five bad looks in a row (40 each) end in the last stand, and
            // one good look resets the count.
            hopelessTicks += LOOK_INTERVAL;
        } else hopelessTicks = 0;
        return hopelessTicks >= HOPELESS_TICKS;
    }

    /**
     * Sends the mounted fighters out against an enemy siege battery outside the claim - only with at
     * least three riders, at most {@link #SALLY_MAX_GUARDS} guards near the engineers and a force
     * ratio of at least {@link #SALLY_RATIO}.
     * @return the riders sent out.
     */
    private List<AbstractRecruitEntity> sally(ServerLevel level, RecruitsClaim claim, List<AbstractRecruitEntity> fighters) {
        List<AbstractRecruitEntity> riders = new ArrayList<>();
        if (scout == null) return riders;
        for (AbstractRecruitEntity recruit : fighters) if (ArmyRole.of(recruit).isMounted()) riders.add(recruit);
        // Fewer than three riders never sally.
        if (riders.size() < 3) return List.of();
        // Only enemy engineers outside the claim count as a battery.
        AABB area = claimBox(claim, 96.0);
        ClaimScout scout = this.scout;
        List<LivingEntity> battery = new ArrayList<>(level.m_6443_(SiegeEngineerEntity.class, area,
                siege -> siege.m_6084_() && ClaimScout.isAttacker(siege, claim) && !scout.contains(siege.m_20182_())));
        if (battery.isEmpty()) {
            sallying = false;
            return List.of();
        }
        List<LivingEntity> enemies = new ArrayList<>(battery);
        int guards = 0;
        for (LivingEntity guard : level.m_6443_(LivingEntity.class, area,
                entity -> entity.m_6084_() && ClaimScout.isAttacker(entity, claim)
                        && !(entity instanceof SiegeEngineerEntity))) {
            for (LivingEntity engineer : battery) {
                // 16 blocks, squared. Each guard is counted once, even if it stands near several
                // engineers.
                if (guard.m_20280_(engineer) <= BATTERY_GUARD_SQR) {
                    enemies.add(guard);
                    guards++;
                    break;
                }
            }
        }
        // The riders must beat the battery and its guards by at least 1.25 to ride out. Otherwise
        // the sally ends and keepInside brings them home.
        if (guards > SALLY_MAX_GUARDS || ForceEstimator.ratio(new ArrayList<>(riders), enemies) < SALLY_RATIO) {
            sallying = false;
            return List.of();
        }
        // Announced once per sally, not on every look while it lasts.
        if (!sallying) {
            sallying = true;
            brain.tell(false, "chat.recruits.text.commander_defend_sally",
                    "%s: Our cavalry rides out against the enemy battery.", name());
        }
        for (AbstractRecruitEntity rider : riders) free(rider);
        TargetAssigner.assign(riders, battery, false);
        return riders;
    }

    /**
     * Our siege engineers target enemy siege engineers if there are any, otherwise cavalry when most
     * attackers ride, else infantry.
     */
    private void setEngineerPriority(List<LivingEntity> attackers) {
        int mounted = 0;
        int enemySiegeEntities = 0;
        for (LivingEntity attacker : attackers) {
            ArmyRole role = ArmyRole.of(attacker);
            if (role == ArmyRole.SIEGE) enemySiegeEntities++;
            else if (role.isMounted()) mounted++;
        }
        IHasTargetPriority.TargetPriority priority = enemySiegeEntities > 0
                ? IHasTargetPriority.TargetPriority.SIEGE_WEAPONS
                : mounted * 2 > attackers.size() ? IHasTargetPriority.TargetPriority.CAVALRY : IHasTargetPriority.TargetPriority.INFANTRY;
        for (AbstractRecruitEntity recruit : brain.army.units()) {
            if (!(recruit instanceof SiegeEngineerEntity engineer)) continue;
            // Set only on a change, so engineers already on the right priority are left untouched.
            if (engineer.getTargetPriority() != priority.getIndex()) engineer.setTargetPriority(priority);
        }
    }

    @Nullable
    private Vec3 direction(Vec3 to) {
        if (scout == null) return null;
        Vec3 core = Vec3.m_82539_(scout.getCore());
        Vec3 flat = new Vec3(to.f_82479_ - core.f_82479_, 0.0, to.f_82481_ - core.f_82481_);
        // Horizontal unit vector from the core. It is null when the point lies within a block of
        // the core, where no direction exists.
        return flat.m_82556_() < 1.0 ? null : flat.m_82541_();
    }

    private String name() {
        return leader.m_7755_().getString();
    }

    private String claimName() {
        return scout != null ? scout.getClaim().getName() : "?";
    }

    private CommanderRisk risk() {
        return brain.getRisk();
    }

    public void writeStatus(CompoundTag tag) {
        tag.m_128359_("Phase", fsm.get().name());
        RecruitsClaim claim = claim();
        tag.m_128359_("Claim", claim != null ? claim.getName() : "?");
        tag.m_128379_("UnderSiege", claim != null && claim.isUnderSiege);
    }

    public void save(CompoundTag nbt) {
        if (claimId == null || !isActive()) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Claim", claimId);
        // Stored by ordinal, so reordering Resume changes what old saves load as.
        tag.m_128405_("Resume", resume.ordinal());
        if (lastContact != null) {
            tag.m_128347_("ContactX", lastContact.f_82479_);
            // The contact is a flat direction, so only X and Z are kept.
            tag.m_128347_("ContactZ", lastContact.f_82481_);
        }
        nbt.m_128365_("DefendMission", tag);
    }

    /** Restores a saved defense; it starts over with validation. */
    public boolean load(CompoundTag nbt) {
        if (!nbt.m_128441_("DefendMission")) return false;
        CompoundTag tag = nbt.m_128469_("DefendMission");
        if (!tag.m_128403_("Claim")) return false;
        claimId = tag.m_128342_("Claim");
        int index = tag.m_128451_("Resume");
        // An unknown index falls back to NONE.
        resume = index >= 0 && index < Resume.values().length ? Resume.values()[index] : Resume.NONE;
        surveyed = false;
        lastContact = tag.m_128441_("ContactX")
                ? new Vec3(tag.m_128459_("ContactX"), 0.0, tag.m_128459_("ContactZ")) : null;
        scout = null;
        // announce stays as it was, false by default, so a loaded defense does not repeat its
        // intro.
        fsm.set(Phase.VALIDATE);
        return true;
    }
}
