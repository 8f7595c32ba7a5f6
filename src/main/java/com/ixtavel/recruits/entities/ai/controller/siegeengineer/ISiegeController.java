package com.ixtavel.recruits.entities.ai.controller.siegeengineer;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * How a siege engineer works the engine it rides: mounting and leaving it, driving and aiming each
 * tick, facing orders, the target point and repairs.
 */
public interface ISiegeController {

    void tryMount(Entity vehicle);

    void tryDismount();

    void tick();

    /** Whether combat has the controls this tick. */
    boolean updateAttacking();

    void startFaceRotation(float yaw);

    void calculatePath();

    void reset();

    @Nullable
    Entity getSiegeEntity();

    @Nullable
    Vec3 getTargetPos();

    void setTargetPos(@Nullable Vec3 pos);

    boolean needsRepair();

    boolean canRepair();

    void tryRepair();
}
