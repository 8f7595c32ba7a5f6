/*
 * The work of the workers whose areas a simulator models: builder, farmer, lumberjack, miner,
 * animal farmer, fisherman and cook. The worker takes its assigned areas in turn, or, with none
 * assigned, the free unfinished area of its kind that waited longest, as the craftsman does; it
 * walks there, and while it stands at the area the time it works there is played through the
 * area's simulator. The simulator writes the result into the world, the storage and the worker as
 * it does when an unloaded area loads again; a field or forest worked loaded follows what stands.
 */
package com.ixtavel.workers.entities.ai;

import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.world.WorkAreaIndex;
import com.ixtavel.workers.world.simulation.WorkersSimulation;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class AreaWorkGoal extends Goal {

    /** Ticks of work played through the simulator at once. */
    private static final int PLAY_TICKS = 200;
    /** The worker is at its area within this many blocks of its box, at any height. */
    private static final double REACH = 2.0D;

    private final AbstractWorkerEntity worker;
    private final Class<? extends AbstractWorkAreaEntity> type;
    /** Turn through the assigned areas. */
    private int next;
    /** Ticks the worker stood at its area since the last play; an unloaded worker does not tick. */
    private int worked;

    public AreaWorkGoal(AbstractWorkerEntity worker, Class<? extends AbstractWorkAreaEntity> type) {
        this.worker = worker;
        this.type = type;
        m_7021_(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    /** Looks for an area now and then while the worker has none. */
    @Override
    public boolean m_8036_() {
        if (!m_8045_()) worker.currentWorkArea = null;
        if (worker.currentWorkArea == null && worker.m_9236_() instanceof ServerLevel level
                && worker.m_217043_().m_188503_(20) == 0) worker.currentWorkArea = findArea(level);
        return m_8045_();
    }

    /** Works while it should work, is fed and its area stands and is still its own. */
    @Override
    public boolean m_8045_() {
        AbstractWorkAreaEntity area = worker.currentWorkArea;
        List<UUID> assigned = worker.getAssignedWorkAreas();
        return worker.shouldWork() && !worker.needsToGetToChest() && area != null && !area.m_213877_()
                && (assigned.isEmpty() || assigned.contains(area.m_20148_()));
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    @Override
    public void m_8056_() {
        if (worker.getFollowState() == 0) worker.setFollowState(6);
        worker.currentWorkArea.setBeingWorkedOn(true);
        worker.currentWorkArea.setTime(0);
        worked = 0;
    }

    @Override
    public void m_8041_() {
        if (worker.currentWorkArea != null) worker.currentWorkArea.setBeingWorkedOn(false);
        worker.currentWorkArea = null;
        worker.m_21573_().m_26573_();
        if (worker.getFollowState() == 6) worker.setFollowState(0);
    }

    /** Walks to the area; there, plays the time worked every PLAY_TICKS, then goes on to the next area. */
    @Override
    public void m_8037_() {
        AbstractWorkAreaEntity area = worker.currentWorkArea;
        // Left on an earlier tick; the selector stops the goal on its next full step.
        if (area == null) return;
        if (!area.getArea().m_82377_(REACH, 512.0D, REACH).m_82381_(worker.m_20191_())) {
            Vec3 centre = area.getArea().m_82399_();
            if (worker.m_21573_().m_26571_()) worker.m_21573_().m_26519_(centre.f_82479_, area.m_20186_(), centre.f_82481_, 0.8D);
            return;
        }
        worker.m_21573_().m_26573_();
        // Come to work, the worker looks the area over: the simulation reads it afresh.
        if (worked++ == 0) WorkersSimulation.onStateChanged(area);
        if (worked < PLAY_TICKS) return;
        boolean busy = WorkersSimulation.workLoaded(area, worker, worked);
        worked = 0;
        // Nothing to do here, or other areas wait: the worker leaves, and the next start picks anew.
        if (!busy || worker.getAssignedWorkAreas().size() > 1) {
            area.setBeingWorkedOn(false);
            worker.currentWorkArea = null;
        }
    }

    /** The next assigned area that is loaded; with none assigned, the free unfinished area of the kind that waited longest. */
    @Nullable
    private AbstractWorkAreaEntity findArea(ServerLevel level) {
        List<UUID> assigned = worker.getAssignedWorkAreas();
        for (int i = 0; i < assigned.size(); i++) {
            AbstractWorkAreaEntity area = WorkAreaIndex.get(level).get(assigned.get(next++ % assigned.size()), type);
            if (area != null) return area;
        }
        if (!assigned.isEmpty()) return null;
        return worker.findWorkAreas(type, 128).stream()
                .filter(area -> area.canWorkHere(worker) && !area.isBeingWorkedOn() && !area.isDone())
                .max(Comparator.comparingInt(AbstractWorkAreaEntity::getTime)).orElse(null);
    }
}
