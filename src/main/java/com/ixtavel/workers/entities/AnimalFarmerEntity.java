package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that tends the animals of animal pens.
 */
public class AnimalFarmerEntity extends AbstractWorkerEntity {

    public AnimalFarmerEntity(EntityType<? extends AnimalFarmerEntity> entityType, Level world) {
        super(entityType, world);
    }
}
