package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that fells trees in lumber areas.
 */
public class LumberjackEntity extends AbstractWorkerEntity {

    public LumberjackEntity(EntityType<? extends LumberjackEntity> entityType, Level world) {
        super(entityType, world);
    }
}
