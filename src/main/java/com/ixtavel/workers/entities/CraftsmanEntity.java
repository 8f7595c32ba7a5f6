package com.ixtavel.workers.entities;

import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.ai.CraftsmanWorkGoal;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.WorkshopArea;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that crafts and smelts the orders of a workshop.
 */
public class CraftsmanEntity extends AbstractWorkerEntity {

    /** The workshop the craftsman has claimed; set and cleared by its work goal. */
    @Nullable
    public WorkshopArea currentWorkshopArea;

    public CraftsmanEntity(EntityType<? extends CraftsmanEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        this.f_21345_.m_25352_(5, new CraftsmanWorkGoal(this));
    }

    @Override
    @Nullable
    public AbstractWorkAreaEntity getCurrentWorkArea() {
        return this.currentWorkshopArea;
    }

    /**
     * Ticks per craft, from CraftsmanMoraleTicks: one stage for every 20 morale below 80; 8 when
     * the list has no entry for the stage.
     */
    public int getTicksPerItem() {
        List<? extends Integer> ticks = WorkersServerConfig.CraftsmanMoraleTicks.get();
        float morale = this.getMorale();
        int stage = morale >= 80F ? 0 : morale >= 60F ? 1 : morale >= 40F ? 2 : morale >= 20F ? 3 : 4;
        return stage < ticks.size() ? ticks.get(stage) : 8;
    }
}
