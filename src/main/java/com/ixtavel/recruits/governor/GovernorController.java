/*
 * Runs a governor entity that rules a claim. On ticks where its staggered counter lands on the
 * configured interval, runInterval checks the rule status and walks the governor into the claim.
 * It then refreshes treasury and upkeep state and hands garrison recruits to guard posts, patrols,
 * breaks, siege orders and reserve spots. Last, it plans at most one errand Task. The entity calls
 * onTaskTargetReached when it reaches getTaskTarget, which withdraws, hires, collects taxes,
 * handles a noble quest or deposits. Modules get interval, daily and report callbacks and can
 * queue HireRequests. Transient state lives in this controller, persistent per-claim state in
 * ClaimGovernorData.
 */
package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.GovernorEvent;
import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.api.governor.GovernorReport;
import com.ixtavel.recruits.api.governor.HireRequest;
import com.ixtavel.recruits.api.governor.IGovernorModule;
import com.ixtavel.recruits.compat.siegeweapons.SiegeWeapon;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.ICompanion;
import com.ixtavel.recruits.entities.IHasTargetPriority;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.world.NobleQuest;
import com.ixtavel.recruits.world.NobleQuestProgress;
import com.ixtavel.recruits.world.NobleQuestRegistry;
import com.ixtavel.recruits.world.NobleReputation;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsHireTrade;
import com.ixtavel.recruits.world.RecruitsVillage;
import com.ixtavel.recruits.world.RecruitsVillageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;

public class GovernorController {
    /**
     * Counted in tick() calls, not intervals: task.age rises on every tick, so a task is dropped
     * after 1200 ticks whatever GovernorTickInterval is.
     */
    private static final int TASK_TIMEOUT = 1200;
    /**
     * Minimum gap, in level.m_46467_ units, between two forced loadout trips for the same recruit;
     * compared against lastLoadoutCall.
     */
    private static final int LOADOUT_COOLDOWN = 600;
    /**
     * Limit on a patrol leg's legTicks before the patrol moves on with nobody near the point.
     * manageUpkeepAndLoadout also uses it as the age at which lastLoadoutCall entries are dropped.
     */
    private static final int PATROL_TIMEOUT = 2400;
    /**
     * A break older than BREAK_TIMEOUT ends even if the recruit is still hungry or hurt.
     * BREAK_DONE_HUNGER is the hunger at which a break counts as fed. BREAK_RETRY_DELAY is the
     * wait after an unfed or ammo-less end before a new break.
     */
    private static final int BREAK_TIMEOUT = 2400;
    private static final float BREAK_DONE_HUNGER = 70f;
    private static final int BREAK_RETRY_DELAY = 6000;
    /**
     * Daily meeting window on time of day (day time modulo 24000): 9000 inclusive to 12000
     * exclusive. Taxes, quests and module daily checks are planned only inside it or on a day
     * term.
     */
    private static final long MEETING_START = 9000L;
    private static final long MEETING_END = 12000L;
    /**
     * Governor XP awards: per new day, per tax collection, per successful hire and per turned-in
     * quest.
     */
    private static final int XP_PER_DAY = 10;
    private static final int XP_TAX = 5;
    private static final int XP_HIRE = 5;
    private static final int XP_QUEST = 15;

    private final GovernorEntity governor;
    private final GovernorSiege siege;
    /**
     * WITHDRAW is only created as the head of a WITHDRAW→HIRE chain; the others are single-step
     * errands.
     */
    private enum TaskType {WITHDRAW, HIRE, COLLECT_TAX, DEPOSIT, QUEST }
    /**
     * One errand. pos or entity gives the walk target (see getTaskTarget), and cost is the coin
     * amount withdrawn for a hire. fromNoble tells hire whether entity is a free recruit or a
     * noble to buy from. next links WITHDRAW to its HIRE. request marks a module hire. village,
     * offer and quest carry quest data: offer set means accept-then-deliver, quest set means turn
     * in.
     */
    private static class Task {
        final TaskType type;
        @Nullable final BlockPos pos;
        @Nullable final UUID entity;
        @Nullable final GovernorUnitType unitType;
        final int cost;
        final boolean fromNoble;
        @Nullable Task next;
        int age;
        @Nullable com.ixtavel.recruits.api.governor.HireRequest request;
        @Nullable UUID village;
        @Nullable UUID offer;
        @Nullable UUID quest;

        Task(TaskType type, @Nullable BlockPos pos, @Nullable UUID entity, @Nullable GovernorUnitType unitType, int cost, boolean fromNoble) {
            this.type = type;
            this.pos = pos;
            this.entity = entity;
            this.unitType = unitType;
            this.cost = cost;
            this.fromNoble = fromNoble;
        }
    }
    /**
     * Recruit id → game time of its last forced loadout trip; throttles loadout checks by
     * LOADOUT_COOLDOWN.
     */
    private final Map<UUID, Long> lastLoadoutCall = new HashMap<>();
    /**
     * Recruits that distribute left without post, patrol or break on the last interval;
     * startPatrol draws squads from this list.
     */
    private final List<AbstractRecruitEntity> lastFree = new ArrayList<>();
    /**
     * Recruit id → game time its break started. Ids here count as busy in distribute, so their
     * posts get refilled.
     */
    private final Map<UUID, Long> breaks = new HashMap<>();
    /**
     * Recruit id → game time until which it may not start another break; expired entries are
     * pruned in updateBreaks.
     */
    private final Map<UUID, Long> breakCooldown = new HashMap<>();
    @Nullable private Task task;
    /**
     * Module hire requests keyed by request key. Insertion order is kept, but planModuleHire
     * re-sorts a copy by priority.
     */
    private final Map<String, HireRequest> moduleHires = new LinkedHashMap<>();
    /**
     * Counts intervals that passed the tick filter; drives slowTick, the patrol cadence and the
     * stand-position refresh. A value of 1 marks the first interval run.
     */
    private int intervalCounter;
    private boolean wasRuling;

    /**
     * True while travelToClaim is walking the governor toward the claim; exposed through
     * isTravelling.
     */
    private boolean travelling;

    /**
     * Cached stand spot next to the treasury and the treasury position it was computed for. A
     * mismatch forces a recompute in getGovernorPost.
     */
    @Nullable private BlockPos postTreasury;
    @Nullable private Vec3 postStand;
    /**
     * Optional idle spot set from outside; keepGovernorAtPost prefers it over the treasury post.
     */
    @Nullable private Vec3 visitTarget;

    public GovernorController(GovernorEntity governor) {
        this.governor = governor;
        this.siege = new GovernorSiege(governor);
    }

    public boolean isAlarm() {
        return siege.isAlarm();
    }

    public void tick() {
        // Everything below needs a ServerLevel; on other level types the controller does nothing.
        if (!(governor.m_20193_() instanceof ServerLevel level)) return;
        // Aging happens on every tick, before the interval filter, so a stuck task times out even
        // between interval runs.
        if (task != null && ++task.age > TASK_TIMEOUT) abortTask();

        int interval = RecruitsServerConfig.GovernorTickInterval.get();
        // floorMod keeps the result non-negative even if the sum were negative. Adding m_19879_
        // spreads governors over different ticks: with interval 20, a sum of 40 runs and 41 does
        // not.
        if (Math.floorMod(governor.f_19797_ + governor.m_19879_(), interval) != 0) return;
        intervalCounter++;

        runInterval(level, interval);
    }
    /**
     * Order matters here. Rule checks and travel come first, then cleanup before new assignments.
     * siege.prepare runs before breaks so a fresh alarm can cancel breaks, and breaks run before
     * distribute so freed posts are refilled in the same pass. Task planning comes last, only when
     * idle.
     */
    private void runInterval(ServerLevel level, int interval) {
        GovernorManager manager = GovernorManager.get();
        if (manager == null) return;
        UUID claimId = governor.getGovernedClaim();
        // A governor without a claim id just stops counting as ruling; no data is touched.
        if (claimId == null) {
            governor.setRuling(false);
            return;
        }

        // Work continues only when level.m_46472_ equals Level.f_46428_; in other levels the
        // interval is skipped without stopping the rule.
        if (level.m_46472_() != Level.f_46428_) return;

        RecruitsClaim claim = GovernorManager.getClaim(claimId);
        // getOrCreate is used only when the claim resolves, so an unknown claim id never creates
        // new governor data; data may then be null and checkRule must cope with it.
        ClaimGovernorData data = claim == null ? manager.getData(claimId) : manager.getOrCreate(claimId);
        UUID owner = governor.getOwnerUUID();
        GovernorManager.RuleStatus status = GovernorManager.checkRule(data, claim, governor.m_20148_(), owner);
        if (status != GovernorManager.RuleStatus.RULING) {
            stopRuling(level, data, claim, status);
            return;
        }
        // Registers this governor in the claim data the first time it rules there, using its
        // display name.
        if (data.getGovernorId() == null) {
            data.setGovernor(governor.m_20148_(), owner, governor.m_7755_().getString());
        }
        data.setGovernorLevel(governor.getXpLevel());
        governor.setRuling(true);
        wasRuling = true;
        if (governor.getListen()) {
            governor.setListen(false);
        }

        // A task aimed at an entity that m_8791_ no longer finds is dropped at once instead of
        // waiting for TASK_TIMEOUT.
        if (task != null && task.entity != null && level.m_8791_(task.entity) == null) {
            abortTask();
        }

        // While outside the claim, travelToClaim returns true and nothing below runs: no XP,
        // assignments or tasks.
        if (travelToClaim(level, claim)) return;

        // Day index is day time divided by 24000; at 50000 the day is 2. XP is given once per day
        // index because lastXpDay is compared first.
        long day = level.m_46468_() / 24000L;
        if (governor.getLastXpDay() != day) {
            governor.setLastXpDay(day);
            governor.addGovernorXp(XP_PER_DAY);
        }

        // slowTick fires about every 200 ticks. With interval 20 it is every 10th run. With
        // interval 300, 200/300 is 0 and the max(1, …) makes it every run.
        boolean slowTick = intervalCounter % Math.max(1, 200 / interval) == 0;

        // The intervalCounter == 1 case makes the first run after start do the slow checks too, so
        // treasury and upkeep flags are filled immediately.
        if (slowTick || intervalCounter == 1) checkContainers(level, data);

        checkSiege(level, claim, data);

        UUID ownerUUID = governor.getOwnerUUID();
        List<AbstractRecruitEntity> garrison = GovernorManager.findGarrison(level, claim, ownerUUID);
        Map<UUID, AbstractRecruitEntity> byId = new HashMap<>();
        for (AbstractRecruitEntity r : garrison) byId.put(r.m_20148_(), r);
        // byId maps the current garrison by UUID for the helpers below. Cleanup runs before
        // distribute so dead, moved or mismatched recruits free their posts first.
        cleanupAssignments(level, data, byId);

        // Automatic post layout is only refreshed outside an alarm, so posts do not shift under
        // recruits during a siege.
        if (!siege.isAlarm()) {
            if (slowTick || intervalCounter == 1) {
                GovernorAutoPosts.update(level, claim, data, garrison);
            }
        }

        // prepare returns true on the interval an alarm starts; onAlarmStarted then aborts tasks
        // and ends non-urgent breaks.
        if (siege.prepare(level, claim, data, garrison)) onAlarmStarted(byId);
        updateBreaks(level, claim, data, byId);
        updatePatrols(data, byId, interval);
        distribute(level, claim, data, garrison, byId);
        int patrolInterval = RecruitsServerConfig.GovernorPatrolInterval.get();
        // New patrols start only outside alarms, every patrolInterval/interval runs: 600 and 20
        // give every 30th run.
        if (!siege.isAlarm() && intervalCounter % Math.max(1, patrolInterval / interval) == 0) {
            startPatrol(level, data);
        }

        setSiegeEngineerPriority(level, claim, garrison);

        if (slowTick || intervalCounter == 1) manageUpkeepAndLoadout(level, claim, data, garrison);

        keepGovernorAtPost(level, data);

        if (!GovernorModules.isEmpty()) runModules(level, claim, data, slowTick || intervalCounter == 1);

        // A new task is planned only when none is pending, so the current chain (for example
        // WITHDRAW then HIRE) is never replaced mid-way.
        if (task == null) planTask(level, claim, data, garrison);
    }

