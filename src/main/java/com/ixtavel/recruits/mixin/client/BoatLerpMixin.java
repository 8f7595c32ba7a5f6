package com.ixtavel.recruits.mixin.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the boat's current lerp target while an interpolation is running and an update only
 * repeats the boat's current rotation or position, so such updates don't replace the target.
 */
@Mixin(Boat.class)
public abstract class BoatLerpMixin {
    @Shadow private double f_38268_, f_38269_, f_38270_, f_38271_, f_38272_;
    @Shadow private int f_38267_;

    @Unique private boolean recruits$keepRotation;
    @Unique private boolean recruits$keepPosition;
    @Unique private double recruits$targetX, recruits$targetY, recruits$targetZ, recruits$targetYRot, recruits$targetXRot;

    /** Remember the current lerp target before vanilla overwrites it. */
    @Inject(method = "lerpTo", at = @At("HEAD"))
    private void recruits$rememberTarget(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        // A teleport, or f_38267_ of zero or less, means no interpolation is running, so no target
        // is kept. Repeats must match exactly, not approximately.
        boolean lerping = !teleport && f_38267_ > 0;
        // An update that only repeats the current rotation keeps the previous rotation target.
        recruits$keepRotation = lerping && yRot == self.m_146908_() && xRot == self.m_146909_();
        // An update that only repeats the current position keeps the previous position target.
        recruits$keepPosition = lerping && x == self.m_20185_() && y == self.m_20186_() && z == self.m_20189_();
        // The snapshot is taken at HEAD because lerpTo overwrites these fields. keepTarget copies
        // them back at TAIL.
        recruits$targetX = f_38268_;
        recruits$targetY = f_38269_;
        recruits$targetZ = f_38270_;
        recruits$targetYRot = f_38271_;
        recruits$targetXRot = f_38272_;
    }

    /**
     * Shift the previous yaw by whole turns so it stays within 180° of the current yaw and the
     * rotation isn't interpolated the long way around.
     */
    @Inject(method = "tickLerp", at = @At("TAIL"))
    private void recruits$keepYawContinuous(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        float jump = self.m_146908_() - self.f_19859_;
        // With yaw 179 and previous -179, jump is 358, which rounds to one turn. Previous becomes
        // 181, so only 2° is interpolated.
        if (jump > 180 || jump < -180) self.f_19859_ += Math.round(jump / 360f) * 360f;
    }

    /**
     * Restore the remembered targets for updates that only repeated the current rotation or
     * position.
     */
    @Inject(method = "lerpTo", at = @At("TAIL"))
    private void recruits$keepTarget(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport, CallbackInfo ci) {
        // Rotation and position are restored independently, so one update can keep one target and
        // replace the other.
        if (recruits$keepRotation) {
            f_38271_ = recruits$targetYRot;
            f_38272_ = recruits$targetXRot;
        }
        if (recruits$keepPosition) {
            f_38268_ = recruits$targetX;
            f_38269_ = recruits$targetY;
            f_38270_ = recruits$targetZ;
        }
    }
}
