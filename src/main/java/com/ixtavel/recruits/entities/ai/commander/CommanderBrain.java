package com.ixtavel.recruits.entities.ai.commander;

import com.ixtavel.recruits.compat.corpse.LootableCorpses;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderBattle;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.commander.battle.EnemyPicture;
import com.ixtavel.recruits.entities.ai.commander.claim.ClaimScout;
import com.ixtavel.recruits.entities.ai.commander.claim.DefendMission;
import com.ixtavel.recruits.entities.ai.commander.claim.SiegeMission;
import com.ixtavel.recruits.entities.ai.commander.fsm.IState;
import com.ixtavel.recruits.entities.ai.commander.fsm.StateMachine;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.util.RecruitCommanderUtil;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The commander's brain: controls the whole army under one leader. It refreshes the command
 * retainer of the units, runs the patrol FSM, the defend and siege missions and the march driver
 * around a shared {@link ArmyTracker} and the battle. The leader's existing
 * {@code PATROLLING/ATTACKING/WAITING/UPKEEP} state is kept in sync as a publisher.
 */
public final class CommanderBrain {

    /**
     * The FSM step per tick() call; the claim-upkeep window also relies on it.
     */
    public static final int INTERVAL = 10;
    /** Command-retainer duration; exceeds the refresh interval so the retainer never lapses. */
    private static final int COMMAND_TICKS = 60;
    /** How long an ordered form-up may take. */
    private static final int FORM_UP_ORDER_TICKS = 20 * 60;
    /** How long an automatic form-up may take. */
    private static final int FORM_UP_SHORT_TICKS = 100;
    /**
     * Squared distance, about 70.7 blocks.
     */
    private static final double UPKEEP_RANGE_SQR = 5000.D;
    /** How long let-go enemies are ignored. */
    private static final int LET_GO_TICKS = 30 * 20;
    /**
     * Field looting after a won battle. The preferred end is the army running out of plunder
     * ({@link #LOOT_EMPTY_LOOKS} empty scans); the timeout only guards against an endlessly holding army.
     */
    private static final int LOOT_MAX_TICKS = 3 * 60 * 20;
    /**
     * 300 ticks; the first scan that can end the looting falls at 320.
     */
    private static final int LOOT_MIN_TICKS = 15 * 20;
    private static final int LOOT_EMPTY_LOOKS = 3;
    /**
     * Horizontal reach only; the loot box reaches 8 blocks vertically.
     */
    private static final double LOOT_RADIUS = 48.D;
    private static final int LOOTERS_PER_CORPSE = 2;
    public static final double IDLE_SIGHT = 40.D;

    public enum Patrol {
        IDLE, FORM_UP, TO_WAYPOINT, AT_WAYPOINT, RESUPPLY, ENGAGE, RETREAT, LOOT
    }

    private final CommanderEntity leader;
    public final ArmyTracker army;
    public final CommanderMarch march;
    public final CommanderBattle battle;
    public final DefendMission defend;
    public final SiegeMission siege;

    private final StateMachine<CommanderBrain, Patrol> patrol;
    /** Last leader state the brain itself wrote; drives re-sync with external state/order changes. */
    @Nullable
    private AbstractLeaderEntity.State published;
    /** The next form-up follows an order and gets the long form-up time. */
    private boolean formUpByOrder;
    /** The army forms up again before marching on (set by a resupply). */
    private boolean needFormUp;
    /** Enemies to ignore, with their expiry tick. */
    private final Map<UUID, Long> letGo = new HashMap<>();
    /** The fight started from idle: afterwards the army returns to idle instead of the march. */
    private boolean escortFight;
    /** The leader state to restore once a fight started from idle ends. */
    @Nullable
    private AbstractLeaderEntity.State escortState;
    /** Low-health flag raised off-tick by {@link #onLowHealth()}, acted on in the next tick. */
    private boolean lowHealth;
    /** The target of an ordered attack; consumed by the next {@code Engage} entry. */
    @Nullable
    private LivingEntity orderedTarget;
    /** After looting: {@code true} returns to IDLE, {@code false} resumes the march. */
    private boolean lootReturnIdle;

    /** Player override of the battle risk behaviour; {@code null} = follow the server config. */
    @Nullable
    private CommanderRisk risk;

    public CommanderBrain(CommanderEntity leader) {
        this.leader = leader;
        this.army = new ArmyTracker(this, leader);
        this.march = new CommanderMarch(this, leader);
        this.battle = new CommanderBattle(this, leader);
        this.defend = new DefendMission(this, leader);
        this.siege = new SiegeMission(this, leader);

        this.patrol = new StateMachine<>(Patrol.class, this, Patrol.IDLE);
        patrol.add(Patrol.IDLE, new Idle());
        patrol.add(Patrol.FORM_UP, new FormUp());
        patrol.add(Patrol.TO_WAYPOINT, new ToWaypoint());
        patrol.add(Patrol.AT_WAYPOINT, new AtWaypoint());
        patrol.add(Patrol.RESUPPLY, new Resupply());
        patrol.add(Patrol.ENGAGE, new Engage());
        patrol.add(Patrol.RETREAT, new Retreat());
        patrol.add(Patrol.LOOT, new Loot());
        // Every transition is reported with an empty reason.
        patrol.onChange((from, to) -> reportState("patrol", to, ""));
    }

    // ------------------------------------------------------------------ tick

    public void tick() {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return;

        army.update(level, level.m_46467_());

        reconcile();
        command(level.m_46467_());

        if (defend.isActive() || siege.isActive()) {
            // Cleared so that a wound taken during a mission does not trigger a retreat once the
            // patrol resumes.
            lowHealth = false; // the missions own bodyguard/retreat behaviour
            // Only one mission is ticked, and a defence is checked first.
            if (defend.isActive()) defend.tick(); else siege.tick();
            march.tick();
            syncMission();
            return;
        }
        syncMission();

        if (lowHealth) {
            lowHealth = false;
            // The flag is consumed even when no retreat is possible, so it never lingers.
            if (canRetreat()) patrol.force(Patrol.RETREAT);
        }

        // staggered per leader so not every commander checks in the same tick
        if ((level.m_46467_() + leader.m_19879_()) % CLAIM_UPKEEP_CHECK_TICKS < INTERVAL) {
            updateClaimUpkeep(level);
        }

        patrol.tick(INTERVAL);
        march.tick();
    }