    private void stopRuling(ServerLevel level, @Nullable ClaimGovernorData data, @Nullable RecruitsClaim claim, GovernorManager.RuleStatus status) {
        // Only the governor recorded in the claim data clears that record and sends the owner a
        // stopped-ruling message, so a second governor losing the rule leaves the real one
        // registered.
        boolean wasRegistered = data != null && governor.m_20148_().equals(data.getGovernorId());
        if (wasRegistered) data.clearGovernor();
        if (wasRegistered) {
            String claimName = claim != null ? claim.getName() : "?";
            GovernorManager.notifyPlayer(level, governor.getOwnerUUID(),
                    Component.m_237110_("chat.recruits.governor.stopped_ruling",
                            governor.m_7755_().getString(), claimName,
                            Component.m_237115_("gui.recruits.governor.status." + status.getKey())));
        }
        // Drops every ruling-related piece of state: task, siege orders, travel flag, cached stand
        // spot, claim, home and ruling flag. setListen(true) reverses the setListen(false) done
        // while ruling.
        abortTask();
        siege.stop(level);
        wasRuling = false;
        travelling = false;
        postTreasury = null;
        postStand = null;
        governor.setRuling(false);
        governor.setGovernedClaim(null);
        governor.setHomePos(null);
        governor.setListen(true);
    }

    private void checkContainers(ServerLevel level, ClaimGovernorData data) {
        BlockPos treasury = data.getTreasuryPos();
        // No treasury set counts as missing; lastKnownTreasury -1 marks the coin count as unknown.
        if (treasury == null) {
            data.treasuryMissing = true;
            data.lastKnownTreasury = -1;
        } else if (level.m_46749_(treasury)) {
            Container container = GovernorGarrison.getContainer(level, treasury);
            if (container == null) {
                data.treasuryMissing = true;
                data.lastKnownTreasury = -1;
                // The owner gets one treasury-missing message per outage; treasuryMissingNotified
                // is reset once a container is found again.
                if (!data.treasuryMissingNotified) {
                    data.treasuryMissingNotified = true;
                    notifyOwner(level, Component.m_237110_("chat.recruits.governor.treasury_missing",
                            governor.m_7755_().getString(), treasury.m_123341_(), treasury.m_123342_(), treasury.m_123343_()));
                }
            } else {
                data.treasuryMissing = false;
                data.treasuryMissingNotified = false;
                data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
            }
        }

        BlockPos missingUpkeep = null;
        boolean anyUpkeep = false;
        // The loop stops at the first upkeep post that isPostPresent rejects, so only that one
        // position is reported.
        for (GovernorPost p : data.getPosts(GovernorPost.Type.UPKEEP)) {
            anyUpkeep = true;
            if (!GovernorGarrison.isPostPresent(level, p)) {
                missingUpkeep = p.getPos();
                break;
            }
        }

        // upkeepMissing is true both with no upkeep posts at all and with a broken one, but a
        // notification goes out only for a broken post, once until it is fixed.
        data.upkeepMissing = !anyUpkeep || missingUpkeep != null;
        if (missingUpkeep != null) {
            if (!data.upkeepMissingNotified) {
                data.upkeepMissingNotified = true;
                notifyOwner(level, Component.m_237110_("chat.recruits.governor.upkeep_missing",
                        governor.m_7755_().getString(),
                        missingUpkeep.m_123341_(), missingUpkeep.m_123342_(), missingUpkeep.m_123343_()));
            }
        } else {
            data.upkeepMissingNotified = false;
        }
    }

    private void checkSiege(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data) {
        // One siege message per siege, re-armed when claim.isUnderSiege turns false. An offline
        // owner gets it queued as a pending notice; a null owner goes to notifyPlayer directly.
        if (claim.isUnderSiege) {
            if (!data.siegeNotified) {
                data.siegeNotified = true;
                Component msg = Component.m_237110_("chat.recruits.governor.under_siege",
                        governor.m_7755_().getString(), claim.getName());
                UUID owner = governor.getOwnerUUID();
                if (owner == null || level.m_7654_().m_6846_().m_11259_(owner) != null) {
                    notifyOwner(level, msg);
                } else {
                    data.addPendingNotice(owner, msg);
                }
            }
        } else {
            data.siegeNotified = false;
        }
    }

    private void notifyOwner(ServerLevel level, Component msg) {
        GovernorManager.notifyPlayer(level, governor.getOwnerUUID(), msg);
    }

    /**
     * Makes post and patrol membership consistent with the current garrison. Afterwards each
     * recruit id sits on at most one guard post and is not also in a patrol. Non-guard posts hold
     * no assignment.
     */
    private void cleanupAssignments(ServerLevel level, ClaimGovernorData data,
            Map<UUID, AbstractRecruitEntity> byId) {
        Set<UUID> seen = new HashSet<>();
        for (GovernorPost p : data.getPosts()) {
            UUID assigned = p.getAssigned();
            if (assigned == null) continue;
            // Only guard posts keep an assigned recruit; other post types are cleared on every
            // pass.
            if (!p.getType().isGuardPost()) {
                p.setAssigned(null);
                continue;
            }
            AbstractRecruitEntity r = byId.get(assigned);
            // A recruit missing from the garrison scan is unassigned only when the post's position
            // passes m_46749_. Posts at other positions keep their recruit.
            boolean missing = r == null && level.m_46749_(p.getPos());
            boolean wrongUnit = r != null && !fits(r, p.getType());
            // seen.add is reached only when the first two checks pass. It returns false for an id
            // already kept on an earlier post, so the later duplicate loses the assignment.
            if (missing || wrongUnit || !seen.add(assigned)) p.setAssigned(null);
        }
        Iterator<ClaimGovernorData.Patrol> it = data.patrols.iterator();
        while (it.hasNext()) {
            ClaimGovernorData.Patrol pa = it.next();
            // Patrol members leave when they are gone from the garrison or were kept on a guard
            // post this pass; a patrol with no members or no current point is dropped.
            pa.members.removeIf(id -> !byId.containsKey(id) || seen.contains(id));
            pa.removeMissingPoints(data);
            if (pa.members.isEmpty() || pa.getCurrentPoint() == null) it.remove();
        }
    }

    /**
     * A recruit whose GovernorUnitType.of returns null fits no post.
     */
    private static boolean fits(AbstractRecruitEntity r, GovernorPost.Type post) {
        GovernorUnitType type = GovernorUnitType.of(r);
        return type != null && type.fitsPost(post);
    }
    /**
     * Advances each patrol through its route. A leg ends when any member reaches the point and the
     * dwell time has passed, or when legTicks exceed PATROL_TIMEOUT without arrival. advance()
     * returning false ends the patrol.
     */
    private void updatePatrols(ClaimGovernorData data, Map<UUID, AbstractRecruitEntity> byId, int interval) {
        int dwell = RecruitsServerConfig.GovernorPatrolDwellTicks.get();

        Iterator<ClaimGovernorData.Patrol> it = data.patrols.iterator();
        while (it.hasNext()) {
            ClaimGovernorData.Patrol pa = it.next();
            BlockPos current = pa.getCurrentPoint();
            if (current == null) {
                it.remove();
                continue;
            }
            Vec3 target = Vec3.m_82539_(current);

            boolean advance = false;
            if (!pa.arrived) {
                pa.legTicks += interval;
                for (UUID id : pa.members) {
                    AbstractRecruitEntity r = byId.get(id);
                    // Arrival uses the same measure holdAt compares with a squared tolerance, so a
                    // value under 16 means within 4 blocks of the point's center.
                    if (r != null && r.m_20182_().m_82557_(target) < 16.0) {
                        pa.arrived = true;
                        pa.dwellLeft = dwell;
                        break;
                    }
                }
                if (!pa.arrived && pa.legTicks > PATROL_TIMEOUT) advance = true;
            } else {
                // Dwell counts down by interval: dwell 100 with interval 20 advances on the fifth
                // run after arrival.
                pa.dwellLeft -= interval;
                if (pa.dwellLeft <= 0) advance = true;
            }
            if (advance && !pa.advance()) it.remove();
        }
    }

    /**
     * Ends finished breaks, then sends hungry, wounded or ammo-less guards to the nearest upkeep
     * post. Breaks are capped at a third of the guard posts, at least 1, and limited to desperate
     * cases during an alarm.
     */
    private void updateBreaks(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
            Map<UUID, AbstractRecruitEntity> byId) {
        long now = level.m_46467_();

        Iterator<Map.Entry<UUID, Long>> it = breaks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            AbstractRecruitEntity r = byId.get(e.getKey());
            // A recruit that left the garrison simply drops out of the break map.
            if (r == null) { it.remove(); continue; }
            boolean timeout = now - e.getValue() > BREAK_TIMEOUT;
            boolean fed = !r.needsToGetFood() && !r.upkeepInProgress && r.getHunger() >= BREAK_DONE_HUNGER;
            boolean healed = r.m_21223_() >= r.m_21233_() * 0.9f;
            // A break ends only on timeout or when the recruit is both fed (hunger ≥ 70, no
            // pending food or upkeep) and at 90% of max health or more.
            if (!timeout && !(fed && healed)) continue;
            r.forcedUpkeep = false;
            // A timed-out unfed recruit, or one still out of ammo, gets BREAK_RETRY_DELAY before
            // it can be sent again, which stops endless break loops at an empty upkeep.
            if (!fed || GovernorSiege.outOfAmmo(r)) {
                breakCooldown.put(e.getKey(), now + BREAK_RETRY_DELAY);
            }
            it.remove();
        }
        breakCooldown.values().removeIf(until -> until <= now);

