package com.ixtavel.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A leader who commands a ship and its crew.
 */
public class CaptainEntity extends AbstractLeaderEntity {

    public CaptainEntity(EntityType<? extends CaptainEntity> type, Level world) {
        super(type, world);
    }
}
