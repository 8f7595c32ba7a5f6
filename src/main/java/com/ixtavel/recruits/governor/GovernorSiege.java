package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.api.governor.GateHooks;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.IRangedRecruit;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.ai.commander.CommanderBrain;
import com.ixtavel.recruits.entities.ai.commander.battle.ArmyRole;
import com.ixtavel.recruits.entities.ai.commander.battle.ForceEstimator;
import com.ixtavel.recruits.entities.ai.commander.battle.TargetAssigner;
import com.ixtavel.recruits.entities.ai.commander.claim.ClaimScout;
import com.ixtavel.recruits.util.ClaimUtil;
import com.ixtavel.recruits.util.FormationUtils;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;

/**
 * The siege logic of a {@link GovernorEntity}: watches its home claim and
 * turns an {@link Alarm} into orders for the recruits it may command:
 * <ul>
 *   <li>{@link Alarm#ALERT} while enemies are close to or in the claim: the
 *       patrols are dropped, the owner is told, the free fighters guard the
 *       openings and fight what gets inside. Ends silently.</li>
 *   <li>{@link Alarm#SIEGE} while the claim is under siege: additionally the
 *       bells ring, gates get shut, riders may sally against an enemy battery
 *       and commanders of the owner get called in when the claim is in
 *       danger.</li>
 * </ul>
 * At the end of a siege the owner gets a report of the fallen and of the new
 * holes in the wall.
 */
public final class GovernorSiege {

    public enum Alarm { CALM, ALERT, SIEGE }

    /** Reach of the scout ring around the claim in which enemies raise the ALERT. */
    private static final int ALERT_CHUNKS = 2;

    /** How long after the last sighted enemy the ALERT stays on, in ticks. */
    private static final int ALERT_HOLD_TICKS = 600;

    /** Minimum game time between two ALERT chat messages, in ticks. */
    private static final int ALERT_MESSAGE_GAP = 2400;

    /** Game time between two survey refreshes while calm, in ticks. */
    private static final int SURVEY_GAP = 6000;

    /** Game time between two bell ringings during a SIEGE, in ticks. */
    private static final int BELL_INTERVAL = 300;

    /** Radius around a gateway whose doors/gates get shut, in blocks. */
    private static final int GATE_RADIUS = 4;

    /** Height of the gate search column, in blocks. */
    private static final int GATE_HEIGHT = 3;

    /** Game time between two gate closings during a SIEGE, in ticks. */
    private static final int GATE_RECLOSE = 600;

    /** How many melee recruits guard the governor as a bodyguard. */
    private static final int BODYGUARDS = 3;

    /** Below this health fraction, the governor pulls back to a reserve/core. */
    private static final float WOUNDED = 0.25F;

    /** Squared distance under which enemies make the wounded governor flee. */
    private static final double DANGER_SQR = 12.0 * 12.0;

    /** How many guards a climbed wall needs on its top. */
    private static final int LADDER_GUARDS = 2;

    /** How long a ladder stays "used" after its last climber came by, in ticks. */
    private static final int LADDER_FORGET_TICKS = 600;

    /** How many recruits hunt one hidden enemy. */
    private static final int HUNTERS_PER_HIDDEN = 2;

    /** How far past the wall a recruit outside is sent back inside, in blocks. */
    private static final double INSIDE_MARGIN = 3.0;

    /** Own-vs-enemy force ratio from which the free fighters attack the enemies inside. */
    private static final double ATTACK_FROM = 0.8;

    /** Share of the foot fighters sent to the openings when the enemy inside is too strong. */
    private static final double DANGER_RATIO = 1.0;

    /** Sentries per open span, bounds. */
    private static final int OPENING_MIN = 2;
    /**
     * Bounds for a hole's line: `(width + 1) / 2` is clamped to 2..4, so a 5 block hole gets 3
     * sentries and a 9 block hole gets 4.
     */
    private static final int OPENING_MAX = 4;
    /** Gates get more sentries. */
    private static final int GATE_MAX = 6;

    /** Where the gate line stands relative to the opening center, inward, in blocks. */
    private static final double GATE_INSIDE = 2.0;

    /** Squared distance under which a garrison recruit counts as a sentry of an opening. */
    private static final double COVERED_SQR = 8.0 * 8.0;

    /** Share of the foot fighters sent to the openings while the enemies are outside. */
    private static final double ALERT_OPENING_SHARE = 0.6;

    /** Line depths standing at a landing spot, in blocks. */
    private static final double SHORE_FRONT = 2.0;
    /**
     * Archers stand 2 blocks behind the melee line, which stands at SHORE_FRONT.
     */
    private static final double SHORE_ARCHERS = 4.0;

    /** Caps of one ship-landing detachment. */
    private static final int SHIP_MELEE_MAX = 8;
    /**
     * Shooters take the archer slots before melee is considered, so a shooter never fills a melee
     * slot.
     */
    private static final int SHIP_RANGED_MAX = 4;

    /** Squared distance under which a harbour post anchors a landing. */
    private static final double HARBOUR_REACH_SQR = 48.0 * 48.0;

    /** A post is "overrun" when this many enemies stand inside this squared reach. */
    private static final double OVERRUN_SQR = 8.0 * 8.0;
    /**
     * With OVERRUN_SQR this means two or more enemies within 8 blocks of the post's stand spot.
     */
    private static final int OVERRUN_ENEMIES = 2;

    /** One post gets at most this many melee fighters to its aid. */
    private static final int OVERRUN_HELPERS = 2;

    /** Riders needed before the cavalry sallies out against a battery. */
    private static final int SALLY_MIN_RIDERS = 3;

    /** Enemy guards accepted around a battery besides the engineers themselves. */
    private static final int SALLY_MAX_GUARDS = 2;

    /** Required rider force ratio against engineers + guards to risk the sally. */
    private static final double SALLY_RATIO = 1.25;

    /** Squared distance under which an attacker counts as a guard of a battery. */
    private static final double BATTERY_GUARD_SQR = 16.0 * 16.0;

    /** Blocks around the claim searched for an enemy battery. */
    private static final double BATTERY_RANGE = 96.0;

    /** Blocks around the claim searched for commanders to call in. */
    private static final double COMMANDER_RANGE = 384.0;

    /** Game time between two commander calls, in ticks. */
    private static final int COMMANDER_CALL_GAP = 1200;

    /** How many commanders one siege may call in. */
    private static final int MAX_COMMANDERS = 3;

    /** Squared distance within which an own recruit can spot a hidden enemy. */
    private static final double SPOTTER_SQR = 32.0 * 32.0;

    /** How many recruits in range are asked per enemy. */
    private static final int MAX_SPOTTERS = 4;

    /** How many new holes the siege report names. */
    private static final int REPORT_HOLES = 5;

    private final GovernorEntity governor;

    private Alarm alarm = Alarm.CALM;

    /** The cached footprint of the home claim; re-surveyed on a slow timer while calm. */
    @Nullable
    private ClaimScout scout;
    @Nullable
    private UUID scoutClaim;
    /**
     * Timers start at Long.MIN_VALUE / 2 rather than Long.MIN_VALUE, so `now - surveyedAt` stays a
     * large positive number instead of overflowing to a negative one. The first gap check
     * therefore always passes.
     */
    private long surveyedAt = Long.MIN_VALUE / 2;

    /** Game time an enemy was last seen close to or in the claim. */
    private long lastEnemySeen = Long.MIN_VALUE / 2;
    /**
     * Same half-minimum start as surveyedAt: the first ALERT message, bell, gate closing and
     * commander call never wait for their gap.
     */
    private long lastAlertMessage = Long.MIN_VALUE / 2;
    private long lastBell = Long.MIN_VALUE / 2;
    private long lastGateClose = Long.MIN_VALUE / 2;
    private long lastCommanderCall = Long.MIN_VALUE / 2;

    /** The chat line for "the claim is in danger" goes out once per siege. */
    private boolean dangerTold;
    /** The chat line "hold the openings, we need help" goes out once per siege. */
    private boolean holdTold;
    /** The chat line "no free commander nearby" goes out only once per siege. */
    private boolean noCommanderTold;
    /** The riders are out against an enemy battery, reported once. */
    private boolean sallying;
    /** The wounded governor has been sent back to a refuge. */
    private boolean displaced;

    /** Bell blocks of the claim, re-found at every SIEGE start. */
    private final List<BlockPos> bells = new ArrayList<>();
    /** Gates this governor has shut itself and may reopen. */
    private final Set<BlockPos> closedGates = new HashSet<>();

    /** Commanders already called in during this siege. */
    private final Set<UUID> calledCommanders = new HashSet<>();

    /** Recruits under the governor's orders this cycle. */
    private final Set<UUID> commanded = new HashSet<>();
    /** The governor's own bodyguard - a SUBSET of {@link #commanded}. */
    private final Set<UUID> bodyguards = new LinkedHashSet<>();
    /** Recruits on ranged posts told to duck. */
    private final Set<UUID> ducking = new HashSet<>();
    /** Climbed walls (here: the reachable wall top) with their last-seen time. */
    private final Map<BlockPos, Long> ladders = new HashMap<>();
    /** Hunting recruit to the hidden enemy it hunts. */
    private final Map<UUID, LivingEntity> hunters = new HashMap<>();

    /** Garrison and holes the claim had at SIEGE start, for the end report. */
    private final Set<UUID> garrisonAtStart = new HashSet<>();
    private final List<Vec3> holesAtStart = new ArrayList<>();

    /** Enemies near the claim, and those of them inside it. */
    private final List<LivingEntity> near = new ArrayList<>();
    private final List<LivingEntity> inside = new ArrayList<>();

    public GovernorSiege(GovernorEntity governor) {
        this.governor = governor;
    }

