/*
 * Moves a recruit along a TravelPlan, doing the work in the overridden m_8119_ at most once every
 * 20 calls. Each step resolves the plan's current destination and asks SimulatedTravelManager for
 * a fresh way when the old one is outdated. It then halts, finishes, advances to the plan's next
 * point, or moves a hold position toward the destination while counting steps without progress,
 * which it reports through manager.track. startTravel, resumeTravel, stopTravel and finishTravel
 * set the travelPlan field and reset the progress measures. Way answers come back through
 * onLandRoute, and protected hooks with empty or fixed defaults let subclasses change steering,
 * turning back and arrival handling.
 */
package com.ixtavel.recruits.entities;

import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.world.SeaRoute;
import com.ixtavel.recruits.world.SimulatedTravelManager;
import com.ixtavel.recruits.world.TravelPlan;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A recruit that can be sent to travel along a travel plan.
 */
public abstract class AbstractTravelEntity extends BowmanEntity {

    /**
     * Longest straight hop in blocks for one hold position; farther destinations get an
     * intermediate point this far along the line.
     */
    private static final double STRETCH = 32.0;

    @Nullable
    private TravelPlan travelPlan;
    /**
     * Closest horizontal distance reached so far; Double.MAX_VALUE means nothing has been measured
     * yet, so the first step always counts as progress.
     */
    private double travelBestDistance = Double.MAX_VALUE;
    /**
     * Number of steps in a row that did not beat the best distance by more than one block; it is
     * passed to manager.track.
     */
    private int travelNoProgressSeconds;

    public AbstractTravelEntity(EntityType<? extends AbstractTravelEntity> type, Level world) {
        super(type, world);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Returns unless m_5776_ is false and f_19797_ + m_19879_ is a multiple of 20; floorMod
        // keeps the remainder non-negative even when the sum is negative.
        if (m_9236_().m_5776_() || Math.floorMod(this.f_19797_ + this.m_19879_(), 20) != 0) {
            return;
        }
        if (this.travelPlan != null) {
            travelStep();
        } else if (isOnMission()) {
            // missions without a travel plan
            // are watched by the travel manager all the same.
            SimulatedTravelManager manager = SimulatedTravelManager.get();
            if (manager != null) {
                manager.watch(this);
            }
        }
    }

