// Stand-in for the ship mod's com.ixtavel.smallships.world.entity.cannon.GroundCannonEntity: a field gun on
// wheels. Its driver (the first rider not in the barrel) turns it with the left/right keys, rolls it forward,
// raises and lowers the barrel; a rider who climbs on crouching goes into the barrel.
package com.ixtavel.smallships.world.entity.cannon;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class GroundCannonEntity extends Entity {
    public static final float YAW_PER_TICK = 1.0F, PITCH_PER_TICK = 0.75F, PITCH_MIN = -30F, PITCH_MAX = 10F, ROLL_SPEED = 0.1F;

    private final Cannon cannon = new Cannon(this);
    @Nullable
    private UUID inBarrel;
    private boolean forward, backward, left, right, up, down;
    private float health = 20F;

    public GroundCannonEntity(EntityType<? extends GroundCannonEntity> type, Level level) {
        super(type, level);
    }

    public Cannon getCannon() {
        return cannon;
    }

    @Nullable
    public Entity getDriver() {
        for (Entity passenger : m_20197_()) if (!passenger.m_20148_().equals(inBarrel)) return passenger;
        return null;
    }

    @Nullable
    public Entity getPassengerInBarrel() {
        for (Entity passenger : m_20197_()) if (passenger.m_20148_().equals(inBarrel)) return passenger;
        return null;
    }

    public Optional<UUID> getEntityInBarrelUUID() {
        return Optional.ofNullable(inBarrel);
    }

    private void setEntityInBarrelUUID(@Nullable UUID uuid) {
        this.inBarrel = uuid;
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return 20F;
    }

    public void updateControls(boolean forward, boolean backward, boolean left, boolean right, LivingEntity driver) {
        if (driver != getDriver()) return;
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
    }

    public void updateBarrelControls(boolean up, boolean down, LivingEntity driver) {
        if (driver != getDriver()) return;
        this.up = up;
        this.down = down;
    }

    /** A rider who climbs on crouching goes into the barrel when it is empty. */
    @Override
    protected void m_20348_(Entity passenger) {
        super.m_20348_(passenger);
        if (inBarrel == null && passenger.m_6047_()) setEntityInBarrelUUID(passenger.m_20148_());
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (inBarrel != null && getPassengerInBarrel() == null) setEntityInBarrelUUID(null);
        float yaw = m_146908_() + ((right ? 1 : 0) - (left ? 1 : 0)) * YAW_PER_TICK;
        float pitch = Math.max(PITCH_MIN, Math.min(PITCH_MAX, m_146909_() + ((down ? 1 : 0) - (up ? 1 : 0)) * PITCH_PER_TICK));
        setRot(yaw, pitch);
        if (forward != backward) {
            double step = forward ? ROLL_SPEED : -ROLL_SPEED, r = Math.toRadians(yaw);
            double x = m_20185_() - Math.sin(r) * step, z = m_20189_() + Math.cos(r) * step;
            BlockPos at = BlockPos.m_274561_(x, m_20186_(), z);
            if (!m_9236_().m_8055_(at).m_280555_() && m_9236_().m_6425_(at).m_76178_()) m_6034_(x, m_20186_(), z);
        }
        for (Entity passenger : m_20197_()) passenger.m_6034_(m_20185_(), m_20186_() + (passenger.m_20148_().equals(inBarrel) ? 0.8 : 0.3), m_20189_());
        cannon.tick();
    }
}
