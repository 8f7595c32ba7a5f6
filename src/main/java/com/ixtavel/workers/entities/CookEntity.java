/*
 * Makes a worker whose one addition to AbstractWorkerEntity is a goal for working kitchen areas.
 */
package com.ixtavel.workers.entities;

import com.ixtavel.workers.entities.ai.AreaWorkGoal;
import com.ixtavel.workers.entities.workarea.KitchenArea;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that cooks in kitchen areas.
 */
public class CookEntity extends AbstractWorkerEntity {

    public CookEntity(EntityType<? extends CookEntity> entityType, Level world) {
        super(entityType, world);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        // Registered after the inherited goals at priority 5; in the goal selector a lower number
        // takes precedence over this one.
        this.f_21345_.m_25352_(5, new AreaWorkGoal(this, KitchenArea.class));
    }
}