    /** Refreshes the command retainer so every unit keeps running the computed orders. */
    private void command(long gameTime) {
        long until = gameTime + COMMAND_TICKS;
        // Every unit gets the same expiry, COMMAND_TICKS past now. A unit no longer in
        // army.units() is not refreshed, and its retainer runs out.
        for (AbstractRecruitEntity recruit : army.units()) recruit.commandedUntil = until;
    }

    /** Re-syncs the FSM with external leader-state changes. */
    private void reconcile() {
        AbstractLeaderEntity.State actual = leader.getLeaderState();
        if (actual == published) return;
        // A null published state means the brain has written nothing since it was created. So the
        // first sync after loading keeps running missions, skips the first-waypoint upkeep switch
        // and uses the short form-up.
        boolean loaded = published == null;
        // An external state change ends a running mission without halting the march (stand is
        // false).
        if (!loaded && defend.isActive()) endDefend(false);
        if (!loaded && siege.isActive()) endSiege(false);

        switch (actual) {
            case PATROLLING -> {
                // Only a patrol ordered after load switches to the upkeep of its first waypoint's
                // claim.
                if (!loaded) useUpkeepOfFirstWaypoint();
                // A freshly ordered patrol gets the long form-up (1200 ticks, 60 s). A patrol
                // restored from a save gets the short one (100 ticks, 5 s).
                formUpByOrder = !loaded;
                patrol.force(Patrol.FORM_UP);
            }
            case WAITING -> patrol.force(Patrol.AT_WAYPOINT);
            case UPKEEP -> {
                patrol.set(Patrol.RESUPPLY);
                needFormUp = true;
                march.halt(false);
            }
            // An external attack or retreat state starts neither a fight nor a retreat here; the
            // army forms up and the patrol goes on.
            case ATTACKING, RETREATING -> {
                formUpByOrder = false;
                patrol.force(Patrol.FORM_UP);
            }
            default -> patrol.force(Patrol.IDLE);
        }
        // Read back after the switch because the state just entered publishes its own leader state
        // (FormUp writes PATROLLING, for example). Storing that value keeps the next tick from
        // mistaking it for an external change.
        published = leader.getLeaderState();
    }

    /** Publishes a leader state and remembers it, so {@link #reconcile()} can tell external changes apart. */
    private void publish(AbstractLeaderEntity.State state) {
        // The leader is written only when the state differs, but published is updated either way.
        if (leader.getLeaderState() != state) leader.setPatrolState(state);
        published = state;
    }

    // ------------------------------------------------------------------ queries

    public boolean isMarching() {
        return patrol.is(Patrol.TO_WAYPOINT) && march.isWalking();
    }

    /** Whether waypoint travel applies: only while at or on the way to a waypoint. */
    public boolean canTravel() {
        return patrol.is(Patrol.AT_WAYPOINT) || patrol.is(Patrol.TO_WAYPOINT);
    }

    /** Whether the commander looks for enemies; while fully idle only if his state is not 3. */
    public boolean looksForEnemies() {
        if (patrol.is(Patrol.IDLE) && !defend.isActive() && !siege.isActive()) {
            return leader.getState() != 3;
        }
        return true;
    }

    /** The destination of the current mission, or {@code null} without a mission. */
    @Nullable
    public BlockPos missionTravelTarget() {
        if (defend.isActive()) return defend.travelTarget();
        if (siege.isActive()) return siege.travelTarget();
        return null;
    }

    /** The mission's destination cannot be reached: end the mission. */
    public void abortMissionUnreachable() {
        if (defend.isActive()) endDefend(false);
        if (siege.isActive()) endSiege(false);
    }

    public boolean isIdle() {
        return patrol.is(Patrol.IDLE) && !defend.isActive() && !siege.isActive();
    }

    public void orderAttack(LivingEntity target) {
        if (defend.isActive()) endDefend(false);
        if (siege.isActive()) endSiege(false);
        // The missions end even when there are no units to attack with.
        if (army.units().isEmpty()) return;
        // A running battle is retargeted instead of restarted.
        if (patrol.is(Patrol.ENGAGE)) {
            battle.orderAttack(target);
            return;
        }
        if (patrol.is(Patrol.IDLE)) {
            escortFight = true;
            escortState = leader.getLeaderState();
        }
        orderedTarget = target; // picked up by the next Engage entry
        patrol.force(Patrol.ENGAGE);
    }

    /**
     * Low-health reaction (called off-tick by the entity): a running battle is told the commander is
     * wounded, otherwise the patrol retreats on the next tick. A defence ignores it.
     */
    public boolean onLowHealth() {
        // Every branch returns true.
        if (defend.isActive()) return true;
        if (siege.isActive()) {
            if (battle.isRunning()) battle.onCommanderWounded();
            return true;
        }
        if (patrol.is(Patrol.ENGAGE)) battle.onCommanderWounded();
        else lowHealth = true;
        return true;
    }

    public void startDefend(RecruitsClaim claim) {
        startDefend(claim, DefendMission.Resume.NONE);
    }

    private void startDefend(RecruitsClaim claim, DefendMission.Resume resume) {
        // stop() is used instead of endSiege, so the march is not halted.
        if (siege.isActive()) siege.stop();
        patrol.force(Patrol.IDLE);
        publish(AbstractLeaderEntity.State.IDLE);
        defend.start(claim, resume);
        leader.setDefending(true);
        // take the supplies from the defended claim
        ChunkPos center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        BlockPos claimPos = new BlockPos(center.m_151390_(), leader.m_146904_(), center.m_151393_());
        useClaimUpkeep(claim, claimPos);
    }