        List<GovernorPost> upkeeps = data.getPosts(GovernorPost.Type.UPKEEP);
        if (upkeeps.isEmpty()) return;

        int guardPosts = 0;
        for (GovernorPost p : data.getPosts()) if (p.getType().isGuardPost()) guardPosts++;
        // 7 guard posts allow 2 breaks at once; 2 posts still allow 1 thanks to the max.
        int cap = Math.max(1, guardPosts / 3);

        // The cap is checked before each post, so breaks started earlier in this loop count too.
        // Only assigned posts matter, which after cleanup are guard posts.
        for (GovernorPost post : data.getPosts()) {
            if (breaks.size() >= cap) break;
            UUID id = post.getAssigned();
            if (id == null || breaks.containsKey(id) || breakCooldown.containsKey(id)) continue;
            AbstractRecruitEntity r = byId.get(id);
            if (r == null || !needsBreak(r)) continue;
            boolean desperate = r.getHunger() < 10f || GovernorSiege.outOfAmmo(r);
            // During an alarm only desperate recruits leave their post: hunger under 10 or out of
            // ammo.
            if (siege.isAlarm() && !desperate) continue;
            GovernorPost upkeep = data.getNearest(GovernorPost.Type.UPKEEP, post.getStandPos());
            if (upkeep == null) continue;
            // Clearing the assignment before the break lets distribute fill the post from free
            // recruits in this same interval. The break entry then keeps the recruit out of the
            // free pool.
            post.setAssigned(null);
            breaks.put(id, now);
            GovernorGarrison.setUpkeep(r, upkeep);
            r.setUpkeepTimer(0);
            r.forcedUpkeep = true;
            holdNear(r, Vec3.m_82539_(upkeep.getPos()));
        }
    }

    /**
     * Out of ammo always needs a break. A recruit with a non-null m_5448_ or food in inventory
     * never does. Otherwise hunger under 50, or any lost health with hunger under 70, triggers
     * one.
     */
    private static boolean needsBreak(AbstractRecruitEntity r) {
        if (GovernorSiege.outOfAmmo(r)) return true;
        if (r.m_5448_() != null || r.hasFoodInInv()) return false;
        return r.getHunger() < 50f || (r.m_21223_() < r.m_21233_() && r.getHunger() < BREAK_DONE_HUNGER);
    }

    /**
     * Places every garrison recruit. Assigned posts and patrols come first, then siege orders for
     * the free ones, then reserve or gathering spots for the rest.
     */
    private void distribute(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                           List<AbstractRecruitEntity> garrison,
                           Map<UUID, AbstractRecruitEntity> byId) {
        // Busy means holding a post, patrolling or on a break; everyone else is free for this
        // pass.
        Set<UUID> busy = new HashSet<>();
        for (GovernorPost p : data.getPosts()) {
            if (p.getAssigned() != null) busy.add(p.getAssigned());
        }
        for (ClaimGovernorData.Patrol pa : data.patrols) {
            busy.addAll(pa.members);
        }
        busy.addAll(breaks.keySet());

        List<AbstractRecruitEntity> free = new ArrayList<>();
        for (AbstractRecruitEntity r : garrison) {
            if (!busy.contains(r.m_20148_())) free.add(r);
        }

        // Greedy fill: each open post takes the nearest free recruit that fits its type, and that
        // recruit leaves the free list. Post order therefore decides who gets the closest units.
        for (GovernorPost p : data.getPosts()) {
            if (!p.isFree()) continue;
            Vec3 pos = p.getStandPos();
            AbstractRecruitEntity best = null;
            double bestDist = Double.MAX_VALUE;
            for (AbstractRecruitEntity r : free) {
                if (!fits(r, p.getType())) continue;
                double d = r.m_20182_().m_82557_(pos);
                if (d < bestDist) {
                    bestDist = d;
                    best = r;
                }
            }
            if (best != null) {
                p.setAssigned(best.m_20148_());
                free.remove(best);
            }
        }

        // Posts use a 0.1 tolerance so guards stand exactly on the spot; patrol members get 0.5
        // around their ring offset.
        for (GovernorPost p : data.getPosts()) {
            if (p.getAssigned() == null) continue;
            AbstractRecruitEntity r = byId.get(p.getAssigned());
            if (r != null) holdAt(r, p.getStandPos(), 0.1);
        }

        for (ClaimGovernorData.Patrol pa : data.patrols) {
            BlockPos current = pa.getCurrentPoint();
            if (current == null) continue;
            Vec3 target = Vec3.m_82539_(current);
            for (int i = 0; i < pa.members.size(); i++) {
                AbstractRecruitEntity r = byId.get(pa.members.get(i));
                if (r != null) holdAt(r, target.m_82549_(patrolOffset(i, pa.members.size())), 0.5);
            }
        }

        // Siege handling may order some free recruits; the returned ids are skipped below so
        // reserve placement does not overwrite those orders.
        Set<UUID> assigned = siege.command(level, claim, data, garrison, free);

        List<GovernorPost> reserve = data.getPosts(GovernorPost.Type.RESERVE);
        Vec3 gatherPos = getGovernorPost(level, data);
        for (AbstractRecruitEntity r : free) {
            if (assigned.contains(r.m_20148_())) continue;
            Vec3 hold;
            // Free recruits gather around their nearest reserve post, or around the governor's own
            // post when the claim has no reserve posts.
            if (reserve.isEmpty()) {
                hold = gatherPos;
            } else {
                GovernorPost spot = data.getNearest(GovernorPost.Type.RESERVE, r.m_20182_());
                hold = spot != null ? spot.getStandPos() : gatherPos;
            }
            holdNear(r, hold);
        }

        // Saved for startPatrol, which runs later in the same interval and may take squad members
        // from it.
        lastFree.clear();
        lastFree.addAll(free);
    }

    /**
     * Re-issues the hold only when the recruit is not already holding (follow state 3) within
     * tolerance of the target. Comparing against tolerance squared avoids resetting hold orders,
     * and the movement they start, on every interval.
     */
    private static void holdAt(AbstractRecruitEntity r, Vec3 target, double tolerance) {
        Vec3 hold = r.getHoldPos();
        if (r.getFollowState() == 3 && hold != null && hold.m_82557_(target) <= tolerance * tolerance) return;
        r.setHoldPos(target);
        r.setFollowState(3);
    }

    /**
     * Scatters recruits around a center in a pattern fixed per UUID, so a group does not stack on
     * one block. The angle comes from the low 16 hash bits and the radius is 1.5 plus 0 to 3 steps
     * of 0.6 (1.5 to 3.3). Bits 0x4000 and 2 give about a quarter turn at radius 2.7.
     */
    private static void holdNear(AbstractRecruitEntity r, Vec3 center) {
        Vec3 hold = r.getHoldPos();
        // A recruit already holding within 4 blocks of the center (squared 16) is left alone.
        if (r.getFollowState() == 3 && hold != null && hold.m_82557_(center) <= 16.0) return;
        int h = r.m_20148_().hashCode();
        double angle = ((h & 0xFFFF) / 65535.0) * Math.PI * 2.0;
        double radius = 1.5 + ((h >>> 16) & 0x3) * 0.6;
        Vec3 target = center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
        r.setHoldPos(target);
        r.setFollowState(3);
    }

    /**
     * Spreads members evenly on a ring of radius 1.2; four members sit at 0°, 90°, 180° and 270°,
     * and a single member stands on the point.
     */
    private static Vec3 patrolOffset(int index, int count) {
        if (count <= 1) return Vec3.f_82478_;
        double angle = Math.PI * 2.0 * index / count;
        return new Vec3(Math.cos(angle) * 1.2, 0.0, Math.sin(angle) * 1.2);
    }

    /**
     * Forms at most one new patrol per call from free, living recruits without a current m_5448_.
     * The route visits every PATROL post in greedy nearest-next order starting from the first
     * member's position.
     */
    private void startPatrol(ServerLevel level, ClaimGovernorData data) {
        List<GovernorPost> points = data.getPosts(GovernorPost.Type.PATROL);
        if (points.isEmpty()) return;
        int maxPatrols = RecruitsServerConfig.GovernorMaxPatrols.get();
        if (data.patrols.size() >= maxPatrols) return;

        List<AbstractRecruitEntity> pool = new ArrayList<>(lastFree);
        pool.removeIf(r -> !r.m_6084_() || r.m_5448_() != null || r instanceof GovernorEntity);
        // At least two candidates are needed, and at least 2 still in the pool after filtering.
        if (pool.size() < 2) return;

        // Seeded by game time XOR entity value, so the squad pick is repeatable for the same tick
        // and governor.
        Random rand = new Random(level.m_46467_() ^ governor.m_19879_());
        // Squad size is 2 or 3, capped at half the pool, never below 1: a pool of 3 gives 1, a
        // pool of 5 gives 2, a pool of 6 or more gives 2 or 3.
        int squad = Math.max(1, Math.min(2 + rand.nextInt(2), pool.size() / 2));
        Collections.shuffle(pool, rand);
        List<AbstractRecruitEntity> members = new ArrayList<>(pool.subList(0, squad));

        List<UUID> route = new ArrayList<>();
        List<BlockPos> routePos = new ArrayList<>();
        List<GovernorPost> remaining = new ArrayList<>(points);
        Vec3 cursor = members.get(0).m_20182_();
        while (!remaining.isEmpty()) {
            GovernorPost next = null;
            double best = Double.MAX_VALUE;
            for (GovernorPost p : remaining) {
                double d = p.getStandPos().m_82557_(cursor);
                if (d < best) {
                    best = d;
                    next = p;
                }
            }
            // next is non-null here because remaining is non-empty and every distance is below
            // Double.MAX_VALUE.
            remaining.remove(next);
            route.add(next.getId());
            routePos.add(next.getPos());
            cursor = next.getStandPos();
        }

        ClaimGovernorData.Patrol patrol = new ClaimGovernorData.Patrol(route, routePos);
        Vec3 first = Vec3.m_82539_(routePos.get(0));
        for (int i = 0; i < members.size(); i++) {
            AbstractRecruitEntity r = members.get(i);
            patrol.members.add(r.m_20148_());
            holdAt(r, first.m_82549_(patrolOffset(i, members.size())), 0.5);
            // Removed from lastFree so a second startPatrol before the next distribute cannot
            // reuse them.
            lastFree.remove(r);
        }
        data.patrols.add(patrol);
    }

    private void keepGovernorAtPost(ServerLevel level, ClaimGovernorData data) {
        // The governor is left alone while walking a task or while the siege logic has moved him
        // elsewhere.
        if (task != null || siege.isGovernorDisplaced()) return;
        holdAt(governor, visitTarget != null ? visitTarget : getGovernorPost(level, data), 0.1);
    }

    /** World point the governor should stand at instead of his post while idle. */
    public void setVisitTarget(@Nullable Vec3 target) {
        // With a task running, the target only takes effect afterwards through keepGovernorAtPost.
        this.visitTarget = target;
        if (task == null && target != null) holdAt(governor, target, 0.1);
    }

    @Nullable
    public Vec3 getVisitTarget() {
        return visitTarget;
    }

    /**
     * Returns the treasury stand spot when one is cached for the current treasury. Otherwise it
     * falls back to the home position, which is set to the governor's current block when missing.
     */
    private Vec3 getGovernorPost(ServerLevel level, ClaimGovernorData data) {
        BlockPos treasury = data.getTreasuryPos();
        if (treasury != null) {
            // Recomputed when nothing is cached, when the treasury moved, or every 30th interval
            // so block changes around the chest are noticed. Only done when m_46749_ holds for the
            // treasury.
            if (postStand == null || !treasury.equals(postTreasury) || intervalCounter % 30 == 0) {
                if (level.m_46749_(treasury)) {
                    postStand = findStandPos(level, treasury);
                    postTreasury = treasury;
                }
            }
            if (postStand != null && treasury.equals(postTreasury)) return postStand;
        }
        if (governor.getHomePos() == null) governor.setHomePos(governor.m_20183_());
        return Vec3.m_82539_(governor.getHomePos());
    }

    /**
     * A standable spot next to a container: tries the container's own facing first, then the other
     * horizontal sides, each at the same height, one block below and one above; falls back to the
     * block on top of the container.
     */
    public static Vec3 findStandPos(Level level, BlockPos container) {
        List<Direction> dirs = new ArrayList<>();
        BlockState state = level.m_8055_(container);
        // A container with a horizontal facing property is approached from its front first; the
        // other horizontal sides follow in Direction.Plane order.
        if (state.m_61138_(BlockStateProperties.f_61374_)) dirs.add(state.m_61143_(BlockStateProperties.f_61374_));
        for (Direction d : Direction.Plane.HORIZONTAL) if (!dirs.contains(d)) dirs.add(d);

        for (Direction dir : dirs) {
            BlockPos side = container.m_121945_(dir);
            // Same height is preferred, then one block lower, then one higher; the first spot
            // passing canStandAt wins.
            for (int dy : new int[]{0, -1, 1}) {
                BlockPos feet = side.m_7918_(0, dy, 0);
                if (canStandAt(level, feet)) return Vec3.m_82539_(feet);
            }
        }
        return Vec3.m_82539_(container.m_7494_());
    }

    /**
     * Feet and head blocks must pass the shape test (m_60812_ then m_83281_) and the check at the
     * feet must pass. The block below must fail the same shape test, so it gives footing.
     */
    private static boolean canStandAt(Level level, BlockPos feet) {
        BlockPos below = feet.m_7495_();
        return level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                && level.m_8055_(feet.m_7494_()).m_60812_(level, feet.m_7494_()).m_83281_()
                && level.m_6425_(feet).m_76178_()
                && !level.m_8055_(below).m_60812_(level, below).m_83281_();
    }

    /**
     * Sets every garrison siege engineer's target priority from the enemies around the claim.
     * Enemies are living entities within the claim box grown by 16 whose team relation to the
     * owner faction is ENEMY.
     */
    private void setSiegeEngineerPriority(ServerLevel level, RecruitsClaim claim, List<AbstractRecruitEntity> garrison) {
        List<SiegeEngineerEntity> engineers = new ArrayList<>();
        for (AbstractRecruitEntity r : garrison) {
            if (r instanceof SiegeEngineerEntity engineer) engineers.add(engineer);
        }
        if (engineers.isEmpty() || FactionEvents.recruitsDiplomacyManager == null) return;

        String factionId = claim.getOwnerFactionStringID();
        AABB envelope = GovernorManager.getClaimBox(level, claim, 16.0);
        // Entities with no team (m_5647_ null) never count as enemies.
        List<LivingEntity> attackers = level.m_6443_(LivingEntity.class, envelope, e -> {
            if (!e.m_6084_() || e.m_5647_() == null) return false;
            return FactionEvents.recruitsDiplomacyManager.getRelation(factionId, e.m_5647_().m_5758_())
                    == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
        });

        int siegeCount = 0;
        int cavalry = 0;
        int infantry = 0;
        // Each enemy is classed by what it rides: a siege weapon, any AbstractHorse, or nothing
        // else (infantry).
        for (LivingEntity e : attackers) {
            Entity vehicle = e.m_20202_();
            if (vehicle != null && SiegeWeapon.isSiegeWeapon(vehicle)) siegeCount++;
            else if (vehicle instanceof AbstractHorse) cavalry++;
            else infantry++;
        }

        // Any siege weapon wins. Otherwise cavalry must outnumber infantry: 3 riders vs 2 foot
        // picks CAVALRY, 2 vs 2 picks INFANTRY. With no enemies the engineers keep their current
        // priority.
        IHasTargetPriority.TargetPriority priority = null;
        if (siegeCount > 0) priority = IHasTargetPriority.TargetPriority.SIEGE_WEAPONS;
        else if (cavalry > infantry) priority = IHasTargetPriority.TargetPriority.CAVALRY;
        else if (infantry > 0) priority = IHasTargetPriority.TargetPriority.INFANTRY;
        if (priority == null) return;

        for (SiegeEngineerEntity engineer : engineers) {
            // Only changed when different, so the setter is not called on every interval.
            if (engineer.getTargetPriority() != priority.getIndex()) {
                engineer.setTargetPriority(priority);
            }
        }
    }

    /**
     * Points the governor, module units and garrison at upkeep spots, then flags recruits whose
     * loadout should change for a trip to their upkeep container. Runs on slow ticks only.
     */
    private void manageUpkeepAndLoadout(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, List<AbstractRecruitEntity> garrison) {
        BlockPos safe = data.getTreasuryPos();
        if (safe != null) {
            // With a treasury the governor's upkeep is the treasury block, replacing any upkeep
            // entity; without one he uses the upkeep post nearest to him.
            if (!safe.equals(governor.getUpkeepPos()) || governor.getUpkeepUUID() != null) {
                governor.setUpkeepPos(safe);
                governor.clearUpkeepEntity();
            }
        } else {
            GovernorPost near = data.getNearest(GovernorPost.Type.UPKEEP, governor.m_20182_());
            if (near != null) GovernorGarrison.setUpkeep(governor, near);
        }

        List<GovernorPost> upkeeps = data.getPosts(GovernorPost.Type.UPKEEP);
        if (upkeeps.isEmpty()) return;

        for (AbstractRecruitEntity unit : GovernorManager.findModuleUnits(level, claim, governor.getOwnerUUID())) {
            GovernorPost near = data.getNearest(GovernorPost.Type.UPKEEP, unit.m_20182_());
            if (near != null) GovernorGarrison.setUpkeep(unit, near);
        }

        long now = level.m_46467_();
        Map<UUID, Container> containerCache = new HashMap<>();

        for (AbstractRecruitEntity r : garrison) {
            // Upkeep is chosen near the hold position rather than the current position, so a guard
            // walking back still uses the upkeep closest to its post.
            Vec3 anchor = r.getHoldPos() != null ? r.getHoldPos() : r.m_20182_();
            GovernorPost upkeep = data.getNearest(GovernorPost.Type.UPKEEP, anchor);
            if (upkeep == null) continue;
            GovernorGarrison.setUpkeep(r, upkeep);

            // No loadout trips during alarms, while the recruit has a non-null m_5448_, or when a
            // trip or break is already forced.
            if (siege.isAlarm() || r.m_5448_() != null || r.forcedUpkeep) continue;
            Long last = lastLoadoutCall.get(r.m_20148_());
            if (last != null && now - last < LOADOUT_COOLDOWN) continue;
            // Containers are looked up once per upkeep post per call, since many recruits share a
            // post.
            Container container = containerCache.computeIfAbsent(upkeep.getId(), id -> GovernorGarrison.getPostContainer(level, upkeep));
            if (container != null && GovernorGarrison.wantsLoadoutChange(r, data, container)) {
                r.forcedUpkeep = true;
                lastLoadoutCall.put(r.m_20148_(), now);
            }
        }
        // Entries older than 2400 are dropped; that is past the 600 cooldown, so no entry still
        // needed for throttling is lost.
        lastLoadoutCall.keySet().removeIf(id -> now - lastLoadoutCall.get(id) > PATROL_TIMEOUT);
    }

    @Nullable
    public Vec3 getTaskTarget() {
        // Local copy so a concurrent change of task does not flip between the checks below.
        Task t = task;
        if (t == null) return null;
        // Entity targets follow the entity's current position; a vanished entity yields null.
        if (t.entity != null && governor.m_20193_() instanceof ServerLevel level) {
            Entity e = level.m_8791_(t.entity);
            return e == null ? null : e.m_20182_();
        }
        if (t.pos == null) return null;
        // Treasury errands aim at the cached stand spot beside the chest, if it belongs to the
        // same treasury, instead of the chest block itself.
        if ((t.type == TaskType.WITHDRAW || t.type == TaskType.DEPOSIT)
                && postStand != null && t.pos.equals(postTreasury)) {
            return postStand;
        }
        return Vec3.m_82512_(t.pos);
    }

    /**
     * Performs the current task once the governor has reached its target. If ruling ended or the
     * claim is gone, the task is dropped. A WITHDRAW passes on to its chained HIRE; every other
     * type ends with no task.
     */
    public void onTaskTargetReached() {
        if (task == null || !(governor.m_20193_() instanceof ServerLevel level)) return;
        GovernorManager manager = GovernorManager.get();
        RecruitsClaim claim = GovernorManager.getClaim(governor.getGovernedClaim());
        if (manager == null || claim == null || !governor.isRuling()) {
            abortTask();
            return;
        }
        ClaimGovernorData data = manager.getOrCreate(claim.getUUID());
        Task t = task;
        long day = level.m_46468_() / 24000L;

        switch (t.type) {
            case WITHDRAW -> {
                Container container = GovernorGarrison.getContainer(level, data.getTreasuryPos());
                if (container == null) { abortTask(); return; }
                // A withdrawal is all or nothing: with cost 30 and only 20 coins, the 20 removed
                // are put back and the task aborts, so the purse never holds a partial hire
                // budget.
                int taken = GovernorGarrison.removeCurrency(container, t.cost);
                if (taken < t.cost) {
                    GovernorGarrison.addCurrency(container, taken);
                    data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
                    abortTask();
                    return;
                }
                data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
                // The withdrawn coins move into the purse and count as spent today. The HIRE step
                // later pays from the purse and refunds the budget on failure.
                governor.setPurse(governor.getPurse() + t.cost);
                data.addSpent(day, t.cost);
                task = t.next;
            }
            case HIRE -> {
                // Module requests go through hireForModule, quota hires through hire. A failed
                // hire gives the day's budget back, but the coins stay in the purse until planTask
                // sends the governor to DEPOSIT them.
                boolean hired = t.request != null ? hireForModule(level, claim, data, t) : hire(level, claim, data, t);
                if (!hired) {
                    data.addSpent(day, -t.cost);
                }
                task = null;
            }
            case COLLECT_TAX -> {
                collectTaxes(level, claim, data, day);
                task = null;
            }
            case QUEST -> {
                handleQuest(level, claim, t);
                task = null;
            }
            case DEPOSIT -> {
                Container container = GovernorGarrison.getContainer(level, data.getTreasuryPos());
                if (container != null) {
                    // addCurrency returns what did not fit, which stays in the purse. Carried
                    // stacks are inserted one by one; a partly inserted stack keeps the count of
                    // its remainder. Without a container nothing moves and the next planTask tries
                    // the deposit again.
                    int left = GovernorGarrison.addCurrency(container, governor.getPurse());
                    governor.setPurse(left);
                    Iterator<ItemStack> carried = governor.getCarried().iterator();
                    while (carried.hasNext()) {
                        ItemStack stack = carried.next();
                        ItemStack rest = GovernorGarrison.insert(container, stack);
                        if (rest.m_41619_()) carried.remove();
                        else stack.m_41764_(rest.m_41613_());
                    }
                    container.m_6596_();
                    data.lastKnownTreasury = GovernorGarrison.countCurrency(container);
                }
                task = null;
            }
        }
    }

    /**
     * Only forgets the task; coins already in the purse or goods already carried stay with the
     * governor and are returned by a later DEPOSIT.
     */
    private void abortTask() {
        task = null;
    }
    private void onAlarmStarted(Map<UUID, AbstractRecruitEntity> byId) {
        // A deposit in progress is kept through an alarm; any other errand is dropped.
        if (task != null && task.type != TaskType.DEPOSIT) abortTask();

        // Breaks end at alarm start except for desperate recruits (hunger under 10 or out of
        // ammo). The rest lose forcedUpkeep and become free for siege duty.
        Iterator<Map.Entry<UUID, Long>> it = breaks.entrySet().iterator();
        while (it.hasNext()) {
            AbstractRecruitEntity r = byId.get(it.next().getKey());
            if (r == null || r.getHunger() < 10f || GovernorSiege.outOfAmmo(r)) continue;
            r.forcedUpkeep = false;
            it.remove();
        }
    }

    /**
     * Clears transient controller state, including queued module hires and break tracking. The
     * siege is stopped with a null level.
     */
    public void reset() {
        task = null;
        siege.stop(null);
        moduleHires.clear();
        breaks.clear();
        breakCooldown.clear();
        wasRuling = false;
        postTreasury = null;
        postStand = null;
        lastFree.clear();
    }

    public boolean hasTask() {
        return task != null;
    }

    public boolean isTravelling() {
        return travelling;
    }

    /**
     * Returns false and keeps a home position inside the claim when the governor is already in it.
     * Otherwise it walks toward the nearest claimed chunk in steps of at most 48 blocks and
     * returns true, which makes runInterval skip all other work.
     */
    private boolean travelToClaim(ServerLevel level, RecruitsClaim claim) {
        if (GovernorManager.isInClaim(claim, governor.m_20183_())) {
            travelling = false;
            if (governor.getHomePos() == null || !GovernorManager.isInClaim(claim, governor.getHomePos())) {
                governor.setHomePos(governor.m_20183_());
            }
            return false;
        }

        travelling = true;
        // Leaving the claim cancels any errand, since task targets lie inside it.
        abortTask();

        ChunkPos nearest = null;
        double best = Double.MAX_VALUE;
        // Nearest chunk is found from the horizontal squared difference between the chunk's
        // m_151390_/m_151393_ values and the governor's position.
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            double dx = chunk.m_151390_() - governor.m_20185_();
            double dz = chunk.m_151393_() - governor.m_20189_();
            double dist = dx * dx + dz * dz;
            if (dist < best) {
                best = dist;
                nearest = chunk;
            }
        }
        // A claim with no chunks leaves the governor in travel mode with no destination.
        if (nearest == null) return true;

        Vec3 pos = governor.m_20182_();
        Vec3 goal = new Vec3(nearest.m_151390_() + 0.5, pos.f_82480_, nearest.m_151393_() + 0.5);
        Vec3 step = goal;
        // Long trips use an intermediate point: at 200 blocks away the hold target is 48 blocks
        // along the straight line toward the chunk.
        if (pos.m_82554_(goal) > 48.0) {
            step = pos.m_82549_(goal.m_82546_(pos).m_82541_().m_82490_(48.0));
        }
        BlockPos col = BlockPos.m_274446_(step);
        double y = pos.f_82480_;
        // The heightmap gives the ground height when the step column passes m_46749_; otherwise
        // the current height is used. The loose 4.0 tolerance keeps the hold from being reissued
        // for small moves.
        if (level.m_46749_(col)) {
            y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.m_123341_(), col.m_123343_());
        }
        holdAt(governor, new Vec3(step.f_82479_, y, step.f_82481_), 4.0);
        return true;
    }

    /**
     * Chooses the next errand in fixed priority. With a working treasury, no alarm and an open
     * meeting come quest turn-in, then taxes, then accepting a quest. Next, depositing anything
     * carried, then module hires, then quota recruiting.
     */
    private void planTask(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                          List<AbstractRecruitEntity> garrison) {
        BlockPos treasury = data.getTreasuryPos();
        boolean treasuryOk = treasury != null && !data.treasuryMissing;
        long dayTime = level.m_46468_();
        long day = dayTime / 24000L;
        // Day and time of day both come from day time: 33000 gives day 1, time 9000, which falls
        // in the meeting window.
        long time = dayTime % 24000L;

        if (treasuryOk && !siege.isAlarm() && isMeeting(time, claim)) {
            if (planQuestTurnIn(level, claim, data)) return;
            if (planTaxes(level, claim, data, day, time)) return;
            if (planQuestAccept(level, claim, data, day)) return;
        }

        // Coins or goods on hand must go back first. Without a usable treasury the method returns
        // with no task, so no hiring happens while carrying.
        if (governor.getPurse() > 0 || governor.hasCarried()) {
            if (treasuryOk) task = new Task(TaskType.DEPOSIT, treasury, null, null, 0, false);
            return;
        }

        if (treasuryOk && !siege.isAlarm() && planModuleHire(level, claim, data, day)) return;
        if (treasuryOk) {
            planRecruiting(level, claim, data, garrison, day);
        } else {
            // Without a treasury, module and quota hiring are both skipped and the status shows
            // why.
            data.setRecruitStatus("no_treasury", "");
        }
    }

    /**
     * Plans at most one tax trip per day, to the village center nearest the governor. After time
     * 11000 it plans one only on a day term.
     */
    private boolean planTaxes(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, long day, long time) {
        if (data.getTaxLevel() <= 0 || data.getLastTaxDay() == day) return false;
        if (time > 11000L && !GovernorDayLoader.isDayTerm(claim.getUUID())) return false;

        List<RecruitsVillage> villages = GovernorManager.getVillages(claim);
        if (villages.isEmpty()) return false;

        BlockPos bell = null;
        double best = Double.MAX_VALUE;
        for (RecruitsVillage village : villages) {
            double dist = village.getCenter().m_123331_(governor.m_20183_());
            if (dist < best) {
                best = dist;
                bell = village.getCenter();
            }
        }

        // lastTaxDay is set when planning, so a tax trip that aborts is not retried the same day.
        data.setLastTaxDay(day);
        data.setTaxToday(0);
        task = new Task(TaskType.COLLECT_TAX, bell, null, null, 0, false);
        return true;
    }

    /**
     * Tax is (inhabitants / 10) × tax level × config rate, with integer division: 47 inhabitants,
     * level 2, rate 3 gives 4 × 2 × 3 = 24. The coins go into the purse, and a later DEPOSIT
     * brings them to the treasury.
     */
    private void collectTaxes(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, long day) {
        int level2 = data.getTaxLevel();
        int inhabitants = GovernorManager.getInhabitants(level, claim);
        int tax = (inhabitants / 10) * level2 * RecruitsServerConfig.GovernorTaxPer10Inhabitants.get();

        data.setLastTaxDay(day);
        data.setTaxToday(tax);
        governor.setPurse(governor.getPurse() + tax);
        governor.addGovernorXp(XP_TAX);

        // Tax levels 1 to 3 map to the configured reputation penalties; any other level costs
        // nothing.
        int penalty = switch (level2) {
            case 1 -> RecruitsServerConfig.GovernorTaxReputationPenaltyLow.get();
            case 2 -> RecruitsServerConfig.GovernorTaxReputationPenaltyMedium.get();
            case 3 -> RecruitsServerConfig.GovernorTaxReputationPenaltyHigh.get();
            default -> 0;
        };
        UUID owner = governor.getOwnerUUID();
        // Without an owner the tax is still collected, but there is no penalty and no TaxCollected
        // event.
        if (owner == null) return;

        RecruitsVillageManager vm = VillageEvents.villageManager;
        if (penalty > 0 && vm != null) {
            RecruitsVillageManager.Actor actor = new RecruitsVillageManager.Actor(
                    owner, RecruitsVillageManager.getFactionOf(level.m_7654_(), owner));
            // The penalty is subtracted from the owner's reputation in every village of the claim.
            for (RecruitsVillage village : GovernorManager.getVillages(claim)) {
                vm.addReputation(village, actor, -penalty);
            }
        }

        MinecraftForge.EVENT_BUS.post(new GovernorEvent.TaxCollected(
                governor, claim, level, owner, level2, tax, inhabitants, penalty));
    }

    /**
     * Picks the first completed, unexpired quest of the owner that a governor may do and that
     * belongs to a village of this claim. It targets the noble recorded on the quest, or else the
     * nearest loaded noble of that village.
     */
    private boolean planQuestTurnIn(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data) {
        RecruitsVillageManager vm = VillageEvents.villageManager;
        UUID owner = governor.getOwnerUUID();
        if (data.getQuestMode() <= 0 || vm == null || owner == null) return false;

        for (NobleQuestProgress progress : vm.getActiveQuests(owner)) {
            if (!progress.completed || progress.isExpired(level.m_46467_())) continue;
            if (!RecruitsVillageManager.canGovernorDo(progress.quest.type)) continue;
            RecruitsVillage village = findClaimVillage(claim, progress.villageId);
            if (village == null) continue;

            VillagerNobleEntity noble = progress.nobleId != null
                    ? findLoadedNoble(level, vm, village, progress.nobleId)
                    : findNearestNoble(level, vm, village);
            if (noble == null) continue;

            Task t = new Task(TaskType.QUEST, null, noble.m_20148_(), null, 0, false);
            t.village = village.getId();
            t.quest = progress.quest.id;
            task = t;
            return true;
        }
        return false;
    }

    /**
     * Accepts at most one new noble quest per day, and only when the owner has no unexpired quest
     * in any village of this claim. Among loaded nobles it takes the highest-scoring offer the
     * governor can fulfil, scored from the spare treasury stock and the garrison.
     */
    private boolean planQuestAccept(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, long day) {
        RecruitsVillageManager vm = VillageEvents.villageManager;
        UUID owner = governor.getOwnerUUID();
        if (data.getQuestMode() <= 0 || vm == null || owner == null
                || !RecruitsVillageManager.isQuestsEnabled()) return false;
        if (data.getLastQuestDay() == day) return false;

        List<RecruitsVillage> villages = GovernorManager.getVillages(claim);
        for (NobleQuestProgress progress : vm.getActiveQuests(owner)) {
            if (progress.isExpired(level.m_46467_())) continue;
            for (RecruitsVillage village : villages) {
                if (village.getId().equals(progress.villageId)) return false;
            }
        }

        String faction = RecruitsVillageManager.getFactionOf(level.m_7654_(), owner);
        Container treasury = GovernorGarrison.getContainer(level, data.getTreasuryPos());
        List<AbstractRecruitEntity> garrison = GovernorManager.findGarrison(level, claim, owner);
        QuestBudget spare = new QuestBudget(level, claim, data, treasury, garrison, owner, day);

        for (RecruitsVillage village : villages) {
            int reputation = vm.getEffectiveReputation(village, owner, faction);
            if (!data.wantsQuest(reputation)) continue;
            if (RecruitsVillageManager.isReputationEnabled()
                    && NobleReputation.getTier(reputation) == NobleReputation.Tier.HOSTILE) continue;
            for (VillagerNobleEntity noble : vm.getLoadedNobles(level, village)) {
                NobleQuest chosen = null;
                int best = 0;
                for (NobleQuest option : vm.getOffers(level, village, noble.m_20148_())) {
                    if (option.takenBy.contains(owner)) continue;
                    if (!RecruitsVillageManager.canGovernorDo(option.type)) continue;
                    // Only scores above 0 count, so an offer that rankForGovernor rates 0 is never
                    // chosen, and the first best score wins ties.
                    int score = rankForGovernor(level, village, option, spare, garrison);
                    if (score > best) {
                        best = score;
                        chosen = option;
                    }
                }
                if (chosen == null) continue;

                // Delivery goods and tribute coins leave the treasury at planning time. Goods go
                // into the governor's carried list; tribute coins go into his purse and are
                // counted as spent for the day.
                if (chosen.type == NobleQuest.Type.DELIVERY) {
                    takeItems(treasury, chosen, spare.allowance);
                }
                if (chosen.type == NobleQuest.Type.TRIBUTE) {
                    takeCoins(treasury, chosen.count);
                    governor.setPurse(governor.getPurse() + chosen.count);
                    data.addSpent(day, chosen.count);
                }
                // lastQuestDay is set only once a quest is chosen, so a day with no suitable offer
                // allows another try at the next meeting interval.
                data.setLastQuestDay(day);
                Task t = new Task(TaskType.QUEST, null, noble.m_20148_(), null, 0, false);
                t.village = village.getId();
                t.offer = chosen.id;
                task = t;
                return true;
            }
        }
        return false;
    }

    /**
     * Higher is preferred: delivery 6, tribute 5, raid defense 4, war hunt 3, guard 2, raider or
     * monster hunt 1. Zero means it cannot be done now. A guard quest needs at least
     * guardRecruits(q) garrison members already in the village's range.
     */
    private static int rankForGovernor(ServerLevel level, RecruitsVillage village, NobleQuest q,
                                       QuestBudget spare, List<AbstractRecruitEntity> garrison) {
        return switch (q.type) {
            case RAIDER_HUNT, MONSTER_HUNT -> garrison.isEmpty() ? 0 : 1;
            case GUARD -> {
                int need = NobleQuestRegistry.guardRecruits(q);
                int there = 0;
                for (AbstractRecruitEntity r : garrison) {
                    if (village.isInRange(level.m_46472_(), r.m_20183_())) there++;
                }
                yield there >= need ? 2 : 0;
            }
            case WAR_HUNT -> garrison.isEmpty() ? 0 : 3;
            case RAID_DEFENSE -> garrison.isEmpty() ? 0 : 4;
            case TRIBUTE -> spare.coins >= q.count ? 5 : 0;
            case DELIVERY -> spare.items(q) >= q.count ? 6 : 0;
            default -> 0;
        };
    }

    /**
     * Works out what the treasury can spare for quests. Item allowance is stock minus module
     * reservations, a full hold on loadout items, and a food reserve. coins is what the day's
     * budget can spare after keeping one day's budget in the chest.
     */
    private static final class QuestBudget {
        private static final int FOOD_PER_RECRUIT = 8;

        final Map<Item, Integer> allowance = new HashMap<>();
        final int coins;

        QuestBudget(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                    @Nullable Container treasury, List<AbstractRecruitEntity> garrison, UUID owner, long day) {
            if (treasury == null) {
                this.coins = 0;
                return;
            }
            Map<Item, Integer> stock = new HashMap<>();
            for (int i = 0; i < treasury.m_6643_(); i++) {
                ItemStack s = treasury.m_8020_(i);
                if (!s.m_41619_()) stock.merge(s.m_41720_(), s.m_41613_(), Integer::sum);
            }

            Map<ResourceLocation, Integer> reserved = new HashMap<>();
            ServerLevel overworld = level.m_7654_().m_129783_();
            for (IGovernorModule module : GovernorModules.getAll()) {
                GovernorContext ctx = GovernorAccess.forClaim(overworld, claim.getUUID(), module.id());
                // The loop stops at the first module without a context, so later modules add no
                // reservations. A module that throws is skipped.
                if (ctx == null) break;
                try {
                    module.collectReservedItems(ctx, reserved);
                } catch (Exception ignored) {
                }
            }

            Map<Item, Integer> keep = new HashMap<>();
            reserved.forEach((id, count) -> {
                Item item = ForgeRegistries.ITEMS.getValue(id);
                if (item != null && item != Items.f_41852_) keep.merge(item, count, Integer::sum);
            });
            for (GovernorUnitType type : GovernorUnitType.values()) {
                for (int slot = 0; slot < 6; slot++) {
                    Item item = GovernorGarrison.getItem(data.getLoadout(type, slot));
                    // Any item used in a loadout slot is kept entirely (Integer.MAX_VALUE), so it
                    // never appears in the allowance.
                    if (item != null && item != Items.f_41852_) keep.put(item, Integer.MAX_VALUE);
                }
            }
            int foodReserve = garrison.size() * FOOD_PER_RECRUIT;
            Item currency = GovernorGarrison.getCurrency();
            stock.forEach((item, count) -> {
                if (item == currency) return;
                int keepCount = keep.getOrDefault(item, 0);
                // Items where m_41472_ holds keep an extra 8 per garrison recruit; the long cast
                // stops a MAX_VALUE keep from overflowing.
                if (item.m_41472_()) keepCount = (int) Math.min(Integer.MAX_VALUE, (long) keepCount + foodReserve);
                int spare = count - keepCount;
                if (spare > 0) allowance.put(item, spare);
            });

            int inTreasury = stock.getOrDefault(currency, 0);
            boolean hiring = GovernorManager.countGarrison(level, claim, owner) < data.getTotalQuota();
            // While the garrison is below its total quota, no coins are spared. Otherwise coins =
            // min(remaining budget, treasury − budget per day), at least 0: treasury 100, daily
            // budget 30 and 20 left today give 20.
            int free = Math.min(data.getRemainingBudget(day), inTreasury - data.getBudgetPerDay());
            this.coins = hiring ? 0 : Math.max(0, free);
        }

        /**
         * Sums the allowance of every item type the quest accepts as delivery.
         */
        int items(NobleQuest q) {
            int total = 0;
            for (Map.Entry<Item, Integer> e : allowance.entrySet()) {
                if (q.matchesDeliveryItem(new ItemStack(e.getKey()))) total += e.getValue();
            }
            return total;
        }
    }

    /**
     * Removes up to amount currency from the container in slot order, emptying drained slots. If
     * the chest holds fewer coins, fewer are removed and nothing reports the shortfall.
     */
    private static void takeCoins(@Nullable Container container, int amount) {
        if (container == null) return;
        Item currency = GovernorGarrison.getCurrency();
        for (int i = 0; i < container.m_6643_() && amount > 0; i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_150930_(currency)) continue;
            int take = Math.min(amount, stack.m_41613_());
            stack.m_41774_(take);
            if (stack.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
            amount -= take;
        }
        container.m_6596_();
    }

    /**
     * With an offer, accepts the quest for the owner. Delivery and tribute quests are then handed
     * in at once with delivered = true, others stay active for later turn-in. With a quest id it
     * turns that quest in. A reward of 0 or more pays the purse, gives XP and notifies the owner.
     */
    private void handleQuest(ServerLevel level, RecruitsClaim claim, Task t) {
        RecruitsVillageManager vm = VillageEvents.villageManager;
        UUID owner = governor.getOwnerUUID();
        if (vm == null || owner == null || t.village == null) return;
        RecruitsVillage village = findClaimVillage(claim, t.village);
        if (village == null) return;

        String faction = RecruitsVillageManager.getFactionOf(level.m_7654_(), owner);
        String who = governor.m_7755_().getString();
        UUID questId = t.quest;
        boolean delivered = false;

        if (t.offer != null) {
            NobleQuestProgress accepted = vm.acceptQuestFor(level, owner, faction, village, t.entity, t.offer);
            if (accepted == null) return;
            notifyOwner(level, Component.m_237110_("chat.recruits.governor.quest_accepted",
                    who, accepted.quest.getDescription()));
            // Other quest types end here after acceptance; planQuestTurnIn hands them in once
            // completed.
            if (accepted.quest.type != NobleQuest.Type.DELIVERY && accepted.quest.type != NobleQuest.Type.TRIBUTE) return;
            if (accepted.quest.type == NobleQuest.Type.DELIVERY) {
                // Goods taken by takeItems at planning time are treated as handed over, so the
                // carried list is emptied.
                governor.getCarried().clear();
            }
            // The tribute is paid from the purse; if acceptance fails above, a later DEPOSIT
            // returns the coins.
            if (accepted.quest.type == NobleQuest.Type.TRIBUTE) governor.setPurse(governor.getPurse() - accepted.quest.count);
            questId = accepted.quest.id;
            delivered = true;
        }

        if (questId == null) return;
        Component desc = null;
        // The description is looked up among active quests; if none matches, nothing is turned in.
        for (NobleQuestProgress progress : vm.getActiveQuests(owner)) {
            if (progress.quest.id.equals(questId)) desc = progress.quest.getDescription();
        }
        if (desc == null) return;

        int reward = vm.turnInQuestFor(level, owner, faction, village, questId, delivered);
        // A negative reward means the turn-in did not happen; purse and XP stay untouched.
        if (reward < 0) return;

        governor.setPurse(governor.getPurse() + reward);
        governor.addGovernorXp(XP_QUEST);
        notifyOwner(level, Component.m_237110_("chat.recruits.governor.quest_turned_in",
                who, desc, claim.getName()));
    }

    @Nullable
    private static RecruitsVillage findClaimVillage(RecruitsClaim claim, @Nullable UUID villageId) {
        if (villageId == null) return null;
        for (RecruitsVillage village : GovernorManager.getVillages(claim)) {
            if (village.getId().equals(villageId)) return village;
        }
        return null;
    }

    @Nullable
    private static VillagerNobleEntity findLoadedNoble(ServerLevel level, RecruitsVillageManager vm,
                                                       RecruitsVillage village, UUID id) {
        for (VillagerNobleEntity noble : vm.getLoadedNobles(level, village)) {
            if (noble.m_20148_().equals(id)) return noble;
        }
        return null;
    }

    @Nullable
    private VillagerNobleEntity findNearestNoble(ServerLevel level, RecruitsVillageManager vm,
                                                 RecruitsVillage village) {
        VillagerNobleEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (VillagerNobleEntity noble : vm.getLoadedNobles(level, village)) {
            double dist = noble.m_20280_(governor);
            if (dist < bestDist) {
                bestDist = dist;
                best = noble;
            }
        }
        return best;
    }

    /**
     * Total count of container stacks that match the quest's delivery filter.
     */
    private static int countItems(Container container, NobleQuest quest) {
        int total = 0;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (quest.matchesDeliveryItem(stack)) total += stack.m_41613_();
        }
        return total;
    }

    /**
     * Moves up to quest.count matching items into the governor's carried list, never more per item
     * type than the allowance, which it reduces as it goes. Copies keep the stack's data, and
     * emptied slots are cleared.
     */
    private void takeItems(Container container, NobleQuest quest, Map<Item, Integer> allowance) {
        int need = quest.count;
        for (int i = 0; i < container.m_6643_() && need > 0; i++) {
            ItemStack stack = container.m_8020_(i);
            if (!quest.matchesDeliveryItem(stack)) continue;
            int allowed = allowance.getOrDefault(stack.m_41720_(), 0);
            int take = Math.min(Math.min(need, stack.m_41613_()), allowed);
            if (take <= 0) continue;
            allowance.put(stack.m_41720_(), allowed - take);
            ItemStack carried = stack.m_41777_();
            carried.m_41764_(take);
            governor.getCarried().add(carried);
            stack.m_41774_(take);
            if (stack.m_41619_()) container.m_6836_(i, ItemStack.f_41583_);
            need -= take;
        }
        container.m_6596_();
    }

    /**
     * Module hooks: onInterval on slow ticks, updateModules on every run, then once per day during
     * the meeting window. The daily part expires old hire requests, runs onDailyCheck and sends a
     * report if any module added lines.
     */
    private void runModules(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, boolean slowTick) {
        if (slowTick) {
            GovernorModules.forEach("onInterval",
                    module -> module.onInterval(context(level, claim, data, module)));
        }

        GovernorManager.updateModules(level, claim, data, 1200L);

        long dayTime = level.m_46468_();
        long day = dayTime / 24000L;
        long time = dayTime % 24000L;
        // lastModuleDay stops the daily part from repeating on later intervals of the same
        // meeting.
        if (!isMeeting(time, claim) || data.getLastModuleDay() == day) return;
        data.setLastModuleDay(day);

        // A request whose expiry day lies before today is dropped; one expiring today is still
        // tried.
        moduleHires.values().removeIf(r -> r.getExpiresDay() < day);

        GovernorModules.forEach("onDailyCheck",
                module -> module.onDailyCheck(context(level, claim, data, module)));

        GovernorReport report = new GovernorReport();
        GovernorModules.forEach("appendReport",
                module -> module.appendReport(context(level, claim, data, module), report));
        if (!report.isEmpty()) deliverReport(level, claim, data, report);
    }
    /**
     * Inside the meeting window by time of day, or at any time when GovernorDayLoader marks a day
     * term for the claim.
     */
    private static boolean isMeeting(long time, RecruitsClaim claim) {
        return (time >= MEETING_START && time < MEETING_END)
                || GovernorDayLoader.isDayTerm(claim.getUUID());
    }

    private GovernorContext context(ServerLevel level, RecruitsClaim claim,
                                    ClaimGovernorData data, IGovernorModule module) {
        return new GovernorContext(level, claim, data, module.id(), governor, this);
    }

    /**
     * An online owner gets the report directly and any stored report is cleared. Otherwise the
     * header and lines are stored as serialized JSON strings for later delivery.
     */
    private void deliverReport(ServerLevel level, RecruitsClaim claim,
                               ClaimGovernorData data, GovernorReport report) {
        Component header = Component.m_237110_("chat.recruits.governor.report",
                governor.m_7755_().getString(), claim.getName());
        UUID owner = governor.getOwnerUUID();
        if (owner != null && level.m_7654_().m_6846_().m_11259_(owner) != null) {
            GovernorManager.sendReport(level, owner, header, report.getLines());
            data.setPendingReport(new ArrayList<>());
        } else {
            List<String> lines = new ArrayList<>();
            lines.add(Component.Serializer.m_130703_(header));
            for (Component line : report.getLines()) {
                lines.add(Component.Serializer.m_130703_(line));
            }
            data.setPendingReport(lines);
        }
    }

    /**
     * Sets the expiry day from the given day. Re-queuing the same key replaces the old request but
     * keeps its status so the displayed state stays the same.
     */
    public void queueHire(HireRequest request, long day) {
        request.setExpiresDay(day + request.getValidDays());
        HireRequest existing = moduleHires.put(request.getKey(), request);
        if (existing != null) request.setStatus(existing.getStatus());
    }

    public void cancelHire(String key) {
        moduleHires.remove(key);
    }

    @Nullable
    public HireRequest getHireRequest(String key) {
        return moduleHires.get(key);
    }

    /**
     * Tries queued module hires from highest priority down. Requests blocked by the garrison cap
     * or the owner's unit limit get a status and drop out. The first request with an affordable
     * free unit or noble trade starts a WITHDRAW→HIRE chain. The others get the most telling
     * failure status.
     */
    private boolean planModuleHire(ServerLevel level, RecruitsClaim claim,
                                   ClaimGovernorData data, long day) {
        if (moduleHires.isEmpty()) return false;
        UUID owner = governor.getOwnerUUID();
        if (owner == null) return false;

        List<HireRequest> queue = new ArrayList<>(moduleHires.values());
        queue.sort(Comparator.comparingInt(HireRequest::getPriority).reversed());

        boolean ownerFull = !GovernorHiring.canOwnerTakeUnit(owner, claim.getOwnerFactionStringID());
        boolean governorFull = GovernorManager.countGarrison(level, claim, owner)
                >= GovernorManager.getGarrisonCap(claim);
        queue.removeIf(r -> {
            boolean full = r.isGarrison() ? governorFull : ownerFull;
            if (full) r.setStatus(r.isGarrison() ? "cap_reached" : "limit");
            return full;
        });
        if (queue.isEmpty()) return false;

        int spendable = data.getRemainingBudget(day);
        int coins = data.lastKnownTreasury;
        // Budget problems take precedence over coins: "no_budget" when no daily budget is set,
        // "budget_spent" when it is used up, otherwise "no_coins". Every remaining request gets
        // the same status.
        if (spendable <= 0 || coins <= 0) {
            String status = spendable <= 0
                    ? (data.getBudgetPerDay() <= 0 ? "no_budget" : "budget_spent")
                    : "no_coins";
            for (HireRequest r : queue) r.setStatus(status);
            return false;
        }
        // What a hire may cost is capped by both the remaining budget and the last counted
        // treasury: 50 left and 30 coins allow 30.
        int limit = Math.min(spendable, coins);

        GovernorHiring.Sources sources = GovernorHiring.findSources(level, claim);
        // Nearest free units are tried first; freeUnits is sorted in place.
        sources.freeUnits().sort(Comparator.comparingDouble(r -> r.m_20280_(governor)));

        for (HireRequest request : queue) {
            ResourceLocation entityId = request.getEntityId();
            String status = "no_source";

            for (AbstractRecruitEntity free : sources.freeUnits()) {
                if (!entityId.equals(GovernorHiring.getEntityId(free))) continue;
                if (free.getCost() > limit) {
                    status = "too_expensive";
                    continue;
                }
                startModuleHire(data, free.m_20148_(), request, free.getCost(), false);
                return true;
            }

            for (VillagerNobleEntity noble : sources.nobles()) {
                RecruitsHireTrade trade = GovernorHiring.findTrade(noble, entityId);
                if (trade == null) continue;
                int price = GovernorHiring.getPrice(level, owner, noble, trade);
                if (price < 0) {
                    // "locked" only replaces the default "no_source"; "too_expensive" and
                    // "no_villagers" overwrite whatever was set earlier.
                    if (status.equals("no_source")) status = "locked";
                } else if (price > limit) {
                    status = "too_expensive";
                } else if (GovernorHiring.lacksVillager(level, noble, owner)) {
                    status = "no_villagers";
                } else {
                    startModuleHire(data, noble.m_20148_(), request, price, true);
                    return true;
                }
            }

            request.setStatus(status);
        }
        return false;
    }

    /**
     * Queues the hire as withdraw-then-hire, so the cost is in the purse before the governor walks
     * to the source.
     */
    private void startModuleHire(ClaimGovernorData data, UUID source,
                                 HireRequest request, int cost, boolean fromNoble) {
        request.setStatus("hiring");
        Task withdraw = new Task(TaskType.WITHDRAW, data.getTreasuryPos(), null, null, cost, fromNoble);
        Task hire = new Task(TaskType.HIRE, null, source, null, cost, fromNoble);
        hire.request = request;
        withdraw.next = hire;
        task = withdraw;
    }

    private boolean hireForModule(ServerLevel level, RecruitsClaim claim,
                                  ClaimGovernorData data, Task t) {
        HireRequest request = t.request;
        UUID owner = governor.getOwnerUUID();
        if (request == null || owner == null || t.entity == null) return false;
        String faction = claim.getOwnerFactionStringID();

        // Caps are checked again because the garrison or owner limits may have changed while the
        // governor walked.
        if (request.isGarrison()) {
            if (GovernorManager.countGarrison(level, claim, owner) >= GovernorManager.getGarrisonCap(claim)) {
                request.setStatus("cap_reached");
                return false;
            }
        } else if (!GovernorHiring.canOwnerTakeUnit(owner, faction)) {
            request.setStatus("limit");
            return false;
        }

        ResourceLocation entityId = request.getEntityId();
        Entity source = level.m_8791_(t.entity);
        AbstractRecruitEntity unit;
        VillagerNobleEntity purchasedFrom = null;
        RecruitsHireTrade purchaseTrade = null;
        int paid = t.cost;

        // A free unit must still be alive, unowned and of the requested entity id. Noble purchases
        // re-read the price and need it covered by the purse, which holds the withdrawn cost.
        if (!t.fromNoble) {
            if (!(source instanceof AbstractRecruitEntity free) || !free.m_6084_() || free.isOwned()
                    || !entityId.equals(GovernorHiring.getEntityId(free))) return false;
            unit = free;
        } else {
            if (!(source instanceof VillagerNobleEntity noble) || !noble.m_6084_()) return false;
            RecruitsHireTrade trade = GovernorHiring.findTrade(noble, entityId);
            if (trade == null) return false;
            int price = GovernorHiring.getPrice(level, owner, noble, trade);
            if (price < 0 || price > governor.getPurse()) return false;
            Optional<EntityType<?>> type = EntityType.m_20632_(entityId.toString());
            if (type.isEmpty()) return false;
            unit = GovernorHiring.createFromNoble(level, noble, type.get(), owner);
            if (unit == null) return false;
            paid = price;
            purchasedFrom = noble;
            purchaseTrade = trade;
        }

        if (request.isGarrison()) {
            GovernorGarrison.hireIntoGarrison(level, unit, owner, governor.getOwnerName(), faction, claim.getUUID());
        } else {
            GovernorHiring.hireForOwner(level, unit, owner, governor.getOwnerName(), faction);
        }
        // Only units created from a noble are added to the level with m_7967_, followed by the
        // noble's trade bookkeeping.
        if (purchasedFrom != null) {
            level.m_7967_(unit);
            purchasedFrom.doTrade(purchaseTrade.resourceLocation, GovernorHiring.getReputation(level, owner, purchasedFrom));
        }

        governor.setPurse(governor.getPurse() - paid);
        // A cheaper final price returns the difference to today's budget: cost 40 and paid 35 give
        // addSpent(day, -5). The spare coins stay in the purse until a DEPOSIT.
        if (paid < t.cost) data.addSpent(level.m_46468_() / 24000L, paid - t.cost);
        governor.addGovernorXp(XP_HIRE);

        moduleHires.remove(request.getKey());
        request.setStatus("hired");
        // The request is removed and marked hired before the callback, so a failing callback is
        // only logged and cannot undo the hire.
        try {
            request.getOnHired().accept(unit);
        } catch (Exception e) {
            LogManager.getLogger()
                    .error("Governor hire callback {} failed", request.getKey(), e);
        }
        return true;
    }

    /**
     * Hires toward the per-type quotas. Types with the largest shortfall go first. Cap, faction
     * limit, budget and coins are checked, then the nearest fitting free unit or an affordable
     * noble trade. Status flags explain failures.
     */
    private void planRecruiting(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data,
                                List<AbstractRecruitEntity> garrison, long day) {
        int[] have = new int[GovernorUnitType.COUNT];
        for (AbstractRecruitEntity r : garrison) {
            GovernorUnitType type = GovernorUnitType.of(r);
            if (type != null) have[type.getIndex()]++;
        }

        List<GovernorUnitType> missing = new ArrayList<>();
        for (GovernorUnitType type : GovernorUnitType.values()) {
            if (data.getQuota(type) > have[type.getIndex()]) missing.add(type);
        }
        if (missing.isEmpty()) {
            data.setRecruitStatus(data.getTotalQuota() > 0 ? "quota_met" : "no_quota", "");
            return;
        }
        // Sorted by quota minus current count, largest first: quota 5 with 2 present (shortfall 3)
        // comes before quota 2 with 1 present.
        missing.sort(Comparator.<GovernorUnitType>comparingInt(type -> data.getQuota(type) - have[type.getIndex()]).reversed());

        int cap = GovernorManager.getGarrisonCap(claim);
        if (GovernorManager.countGarrison(level, claim, governor.getOwnerUUID()) >= cap) {
            data.setRecruitStatus("cap_reached", cap);
            return;
        }
        String faction = claim.getOwnerFactionStringID();
        if (!GovernorGarrison.canFactionAddNPC(faction)) {
            data.setRecruitStatus("faction_limit", "");
            return;
        }

        int spendable = data.getRemainingBudget(day);
        if (spendable <= 0) {
            data.setRecruitStatus(data.getBudgetPerDay() <= 0 ? "no_budget" : "budget_spent", "");
            return;
        }
        int coins = data.lastKnownTreasury;
        if (coins <= 0) {
            data.setRecruitStatus("no_coins", "");
            return;
        }
        int limit = Math.min(spendable, coins);

        UUID owner = governor.getOwnerUUID();
        GovernorHiring.Sources sources = GovernorHiring.findSources(level, claim);
        List<AbstractRecruitEntity> freeUnits = sources.freeUnits();
        Set<VillagerNobleEntity> nobles = sources.nobles();
        // During an alarm only nobles standing inside the claim are used, so the governor stays
        // within the claim.
        if (siege.isAlarm()) {
            nobles.removeIf(n -> !GovernorManager.isInClaim(claim, n.m_20183_()));
        }
        freeUnits.sort(Comparator.comparingDouble(r -> r.m_20280_(governor)));

        boolean anyTrade = false;
        boolean tooExpensive = false;
        boolean anyLocked = false;
        boolean noVillagers = false;
        int cheapest = Integer.MAX_VALUE;

        for (GovernorUnitType type : missing) {
            for (AbstractRecruitEntity free : freeUnits) {
                if (GovernorUnitType.of(free) != type) continue;
                if (free.getCost() > limit) {
                    tooExpensive = true;
                    cheapest = Math.min(cheapest, free.getCost());
                    continue;
                }
                startHire(data, free.m_20148_(), type, free.getCost(), false);
                data.setRecruitStatus("hiring", type.getIndex());
                return;
            }

            for (VillagerNobleEntity noble : nobles) {
                RecruitsHireTrade trade = findTrade(noble, type);
                if (trade == null) continue;
                anyTrade = true;
                int price = getPrice(level, owner, noble, trade);
                if (price < 0) {
                    anyLocked = true;
                    continue;
                }
                if (price > limit) {
                    tooExpensive = true;
                    cheapest = Math.min(cheapest, price);
                    continue;
                }
                // With NobleVillagerNeedsVillagers on, a noble with no villager to convert is
                // skipped.
                if (RecruitsServerConfig.NobleVillagerNeedsVillagers.get()
                        && GovernorHiring.pickVillager(level, noble, owner) == null) {
                    noVillagers = true;
                    continue;
                }
                startHire(data, noble.m_20148_(), type, price, true);
                data.setRecruitStatus("hiring", type.getIndex());
                return;
            }
        }

        // Reported reasons in precedence: missing villagers, too expensive with the cheapest seen
        // price, locked trades, no sources at all, no matching trade, otherwise no source.
        if (noVillagers) {
            data.setRecruitStatus("no_villagers", 3);
        } else if (tooExpensive) {
            data.setRecruitStatus("too_expensive", cheapest == Integer.MAX_VALUE ? "?" : Integer.valueOf(cheapest));
        } else if (anyLocked) {
            data.setRecruitStatus("locked", "");
        } else if (nobles.isEmpty() && freeUnits.isEmpty()) {
            data.setRecruitStatus("no_noble", "");
        } else if (!anyTrade) {
            data.setRecruitStatus("no_trade", "");
        } else {
            data.setRecruitStatus("no_source", "");
        }
    }

    /**
     * Same withdraw-then-hire chain as startModuleHire, but carrying the unit type instead of a
     * module request.
     */
    private void startHire(ClaimGovernorData data, UUID entityId, GovernorUnitType type, int price, boolean isNoble) {
        Task withdraw = new Task(TaskType.WITHDRAW, data.getTreasuryPos(), null, type, price, isNoble);
        withdraw.next = new Task(TaskType.HIRE, null, entityId, type, price, isNoble);
        task = withdraw;
    }

    private int getPrice(ServerLevel level, @Nullable UUID ownerUUID, VillagerNobleEntity noble, RecruitsHireTrade trade) {
        return GovernorHiring.getPrice(level, ownerUUID, noble, trade);
    }

    @Nullable
    private static RecruitsHireTrade findTrade(VillagerNobleEntity noble, GovernorUnitType type) {
        return GovernorHiring.findTrade(noble, type.getEntityId());
    }

    /**
     * Completes a quota hire at the source. Faction limit and garrison cap are checked again. A
     * free unit must still match the planned type; a noble unit is created and bought at the
     * current price. The purse is charged, unused budget refunded, and the new recruit holds at
     * the governor's position.
     */
    private boolean hire(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, Task t) {
        UUID owner = governor.getOwnerUUID();
        if (owner == null || t.unitType == null || t.entity == null) return false;
        String faction = claim.getOwnerFactionStringID();

        if (!GovernorGarrison.canFactionAddNPC(faction)) return false;
        if (GovernorManager.countGarrison(level, claim, owner) >= GovernorManager.getGarrisonCap(claim)) return false;

        String ownerName = governor.getOwnerName();
        Entity source = level.m_8791_(t.entity);
        AbstractRecruitEntity recruit;
        int paid = t.cost;

        if (!t.fromNoble) {
            if (!(source instanceof AbstractRecruitEntity free) || !free.m_6084_() || free.isOwned()
                    || GovernorUnitType.of(free) != t.unitType) return false;
            recruit = free;
            GovernorGarrison.hireIntoGarrison(level, recruit, owner, ownerName, faction, claim.getUUID());
        } else {
            if (!(source instanceof VillagerNobleEntity noble) || !noble.m_6084_()) return false;
            RecruitsHireTrade trade = findTrade(noble, t.unitType);
            if (trade == null) return false;
            int price = getPrice(level, owner, noble, trade);
            if (price < 0 || price > governor.getPurse()) return false;
            paid = price;

            recruit = GovernorHiring.createFromNoble(level, noble, t.unitType.getEntityType(), owner);
            if (recruit == null) return false;
            GovernorGarrison.hireIntoGarrison(level, recruit, owner, ownerName, faction, claim.getUUID());
            level.m_7967_(recruit);
            // Companions bought from a noble get four rounds of a full level's XP followed by a
            // level check.
            if (recruit instanceof ICompanion) {
                for (int lvl = 0; lvl < 4; lvl++) {
                    recruit.addXp(RecruitsServerConfig.RecruitsMaxXpForLevelUp.get());
                    recruit.checkLevel();
                }
            }
            noble.doTrade(trade.resourceLocation, GovernorHiring.getReputation(level, owner, noble));
        }

        governor.setPurse(governor.getPurse() - paid);
        // As in hireForModule, a price below the withdrawn cost returns the difference to today's
        // budget, and the extra coins stay in the purse.
        if (paid < t.cost) data.addSpent(level.m_46468_() / 24000L, paid - t.cost);
        governor.addGovernorXp(XP_HIRE);

        recruit.setHoldPos(governor.m_20182_());
        recruit.setFollowState(3);
        data.setRecruitStatus("hired", t.unitType.getIndex());
        return true;
    }
}
