/*
 * Runs a ship captain. Each update rebuilds the crew list, ticks the ship controller, records the
 * first helm position as the harbour, ticks the mission, and then keeps a patrol travel plan in
 * step with the waypoints while steering between them. route() builds a TravelPlan and asks
 * SimulatedTravelManager for a sea or land way, keyed by a hash signature. Answers come back
 * through onSeaRoute and onLandRoute and are used only while that signature still matches. Mission
 * fields are mirrored to synched entity data, and the harbour, controller and mission state are
 * stored in NBT.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.compat.smallships.GroundCannon;
import com.ixtavel.recruits.entities.ai.controller.ship.CaptainMission;
import com.ixtavel.recruits.entities.ai.controller.ship.CaptainShipController;
import com.ixtavel.recruits.entities.ai.controller.ship.ShipPathfinder;
import com.ixtavel.recruits.util.NPCArmy;
import com.ixtavel.recruits.world.SeaRoute;
import com.ixtavel.recruits.world.SimulatedTravelManager;
import com.ixtavel.recruits.world.TravelPlan;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A leader who commands a ship and its crew: a {@link CaptainShipController} steers and fights the
 * ship, a {@link CaptainMission} takes it to a claim.
 */
public class CaptainEntity extends AbstractLeaderEntity {

    /**
     * These four synched values mirror the mission; syncMission writes them and m_8097_ registers
     * their defaults of 0, empty, 0 and false.
     */
    private static final EntityDataAccessor<Integer> MISSION_TYPE = SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Optional<UUID>> MISSION_CLAIM = SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Integer> MISSION_RISK = SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> MISSION_HAND_OVER = SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135035_);

    /** The crew are the recruits within this range that protect the captain. */
    private static final double CREW_RANGE = 64.0;

    /**
     * Both helpers hold this captain and are ticked from m_8119_ in a fixed order: the controller
     * runs before the harbour check and the mission runs after it.
     */
    public final CaptainShipController shipController = new CaptainShipController(this);
    public final CaptainMission mission = new CaptainMission(this);
    /** Where the captain first took the helm: the home port the ship returns to. */
    @Nullable
    private BlockPos harbourPos;
    private int targetPriority;
    private boolean shouldStrategicFire;
    @Nullable
    private BlockPos strategicFirePos;
    /** The signature of the patrol route last asked of the planner. */
    private long routeSignature;

    public CaptainEntity(EntityType<? extends CaptainEntity> type, Level world) {
        super(type, world);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(MISSION_TYPE, 0);
        this.f_19804_.m_135372_(MISSION_CLAIM, Optional.empty());
        this.f_19804_.m_135372_(MISSION_RISK, 0);
        this.f_19804_.m_135372_(MISSION_HAND_OVER, false);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_() || !m_6084_()) return;
        // The crew is rebuilt once every 20 values of f_19797_, not on every call. It holds the
        // recruits within CREW_RANGE of the bounding box that pass m_6084_ and whose protect UUID
        // is this captain.
        if (this.f_19797_ % 20 == 0) {
            UUID me = m_20148_();
            army = new NPCArmy(m_9236_().m_6443_(AbstractRecruitEntity.class, m_20191_().m_82400_(CREW_RANGE),
                    recruit -> recruit.m_6084_() && me.equals(recruit.getProtectUUID())));
        }
        shipController.tick();
        // The harbour is set only once: the first time the controller is active while harbourPos
        // is null, the vehicle's position is stored and the controller's trail restarts there.
        if (harbourPos == null && isSteeringShip()) {
            harbourPos = m_20202_().m_20183_();
            shipController.resetTrail(harbourPos);
        }
        mission.tick();
        // route runs before patrol and copies the current waypoint index into the plan, so an
        // index that patrol advances reaches the plan on the next call.
        route();
        patrol();
    }

    /**
     * A patrol is a route plan the travel manager sails or walks when the group leaves the world;
     * its way over water (at the helm) or over land is asked of the planner whenever the route changes.
     */
    private void route() {
        State state = getLeaderState();
        TravelPlan plan = getTravelPlan();
        SimulatedTravelManager manager = SimulatedTravelManager.get();
        // Outside PATROLLING, WAITING and ATTACKING, with no waypoints, or with no manager, a
        // running route plan is stopped. A plan that is not a route is left alone.
        if (state != State.PATROLLING && state != State.WAITING && state != State.ATTACKING || WAYPOINTS.isEmpty() || manager == null) {
            if (plan != null && plan.route) stopTravel();
            return;
        }
        boolean water = isSteeringShip();
        // The hash covers everything that shapes the plan. A change to the waypoints, the
        // per-point waits, the default wait, the cycle flag or water/land mode rebuilds the plan
        // and asks the planner again.
        long signature = Objects.hash(WAYPOINTS, WAYPOINT_WAIT_SECONDS, getWaitTimeInMin(), getCycle(), water);
        if (plan == null || !plan.route || signature != routeSignature) {
            plan = new TravelPlan();
            plan.route = true;
            plan.water = water;
            plan.cycle = getCycle();
            plan.points.addAll(WAYPOINTS);
            // Each waypoint takes its own wait when WAYPOINT_WAIT_SECONDS has an entry at its
            // index, and getWaitTimeInMin() * 60 otherwise. For example, 3 waypoints with waits
            // [30] and a default of 2 give [30, 120, 120].
            for (int i = 0; i < WAYPOINTS.size(); i++) plan.waits.add(i < WAYPOINT_WAIT_SECONDS.size() ? WAYPOINT_WAIT_SECONDS.get(i) : getWaitTimeInMin() * 60);
            startTravel(plan);
            // The signature is stored together with the request, so that takeRoute recognises the
            // answer to it.
            routeSignature = signature;
            Entity ship = m_20202_();
            // A water request passes the profile's required depth and tight radius and a start
            // height one above ShipPathfinder.surfaceY at the vehicle's x, y and z.
            if (water) manager.planSeaRoute(this, plan.points, plan.cycle, signature, shipController.getProfile().requiredDepth,
                    shipController.getProfile().tightRadius(), ShipPathfinder.surfaceY(m_9236_(), ship.m_20185_(), ship.m_20186_(), ship.m_20189_()) + 1);
            else manager.planLandRoute(this, plan.points, plan.cycle, signature);
        }
        // The plan index is refreshed on every call, not only when the plan is rebuilt.
        plan.index = getWaypointIndex();
    }

    @Override
    public void onSeaRoute(SeaRoute route) {
        takeRoute(route, true);
    }

    @Override
    public void onLandRoute(SeaRoute route) {
        takeRoute(route, false);
        // Land answers also go to the parent's handler; sea answers do not.
        super.onLandRoute(route);
    }

    /** Only the answer to the route asked last is laid on the patrol plan. */
    private void takeRoute(SeaRoute route, boolean water) {
        TravelPlan plan = getTravelPlan();
        // An answer is laid on the plan only when a route plan exists, its water flag matches the
        // kind of answer and its signature equals routeSignature. Answers to superseded requests
        // are dropped.
        if (plan != null && plan.route && plan.water == water && route.signature == routeSignature) plan.setWay(route);
    }

    /** On patrol the ship sails from waypoint to waypoint and waits at each. */
    private void patrol() {
        State state = getLeaderState();
        // The ship advances only while PATROLLING or WAITING, with waypoints, at the helm and not
        // retreating. ATTACKING keeps the route plan but does not move through waypoints here.
        if (state != State.PATROLLING && state != State.WAITING || WAYPOINTS.isEmpty() || !isSteeringShip() || retreating) return;
        // An index past the end, for instance after waypoints were removed, wraps to 0 before it
        // is read.
        if (getWaypointIndex() >= WAYPOINTS.size()) setWaypointIndex(0);
        currentWaypoint = WAYPOINTS.get(getWaypointIndex());
        Entity ship = m_20202_();
        // Arrival compares m_20275_ from the vehicle to the waypoint's block centre, taken at the
        // vehicle's own Y so that only the horizontal offset counts, against waypointReach.
        if (state == State.PATROLLING && ship.m_20275_(currentWaypoint.m_123341_() + 0.5, ship.m_20186_(), currentWaypoint.m_123343_() + 0.5) <= shipController.waypointReach()) {
            setPatrolState(State.WAITING);
            resetWaypointWait();
        } else if (state == State.WAITING && waitAtWaypoint(1)) {
            // When the wait ends at the last waypoint of a route that does not cycle, the captain
            // goes IDLE; otherwise the index advances and the patrol resumes.
            if (!getCycle() && getWaypointIndex() == WAYPOINTS.size() - 1) {
                setPatrolState(State.IDLE);
            } else {
                updateWaypointIndex();
                setPatrolState(State.PATROLLING);
            }
        }
    }

    /** At the helm of a ship the controller can sail. */
    public boolean isSteeringShip() {
        return shipController.isActive();
    }

    /** The mission as the screen shows it. */
    public void syncMission(int type, @Nullable UUID claim, int risk, boolean handOver) {
        this.f_19804_.m_135381_(MISSION_TYPE, type);
        this.f_19804_.m_135381_(MISSION_CLAIM, Optional.ofNullable(claim));
        this.f_19804_.m_135381_(MISSION_RISK, risk);
        this.f_19804_.m_135381_(MISSION_HAND_OVER, handOver);
    }

    /** Where the orders send the ship: the patrol waypoint, the move position, the owner, the hold position or the protected mob. */
    @Nullable
    public BlockPos getSailPos() {
        State state = getLeaderState();
        // Patrol and attack states take priority over follow orders and return currentWaypoint,
        // which stays null until patrol has set it.
        if (state == State.PATROLLING || state == State.WAITING || state == State.ATTACKING) return currentWaypoint;
        // Follow state 1 targets the owner and state 5 the protected mob. If that entity is null,
        // the position cases below decide.
        LivingEntity leader = switch (getFollowState()) {
            case 1 -> getOwner();
            case 5 -> getProtectingMob();
            default -> null;
        };
        if (leader != null) return leader.m_20183_();
        int follow = getFollowState();
        if (follow == 0) return getMovePos();
        // States 2 to 4 use the hold position converted to a block position. Any other state, or a
        // null hold position, gives null.
        return follow >= 2 && follow <= 4 && getHoldPos() != null ? BlockPos.m_274446_(getHoldPos()) : null;
    }

    @Nullable
    public BlockPos getHarbourPos() {
        return harbourPos;
    }

    public int getTargetPriority() {
        return targetPriority;
    }

    public boolean getShouldStrategicFire() {
        return shouldStrategicFire;
    }

    @Nullable
    public BlockPos StrategicFirePos() {
        return strategicFirePos;
    }

    /** Moves the cannon balls from the captain's inventory and the upkeep into the ship's hold. */
    public void refillCannonBalls() {
        // Does nothing unless the vehicle is a Container.
        if (!(m_20202_() instanceof Container hold)) return;
        BlockPos upkeep = getUpkeepPos();
        // The captain's inventory is drained first, then the block entity at the upkeep position,
        // but only when that block entity is a Container.
        for (Container from : upkeep != null && m_9236_().m_7702_(upkeep) instanceof Container store
                ? new Container[]{getInventory(), store} : new Container[]{getInventory()}) {
            for (int i = 0; i < from.m_6643_(); i++) {
                ItemStack stack = from.m_8020_(i);
                // Each ammo stack fills hold slots in order until it is empty. An empty slot takes
                // the whole remainder, and a matching slot that is not full takes what fits. For
                // example, a stack of 40 with a slot holding 50 of 64: move = min(40, 14) = 14,
                // leaving 26 for later slots.
                for (int slot = 0; slot < hold.m_6643_() && GroundCannon.isAmmo(stack) && !stack.m_41619_(); slot++) {
                    ItemStack in = hold.m_8020_(slot);
                    if (in.m_41619_()) {
                        hold.m_6836_(slot, stack.m_41620_(stack.m_41613_()));
                    } else if (ItemStack.m_150942_(in, stack) && in.m_41613_() < in.m_41741_()) {
                        int move = Math.min(stack.m_41613_(), in.m_41741_() - in.m_41613_());
                        in.m_41769_(move);
                        stack.m_41774_(move);
                    }
                }
                from.m_6596_();
            }
        }
        hold.m_6596_();
    }

    @Override
    public boolean isOnMission() {
        return super.isOnMission() || mission.isActive();
    }

    @Override
    protected boolean steersOwnTravel() {
        // A patrol route is steered by the patrol itself; the plan is for the time out of the world.
        return isSteeringShip() || getTravelPlan() != null && getTravelPlan().route;
    }

    @Override
    protected void onTravelResumed() {
        // A route plan restores the waypoint index that route saved in plan.index before the
        // controller is told that travel has resumed.
        if (getTravelPlan().route) setWaypointIndex(getTravelPlan().index);
        shipController.onTravelResumed();
    }

    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        // harbourPos is written only when it is set; the controller and the mission add their own
        // keys to the same tag.
        if (harbourPos != null) nbt.m_128365_("HarbourPos", NbtUtils.m_129224_(harbourPos));
        shipController.save(nbt);
        mission.save(nbt);
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        harbourPos = nbt.m_128441_("HarbourPos") ? NbtUtils.m_129239_(nbt.m_128469_("HarbourPos")) : null;
        // Controller state is loaded only when a harbour was saved. Without one, harbourPos stays
        // null and m_8119_ records it the next time the captain is at the helm.
        if (harbourPos != null) shipController.load(nbt, harbourPos);
        mission.load(nbt);
    }
}
