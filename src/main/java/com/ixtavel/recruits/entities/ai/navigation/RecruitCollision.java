package com.ixtavel.recruits.entities.ai.navigation;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Which body a recruit takes up room with.
 */
public final class RecruitCollision {

    private RecruitCollision() {
    }

    /**
     * The recruit itself on foot, its mount when riding an animal; null aboard anything else (a
     * boat, a ship, an engine), which takes up room as an entity of its own.
     */
    @Nullable
    public static Entity bodyOf(AbstractRecruitEntity recruit) {
        Entity vehicle = recruit.m_20202_();
        if (vehicle == null) return recruit;
        return vehicle instanceof LivingEntity ? vehicle : null;
    }
}