    /**
     * Fresh patrols draw their supplies from the upkeep of the claim their first waypoint stands in.
     * Only a friendly claim counts; a missing claim leaves the assigned upkeep.
     */
    private void useUpkeepOfFirstWaypoint() {
        if (leader.WAYPOINTS.isEmpty()) return;
        BlockPos start = leader.WAYPOINTS.get(0);
        RecruitsClaim claim = GovernorManager.getClaimAt(leader.m_9236_(), start);
        // A foreign or missing claim keeps the assigned upkeep.
        if (claim == null || !ClaimScout.mayDefend(leader.m_5647_(), claim)) return;
        useClaimUpkeep(claim, start);
    }

    /**
     * Switches the commander's and its army's upkeep to the claim's upkeep post nearest {@code near}.
     * A claim without any post falls back to the workers' food stores inside the claim. Returns
     * {@code false} when the claim has neither.
     */
    private boolean useClaimUpkeep(RecruitsClaim claim, BlockPos near) {
        GovernorManager governors = GovernorManager.get();
        ClaimGovernorData data = governors == null ? null : governors.getData(claim.getUUID());
        GovernorPost post = data == null ? null : data.getNearest(GovernorPost.Type.UPKEEP, Vec3.m_82512_(near));
        if (post == null) {
            Entity store = findWorkersUpkeep(claim, near);
            if (store == null) return false;
            // Compared before the switch, so the owner is told only when the store actually
            // changes.
            boolean changed = !store.m_20148_().equals(leader.getUpkeepUUID());
            setUpkeepEntity(leader, store.m_20148_());
            for (AbstractRecruitEntity recruit : army.units()) setUpkeepEntity(recruit, store.m_20148_());
            if (changed) tell(false, "chat.recruits.text.commander_claim_upkeep",
                    "%s: We take our supplies from the upkeep of %s.", leader.m_7755_().getString(), claim.getName());
            return true;
        }
        // A post counts as new only when neither its position nor its entity matches the current
        // upkeep.
        boolean changed = !post.getPos().equals(leader.getUpkeepPos())
                && (post.getEntity() == null || !post.getEntity().equals(leader.getUpkeepUUID()));
        // Applied even when unchanged, so units that joined since the last switch get the post
        // too.
        GovernorGarrison.setUpkeep(leader, post);
        for (AbstractRecruitEntity recruit : army.units()) GovernorGarrison.setUpkeep(recruit, post);
        if (changed) tell(false, "chat.recruits.text.commander_claim_upkeep",
                "%s: We take our supplies from the upkeep of %s.", leader.m_7755_().getString(), claim.getName());
        return true;
    }

    /** The friendly claim whose upkeep the army currently uses; {@code null} outside friendly claims. */
    @Nullable
    private UUID upkeepClaim;

    private static final int CLAIM_UPKEEP_CHECK_TICKS = 100;
    private static final double WORKERS_UPKEEP_SEARCH = 96.D;

    /**
     * Inside a friendly claim the army takes its supplies from that claim; while idle or waiting near
     * the upkeep, units that need to eat and carry no food are sent there.
     */
    private void updateClaimUpkeep(ServerLevel level) {
        // Fights, retreats and looting leave the current upkeep untouched.
        if (patrol.is(Patrol.ENGAGE) || patrol.is(Patrol.RETREAT) || patrol.is(Patrol.LOOT)) return;
        RecruitsClaim claim = GovernorManager.getClaimAt(level, leader.m_20183_());
        boolean friendly = claim != null && ClaimScout.mayDefend(leader.m_5647_(), claim);
        if (!friendly) {
            // Clearing this lets re-entering the same claim switch the upkeep again.
            upkeepClaim = null; // leaving the friendly claim
            return;
        }
        if (!claim.getUUID().equals(upkeepClaim)) {
            // entered a friendly claim: take the supplies from it
            upkeepClaim = useClaimUpkeep(claim, leader.m_20183_()) ? claim.getUUID() : null;
        }
        if (upkeepClaim == null || !isUpkeepNear()) return;
        if (!patrol.is(Patrol.IDLE) && !patrol.is(Patrol.AT_WAYPOINT)) return;
        List<AbstractRecruitEntity> hungry = new ArrayList<>();
        for (AbstractRecruitEntity recruit : army.units()) {
            // Units already on an upkeep run are not sent twice.
            if (recruit.upkeepInProgress || recruit.forcedUpkeep) continue;
            if (recruit.needsToEat() && !recruit.hasFoodInInv()) hungry.add(recruit);
        }
        if (!hungry.isEmpty()) sendToUpkeep(hungry);
    }

    /**
     * The substitute for upkeep posts: the nearest container entity of the workers mod whose id
     * contains "storage" or "kitchen", inside the claim.
     */
    @Nullable
    private Entity findWorkersUpkeep(RecruitsClaim claim, BlockPos near) {
        if (!(leader.m_9236_() instanceof ServerLevel level)) return null;
        Entity best = null;
        double bestD = Double.MAX_VALUE;
        for (Entity entity : level.m_6249_((Entity) null,
                new AABB(near).m_82400_(WORKERS_UPKEEP_SEARCH),
                candidate -> candidate.m_6084_() && candidate instanceof Container
                        && isWorkersFoodStore(candidate))) {
            // The search box reaches 96 blocks around near and can extend past the claim, so only
            // stores inside the claim count.
            if (!GovernorManager.isInClaim(claim, entity.m_20183_())) continue;
            double d = entity.m_20238_(Vec3.m_82512_(near));
            if (d < bestD) { bestD = d; best = entity; }
        }
        return best;
    }

    private static boolean isWorkersFoodStore(Entity entity) {
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        // Only the "workers" namespace qualifies, and the id path must contain "storage" or
        // "kitchen".
        if (id == null || !"workers".equals(id.m_135827_())) return false;
        String path = id.m_135815_();
        return path.contains("storage") || path.contains("kitchen");
    }

    private static void setUpkeepEntity(AbstractRecruitEntity recruit, UUID store) {
        // Already bound to this store with no position: nothing to do. Otherwise the position is
        // cleared, because a leftover position would shadow the entity in isUpkeepNear and
        // sendToUpkeep.
        if (store.equals(recruit.getUpkeepUUID()) && recruit.getUpkeepPos() == null) return;
        recruit.setUpkeepUUID(Optional.of(store));
        recruit.clearUpkeepPos();
    }

