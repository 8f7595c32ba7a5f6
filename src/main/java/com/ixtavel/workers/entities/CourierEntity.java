package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that carries goods between the owner's areas.
 */
public class CourierEntity extends AbstractWorkerEntity {

    public CourierEntity(EntityType<? extends CourierEntity> entityType, Level world) {
        super(entityType, world);
    }
}
