package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that farms crop areas.
 */
public class FarmerEntity extends AbstractWorkerEntity {

    public FarmerEntity(EntityType<? extends FarmerEntity> entityType, Level world) {
        super(entityType, world);
    }
}