    public void stopDefend() {
        endDefend(true);
    }

    private void endDefend(boolean stand) {
        defend.stop();
        leader.setDefending(false);
        leader.currentWaypoint = null;
        if (stand) march.halt(true);
    }

    /**
     * Marches to help when a friendly claim's governor calls. Ignored while a mission runs, while
     * retreating or without an army.
     * @return whether a mission was accepted
     */
    public boolean helpDefend(RecruitsClaim claim) {
        if (defend.isActive() || siege.isActive() || leader.retreating || army.units().isEmpty())
            return false;
        // An active patrol with waypoints resumes the patrol afterwards. Otherwise follow state 0
        // gives WANDER and any other follow state gives NONE.
        DefendMission.Resume resume = !patrol.is(Patrol.IDLE) && leader.hasIndex()
                ? DefendMission.Resume.PATROL
                : leader.getFollowState() == 0 ? DefendMission.Resume.WANDER : DefendMission.Resume.NONE;
        tell(true, "chat.recruits.text.commander_help_governor",
                "%s: The governor of %s calls for help - we march there.",
                leader.m_7755_().getString(), claim.getName());
        startDefend(claim, resume);
        return true;
    }

    /** Ends the defence once the attack is repulsed: resumes the patrol, or stands idle otherwise. */
    public void endDefendUntilRepulsed(DefendMission.Resume resume) {
        endDefend(false);
        // PATROL without waypoints falls back to standing idle.
        if (resume == DefendMission.Resume.PATROL && leader.hasIndex()) {
            formUpByOrder = false;
            patrol.force(Patrol.FORM_UP);
        } else {
            publish(AbstractLeaderEntity.State.IDLE);
            leader.setFollowState(0);
        }
    }

    /**
     * Starts a claim defence when a sighted enemy (recruit, player or raider) stands on a friendly
     * claim. Returns {@code false} when no such enemy is found.
     */
    private boolean defendClaimOnContact(DefendMission.Resume resume) {
        if (leader.enemyArmy == null || leader.retreating || army.units().isEmpty()) return false;
        if (!(leader.m_9236_() instanceof ServerLevel level)) return false;
        for (LivingEntity enemy : leader.enemyArmy.getAllUnits()) {
            if (enemy == null || !enemy.m_6084_()) continue;
            // Other mobs on a friendly claim start no defence.
            if (!(enemy instanceof AbstractRecruitEntity || enemy instanceof Player
                    || enemy instanceof Raider)) continue;
            RecruitsClaim claim = GovernorManager.getClaimAt(level, enemy.m_20183_());
            if (claim == null || !ClaimScout.mayDefend(leader.m_5647_(), claim)) continue;
            tell(true, "chat.recruits.text.commander_patrol_defend",
                    "%s: Enemies in %s - we defend it, then we go on.",
                    leader.m_7755_().getString(), claim.getName());
            // The first matching enemy decides the claim; the rest are not checked.
            startDefend(claim, resume);
            return true;
        }
        return false;
    }

    /** Ignores the given enemies for {@link #LET_GO_TICKS}. */
    public void letGo(Collection<? extends LivingEntity> enemies) {
        long until = leader.m_9236_().m_46467_() + LET_GO_TICKS;
        for (LivingEntity enemy : enemies) letGo.put(enemy.m_20148_(), until);
    }

    public boolean ignores(LivingEntity enemy) {
        long now = leader.m_9236_().m_46467_();
        Long until = letGo.get(enemy.m_20148_());
        if (until != null) {
            // An expired entry is removed when it is looked up.
            if (until > now) return true;
            letGo.remove(enemy.m_20148_());
        }
        // Past 64 entries, all expired ones are purged, so enemies never queried again do not pile
        // up.
        if (letGo.size() > 64) letGo.values().removeIf(t -> t <= now);
        // A let-go takes precedence. Civilians are spared only during a siege.
        if (siege.isActive() && isCivilian(enemy)) return true;
        return inForeignClaim(enemy);
    }

    /** Villagers and entities of the workers mod count as civilians, spared during a siege. */
    public static boolean isCivilian(LivingEntity entity) {
        if (entity instanceof AbstractVillager) return true;
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        return id != null && "workers".equals(id.m_135827_());
    }

    /**
     * Outside a siege nobody fights an enemy inside a foreign claim, unless the commander stands in
     * that same claim.
     */
    private boolean inForeignClaim(LivingEntity enemy) {
        // A siege does fight inside foreign claims.
        if (siege.isActive()) return false;
        Level level = leader.m_9236_();
        RecruitsClaim claim = GovernorManager.getClaimAt(level, enemy.m_20183_());
        if (claim == null || ClaimScout.mayDefend(leader.m_5647_(), claim)) return false;
        RecruitsClaim own = GovernorManager.getClaimAt(level, leader.m_20183_());
        // The enemy is ignored unless the commander stands in that same claim.
        return own == null || !own.getUUID().equals(claim.getUUID());
    }

    // ------------------------------------------------------------------ feedback