    public Alarm getAlarm() {
        return alarm;
    }

    /** True while ANY alarm is on. */
    public boolean isAlarm() {
        return alarm != Alarm.CALM;
    }

    /** True while the wounded governor is sent back to a refuge. */
    public boolean isGovernorDisplaced() {
        return displaced;
    }

    public boolean isCommanded(UUID recruit) {
        return commanded.contains(recruit);
    }

    /**
     * The detection tick: reads the enemies near the claim, computes the alarm
     * and fires the effects of a stage change. Returns true on a fresh alarm
     * out of calm or on a fresh SIEGE.
     */
    public boolean prepare(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                           List<AbstractRecruitEntity> garrison) {
        // Every time check below uses this one value, so all stage effects of a tick agree on
        // "now".
        long now = level.m_46467_();
        ClaimScout scout = scout(level, claim, now);

        near.clear();
        inside.clear();
        // The 40 block box only pre-filters; the scout ring check on the next lines decides what
        // counts as near.
        AABB box = GovernorManager.getClaimBox(level, claim, 40.0);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box,
                candidate -> candidate.m_6084_() && isHostile(candidate, claim))) {
            // An entity inside the box but beyond the two-chunk scout ring is ignored: it neither
            // raises nor holds the alarm.
            if (!scout.isNear(entity.m_20182_(), ALERT_CHUNKS)) continue;
            near.add(entity);
            if (scout.contains(entity.m_20182_())) inside.add(entity);
        }
        // The ALERT lasts ALERT_HOLD_TICKS (600) after the last sighting, so an enemy ducking out
        // of range briefly does not end it.
        if (!near.isEmpty()) lastEnemySeen = now;

        Alarm before = alarm;
        // The claim's siege flag overrides sightings: a SIEGE stays on even with no enemy in the
        // ring.
        if (claim.isUnderSiege) {
            alarm = Alarm.SIEGE;
        } else if (now - lastEnemySeen <= ALERT_HOLD_TICKS) {
            alarm = Alarm.ALERT;
        } else {
            alarm = Alarm.CALM;
        }
        // Effects fire only on a stage change; an unchanged stage returns false, so callers react
        // only to transitions.
        if (before == alarm) return false;

        // The order is deliberate. CALM to SIEGE runs onAlarm, then onSiegeStart. SIEGE to CALM
        // runs onSiegeEnd, then onCalm. ALERT to SIEGE runs onSiegeStart only. SIEGE to ALERT runs
        // onSiegeEnd only and keeps the orders running.
        if (before == Alarm.CALM) onAlarm(level, claim, data);
        if (alarm == Alarm.SIEGE) onSiegeStart(level, claim, data, garrison, scout);
        if (before == Alarm.SIEGE) onSiegeEnd(level, claim, data, garrison);
        if (alarm == Alarm.CALM) onCalm(level, claim);

        // True on leaving CALM or on entering SIEGE; SIEGE to ALERT and ALERT to CALM return
        // false.
        return before == Alarm.CALM || alarm == Alarm.SIEGE;
    }

    // --- stage effects ---

    private void onAlarm(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data) {
        // Patrols are dropped during an alarm.
        data.patrols.clear();
        long now = level.m_46467_();
        // A SIEGE raised with nobody in the ring sends no message, and repeated alarms within 2400
        // ticks stay silent.
        if (now - lastAlertMessage >= ALERT_MESSAGE_GAP && !near.isEmpty()) {
            lastAlertMessage = now;
            tell(level, data, Component.m_264642_("chat.recruits.governor.alarm",
                "%s: About %s enemies are coming close to %s. Everyone to the posts.",
                governor.m_7755_().getString(), near.size(), claim.getName()));
        }
    }

    private void onSiegeStart(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                              List<AbstractRecruitEntity> garrison, ClaimScout scout) {
        // Per-siege flags are reset here, so every siege may warn, ask for help and call
        // commanders afresh.
        dangerTold = false;
        holdTold = false;
        noCommanderTold = false;
        calledCommanders.clear();
        garrisonAtStart.clear();
        // The garrison is snapshotted by UUID; onSiegeEnd counts every id missing from the later
        // garrison list as fallen.
        for (AbstractRecruitEntity recruit : garrison) garrisonAtStart.add(recruit.m_20148_());
        holesAtStart.clear();
        // Only non-gate openings are recorded, so gates never show up as new holes in the report.
        for (ClaimScout.Opening opening : scout.getOpenings()) {
            if (!opening.gate()) holesAtStart.add(opening.spot());
        }
        bells.clear();
        bells.addAll(GovernorManager.findBells(level, claim));
        // Resetting these makes the first SIEGE cycle ring the bells and shut the gates at once.
        lastBell = Long.MIN_VALUE / 2;
        lastGateClose = Long.MIN_VALUE / 2;
        GovernorModules.forEach("onSiegeChanged", module ->
            module.onSiegeChanged(GovernorManager.moduleContext(level, claim, data, module, governor), true));
    }

    private void onSiegeEnd(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                            List<AbstractRecruitEntity> garrison) {
        GovernorModules.forEach("onSiegeChanged", module ->
            module.onSiegeChanged(GovernorManager.moduleContext(level, claim, data, module, governor), false));
        // Any start id absent now counts as fallen, including a recruit that merely left the
        // garrison list.
        Set<UUID> alive = new HashSet<>();
        for (AbstractRecruitEntity recruit : garrison) alive.add(recruit.m_20148_());
        int fallen = 0;
        for (UUID id : garrisonAtStart) {
            if (!alive.contains(id)) fallen++;
        }

        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_264642_("chat.recruits.governor.siege_report_fallen",
            "Fallen: %s", fallen));
        // A fresh survey finds the holes the siege left behind.
        ClaimScout scout = this.scout;
        // The survey is refreshed here because surveys pause while an alarm is on; without it the
        // report would see the pre-siege walls.
        if (scout != null) {
            scout.survey(level);
            surveyedAt = level.m_46467_();
            int named = 0;
            for (ClaimScout.Opening opening : scout.getOpenings()) {
                // A hole within 4 blocks of a start hole is treated as old, and gates never count.
                if (opening.gate() || wasHole(opening.spot())) continue;
                // The post-increment names at most REPORT_HOLES (5) holes: `named` takes 0..4 for
                // lines added and breaks at 5.
                if (named++ >= REPORT_HOLES) break;
                BlockPos at = BlockPos.m_274446_(opening.spot());
                lines.add(Component.m_264642_("chat.recruits.governor.siege_report_hole",
                    "Hole in the wall at %s, %s, %s", at.m_123341_(), at.m_123342_(), at.m_123343_()));
            }
        }

        Component header = Component.m_264642_("chat.recruits.governor.siege_repulsed",
            "%s: The siege of %s is repulsed.", governor.m_7755_().getString(), claim.getName());
        UUID owner = governor.getOwnerUUID();
        // The report goes straight out only when the owner is online; otherwise header and lines
        // are queued as pending notices in order.
        if (owner != null && level.m_7654_().m_6846_().m_11259_(owner) != null) {
            GovernorManager.sendReport(level, owner, header, lines);
        } else {
            data.addPendingNotice(owner, header);
            for (Component line : lines) data.addPendingNotice(owner, line);
        }
        garrisonAtStart.clear();
        calledCommanders.clear();
    }

    /** True when the spot was already a hole at siege start. */
    private boolean wasHole(Vec3 spot) {
        for (Vec3 hole : holesAtStart) {
            // 16.0 is a squared distance: two spots within 4 blocks count as the same hole.
            if (hole.m_82557_(spot) <= 16.0) return true;
        }
        return false;
    }

    private void onCalm(ServerLevel level, RecruitsClaim claim) {
        releaseAll(level);
        // Only gates this governor shut itself are reopened; gates closed by players or by
        // GateHooks are left alone.
        for (BlockPos pos : closedGates) setGate(level, pos, true);
        closedGates.clear();
        ladders.clear();
        ladderGuards.clear();
        hunters.clear();
        sallying = false;
    }

    /** Releases the commanded recruits and resets the state. */
    public void stop(@Nullable ServerLevel level) {
        // Without a level the recruits keep their last orders; only the bookkeeping is reset.
        if (level != null) releaseAll(level);
        commanded.clear();
        bodyguards.clear();
        ducking.clear();
        closedGates.clear();
        alarm = Alarm.CALM;
        displaced = false;
        scout = null;
        scoutClaim = null;
    }

    // --- the orders cycle ---

    /**
     * Builds the orders for this cycle while an alarm is on and returns the
     * recruits under command; an empty set while calm.
     */
    public Set<UUID> command(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                             List<AbstractRecruitEntity> garrison, List<AbstractRecruitEntity> reserve) {
        // With no alarm or no survey, recruits on ranged posts are stood up and nobody is
        // commanded this cycle.
        if (alarm == Alarm.CALM || scout == null) {
            displaced = false;
            updateDucking(level, data, garrison, false);
            return Set.of();
        }
        ClaimScout scout = this.scout;
        long now = level.m_46467_();
        List<AbstractRecruitEntity> guests = guests(level, claim);

        // Whoever may be ordered this cycle: the living reserve recruits and
        // the guests of the governor near the claim.
        List<AbstractRecruitEntity> pool = new ArrayList<>();
        // Dead reserve recruits and the governor itself are never commanded.
        for (AbstractRecruitEntity recruit : reserve) {
            if (recruit.m_6084_() && !(recruit instanceof GovernorEntity)) pool.add(recruit);
        }
        pool.addAll(guests);
        // Deterministic iteration: entity lookups come in engine order.
        pool.sort(Comparator.comparing(Entity::m_20148_));

        // The previous command set is kept so that recruits dropping out this cycle can be
        // released in the final sweep.
        Set<UUID> before = new HashSet<>(commanded);
        commanded.clear();
        for (AbstractRecruitEntity recruit : pool) commanded.add(recruit.m_20148_());

        // Siege and support recruits are not commanded; they get released in
        // the sweep below.
        List<AbstractRecruitEntity> fighters = new ArrayList<>();
        // SIEGE and SUPPORT roles are struck from `commanded`. If they were commanded last cycle,
        // the sweep releases them.
        for (AbstractRecruitEntity recruit : pool) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role == ArmyRole.SIEGE || role == ArmyRole.SUPPORT) {
                commanded.remove(recruit.m_20148_());
                continue;
            }
            fighters.add(recruit);
        }

        // The bodyguard is picked first, then the climbed walls get their
        // guards, hidden enemies inside their hunters and landings their
        // detachment. Every task takes its men out of the fighters.
        guardGovernor(fighters);
        // The order of these calls decides who gets which man. Each task removes its men from
        // `fighters`, so the bodyguard gets first pick of the melee, then ladder guards, hunters
        // and the landing detachments.
        manLadders(level, data, fighters, now);
        huntHidden(fighters, garrison);
        meetLandings(level, claim, data, fighters);

        // Posts with enemies close by get melee helpers from the fighters.
        helpPosts(data, garrison, fighters);

        // The sally and the siege duties run only in SIEGE; in ALERT the sally flag is dropped so
        // a later sally gets announced again.
        if (alarm == Alarm.SIEGE) {
            sally(level, claim, data, fighters);
            siegeDuties(level, claim, data, garrison, guests, now);
        } else {
            sallying = false;
        }

        // Enemies inside that are not hunted yet: attacked when the defenders
        // are strong enough, otherwise the openings are held and the rest of
        // the fighters attacks.
        List<LivingEntity> seenInside = new ArrayList<>();
        // Enemies already hunted are left out so they are not targeted twice.
        for (LivingEntity attacker : inside)
            if (!hunters.containsValue(attacker)) seenInside.add(attacker);
        if (!seenInside.isEmpty()) {
            // The defender side counts the whole garrison, the guests and the governor, not only
            // the free fighters.
            List<LivingEntity> defenders = new ArrayList<>(garrison);
            defenders.addAll(guests);
            defenders.add(governor);
            // At ATTACK_FROM = 0.8 the fighters attack even when slightly outnumbered by estimated
            // force.
            if (ForceEstimator.ratio(defenders, seenInside) >= ATTACK_FROM) {
                attack(fighters, seenInside);
            } else {
                if (!holdTold) {
                    holdTold = true;
                    tell(level, data, Component.m_264642_("chat.recruits.governor.hold_openings",
                        "%s: The enemy in %s is too strong for an open fight. We hold the gates and the holes - we need help.",
                        governor.m_7755_().getString(), claim.getName()));
                }
                // DANGER_RATIO = 1.0 lets every foot fighter take a post; only units left over
                // attack.
                List<AbstractRecruitEntity> left = guardOpenings(scout, fighters, garrison,
                    EnemyCenter.of(seenInside), DANGER_RATIO);
                attack(left, seenInside);
            }
        } else if (!near.isEmpty()) {
            // Enemies only outside: part of the foot holds the openings, the
            // rest waits at the reserve point.
            List<AbstractRecruitEntity> left = guardOpenings(scout, fighters, garrison,
                EnemyCenter.of(near), ALERT_OPENING_SHARE);
            // In ALERT with enemies only outside, the 40% of foot not sent to the openings, plus
            // riders and shooters, spread around the nearest reserve post.
            Vec3 reservePoint = reservePoint(data);
            for (AbstractRecruitEntity recruit : left) {
                station(recruit, around(recruit, reservePoint), false);
            }
        }

        // These two run over the whole pool and the garrison, including men already given tasks
        // this cycle.
        shootOutside(pool, garrison, data);
        keepInside(scout, pool, garrison);
        // Own protection is checked LAST: a retreat order must not be
        // overwritten by another task in the same cycle.
        guardSelf(level, data, scout);
        // Ducking follows the governor's own retreat so it is set after every other order of the
        // cycle.
        updateDucking(level, data, garrison, true);

        // Recruits no longer under command are released.
        before.removeAll(commanded);
        // Only recruits still loaded in the level can be released; unloaded ones keep their last
        // orders.
        for (UUID id : before) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit) release(recruit);
        }
        // This is the live field, not a copy: its content changes with the next cycle.
        return commanded;
    }

    // --- military self-preservation ---

    /**
     * Keeps up to {@link #BODYGUARDS} of the fittest melee fighters on foot in
     * a ring around the governor and takes them out of the other tasks.
     */
    private void guardGovernor(List<AbstractRecruitEntity> fighters) {
        // Keep the guards that are still among the fighters.
        bodyguards.removeIf(id -> fighters.stream().noneMatch(recruit -> recruit.m_20148_().equals(id)));
        // Refill with the fittest melee recruits on foot.
        if (bodyguards.size() < BODYGUARDS) {
            // Only melee recruits on foot can become bodyguards; existing guards are skipped so
            // they are not added twice.
            List<AbstractRecruitEntity> candidates = new ArrayList<>();
            for (AbstractRecruitEntity recruit : fighters) {
                if (ArmyRole.of(recruit).isMelee() && !ArmyRole.of(recruit).isMounted()
                    && !bodyguards.contains(recruit.m_20148_())) candidates.add(recruit);
            }
            // Fitness is max health plus XP level, highest first; for example 20 health at level 3
            // (23) beats 24 health at level 0 (24) only if reversed, so 24 wins.
            candidates.sort(Comparator.comparingDouble(
                (AbstractRecruitEntity recruit) -> recruit.m_21233_() + recruit.getXpLevel()).reversed());
            // Guards who left the fighters are replaced every cycle, so the bodyguard stays at
            // BODYGUARDS while enough melee exist.
            for (AbstractRecruitEntity candidate : candidates) {
                if (bodyguards.size() >= BODYGUARDS) break;
                bodyguards.add(candidate.m_20148_());
            }
        }
        // Guards hold a small ring around the governor.
        int index = 0;
        // Slots follow the fighters' UUID order, not bodyguard insertion order.
        Iterator<AbstractRecruitEntity> iterator = fighters.iterator();
        while (iterator.hasNext()) {
            AbstractRecruitEntity recruit = iterator.next();
            if (!bodyguards.contains(recruit.m_20148_())) continue;
            // Three guards stand at 0°, 120° and 240°, 2 blocks from the governor; with fewer
            // guards, slots stay empty.
            double angle = 2.0 * Math.PI * index++ / BODYGUARDS;
            station(recruit, governor.m_20182_().m_82520_(Math.cos(angle) * 2.0, 0.0, Math.sin(angle) * 2.0), true);
            iterator.remove();
        }
    }

    /**
     * A badly hurt governor with an enemy close by backs off to the reserve
     * post or the core farthest from that enemy.
     */
    private void guardSelf(ServerLevel level, ClaimGovernorData data, ClaimScout scout) {
        // Reset every cycle, so the governor returns to normal duty as soon as it heals or the
        // threat leaves.
        displaced = false;
        // With 20 max health the governor retreats only below 5 health.
        if (governor.m_21223_() >= governor.m_21233_() * WOUNDED) return;
        LivingEntity closest = null;
        // Only an enemy within 12 blocks counts; farther threats never displace the governor.
        double best = DANGER_SQR;
        for (LivingEntity enemy : near) {
            double distance = enemy.m_20280_(governor);
            if (distance < best) { best = distance; closest = enemy; }
        }
        if (closest == null) return;
        // Refuge farthest from the threat that is still inside the claim.
        List<Vec3> refuges = new ArrayList<>();
        // Refuges are every reserve post plus the claim core; a spot outside the claim is never
        // chosen.
        for (GovernorPost post : data.getPosts(GovernorPost.Type.RESERVE)) refuges.add(post.getStandPos());
        refuges.add(Vec3.m_82539_(scout.getCore()));
        Vec3 refuge = null;
        double far = -1.0;
        // The farthest refuge from the closest enemy wins.
        for (Vec3 spot : refuges) {
            if (!scout.contains(spot)) continue;
            double distance = spot.m_82557_(closest.m_20182_());
            if (distance > far) { far = distance; refuge = spot; }
        }
        // With no refuge inside the claim the governor stays and `displaced` stays false.
        if (refuge != null) {
            station(governor, refuge, false);
            displaced = true;
        }
    }

    // --- ladders and walls ---

    /**
     * Remembers the wall tops where enemies climb ({@link #ladders}) and puts
     * {@link #LADDER_GUARDS} melee fighters on each of them, nearest first.
     */
    private void manLadders(ServerLevel level, ClaimGovernorData data,
                            List<AbstractRecruitEntity> fighters, long now) {
        ClaimScout scout = this.scout;
        if (scout == null) return;
        // A climber counts only while climbing and within one chunk of the claim's ring.
        for (LivingEntity climber : near) {
            if (!climber.m_6147_() || !scout.isNear(climber.m_20182_(), 1)) continue;
            // The standable spot at the top of the climbed column.
            BlockPos top = wallTop(level, climber.m_20183_(), scout);
            // Columns that do not end on a climbable block, or have no standable spot beside the
            // top, are not tracked.
            if (top == null) continue;
            // The chat message goes out once per wall top until that top is forgotten after
            // LADDER_FORGET_TICKS.
            if (!ladders.containsKey(top)) {
                tell(level, data, Component.m_264642_("chat.recruits.governor.ladder",
                    "%s: The enemy climbs the wall at %s, %s, %s. We wait for him on top.",
                    governor.m_7755_().getString(), top.m_123341_(), top.m_123342_(), top.m_123343_()));
            }
            // Every sighting refreshes the time, so a top stays manned while climbers keep coming.
            ladders.put(top, now);
        }
        // A top with no climber for more than 600 ticks is dropped, and its guards go back to the
        // fighters.
        ladders.values().removeIf(time -> now - time > LADDER_FORGET_TICKS);
        // Guards whose wall top was forgotten go back to the field.
        ladderGuards.values().removeIf(top -> !ladders.containsKey(top));

        // Keep/assign guards: at most LADDER_GUARDS per top, nearest first.
        Map<UUID, AbstractRecruitEntity> present = new HashMap<>();
        // Guards no longer among the fighters lose their slot and get replaced below.
        for (AbstractRecruitEntity recruit : fighters) present.put(recruit.m_20148_(), recruit);
        // Guards taken by the bodyguard this cycle are no longer present, so they lose their wall
        // top.
        ladderGuards.keySet().retainAll(present.keySet());
        for (BlockPos top : ladders.keySet()) {
            int have = 0;
            for (BlockPos guarded : ladderGuards.values()) if (guarded.equals(top)) have++;
            Vec3 spot = Vec3.m_82539_(top);
            // Each top is filled to LADDER_GUARDS with the nearest free melee fighter; it stays
            // short when none is left.
            for (; have < LADDER_GUARDS; have++) {
                AbstractRecruitEntity best = nearest(present.values(), spot,
                    recruit -> !ladderGuards.containsKey(recruit.m_20148_())
                        && ArmyRole.of(recruit).isMelee());
                if (best == null) break;
                ladderGuards.put(best.m_20148_(), top);
            }
        }
        // Guards hold their wall top.
        Iterator<AbstractRecruitEntity> iterator = fighters.iterator();
        // Ladder guards hold their position (hold = true) and leave the fighters.
        while (iterator.hasNext()) {
            AbstractRecruitEntity recruit = iterator.next();
            BlockPos top = ladderGuards.get(recruit.m_20148_());
            if (top == null) continue;
            station(recruit, Vec3.m_82539_(top), true);
            iterator.remove();
        }
    }

    /** uuid -> the wall top it guards. */
    private final Map<UUID, BlockPos> ladderGuards = new HashMap<>();

    /**
     * The spot next to the top of the climbable column at {@code feet} where
     * a guard can stand, the one nearest to the core. Null when the column
     * does not end on a climbable block or no such spot exists.
     */
    @Nullable
    private BlockPos wallTop(ServerLevel level, BlockPos feet, ClaimScout scout) {
        // Top of the climbable column (at most 32 blocks up).
        BlockPos top = feet;
        // The climb is capped at 32 blocks, so a very tall column stops at the 32nd block.
        for (int i = 0; i < 32 && level.m_8055_(top.m_7494_()).m_204336_(BlockTags.f_13082_); i++) {
            top = top.m_7494_();
        }
        // This also rejects a `feet` block that is itself not climbable, when the loop never
        // moved.
        if (!level.m_8055_(top).m_204336_(BlockTags.f_13082_)) return null;
        // A sturdy floor next to it with two free blocks above.
        Vec3 core = Vec3.m_82539_(scout.getCore());
        BlockPos best = null;
        double bestSqr = Double.MAX_VALUE;
        // The 8 columns around the top are searched at one below, level with and one above the
        // top: 24 spots in all.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos ground = top.m_7918_(dx, dy, dz);
                    BlockPos feetSpot = ground.m_7494_();
                    // The spot needs a sturdy top face to stand on and two non-solid blocks above
                    // it for a standing mob.
                    if (level.m_8055_(ground).m_60783_(level, ground, Direction.UP)
                        && !level.m_8055_(feetSpot).m_280555_()
                        && !level.m_8055_(feetSpot.m_7494_()).m_280555_()) {
                        double distance = Vec3.m_82539_(feetSpot).m_82557_(core);
                        // The copy is stored because `top.offset` results may be mutable when
                        // derived from a mutable position.
                        if (distance < bestSqr) { bestSqr = distance; best = feetSpot.m_7949_(); }
                    }
                }
            }
        }
        // The spot nearest the core wins, so guards stand on the claim side of the wall.
        return best;
    }

    // --- hunt for hidden intruders ---

    /**
     * An enemy inside the claim that no own recruit can see gets
     * {@link #HUNTERS_PER_HIDDEN} melee hunters, nearest first.
     */
    private void huntHidden(List<AbstractRecruitEntity> fighters,
                            List<AbstractRecruitEntity> garrison) {
        // Garrison recruits count as eyes too, even though they are not ordered to hunt.
        List<AbstractRecruitEntity> spotters = new ArrayList<>(garrison);
        spotters.addAll(fighters);
        List<LivingEntity> hidden = new ArrayList<>();
        for (LivingEntity attacker : inside) {
            if (!isSeen(attacker, spotters)) hidden.add(attacker);
        }
        Set<UUID> present = new HashSet<>();
        for (AbstractRecruitEntity recruit : fighters) present.add(recruit.m_20148_());
        // A hunter is dropped when it left the fighters or its target became visible; visible
        // enemies go to the normal attack logic.
        hunters.entrySet().removeIf(entry -> !present.contains(entry.getKey())
            || !hidden.contains(entry.getValue()));
        for (LivingEntity target : hidden) {
            int have = 0;
            for (LivingEntity hunted : hunters.values()) if (hunted == target) have++;
            // Each hidden enemy is topped up to HUNTERS_PER_HIDDEN with the nearest free melee
            // fighter.
            for (; have < HUNTERS_PER_HIDDEN; have++) {
                AbstractRecruitEntity best = nearest(fighters, target.m_20182_(),
                    recruit -> ArmyRole.of(recruit).isMelee() && !hunters.containsKey(recruit.m_20148_()));
                if (best == null) break;
                hunters.put(best.m_20148_(), target);
            }
        }
        // Hunters are taken out of the fighters so later tasks do not re-station them.
        Iterator<AbstractRecruitEntity> iterator = fighters.iterator();
        while (iterator.hasNext()) {
            AbstractRecruitEntity recruit = iterator.next();
            LivingEntity target = hunters.get(recruit.m_20148_());
            if (target == null) continue;
            // Hunters move to the enemy without a formation and target it.
            recruit.setHoldPos(target.m_20182_());
            // The follow state is only set when it differs, which avoids re-triggering its side
            // effects each cycle.
            if (recruit.getFollowState() != 3) {
                recruit.setFollowState(3);
            }
            recruit.holdFormation = false;
            recruit.isInFormation = false;
            recruit.m_6710_(target);
            iterator.remove();
        }
    }

    /** True when the governor or one of the first {@link #MAX_SPOTTERS} own recruits in range sees the enemy. */
    private boolean isSeen(LivingEntity enemy, List<AbstractRecruitEntity> own) {
        // The governor's own sight is checked first and costs no spotter slot.
        if (governor.m_142582_(enemy)) return true;
        int asked = 0;
        for (AbstractRecruitEntity recruit : own) {
            // Recruits beyond 32 blocks are skipped without counting toward MAX_SPOTTERS.
            if (recruit.m_20280_(enemy) > SPOTTER_SQR) continue;
            if (recruit.m_142582_(enemy)) return true;
            // At most 4 line-of-sight checks per enemy; an enemy seen only by the fifth recruit in
            // range counts as hidden.
            if (++asked >= MAX_SPOTTERS) break;
        }
        return false;
    }

    // --- landings ---

    /**
     * Enemies arriving by boat or ship are met on the shore: a melee line in
     * front, archers behind it, using at most half of the fighters (at least
     * two).
     */
    private void meetLandings(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                              List<AbstractRecruitEntity> fighters) {
        ClaimScout scout = this.scout;
        // With no fighters, no landing is met even when vessels are near.
        if (scout == null || fighters.isEmpty()) return;
        // The vessels the enemies ride mark the landings.
        Map<Entity, Vec3> ships = new LinkedHashMap<>();
        // Only enemies riding a Boat or a ship from the bridge mark a landing; one vessel counts
        // once.
        for (LivingEntity enemy : near) {
            Entity vehicle = enemy.m_20202_();
            if (vehicle == null) continue;
            if (vehicle instanceof Boat || SmallShipsBridge.isShip(vehicle)) {
                // The first position seen is kept for each vessel.
                ships.putIfAbsent(vehicle, vehicle.m_20182_());
            }
        }
        // Without a vessel this task takes no fighters.
        if (ships.isEmpty()) return;
        Vec3 core = Vec3.m_82539_(scout.getCore());

        // The budget is shared by all landings: half the fighters, but at least 2; for example 7
        // fighters give 3, and 1 fighter gives 2.
        int budget = Math.max(2, fighters.size() / 2);
        for (Vec3 ship : ships.values()) {
            if (budget <= 0) break;
            // A harbour post close to the vessel anchors the line.
            Vec3 anchor = ship;
            // A harbour post within 48 blocks of the vessel replaces the vessel as the anchor, so
            // the line forms at the harbour.
            GovernorPost harbour = data.getNearest(GovernorPost.Type.HARBOUR, ship);
            if (harbour != null && harbour.getStandPos().m_82557_(ship) <= HARBOUR_REACH_SQR) {
                anchor = harbour.getStandPos();
            }
            Vec3 shore = shore(level, scout, anchor, core);
            if (shore == null) continue;
            // Facing: seaward, i.e. away from the core.
            Vec3 inland = new Vec3(core.f_82479_ - shore.f_82479_, 0.0, core.f_82481_ - shore.f_82481_);
            // A shore spot on the core itself has no direction, so the line falls back to facing
            // along x.
            inland = inland.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : inland.m_82541_();

            List<AbstractRecruitEntity> shields = new ArrayList<>();
            List<AbstractRecruitEntity> archers = new ArrayList<>();
            // The nearest fighters are picked first. Recruits fitting neither list are skipped
            // without using budget.
            for (AbstractRecruitEntity recruit : sortedByDistance(fighters, shore)) {
                if (budget <= 0) break;
                ArmyRole role = ArmyRole.of(recruit);
                // Role checks run in this order, so a recruit that shoots is always taken as an
                // archer if a slot is free.
                if (role.shoots() && archers.size() < SHIP_RANGED_MAX) {
                    archers.add(recruit);
                } else if (role.isMelee() && !role.isMounted() && shields.size() < SHIP_MELEE_MAX) {
                    shields.add(recruit);
                } else continue;
                budget--;
            }
            // Shield bearers come first in the list; `line` re-sorts by UUID, so this order does
            // not decide their place in the line.
            shields.sort(Comparator.comparingInt(recruit -> ArmyRole.of(recruit) == ArmyRole.SHIELD ? 0 : 1));
            // Facing is seaward (minus inland); melee stands 2 blocks and archers 4 blocks inland
            // of the shore spot.
            line(shields, shore.m_82549_(inland.m_82490_(SHORE_FRONT)), inland.m_82490_(-1.0), 1.5, true);
            // The melee line blocks.
            for (AbstractRecruitEntity recruit : shields) recruit.setShouldBlock(true);
            line(archers, shore.m_82549_(inland.m_82490_(SHORE_ARCHERS)), inland.m_82490_(-1.0), 1.5, true);
            // Detachment members leave the fighters so later tasks do not move them.
            fighters.removeAll(shields);
            fighters.removeAll(archers);
        }
    }

    /**
     * The first dry spot inside the claim on the way from the anchor to the
     * core. Null when there is none or a chunk on the way is not loaded.
     */
    @Nullable
    private Vec3 shore(ServerLevel level, ClaimScout scout, Vec3 anchor, Vec3 core) {
        // Walks in 1 block steps on the horizontal line from the anchor to the core.
        Vec3 way = new Vec3(core.f_82479_ - anchor.f_82479_, 0.0, core.f_82481_ - anchor.f_82481_);
        double length = way.m_82553_();
        // An anchor within 1 block of the core returns the core itself.
        if (length < 1.0) return core;
        Vec3 dir = way.m_82490_(1.0 / length);
        // Points outside the claim are skipped, so the spot is always inside the claim.
        for (double along = 0.0; along < length; along += 1.0) {
            Vec3 point = anchor.m_82549_(dir.m_82490_(along));
            if (!scout.contains(point)) continue;
            int x = (int) Math.floor(point.f_82479_);
            int z = (int) Math.floor(point.f_82481_);
            // A point in an unloaded chunk stops the search with null rather than loading the
            // chunk.
            if (!level.m_7232_(x >> 4, z >> 4)) return null;
            // The heightmap gives the first free y above the surface, so the ground block is at y
            // - 1.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos ground = new BlockPos(x, y - 1, z);
            // A point is dry only when neither the ground block nor the block above holds fluid.
            if (!level.m_6425_(ground).m_76178_() || !level.m_6425_(ground.m_7494_()).m_76178_()) continue;
            return new Vec3(x + 0.5, y, z + 0.5);
        }
        return null;
    }

    // --- post defense ---

    /**
     * A manned guard post with {@link #OVERRUN_ENEMIES} or more enemies close
     * by gets up to {@link #OVERRUN_HELPERS} of the nearest melee fighters.
     */
    private void helpPosts(ClaimGovernorData data, List<AbstractRecruitEntity> garrison,
                           List<AbstractRecruitEntity> fighters) {
        // Posts get help only against enemies inside the claim, and only while fighters remain.
        if (inside.isEmpty() || fighters.isEmpty()) return;
        for (GovernorPost post : data.getPosts()) {
            // Only manned guard posts are helped.
            if (!post.getType().isGuardPost() || post.getAssigned() == null) continue;
            Vec3 stand = post.getStandPos();
            List<LivingEntity> close = new ArrayList<>();
            for (LivingEntity enemy : inside) {
                if (enemy.m_20182_().m_82557_(stand) <= OVERRUN_SQR) close.add(enemy);
            }
            // For example, one enemy within 8 blocks is left to the post's own man.
            if (close.size() < OVERRUN_ENEMIES) continue;
            List<AbstractRecruitEntity> helpers = new ArrayList<>();
            // The two nearest melee fighters go; shooters and riders that are not melee are passed
            // over.
            for (AbstractRecruitEntity recruit : sortedByDistance(fighters, stand)) {
                if (helpers.size() >= OVERRUN_HELPERS) break;
                if (ArmyRole.of(recruit).isMelee()) helpers.add(recruit);
            }
            if (helpers.isEmpty()) continue;
            // Helpers spread around the post without holding, so they can chase the assigned
            // enemies.
            for (AbstractRecruitEntity helper : helpers) station(helper, around(helper, stand), false);
            // Helpers are assigned only to the enemies close to that post.
            TargetAssigner.assign(helpers, close, false);
            // Helpers leave the free fighters.
            fighters.removeAll(helpers);
        }
    }

    // --- sally ---

    /**
     * The riders sally out against an enemy battery of siege engineers outside
     * the walls - only with enough riders, few guards at the battery and a
     * strong enough rider force.
     */
    private void sally(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                       List<AbstractRecruitEntity> fighters) {
        ClaimScout scout = this.scout;
        List<AbstractRecruitEntity> riders = new ArrayList<>();
        for (AbstractRecruitEntity recruit : fighters) {
            if (ArmyRole.of(recruit).isMounted()) riders.add(recruit);
        }
        // With fewer than 3 riders, or no survey, there is no sally and a running one ends.
        if (scout == null || riders.size() < SALLY_MIN_RIDERS) {
            sallying = false;
            return;
        }
        // Engineers are searched up to 96 blocks around the claim, but only those outside its
        // walls count.
        AABB box = GovernorManager.getClaimBox(level, claim, BATTERY_RANGE);
        // The battery: every attacking engineer beyond the walls, with its
        // guards added to the enemy force.
        List<LivingEntity> battery = new ArrayList<>(level.m_6443_(
            SiegeEngineerEntity.class, box, engineer ->
                engineer.m_6084_() && ClaimScout.isAttacker(engineer, claim)
                    && !scout.contains(engineer.m_20182_())));
        if (battery.isEmpty()) {
            sallying = false;
            return;
        }
        List<LivingEntity> enemies = new ArrayList<>(battery);
        int guards = 0;
        // Each non-engineer attacker within 16 blocks of any engineer counts once as a guard
        // (break), even when near several engineers.
        for (LivingEntity guard : level.m_6443_(LivingEntity.class, box, entity ->
                entity.m_6084_() && ClaimScout.isAttacker(entity, claim)
                    && !(entity instanceof SiegeEngineerEntity))) {
            for (LivingEntity engineer : battery) {
                if (guard.m_20280_(engineer) <= BATTERY_GUARD_SQR) {
                    enemies.add(guard);
                    guards++;
                    break;
                }
            }
        }
        // More than 2 guards, or a rider force below 1.25 times the battery's, cancels the sally
        // for this cycle.
        if (guards > SALLY_MAX_GUARDS
            || ForceEstimator.ratio(new ArrayList<>(riders), enemies) < SALLY_RATIO) {
            sallying = false;
            return;
        }
        // The sally message goes out once per sally; `sallying` stays true while the conditions
        // hold.
        if (!sallying) {
            sallying = true;
            tell(level, data, Component.m_264642_("chat.recruits.governor.sally",
                "%s: Our riders ride out against the enemy battery.", governor.m_7755_().getString()));
        }
        // Riders are freed from stations, targeted at the engineers only, and taken out of the
        // fighters.
        for (AbstractRecruitEntity rider : riders) free(rider);
        TargetAssigner.assign(riders, battery, false);
        fighters.removeAll(riders);
    }

    // --- siege duties ---

    /**
     * What only a SIEGE gets: bells, gates and - when the claim is in danger -
     * a warning to the owner and a commander call.
     */
    private void siegeDuties(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                             List<AbstractRecruitEntity> garrison, List<AbstractRecruitEntity> guests, long now) {
        // Bells ring every 300 ticks during a SIEGE; the first cycle rings at once.
        if (now - lastBell >= BELL_INTERVAL) {
            lastBell = now;
            ringBells(level, claim);
        }
        // Gates are closed again every 600 ticks, so gates reopened by others get shut again.
        if (now - lastGateClose >= GATE_RECLOSE) {
            lastGateClose = now;
            closeGates(level, claim, data);
        }

        // Force balance inside the claim.
        List<LivingEntity> attackers = ClaimUtil.getLivingEntitiesInClaim(level, claim, entity ->
            entity.m_6084_() && ClaimScout.isAttacker(entity, claim));
        // Defenders are every living entity in the claim whose team may defend it, not only
        // commanded recruits.
        List<LivingEntity> defenders = ClaimUtil.getLivingEntitiesInClaim(level, claim, entity ->
            entity.m_6084_() && ClaimScout.mayDefend(entity.m_5647_(), claim));
        // Danger needs attackers inside, and either a force ratio below 1.0 or claim health under
        // half of its maximum.
        boolean danger = !attackers.isEmpty()
            && (ForceEstimator.ratio(defenders, attackers) < 1.0
            || claim.getHealth() < claim.getMaxHealth() / 2);
        if (!danger) return;
        // The danger warning goes out once per siege; commanders can still be called on later
        // cycles.
        if (!dangerTold) {
            dangerTold = true;
            tell(level, data, Component.m_264642_("chat.recruits.governor.danger",
                "%s: %s is in danger of falling - %s attackers against %s defenders.",
                governor.m_7755_().getString(), claim.getName(), attackers.size(), defenders.size()));
        }
        // Every danger cycle tries a call; the gap and the cap in callCommander limit how often
        // one goes out.
        callCommander(level, claim, data, now);
    }

    /**
     * Calls in the nearest commander of the owner around the claim whose
     * brain agrees to help defend it; one call per cycle at most.
     */
    private void callCommander(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, long now) {
        // At most one call per 1200 ticks and at most MAX_COMMANDERS (3) per siege.
        if (now - lastCommanderCall < COMMANDER_CALL_GAP
            || calledCommanders.size() >= MAX_COMMANDERS) return;
        // The timer restarts even when no commander answers, so a failed search also waits 1200
        // ticks.
        lastCommanderCall = now;
        UUID owner = governor.getOwnerUUID();
        // A governor without an owner calls nobody.
        if (owner == null) return;
        AABB area = GovernorManager.getClaimBox(level, claim, COMMANDER_RANGE);
        List<CommanderEntity> commanders = new ArrayList<>(level.m_6443_(
            CommanderEntity.class, area, commander ->
                commander.m_6084_() && owner.equals(commander.getOwnerUUID())
                    && !calledCommanders.contains(commander.m_20148_())
                    && ClaimScout.mayDefend(commander.m_5647_(), claim)));
        // Nearest to the governor first.
        commanders.sort(Comparator.comparingDouble(commander -> commander.m_20280_(governor)));
        for (CommanderEntity commander : commanders) {
            CommanderBrain brain = commander.getCommanderBrain();
            // A commander whose brain declines is skipped, and the next nearest is asked.
            if (brain == null || !brain.helpDefend(claim)) continue;
            calledCommanders.add(commander.m_20148_());
            tell(level, data, Component.m_264642_("chat.recruits.governor.commander_called",
                "%s: I called %s to help defend %s.",
                governor.m_7755_().getString(), commander.m_7755_().getString(), claim.getName()));
            // Only one commander is called per attempt.
            return;
        }
        // No commander could be called: the owner is told once.
        if (calledCommanders.isEmpty() && !noCommanderTold) {
            // This fires only when none has been called so far this siege; after one success it
            // never fires.
            noCommanderTold = true;
            tell(level, data, Component.m_264642_("chat.recruits.governor.no_commander",
                "%s: No commander of yours is free near %s to help.",
                governor.m_7755_().getString(), claim.getName()));
        }
    }

    // --- tactics ---

    /** Sends the units against the enemies; those that don't shoot leave their station. */
    private void attack(List<AbstractRecruitEntity> units, List<LivingEntity> enemies) {
        if (units.isEmpty()) return;
        // Block orders end with the open fight.
        for (AbstractRecruitEntity recruit : units) {
            // Shooters keep their station and only get targets; everyone else is freed to move.
            recruit.setShouldBlock(false);
            if (!ArmyRole.of(recruit).shoots()) free(recruit);
        }
        // With no units the targets are not assigned at all.
        TargetAssigner.assign(units, enemies, false);
    }

    /**
     * Spreads the melee fighters on foot over the openings of the claim, every
     * opening with its own line facing outward. Gates get more sentries; span
     * sizes scale with the opening width, and garrison recruits close to an
     * opening count as its sentries.
     *
     * @param enemy center of the threat - the openings nearest to it are
     *              manned first; null mans the gates first.
     * @param share share of the foot fighters that may get guarding jobs.
     * @return the units left without a guarding job, to be used by the caller.
     */
    private List<AbstractRecruitEntity> guardOpenings(ClaimScout scout, List<AbstractRecruitEntity> fighters,
                                                      List<AbstractRecruitEntity> garrison, @Nullable Vec3 enemy,
                                                      double share) {
        // Only melee recruits on foot guard openings; riders and shooters are returned as rest.
        List<AbstractRecruitEntity> foot = new ArrayList<>();
        List<AbstractRecruitEntity> rest = new ArrayList<>();
        for (AbstractRecruitEntity recruit : fighters) {
            ArmyRole role = ArmyRole.of(recruit);
            if (role.isMelee() && !role.isMounted()) foot.add(recruit); else rest.add(recruit);
        }
        // With no foot or no openings, every fighter is returned.
        if (foot.isEmpty() || scout.getOpenings().isEmpty()) {
            rest.addAll(foot);
            return rest;
        }
        List<ClaimScout.Opening> openings = new ArrayList<>(scout.getOpenings());
        // With an enemy center, the openings nearest to it are manned first; otherwise gates come
        // first (reverse order puts true before false).
        if (enemy != null) {
            openings.sort(Comparator.comparingDouble(opening -> opening.spot().m_82557_(enemy)));
        } else {
            openings.sort(Comparator.comparing(ClaimScout.Opening::gate, Comparator.reverseOrder()));
        }
        // Shield bearers are handed out first.
        foot.sort(Comparator.comparingInt(recruit -> ArmyRole.of(recruit) == ArmyRole.SHIELD ? 0 : 1));
        // Rounded down: for example 5 foot at a share of 0.6 gives a budget of 3.
        int budget = (int) Math.floor(foot.size() * share);

        for (ClaimScout.Opening opening : openings) {
            // For example, a gate 2 wide wants min(6, 4) = 4 sentries; a hole 5 wide wants max(2,
            // min(4, 3)) = 3.
            int max = opening.gate() ? GATE_MAX : OPENING_MAX;
            // Garrison recruits already standing at the opening count as sentries.
            int wanted = Math.max(OPENING_MIN, Math.min(max, opening.gate()
                ? opening.width() * 2 : (opening.width() + 1) / 2));
            // Each garrison recruit within 8 blocks reduces the need by one; two of them bring the
            // 4 above down to 2.
            for (AbstractRecruitEntity guard : garrison) {
                if (guard.m_20182_().m_82557_(opening.spot()) <= 8.0 * 8.0) wanted--;
            }
            // An opening already covered below OPENING_MIN is skipped, and later openings may
            // still be manned.
            if (wanted < OPENING_MIN) continue;
            // Once fewer than OPENING_MIN men are left, no further line is opened.
            int count = Math.min(wanted, Math.min(budget, foot.size()));
            // Fewer than 2 assignable men ends the loop, so no opening gets a single sentry.
            if (count < OPENING_MIN) break;
            // Guards come off the front, so shield bearers are used up first.
            List<AbstractRecruitEntity> guards = new ArrayList<>(foot.subList(0, count));
            foot.subList(0, count).clear();
            budget -= count;

            // A gate line stands 2 blocks inward of the gate; a hole line stands right in the
            // hole.
            Vec3 center = opening.gate()
                ? opening.spot().m_82549_(opening.inward().m_82490_(GATE_INSIDE))
                : opening.spot();
            // Facing is outward (minus inward), and guards hold their place.
            line(guards, center, opening.inward().m_82490_(-1.0), 1.5, true);
            for (AbstractRecruitEntity guard : guards) {
                // A guard blocks when it is a SHIELD role or its offhand item can shield-block.
                guard.setShouldBlock(ArmyRole.of(guard) == ArmyRole.SHIELD
                    || guard.m_21206_().canPerformAction(ToolActions.SHIELD_BLOCK));
            }
        }
        rest.addAll(foot); // unassigned rest, to be used by the caller
        return rest;
    }

    /**
     * Shooters without a living target aim at the enemies near but outside
     * the claim.
     */
    private void shootOutside(List<AbstractRecruitEntity> pool, List<AbstractRecruitEntity> garrison,
                              ClaimGovernorData data) {
        ClaimScout scout = this.scout;
        if (scout == null) return;
        // Only enemies in the ring but outside the claim are given to the shooters here.
        List<LivingEntity> outside = new ArrayList<>();
        for (LivingEntity enemy : near) {
            if (!scout.contains(enemy.m_20182_())) outside.add(enemy);
        }
        if (outside.isEmpty()) return;
        List<AbstractRecruitEntity> idle = new ArrayList<>();
        // The set removes duplicates between the pool and the garrison while keeping pool order
        // first.
        Set<AbstractRecruitEntity> shooters = new LinkedHashSet<>(pool);
        shooters.addAll(garrison); // the garrison shooters help too
        for (AbstractRecruitEntity shooter : shooters) {
            if (!ArmyRole.of(shooter).shoots()) continue;
            // A shooter with a living target keeps it.
            LivingEntity target = shooter.m_5448_();
            // A shooter keeps any living target, even one inside the claim.
            if (target != null && target.m_6084_()) continue;
            idle.add(shooter);
        }
        if (!idle.isEmpty()) TargetAssigner.assign(idle, outside, false);
    }

    /**
     * Recruits that left the claim drop their target, and the commanded ones
     * are stationed back inside. Sallying riders and ladder guards are exempt.
     */
    private void keepInside(ClaimScout scout, List<AbstractRecruitEntity> pool,
                            List<AbstractRecruitEntity> garrison) {
        Set<AbstractRecruitEntity> all = new LinkedHashSet<>(pool);
        all.addAll(garrison);
        for (AbstractRecruitEntity recruit : all) {
            // Recruits inside the claim are left alone.
            if (scout.contains(recruit.m_20182_())) continue;
            // While a sally runs, every mounted recruit outside is exempt, not only the sallying
            // riders.
            if (sallying && ArmyRole.of(recruit).isMounted()) continue;
            // Ladder guards are exempt because a wall top may lie outside the claim footprint.
            if (ladderGuards.containsKey(recruit.m_20148_())) continue;
            recruit.m_6710_(null); // drop the outside target
            // Garrison recruits outside only lose their target; only commanded ones get a new
            // station.
            if (commanded.contains(recruit.m_20148_())) {
                station(recruit, insidePoint(scout, recruit.m_20182_()), false);
            }
        }
    }

    /** A point a little inside the claim on the way from {@code from} to the core. */
    private Vec3 insidePoint(ClaimScout scout, Vec3 from) {
        Vec3 core = Vec3.m_82539_(scout.getCore());
        Vec3 way = new Vec3(core.f_82479_ - from.f_82479_, 0.0, core.f_82481_ - from.f_82481_);
        double length = way.m_82553_();
        // A start within 1 block of the core returns the core.
        if (length < 1.0) return core;
        Vec3 dir = way.m_82490_(1.0 / length);
        // Stepping starts at 1 block, so a start point already inside still walks further in.
        for (double along = 1.0; along < length; along += 1.0) {
            Vec3 point = from.m_82549_(dir.m_82490_(along));
            // Goes INSIDE_MARGIN (3) past the first inside point, but never past the core. For
            // example, a recruit 10 blocks from the core with the first inside point at 4 is sent
            // to 7 blocks along.
            if (scout.contains(point)) return point.m_82549_(dir.m_82490_(Math.min(INSIDE_MARGIN, length - along)));
        }
        return core;
    }

    /**
     * While {@code duck} is set, garrison recruits on ranged posts duck (siege
     * engineers excepted); recruits no longer ducking are stood up again.
     */
    private void updateDucking(ServerLevel level, ClaimGovernorData data,
                               List<AbstractRecruitEntity> garrison, boolean duck) {
        Set<UUID> now = new HashSet<>();
        // With duck false the new set stays empty, so every recruit that was ducking is stood up
        // below.
        if (duck) {
            Set<UUID> onRangedPosts = new HashSet<>();
            for (GovernorPost post : data.getPosts(GovernorPost.Type.RANGED)) {
                if (post.getAssigned() != null) onRangedPosts.add(post.getAssigned());
            }
            for (AbstractRecruitEntity recruit : garrison) {
                // Siege engineers on ranged posts never duck.
                if (onRangedPosts.contains(recruit.m_20148_()) && !(recruit instanceof SiegeEngineerEntity)) {
                    recruit.duckOnPost = true;
                    now.add(recruit.m_20148_());
                }
            }
        }
        // Only recruits still loaded are stood up; the rest are dropped from the set anyway.
        for (UUID id : ducking) {
            if (now.contains(id)) continue;
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit) recruit.duckOnPost = false;
        }
        ducking.clear();
        ducking.addAll(now);
    }

    /**
     * Recruits protecting the governor that belong to no garrison claim and
     * stand near the claim.
     */
    private List<AbstractRecruitEntity> guests(ServerLevel level, RecruitsClaim claim) {
        UUID me = governor.m_20148_();
        ClaimScout scout = this.scout;
        // A guest protects this governor, has no garrison claim and is within 16 blocks of the
        // claim and one chunk of its ring.
        return level.m_6443_(AbstractRecruitEntity.class,
            GovernorManager.getClaimBox(level, claim, 16.0), recruit ->
                recruit.m_6084_() && recruit != governor
                    && me.equals(recruit.getProtectUUID()) && recruit.getGarrisonClaim() == null
                    && (scout == null || scout.isNear(recruit.m_20182_(), 1)));
    }

    // --- gates ---

    /** Closes the open doors and fence gates around the gateways - only gates we closed are reopened later. */
    private void closeGates(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data) {
        ClaimScout scout = this.scout;
        if (scout == null) return;
        // Gateways are the scout's gates plus each gate opening moved 2 blocks outward, the far
        // side from the inward gate line.
        List<BlockPos> gateways = new ArrayList<>(scout.getGates());
        for (ClaimScout.Opening opening : scout.getOpenings()) {
            if (opening.gate()) {
                // The spot minus inward points outward, on the opposite side from the gate line
                // built in guardOpenings.
                gateways.add(BlockPos.m_274446_(opening.spot().m_82546_(
                    opening.inward().m_82490_(GATE_INSIDE))));
            }
        }
        int closed = 0;
        // `done` stops overlapping search boxes of nearby gateways from handling a block twice.
        Set<BlockPos> done = new HashSet<>();
        for (BlockPos gateway : gateways) {
            // A gateway with an idle defender standing at it stays as it is.
            if (!level.m_6443_(AbstractRecruitEntity.class,
                    new AABB(gateway).m_82400_(2.0), recruit ->
                recruit.m_6084_() && ClaimScout.mayDefend(recruit.m_5647_(), claim)
                    && recruit.m_21573_().m_26572_()).isEmpty()) continue;
            // Each box spans 9 × 7 × 9 blocks: radius 4 horizontally and 3 up and down.
            for (BlockPos pos : BlockPos.m_121940_(gateway.m_7918_(-GATE_RADIUS, -GATE_HEIGHT, -GATE_RADIUS),
                gateway.m_7918_(GATE_RADIUS, GATE_HEIGHT, GATE_RADIUS))) {
                // Unloaded blocks are skipped without loading them.
                if (!done.add(pos.m_7949_()) || !level.m_46749_(pos)) continue;
                // Only gates in the scout ring of the claim.
                if (!scout.isNear(Vec3.m_82512_(pos), 1)) continue;
                BlockState state = level.m_8055_(pos);
                boolean open = (state.m_60734_() instanceof DoorBlock
                    && state.m_61143_(DoorBlock.f_52727_))
                    || (state.m_60734_() instanceof FenceGateBlock && state.m_61143_(FenceGateBlock.f_53341_));
                // Only open gates get a hand, and a door only at its lower half.
                if (!open) continue;
                // Only the lower half of a door is handled, so a door is counted and remembered
                // once.
                if (state.m_60734_() instanceof DoorBlock && state.m_61143_(DoorBlock.f_52730_) == DoubleBlockHalf.UPPER) continue;
                // Only gates actually switched here are remembered, so onCalm never opens a gate
                // that was already shut.
                if (setGate(level, pos.m_7949_(), false)) {
                    closedGates.add(pos.m_7949_());
                    closed++;
                }
            }
            // Gates handled by the registered hooks.
            closed += GateHooks.close(level, claim, gateway, GATE_RADIUS);
        }
        // The message goes out at most once per 600 tick closing round, and only when something
        // was shut, hooks included.
        if (closed > 0) {
            tell(level, data, Component.m_264642_("chat.recruits.governor.gates_closed",
                "%s: The gates of %s are closed.", governor.m_7755_().getString(), claim.getName()));
        }
    }

    /** Sets the gate open or closed (not a toggle); false when nothing changed. */
    private static boolean setGate(ServerLevel level, BlockPos pos, boolean open) {
        // Unloaded positions report false and stay in their state.
        if (!level.m_46749_(pos)) return false;
        BlockState state = level.m_8055_(pos);
        if (state.m_60734_() instanceof DoorBlock door) {
            // False when the gate is already in the wanted state, so callers can tell a real
            // change from none.
            if (state.m_61143_(DoorBlock.f_52727_) == open) return false;
            door.m_153165_(null, level, state, pos, open);
            return true;
        }
        if (state.m_60734_() instanceof FenceGateBlock) {
            if (state.m_61143_(FenceGateBlock.f_53341_) == open) return false;
            // Besides changing the block state, the fence gate path plays the sound and emits the
            // game event itself so the change is heard and noticed.
            level.m_7731_(pos, state.m_61124_(FenceGateBlock.f_53341_, open), 10);
            level.m_5594_(null, pos, open ? SoundEvents.f_11873_
                : SoundEvents.f_11872_,
                SoundSource.BLOCKS, 1.0F, 1.0F);
            level.m_142346_(null, open ? GameEvent.f_157796_ : GameEvent.f_157793_, pos);
            return true;
        }
        return false;
    }

    private void ringBells(ServerLevel level, RecruitsClaim claim) {
        for (BlockPos pos : bells) {
            // Bells in unloaded chunks, or no longer bells, are skipped; the list is only
            // refreshed at SIEGE start.
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof BellBlock bell) {
                // The governor rings the bell, without a hit direction.
                bell.m_152188_(governor, level, pos, null);
            }
        }
        // Villagers are sent home at every ringing, every 300 ticks.
        ClaimEvents.sendVillagersHome(level, claim);
    }

    // --- last stand ---

    /**
     * The garrison of the old owner is freed from its posts and set on every
     * entity inside the claim whose team is an enemy of the garrison's team.
     *
     * @param oldOwner the owner of the claim before it changed hands;
     *                 {@code null} does nothing
     */
    public static void lastStand(ServerLevel level, RecruitsClaim claim, @Nullable UUID oldOwner) {
        // Without a previous owner or a diplomacy manager nothing happens.
        if (oldOwner == null || FactionEvents.recruitsDiplomacyManager == null) return;
        List<AbstractRecruitEntity> garrison = GovernorManager.findGarrison(level, claim, oldOwner);
        // Without a garrison, or when its first member has no team, nothing happens.
        if (garrison.isEmpty() || garrison.get(0).m_5647_() == null) return;
        // The first recruit's team stands for the whole garrison.
        String team = garrison.get(0).m_5647_().m_5758_();
        // Entities without a team never count as enemies here.
        List<LivingEntity> enemies = ClaimUtil.getLivingEntitiesInClaim(level, claim, entity ->
            entity.m_6084_() && entity.m_5647_() != null
                && FactionEvents.recruitsDiplomacyManager.getRelation(team, entity.m_5647_().m_5758_())
                    == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY);
        for (AbstractRecruitEntity recruit : garrison) {
            recruit.duckOnPost = false;
            recruit.setShouldBlock(false);
            recruit.holdFormation = false;
            recruit.isInFormation = false;
            // Posts, blocking and formations are dropped; melee is freed, while shooters keep
            // their station and just get targets.
            recruit.setAggroState(1);
            if (!ArmyRole.of(recruit).shoots()) free(recruit);
        }
        // This runs regardless of any alarm state; it is static and keeps no record.
        TargetAssigner.assign(garrison, enemies, false);
    }

    // --- shared helpers ---

    private ClaimScout scout(ServerLevel level, RecruitsClaim claim, long now) {
        // A different claim gets a fresh scout, and its survey timer starts over.
        if (scout == null || !claim.getUUID().equals(scoutClaim)) {
            scout = new ClaimScout(claim);
            scoutClaim = claim.getUUID();
            surveyedAt = Long.MIN_VALUE / 2;
        }
        // While an alarm is on the footprint is not re-surveyed, so openings stay stable; the only
        // exception is the survey in onSiegeEnd.
        if (!scout.isSurveyed() || (alarm == Alarm.CALM && now - surveyedAt >= SURVEY_GAP)) {
            scout.survey(level);
            surveyedAt = now;
        }
        return scout;
    }

    /** Raiders always; creative and spectator players never; otherwise the attackers of the claim. */
    private static boolean isHostile(LivingEntity entity, RecruitsClaim claim) {
        // Raiders are checked first, so they are hostile regardless of claim relations.
        if (entity instanceof Raider) return true;
        // Creative and spectator players never raise an alarm even when they are attackers of the
        // claim.
        if (entity instanceof Player player && (player.m_7500_() || player.m_5833_())) return false;
        return ClaimScout.isAttacker(entity, claim);
    }

    private Vec3 reservePoint(ClaimGovernorData data) {
        GovernorPost reserve = data.getNearest(GovernorPost.Type.RESERVE, governor.m_20182_());
        // With no reserve post the governor's own position serves as the reserve point.
        return reserve != null ? reserve.getStandPos() : governor.m_20182_();
    }

    private void tell(ServerLevel level, @Nullable ClaimGovernorData data, Component message) {
        UUID owner = governor.getOwnerUUID();
        // An ownerless governor sends nothing.
        if (owner == null) return;
        // An offline owner gets a pending notice only when data is given; otherwise the message is
        // lost.
        if (level.m_7654_().m_6846_().m_11259_(owner) != null) {
            GovernorManager.notifyPlayer(level, owner, message);
        } else if (data != null) {
            data.addPendingNotice(owner, message);
        }
    }

    private void releaseAll(ServerLevel level) {
        // Unloaded recruits are not released; their ids are still dropped below.
        for (UUID id : commanded) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit) release(recruit);
        }
        // Ducking recruits stand up even when they were not commanded.
        for (UUID id : ducking) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof AbstractRecruitEntity recruit) recruit.duckOnPost = false;
        }
        commanded.clear();
        bodyguards.clear();
        ducking.clear();
    }

    /** Drops the governor's orders; guests of the governor also drop their target and change follow state. */
    private void release(AbstractRecruitEntity recruit) {
        recruit.holdFormation = false;
        recruit.isInFormation = false;
        recruit.setShouldBlock(false);
        recruit.moveSpeed = 1.0F;
        // Only guests drop their target and change follow state; garrison recruits keep their
        // target.
        if (governor.m_20148_().equals(recruit.getProtectUUID()) && recruit.getGarrisonClaim() == null) {
            recruit.m_6710_(null);
            recruit.setFollowState(5);
        }
    }

    /** Frees a recruit from its station and formation for a field fight. */
    private static void free(AbstractRecruitEntity recruit) {
        recruit.holdFormation = false;
        recruit.isInFormation = false;
        // The follow state is only written when it differs.
        if (recruit.getFollowState() != 0) recruit.setFollowState(0);
        recruit.moveSpeed = 1.0F;
    }

    /** Stations a recruit at a spot; the hold position is only re-set when it moved. */
    private static void station(AbstractRecruitEntity recruit, Vec3 spot, boolean hold) {
        Vec3 current = recruit.getHoldPos();
        // A missing hold position counts as infinitely far, which forces a new station.
        double dx = current == null ? Double.MAX_VALUE : current.f_82479_ - spot.f_82479_;
        double dz = current == null ? Double.MAX_VALUE : current.f_82481_ - spot.f_82481_;
        // The hold position is re-set only when the recruit is not in state 3 or the spot moved
        // more than 1 block horizontally (dx² + dz² > 1). This avoids re-pathing every cycle.
        if (recruit.getFollowState() != 3
            || current == null || dx * dx + dz * dz > 1.0) {
            // The spot is snapped to a standable block and its center.
            BlockPos ground = FormationUtils.getPositionOrSurface(recruit.m_9236_(),
                BlockPos.m_274561_(spot.f_82479_, spot.f_82480_, spot.f_82481_));
            recruit.setHoldPos(Vec3.m_82539_(ground));
            recruit.setFollowState(3);
        }
        // The formation flags are set every call, even when the position is kept.
        recruit.isInFormation = true;
        recruit.holdFormation = hold;
    }

    /** Lines recruits up at a center facing a direction (deterministic: uuid order). */
    private static void line(List<AbstractRecruitEntity> units, Vec3 center, Vec3 facing, double spacing, boolean hold) {
        if (units.isEmpty()) return;
        Vec3 flat = new Vec3(facing.f_82479_, 0.0, facing.f_82481_);
        // A vertical or zero facing falls back to +x.
        flat = flat.m_82556_() < 1.0E-4 ? new Vec3(1.0, 0.0, 0.0) : flat.m_82541_();
        // `left` is the facing turned 90° in the horizontal plane.
        Vec3 left = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_);
        List<AbstractRecruitEntity> ordered = new ArrayList<>(units);
        // UUID order fixes each recruit's slot, so the same group lines up the same way every
        // cycle.
        ordered.sort(Comparator.comparing(Entity::m_20148_));
        int size = ordered.size();
        for (int i = 0; i < size; i++) {
            // Slots are centered on `center`: 4 units at a spacing of 1.5 sit at -2.25, -0.75,
            // 0.75 and 2.25.
            double offset = (i - (size - 1) / 2.0) * spacing;
            station(ordered.get(i), center.m_82549_(left.m_82490_(offset)), hold);
        }
    }

    /** A slightly spread spot around a station - no exact pile-up on one tile. */
    private static Vec3 around(AbstractRecruitEntity recruit, Vec3 center) {
        int hash = recruit.m_20148_().hashCode();
        // The angle comes from the low 16 bits of the UUID hash, so each recruit keeps the same
        // spot every cycle and station does not re-path.
        double angle = (hash & 0xFFFF) / 65535.0 * Math.PI * 2.0;
        // Two more hash bits pick a radius of 1.5, 2.1, 2.7 or 3.3 blocks.
        double radius = 1.5 + ((hash >>> 16) & 0x3) * 0.6;
        return center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
    }

    @Nullable
    private static AbstractRecruitEntity nearest(Collection<AbstractRecruitEntity> units, Vec3 to,
                                                 Predicate<AbstractRecruitEntity> filter) {
        AbstractRecruitEntity best = null;
        double bestSqr = Double.MAX_VALUE;
        for (AbstractRecruitEntity recruit : units) {
            if (!filter.test(recruit)) continue;
            double distance = recruit.m_20182_().m_82557_(to);
            // The strict comparison means the first unit in iteration order wins a tie.
            if (distance < bestSqr) { bestSqr = distance; best = recruit; }
        }
        return best;
    }

    private static List<AbstractRecruitEntity> sortedByDistance(List<AbstractRecruitEntity> units, Vec3 to) {
        List<AbstractRecruitEntity> sorted = new ArrayList<>(units);
        sorted.sort(Comparator.comparingDouble(recruit -> recruit.m_20182_().m_82557_(to)));
        return sorted;
    }

    /** True when the engineer carries siege ammunition, judged by the description ids of its items. */
    public static boolean engineerHasAmmo(SiegeEngineerEntity engineer) {
        for (int i = 0; i < engineer.getInventory().m_6643_(); i++) {
            ItemStack stack = engineer.getInventory().m_8020_(i);
            if (stack.m_41619_()) continue;
            String id = stack.m_41778_();
            // An id with "siegeweapons" counts unless it also contains "siege_weapon"; any id with
            // "cannon_ball" or "cannonball" counts.
            if (id.contains("siegeweapons") && !id.contains("siege_weapon")) return true;
            if (id.contains("cannon_ball") || id.contains("cannonball")) return true;
        }
        return false;
    }

    /**
     * Siege engineers are out of ammunition without it ({@link #engineerHasAmmo});
     * ranged recruits other than SUPPORT when they cannot shoot now.
     */
    public static boolean outOfAmmo(AbstractRecruitEntity recruit) {
        if (recruit instanceof SiegeEngineerEntity engineer) {
            return !engineerHasAmmo(engineer);
        }
        // SUPPORT ranged recruits, and recruits that are not ranged, never count as out of
        // ammunition here.
        return recruit instanceof IRangedRecruit ranged
            && ArmyRole.of(recruit) != ArmyRole.SUPPORT && !ranged.canShootNow();
    }

    /** Center of an enemy group; null for no enemies. */
    private static final class EnemyCenter {
        @Nullable
        static Vec3 of(List<LivingEntity> enemies) {
            if (enemies.isEmpty()) return null;
            double x = 0.0;
            double y = 0.0;
            double z = 0.0;
            for (LivingEntity enemy : enemies) {
                x += enemy.m_20185_();
                y += enemy.m_20186_();
                z += enemy.m_20189_();
            }
            // A plain mean, height included; every enemy weighs the same whatever its strength.
            return new Vec3(x / enemies.size(), y / enemies.size(), z / enemies.size());
        }
    }
}
