// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile: a shot entity with the entity that
// shot it, sent off in a direction at a speed.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity {
    @Nullable private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    /** setOwner(owner) */
    public void m_5602_(@Nullable Entity owner) {
        this.owner = owner;
    }

    /** shoot(x, y, z, velocity, inaccuracy): flies the direction at the speed, spread by the inaccuracy. */
    public void m_6686_(double x, double y, double z, float velocity, float inaccuracy) {
        double length = Math.sqrt(x * x + y * y + z * z), spread = 0.0075 * inaccuracy;
        m_20334_((x / length + random.m_188583_() * spread) * velocity, (y / length + random.m_188583_() * spread) * velocity,
                (z / length + random.m_188583_() * spread) * velocity);
    }

    /** getOwner() */
    @Nullable
    public Entity m_19749_() {
        return owner;
    }
}