    // travel
    private void travelStep() {
        SimulatedTravelManager manager = SimulatedTravelManager.get();
        TravelPlan plan = this.travelPlan;
        // The pattern binding supplies the ServerLevel used below; a missing manager or plan, or a
        // false m_6084_, skips the step.
        if (manager == null || plan == null || !m_6084_() || !(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Self-steering subclasses skip resolution and movement and are always tracked with a
        // no-progress count of 0.
        if (steersOwnTravel()) {
            // entities that steer themselves are only tracked by the manager.
            manager.track(this, 0);
            return;
        }
        long now = level.m_7654_().m_129783_().m_46467_();
        Vec3 destination = plan.resolve(level.m_7654_(), level.m_46472_(), now);

        // ask again for an outdated way, at most every 600 ticks
        if (destination != null && SimulatedTravelManager.wayOutdated(plan, destination)
                && now - plan.wayAskedAt >= 600L) {
            // The stamp is written before asking, which throttles repeats: after an ask at 1000,
            // the next ask may happen at 1600.
            plan.wayAskedAt = now;
            SimulatedTravelManager.askJourneyWay(level, m_20148_(), plan, m_20183_(), BlockPos.m_274446_(destination));
        }

        // With no destination, a plan still waiting for its target holds in place and stays
        // tracked; any other plan is treated as done.
        if (destination == null) {
            if (plan.isWaitingForTarget()) {
            	travelHalt();
                manager.track(this, 0);
                return;
            } else {
                finishTravel();
                return;
            }
        }
        double dx = destination.f_82479_ - m_20185_();
        double dz = destination.f_82481_ - m_20189_();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Followed targets count as reached at 24 blocks and fixed points at 3 by default; when
        // nextPoint advances, only the best distance resets, so progress is measured against the
        // new point.
        if (horizontal <= getTravelArrivalRange(plan.followsTarget())) {
            if (plan.followsTarget() || !plan.nextPoint()) {
                finishTravel();
            } else {
                this.travelBestDistance = Double.MAX_VALUE;
            }
            return;
        }
        // Progress needs a gain of more than one block: with a best of 50, 49.5 raises the
        // counter, while 48.9 becomes the new best and resets the counter.
        if (horizontal < this.travelBestDistance - 1.0) {
            this.travelBestDistance = horizontal;
            this.travelNoProgressSeconds = 0;
        } else {
            this.travelNoProgressSeconds++;
        }
        travelMoveTowards(destination, horizontal);
        manager.track(this, this.travelNoProgressSeconds);
    }

    public void startTravel(TravelPlan plan) {
        this.travelPlan = plan;
        resetTravelMeasure();
        // Route plans skip the turn-back setting and the way request.
        if (plan.route) {
            return;
        }
        plan.mayTurnBack = mayTurnBack(plan);
        // translate target to cords:
        if (!plan.water && plan.waySignature == 0L && m_9236_() instanceof ServerLevel level) {
            // A land plan with no way yet (waySignature 0) asks at once and stamps wayAskedAt, so
            // the 600-tick throttle in travelStep counts from here.
            Vec3 destination = plan.resolve(level.m_7654_(), level.m_46472_(), level.m_7654_().m_129783_().m_46467_());
            if (destination != null) {
                plan.wayAskedAt = level.m_7654_().m_129783_().m_46467_();
                SimulatedTravelManager.askJourneyWay(level, m_20148_(), plan, m_20183_(), BlockPos.m_274446_(destination));
            }
        }
    }

    protected boolean mayTurnBack(TravelPlan plan) {
        return false;
    }

    protected void onJourneyBlocked(boolean ungenerated) {
    }

    public void stopTravel() {
        // Does nothing when not travelling; unlike finishTravel, it never calls onTravelArrived.
        if (this.travelPlan == null) {
            return;
        }
        this.travelPlan = null;
        resetTravelMeasure();
        SimulatedTravelManager manager = SimulatedTravelManager.get();
        if (manager != null) {
            manager.untrack(m_20148_());
        }
    }

    public void onSeaRoute(SeaRoute route) {
    }

    public void onLandRoute(SeaRoute route) {
        TravelPlan plan = this.travelPlan;
        // Only an answer whose signature matches the plan's waySignature is applied; unrelated
        // routes, and all routes for route plans, are ignored.
        if (plan == null || plan.route || plan.waySignature != route.signature) {
            return;
        }
        plan.setWay(route);

        // nowhere to walk:
        if (route.isPartial(0) && plan.mayTurnBack && !plan.turnedBack) {
            // A way that is partial from index 0 means there is nowhere to walk, so the hook fires
            // only if turning back is allowed and has not happened yet.
            onJourneyBlocked(route.isUngenerated(0));
        }
    }

    public void resumeTravel(TravelPlan plan) {
        // Unlike startTravel, this neither sets mayTurnBack nor asks for a way.
        this.travelPlan = plan;
        resetTravelMeasure();
        onTravelResumed();
    }

    private void finishTravel() {
        TravelPlan plan = this.travelPlan;
        // The plan is cleared and untracked before onTravelArrived, so the hook sees
        // isTravelling() as false and may start a new travel.
        this.travelPlan = null;
        resetTravelMeasure();
        SimulatedTravelManager manager = SimulatedTravelManager.get();
        if (manager != null) {
            manager.untrack(m_20148_());
        }
        if (plan != null) {
            onTravelArrived(plan);
        }
    }

    private void resetTravelMeasure() {
        this.travelBestDistance = Double.MAX_VALUE;
        this.travelNoProgressSeconds = 0;
    }

    public boolean isTravelling() {
        return this.travelPlan != null;
    }

    @Nullable
    public TravelPlan getTravelPlan() {
        return travelPlan;
    }

    protected void travelMoveTowards(Vec3 destination, double distance) {
        Vec3 target = destination;
        // walk a straight stretch, and let the navigation
        // carry the rest over the following seconds.
        if (distance > STRETCH) {
            // Example: at distance 100 with dx 60 and dz 80, the hop goes 19.2 along x and 25.6
            // along z; y comes from the heightmap when m_46805_ is true for that column, otherwise
            // the current y is kept.
            double x = m_20185_() + (destination.f_82479_ - m_20185_()) / distance * STRETCH;
            double z = m_20189_() + (destination.f_82481_ - m_20189_()) / distance * STRETCH;
            BlockPos column = BlockPos.m_274561_(x, m_20186_(), z);
            double y = m_9236_().m_46805_(column) ? m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_()) : m_20186_();
            target = new Vec3(x, y, z);
        }
        setHoldPos(target);
        // Follow state 3 is written only when it differs from the current state.
        if (getFollowState() != 3) {
            setFollowState(3);
        }
    }

    protected void travelHalt() {
        setHoldPos(m_20182_());
        if (getFollowState() != 3) {
            setFollowState(3);
        }
    }

    protected boolean steersOwnTravel() {
        return false;
    }

    public boolean isOnMission() {
        return isTravelling();
    }

    public void onTravelStranded() {
    }

    public List<? extends Entity> getTravelCompany() {
        return List.of();
    }

    public static double travelSpeedOf(Entity root) {
        if (SiegeEngineerEntity.isEngine(root)) {
            return RecruitsServerConfig.TravelSpeedSiegeEngine.get();
        }
        // Counts as mounted when m_20202_ is non-null or m_20197_ is non-empty; the siege-engine
        // check comes first and wins.
        boolean mounted = root.m_20202_() != null || !root.m_20197_().isEmpty();
        return mounted ? RecruitsServerConfig.TravelSpeedMounted.get() : RecruitsServerConfig.TravelSpeedOnFoot.get();
    }

    public double getTravelSpeed(List<? extends Entity> roots) {
        // The group moves at its slowest member's speed: with the own root on foot and one siege
        // engine among roots, the smaller of the two configured speeds is returned.
        double slowest = travelSpeedOf(this.m_20201_());
        for (Entity root : roots) {
            slowest = Math.min(slowest, travelSpeedOf(root));
        }
        return slowest;
    }

    protected double getTravelArrivalRange(boolean targetMoves) {
        return targetMoves ? 24.0 : 3.0;
    }

    protected void onTravelArrived(TravelPlan plan) {
    }

    protected void onTravelResumed() {
    }

    // out of world related

    @Nullable
    public TravelPlan onTravelArrivedOutOfWorld(TravelPlan plan) {
        return null;
    }

    @Nullable
    public TravelPlan changeOutOfWorld(TravelPlan plan, Runnable change) {
        // Returns the field as it stands after the change, which the change may have replaced or
        // cleared.
        this.travelPlan = plan;
        change.run();
        return this.travelPlan;
    }

    // persistence
    @Override
    public void m_7380_(CompoundTag nbt) {
        super.m_7380_(nbt);
        if (this.travelPlan != null) {
            // The key is written only while a plan exists.
            nbt.m_128365_("TravelPlan", this.travelPlan.save());
        }
    }

    @Override
    public void m_7378_(CompoundTag nbt) {
        super.m_7378_(nbt);
        // A missing key clears any plan already held.
        this.travelPlan = nbt.m_128441_("TravelPlan") ? TravelPlan.load(nbt.m_128469_("TravelPlan")) : null;
    }
}
