package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that cooks in kitchen areas.
 */
public class CookEntity extends AbstractWorkerEntity {

    public CookEntity(EntityType<? extends CookEntity> entityType, Level world) {
        super(entityType, world);
    }
}
