/*
 * Makes a worker whose one addition to AbstractWorkerEntity is a goal for farming crop areas.
 */
package com.ixtavel.workers.entities;

import com.ixtavel.workers.entities.ai.AreaWorkGoal;
import com.ixtavel.workers.entities.workarea.CropArea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that farms crop areas.
 */
public class FarmerEntity extends AbstractWorkerEntity {

    public FarmerEntity(EntityType<? extends FarmerEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Added after the inherited goals at priority 5; in the goal selector a lower number takes
        // precedence over it.
        this.f_21345_.m_25352_(5, new AreaWorkGoal(this, CropArea.class));
    }
}
