package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that builds in build areas.
 */
public class BuilderEntity extends AbstractWorkerEntity {

    public BuilderEntity(EntityType<? extends BuilderEntity> entityType, Level world) {
        super(entityType, world);
    }
}
