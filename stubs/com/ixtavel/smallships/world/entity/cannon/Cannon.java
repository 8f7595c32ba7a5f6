// Stand-in for the ship mod's com.ixtavel.smallships.world.entity.cannon.Cannon: a gun's barrel state - a fuze
// that burns down before the shot leaves, then a cooldown - on the entity that carries it.
package com.ixtavel.smallships.world.entity.cannon;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class Cannon {
    public static final float SPEED = 2.6F;
    public static final int FUZE_MIN = 10, FUZE_MAX = 19, COOLDOWN = 40;

    private final Entity carrier;
    private int fuze = -1, cooldown;
    private float speedMultiplier = 1F;
    private boolean fineGrain;
    @Nullable
    private Entity gunner;
    @Nullable
    private Supplier<?> projectile;

    public Cannon(Entity carrier) {
        this.carrier = carrier;
    }

    public boolean isCooldown() {
        return cooldown > 0;
    }

    public boolean isFuzing() {
        return fuze >= 0;
    }

    public void setSpeedMultiplier(float multiplier) {
        this.speedMultiplier = multiplier;
    }

    public void setFineGrain(boolean fineGrain) {
        this.fineGrain = fineGrain;
    }

    /** Lights the fuze; when it has burnt down the shot the supplier makes leaves the barrel. */
    public void triggerFuze(Entity gunner, Supplier<?> projectile) {
        this.gunner = gunner;
        this.projectile = projectile;
        this.fuze = FUZE_MIN + carrier.m_217043_().m_188503_(FUZE_MAX - FUZE_MIN + 1);
    }

    /** The barrel's direction: the carrier's yaw, and its pitch with negative up. */
    private Vec3 direction() {
        double e = Math.toRadians(-carrier.m_146909_()), y = Math.toRadians(carrier.m_146908_());
        return new Vec3(-Math.sin(y) * Math.cos(e), Math.sin(e), Math.cos(y) * Math.cos(e));
    }

    public Vector3d getBarrelEndPoint() {
        Vec3 end = carrier.m_20182_().m_82520_(0, 0.8, 0).m_82549_(direction().m_82490_(1.5));
        return new Vector3d(end.f_82479_, end.f_82480_, end.f_82481_);
    }

    public void tick() {
        if (cooldown > 0) cooldown--;
        if (fuze < 0 || fuze-- > 0) return;
        Object shot = projectile == null ? null : projectile.get();
        if (shot instanceof CannonBallEntity ball) {
            Vector3d end = getBarrelEndPoint();
            ball.launch(gunner, new Vec3(end.x, end.y, end.z), carrier.m_146908_(), -carrier.m_146909_(), SPEED * speedMultiplier);
        }
        projectile = null;
        cooldown = COOLDOWN;
    }
}
