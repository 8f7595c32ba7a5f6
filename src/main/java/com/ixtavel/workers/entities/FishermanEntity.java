package com.ixtavel.workers.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A worker that fishes in fishing areas.
 */
public class FishermanEntity extends AbstractWorkerEntity {

    public FishermanEntity(EntityType<? extends FishermanEntity> entityType, Level world) {
        super(entityType, world);
    }
}