    /**
     * Reports a brain state transition to the owner. Gated by the leader's info mode (NONE stays silent).
     */
    public void reportState(String layer, Enum<?> state, String reason) {
        Player owner = leader.getOwner();
        if (owner == null) return;
        if (AbstractLeaderEntity.InfoMode.fromIndex(leader.getInfoMode()) == AbstractLeaderEntity.InfoMode.NONE) return;
        String phase = state.name().toLowerCase(Locale.ROOT);
        // Built from the enum name, e.g. TO_WAYPOINT gives "To waypoint".
        String fallback = Character.toUpperCase(phase.charAt(0)) + phase.substring(1).replace('_', ' ');
        Component phaseText = Component.m_264568_("gui.recruits.commander.phase." + phase, fallback);
        Component layerText = Component.m_264568_("chat.recruits.text.commander_layer_" + layer, layer);
        Component message = reason.isEmpty()
                ? Component.m_264642_("chat.recruits.text.commander_state", "[%s] %s: %s",
                new Object[]{leader.m_7755_().getString(), layerText, phaseText})
                : Component.m_264642_("chat.recruits.text.commander_state_reason", "[%s] %s: %s (%s)",
                new Object[]{leader.m_7755_().getString(), layerText, phaseText, reason});
        owner.m_213846_(message.m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    // ------------------------------------------------------------------ siege

    public void startSiege(RecruitsClaim claim) {
        if (defend.isActive()) endDefend(false);
        // The patrol is parked in IDLE and IDLE is published before the mission starts, so the
        // next reconcile() sees no change.
        patrol.force(Patrol.IDLE);
        publish(AbstractLeaderEntity.State.IDLE);
        siege.start(claim);
        syncMission();
    }

    public void stopSiege() {
        endSiege(true);
    }

    /** Starts a siege mission that retakes the claim. */
    public void retake(RecruitsClaim claim) {
        if (defend.isActive()) endDefend(false);
        // Same order as startSiege: park, publish, then start.
        patrol.force(Patrol.IDLE);
        publish(AbstractLeaderEntity.State.IDLE);
        siege.startRetake(claim);
        syncMission();
    }

    /** The siege captured the claim: the army now defends it. */
    public void siegeCaptured(RecruitsClaim claim) {
        // Stopped first, so startDefend does not see an active siege.
        siege.stop();
        startDefend(claim);
        syncMission();
    }

    private void endSiege(boolean stand) {
        siege.stop();
        leader.currentWaypoint = null;
        if (stand) march.halt(true);
        syncMission();
    }

    private void syncMission() {
        leader.setRisk(getRisk().ordinal());
        leader.setSiegeState(siege.screenState());
        // 0 when no estimate exists.
        leader.setSiegeChance(siege.getEstimate() == null ? 0 : siege.getEstimate().percent());
    }

    public CommanderRisk getRisk() {
        return risk != null ? risk : RecruitsServerConfig.CommanderDefaultRisk.get();
    }

    public void setRisk(CommanderRisk risk) {
        this.risk = risk;
    }

    // ------------------------------------------------------------------ states

    private boolean canRetreat() {
        // A retreat walks back to a waypoint, so it needs waypoints. It is refused while idle,
        // resupplying or already retreating.
        return !patrol.is(Patrol.IDLE) && !patrol.is(Patrol.RESUPPLY) && !leader.retreating && leader.hasIndex();
    }

    /**
     * Called when the march cannot reach its target: looting ends, a fight started from idle returns
     * to idle, and a form-up or fight drops the enemy and walks on to the waypoint.
     */
    public void onStranded() {
        if (patrol.is(Patrol.LOOT)) {
            patrol.force(lootReturnIdle ? Patrol.IDLE : Patrol.TO_WAYPOINT);
            if (patrol.is(Patrol.IDLE)) endEscort();
        } else if (escortFight && patrol.is(Patrol.ENGAGE)) {
            leader.enemyArmy = null;
            patrol.force(Patrol.IDLE);
            endEscort();
        } else if (patrol.is(Patrol.FORM_UP) || patrol.is(Patrol.ENGAGE)) {
            leader.enemyArmy = null;
            patrol.force(Patrol.TO_WAYPOINT);
        }
    }

    /** Ends a fight started from idle: restores the leader state it had before. */
    private void endEscort() {
        lootReturnIdle = false;
        escortFight = false;
        publish(escortState != null ? escortState : AbstractLeaderEntity.State.IDLE);
        escortState = null;
    }

    /** Waypoint walking resumes after a pause: wait at the waypoint or walk again. */
    public void onTravelResumed() {
        if (leader.getLeaderState() == AbstractLeaderEntity.State.WAITING) {
            patrol.set(Patrol.AT_WAYPOINT);
            march.halt(true);
        } else {
            patrol.set(Patrol.TO_WAYPOINT);
            march.start();
        }
        // keep the tick-level re-sync from treating this move as an external state change
        published = leader.getLeaderState();
    }

    // ------------------------------------------------------------------ FSM states

    private final class Idle implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            march.halt(false);
            march.resetEscort();
            leader.enemyArmy = null;
        }

        @Override
        public void onExit(CommanderBrain brain) {
            march.stopEscortWait();
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            // Without units the commander neither escorts nor fights.
            if (army.units().isEmpty()) return null;
            march.escort();
            boolean sighted = leader.enemyArmy != null && leader.enemyArmy.size() > 0;
            // A sighting starts a claim defence only with follow state 0; the defence resumes with
            // WANDER.
            if (sighted && leader.getFollowState() == 0 && defendClaimOnContact(DefendMission.Resume.WANDER)) {
                return null; // a claim defence took over
            }
            if (sighted || attacked()) {
                escortFight = true; // the fight returns to idle afterwards
                escortState = leader.getLeaderState();
                return Patrol.ENGAGE;
            }
            return null;
        }
    }

    private boolean attacked() {
        LivingEntity attacker = leader.m_21188_();
        // The leader's own attacker counts only while alive. shouldAttack filters every candidate.
        if (attacker != null && attacker.m_6084_() && leader.shouldAttack(attacker)) return true;
        for (LivingEntity other : EnemyPicture.attackersOf(army.units())) {
            if (leader.shouldAttack(other)) return true;
        }
        return false;
    }

