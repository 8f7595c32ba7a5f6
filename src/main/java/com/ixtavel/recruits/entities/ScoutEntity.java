package com.ixtavel.recruits.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A recruit that scouts for its owner; its orders are given on the scout screen.
 */
public class ScoutEntity extends AbstractRecruitEntity {

    public ScoutEntity(EntityType<? extends ScoutEntity> type, Level world) {
        super(type, world);
    }
}