    private final class FormUp implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            publish(AbstractLeaderEntity.State.PATROLLING);
            needFormUp = false;
            ensureWaypoint();
            // formUpByOrder is consumed here, so only the first form-up after an order gets the
            // long time.
            march.formUp(formUpByOrder ? FORM_UP_ORDER_TICKS : FORM_UP_SHORT_TICKS, formUpByOrder);
            formUpByOrder = false;
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            if (!leader.hasIndex()) return endPatrol();
            if (contact()) return Patrol.ENGAGE;
            if (defend.isActive()) return null; // a claim defence took over
            return march.isFormed() ? Patrol.TO_WAYPOINT : null;
        }
    }

    private final class ToWaypoint implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            publish(AbstractLeaderEntity.State.PATROLLING);
            ensureWaypoint();
            march.start();
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            if (!leader.hasIndex()) return endPatrol();
            ensureWaypoint();
            if (contact()) return Patrol.ENGAGE;
            if (defend.isActive()) return null; // a claim defence took over
            if (march.hasArrived()) {
                // Resupply is considered only on arrival, never mid-march.
                if (isResupplyDue()) return Patrol.RESUPPLY;
                leader.resetWaypointWait();
                return Patrol.AT_WAYPOINT;
            }
            // Restarts a march that was halted while the waypoint is still ahead.
            if (march.isHalted()) march.start();
            return null;
        }
    }

    private final class AtWaypoint implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            publish(AbstractLeaderEntity.State.WAITING);
            march.halt(true);
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            if (!leader.hasIndex()) return endPatrol();
            if (contact()) return Patrol.ENGAGE;
            if (defend.isActive()) return null; // a claim defence took over
            // While retreating, the waypoint wait is skipped.
            if (!leader.retreating && !leader.waitAtWaypoint(INTERVAL)) return null;
            // The index is advanced before currentWaypoint is read from it.
            leader.updateWaypointIndex();
            leader.currentWaypoint = leader.WAYPOINTS.get(leader.getWaypointIndex());
            return needFormUp ? Patrol.FORM_UP : Patrol.TO_WAYPOINT;
        }
    }

    private final class Resupply implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            publish(AbstractLeaderEntity.State.UPKEEP);
            march.halt(false);
            leader.handleResupply();
            // The stay lasts until the upkeep wait reaches 0.
            leader.setUpkeepWait(leader.getResupplyTime());
            // Resupply ends a retreat.
            leader.retreating = false;
            needFormUp = true;
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            if (leader.getUpkeepWait() > 0) return null;
            // Re-arms the wait, because isResupplyDue needs it at 0 and would otherwise fire again
            // at once.
            leader.setUpkeepWait(leader.getAgainResupplyTime());
            leader.resetWaypointWait();
            return Patrol.AT_WAYPOINT; // patrol-wait + FORM_UP rebuild the column once upkeep ends
        }
    }

    private final class Engage implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            publish(AbstractLeaderEntity.State.ATTACKING);
            march.halt(false);
            // report the first sighted enemy
            if (leader.enemyArmy != null) {
                List<LivingEntity> enemies = leader.enemyArmy.getAllUnits();
                if (!enemies.isEmpty()) leader.sendInfoAboutTarget(enemies.get(0));
            }
            LivingEntity ordered = orderedTarget;
            // Consumed here, so an order cannot carry over into a later fight.
            orderedTarget = null;
            // only an unordered fight follows the HOLD enemy action
            boolean holdOnly = ordered == null && leader.getEnemyAction() == AbstractLeaderEntity.EnemyAction.HOLD.getIndex();
            battle.start(getRisk(), holdOnly, true, null);
            // The ordered target is applied after start(), and only while it is alive.
            if (ordered != null && ordered.m_6084_()) {
                battle.orderAttack(ordered);
                leader.sendInfoAboutTarget(ordered);
            }
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            battle.tick();
            CommanderBattle.Result result = battle.result();
            if (result == CommanderBattle.Result.RUNNING) return null;

            leader.enemyArmy = null;
            formUpByOrder = false;
            if (result == CommanderBattle.Result.WON) {
                // a fight started from idle returns to idle after looting
                lootReturnIdle = escortFight;
                return Patrol.LOOT;
            }
            if (escortFight) {
                // set the units free (targets cleared, shields down) and stand down
                escortFight = false;
                List<AbstractRecruitEntity> units = army.units();
                RecruitCommanderUtil.setRecruitsClearTargets(units);
                RecruitCommanderUtil.setRecruitsShields(units, false);
                // Restores the state the leader had before the idle fight, or IDLE if none was
                // recorded.
                publish(escortState != null ? escortState : AbstractLeaderEntity.State.IDLE);
                escortState = null;
                return Patrol.IDLE;
            }
            if (result == CommanderBattle.Result.LOST) {
                // Without waypoints a lost battle forms up again instead.
                return canRetreat() ? Patrol.RETREAT : Patrol.FORM_UP;
            }
            // clear stale targets before forming up again
            List<AbstractRecruitEntity> units = army.units();
            RecruitCommanderUtil.setRecruitsClearTargets(units);
            RecruitCommanderUtil.setRecruitsShields(units, false);
            return Patrol.FORM_UP;
        }

        @Override
        public void onExit(CommanderBrain brain) {
            // A battle left by a forced transition is stopped here.
            if (battle.isRunning()) battle.stop();
            escortFight = false;
        }
    }

    /**
     * Field looting: every 40 ticks the army scans for plunder and spreads over it — a corpse holds up
     * to {@link #LOOTERS_PER_CORPSE} looters, a dropped item one. The looting ends after
     * {@link #LOOT_EMPTY_LOOKS} empty scans (at the earliest after {@link #LOOT_MIN_TICKS}) or at the
     * timeout {@link #LOOT_MAX_TICKS}; enemies or attacks start a new fight.
     */
    private final class Loot implements IState<CommanderBrain, Patrol> {
        /** Unit id -> the spot it runs for. */
        private final Map<Integer, Entity> spots = new HashMap<>();
        private int emptyLooks;

        @Override
        public void onEnter(CommanderBrain brain) {
            spots.clear();
            emptyLooks = 0;
            List<AbstractRecruitEntity> units = army.units();
            RecruitCommanderUtil.setRecruitsClearTargets(units);
            RecruitCommanderUtil.setRecruitsShields(units, false);
            RecruitCommanderUtil.setRecruitsMoveSpeed(units, 1.0F);
            march.halt(true);
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            // Looting after an idle fight checks sight only. Patrol looting goes through
            // contact(), which may start a claim defence instead.
            boolean fight = lootReturnIdle ? enemyInSight() : contact();
            // contact() may just have started a defence; the mission takes over on the next tick.
            if (defend.isActive()) return null;
            if (fight || attacked()) {
                escortFight = lootReturnIdle;
                // A fight out of idle looting needs a state to restore; IDLE is the default.
                if (escortFight && escortState == null) escortState = AbstractLeaderEntity.State.IDLE;
                return Patrol.ENGAGE;
            }
            // 3600 ticks, three minutes, whatever plunder is left.
            if (fsmTicks() >= LOOT_MAX_TICKS) return finish();
            // Scans happen only when the state's tick count is a multiple of 40. Keep 40 a
            // multiple of the step the FSM counts in, or scans never run.
            if (fsmTicks() % 40 != 0) return null;
            List<Entity> loot = findLoot();
            if (loot.isEmpty()) {
                emptyLooks++;
                // Example: empty scans at 40, 80 and 120 ticks reach the count, but the minimum
                // keeps the army looting until the first scan at or after 300 ticks, which is 320.
                if (emptyLooks >= LOOT_EMPTY_LOOKS && fsmTicks() >= LOOT_MIN_TICKS) return finish();
                return null;
            }
            emptyLooks = 0;
            assign(loot);
            return null;
        }

        @Override
        public void onExit(CommanderBrain brain) {
            spots.clear();
        }

        /** All takeable plunder within the loot radius: non-empty corpses and wanted dropped items. */
        private List<Entity> findLoot() {
            List<Entity> loot = new ArrayList<>();
            if (!(leader.m_9236_() instanceof ServerLevel level)) return loot;
            // The box grows 48 blocks horizontally and 8 vertically around the leader.
            AABB area = leader.m_20191_().m_82377_(LOOT_RADIUS, 8.D, LOOT_RADIUS);
            // Corpses count only with field looting enabled and a corpse mod loaded. Dropped items
            // always count.
            if (RecruitsServerConfig.RecruitsFieldLooting.get()
                    && LootableCorpses.isAnyCorpseModLoaded())
                for (Entity corpse : LootableCorpses.findCorpses(level, area)) {
                    Container container = LootableCorpses.getContainer(corpse);
                    if (container != null && !container.m_7983_()) loot.add(corpse);
                }
            for (ItemEntity item :
                    level.m_6443_(ItemEntity.class, area,
                            dropped -> dropped.m_6084_() && !dropped.m_32063_())) {
                // Items no unit can take are skipped, so they cannot keep the looting alive.
                if (wantedByAnyone(item)) loot.add(item);
            }
            return loot;
        }

        /** Whether any army unit can take the item. */
        private boolean wantedByAnyone(ItemEntity item) {
            for (AbstractRecruitEntity recruit : army.units()) {
                if (recruit.m_7243_(item.m_32055_())) return true;
            }
            return false;
        }

        /**
         * Spreads the army over the plunder: units whose spot is still valid keep it, the rest bind
         * to the nearest free slot and hold position there.
         */
        private void assign(List<Entity> loot) {
            Map<Entity, Integer> taken = new HashMap<>();
            List<AbstractRecruitEntity> free = new ArrayList<>();
            for (AbstractRecruitEntity recruit : army.units()) {
                Entity spot = spots.get(recruit.m_19879_());
                // Valid spots are kept and counted first, so repeated scans do not reshuffle units
                // already on their way.
                if (spot != null && spot.m_6084_() && loot.contains(spot)
                        && taken.getOrDefault(spot, 0) < capacity(spot)) {
                    taken.merge(spot, 1, Integer::sum);
                } else {
                    spots.remove(recruit.m_19879_());
                    free.add(recruit);
                }
            }
            for (AbstractRecruitEntity recruit : free) {
                Entity best = null;
                double bestD = Double.MAX_VALUE;
                for (Entity spot : loot) {
                    if (taken.getOrDefault(spot, 0) >= capacity(spot)) continue;
                    // skip items this unit cannot take
                    if (spot instanceof ItemEntity item
                            && !recruit.m_7243_(item.m_32055_())) continue;
                    double d = recruit.m_20280_(spot);
                    if (d < bestD) { bestD = d; best = spot; }
                }
                // A unit with no free slot it can take keeps its current orders.
                if (best == null) continue;
                taken.merge(best, 1, Integer::sum);
                spots.put(recruit.m_19879_(), best);
                recruit.m_6710_(null);
                // The unit leaves its formation and holds at the spot with follow state 3.
                recruit.holdFormation = false;
                recruit.isInFormation = false;
                recruit.setHoldPos(best.m_20182_());
                if (recruit.getFollowState() != 3) recruit.setFollowState(3);
            }
        }

        private int capacity(Entity spot) {
            // One looter per dropped item, LOOTERS_PER_CORPSE (2) per corpse.
            return spot instanceof ItemEntity ? 1 : LOOTERS_PER_CORPSE;
        }

        private Patrol finish() {
            if (lootReturnIdle) {
                endEscort();
                return Patrol.IDLE;
            }
            return Patrol.FORM_UP;
        }
    }

    /** Ticks spent in the current patrol state. */
    private int fsmTicks() {
        return patrol.ticksInState();
    }

    private final class Retreat implements IState<CommanderBrain, Patrol> {
        @Override
        public void onEnter(CommanderBrain brain) {
            leader.retreating = true;
            leader.enemyArmy = null;
            leader.m_6710_(null);
            Player owner = leader.getOwner();
            if (owner != null) owner.m_213846_(leader.RETREATING());
            List<AbstractRecruitEntity> units = army.units();
            RecruitCommanderUtil.setRecruitsClearTargets(units);
            RecruitCommanderUtil.setRecruitsShields(units, false);

            // step back to the previous waypoint, if there is one
            boolean coveredGround = leader.hasIndex() && leader.getWaypointIndex() > 0;
            if (coveredGround) {
                leader.decreaseIndex();
                leader.currentWaypoint = leader.WAYPOINTS.get(leader.getWaypointIndex());
            }
        }

        @Override
        public Patrol tick(CommanderBrain brain) {
            // Retreat lasts one tick: onEnter does the work, then the army walks with retreating
            // set until a resupply clears it.
            return Patrol.TO_WAYPOINT;
        }
    }

    private Patrol endPatrol() {
        publish(AbstractLeaderEntity.State.IDLE);
        return Patrol.IDLE;
    }

    private void ensureWaypoint() {
        if (leader.currentWaypoint == null && leader.hasIndex()) {
            leader.currentWaypoint = leader.WAYPOINTS.get(leader.getWaypointIndex());
        }
    }

    private boolean contact() {
        if (leader.enemyArmy == null) return false;
        // A claim defence takes precedence and reports no contact, so no fight starts beside it.
        if (defendClaimOnContact(DefendMission.Resume.PATROL)) return false;
        return enemyInSight();
    }

    private boolean enemyInSight() {
        if (leader.enemyArmy == null) return false;
        boolean keepPatrolling = leader.getEnemyAction() == AbstractLeaderEntity.EnemyAction.KEEP_PATROLLING.getIndex();
        boolean fights = !leader.retreating && !keepPatrolling
                && leader.army != null && leader.army.size() > 0;
        // A stale sighting is dropped when the army will not fight (retreating, KEEP_PATROLLING or
        // no army), so later checks see null.
        if (!fights || leader.enemyArmy.size() == 0) {
            leader.enemyArmy = null;
            return false;
        }
        return true;
    }

    /**
     * Resupply is due near the upkeep at the first waypoint or inside a friendly claim, when the
     * upkeep wait ran out, while retreating, or when health or morale are low.
     */
    private boolean isResupplyDue() {
        // Only at the first waypoint, or while a friendly claim supplies the army.
        if (leader.getWaypointIndex() != 0 && upkeepClaim == null) return false;
        if (!isUpkeepNear()) return false;
        return leader.getUpkeepWait() == 0
                || leader.retreating
                || army.averageHealthShare() < 0.5
                || army.isMoraleLow();
    }

    public boolean marchHolds() {
        return !patrol.is(Patrol.IDLE)
                && leader.getEnemyAction() == AbstractLeaderEntity.EnemyAction.KEEP_PATROLLING.getIndex();
    }

    private boolean isUpkeepNear() {
        BlockPos pos = leader.getUpkeepPos();
        // The upkeep position wins over the upkeep entity, which is why setUpkeepEntity clears the
        // position. The limit is squared: 5000 is about 70.7 blocks.
        if (pos != null) return pos.m_123331_(leader.m_20097_()) < UPKEEP_RANGE_SQR;
        UUID id = leader.getUpkeepUUID();
        if (id != null && leader.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(id);
            // An upkeep entity not found in this level counts as not near.
            return entity != null && entity.m_20280_(leader) < UPKEEP_RANGE_SQR;
        }
        return false;
    }

    private void sendToUpkeep(List<AbstractRecruitEntity> recruits) {
        BlockPos pos = leader.getUpkeepPos();
        if (pos != null) {
            RecruitCommanderUtil.setRecruitsUpkeep(new ArrayList<>(recruits), pos, leader.getUpkeepUUID());
        } else {
            // an upkeep entity: force each unit's own upkeep run
            for (AbstractRecruitEntity recruit : recruits) {
                // updateClaimUpkeep skips units flagged forcedUpkeep, so a unit is not sent twice.
                recruit.setUpkeepTimer(0);
                recruit.m_6710_(null);
                recruit.forcedUpkeep = true;
            }
        }
    }

    // ------------------------------------------------------------------ feedback

    /**
     * Sends a status notice to the owner, gated by the leader's info mode; {@code always} overrides
     * the gate.
     */
    public void tell(boolean always, String key, String fallback, Object... args) {
        Player owner = leader.getOwner();
        if (owner == null) return;
        // always bypasses the NONE info mode.
        if (!always && AbstractLeaderEntity.InfoMode.fromIndex(leader.getInfoMode()) == AbstractLeaderEntity.InfoMode.NONE) return;
        owner.m_213846_(Component.m_264642_(key, fallback, args));
    }

    /** The layered status, for the commander screen: active mission, march, battle and army sums. */
    public CompoundTag status() {
        CompoundTag tag = new CompoundTag();
        if (defend.isActive()) {
            tag.m_128359_("Mission", "defend");
            defend.writeStatus(tag);
        } else if (siege.isActive()) {
            tag.m_128359_("Mission", "siege");
            siege.writeStatus(tag);
        } else {
            tag.m_128359_("Mission", patrol.is(Patrol.IDLE) ? "none" : "patrol");
            // The phase is empty while idle.
            tag.m_128359_("Phase", patrol.is(Patrol.IDLE) ? "" : patrol.get().name());
            if (!patrol.is(Patrol.IDLE)) {
                tag.m_128405_("Waypoint", leader.getWaypointIndex());
                tag.m_128405_("Waypoints", leader.WAYPOINTS.size());
            }
        }
        tag.m_128359_("March", march.getPhase().name());
        if (battle.isRunning()) {
            tag.m_128379_("Fighting", true);
            tag.m_128359_("Battle", battle.getPhase().name());
            // The ratio is capped at 99.
            tag.m_128347_("Ratio", Math.min(99.D, battle.getRatio()));
        }
        tag.m_128405_("Present", army.presentCount());
        tag.m_128405_("Size", army.size());
        tag.m_128405_("Morale", (int) Math.round(army.averageMorale()));
        // A percentage: a share of 0.25 becomes 25.
        tag.m_128405_("LowMorale", (int) Math.round(army.shareBelowMorale(20.F) * 100));
        tag.m_128405_("Risk", getRisk().ordinal());
        return tag;
    }

    /** Saves the risk override, the missions and the army tracker. */
    public void save(CompoundTag nbt) {
        CompoundTag tag = new CompoundTag();
        // Written only for a player override.
        if (risk != null) tag.m_128405_("Risk", risk.ordinal());
        defend.save(tag);
        siege.save(tag);
        army.save(tag);
        nbt.m_128365_("CommanderBrain", tag);
    }

    public void load(CompoundTag nbt) {
        // Without saved data the brain keeps its defaults.
        if (!nbt.m_128441_("CommanderBrain")) return;
        CompoundTag tag = nbt.m_128469_("CommanderBrain");
        // A missing key gives null, which follows the server default.
        risk = tag.m_128441_("Risk") ? CommanderRisk.fromIndex(tag.m_128451_("Risk")) : null;
        leader.setDefending(defend.load(tag));
        // The siege is restored only without an active defence, so at most one mission comes back.
        if (!defend.isActive()) siege.load(tag);
        army.load(tag);
    }
}
