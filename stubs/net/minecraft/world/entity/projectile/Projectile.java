// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile: a shot entity with the entity that
// shot it.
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

    /** getOwner() */
    @Nullable
    public Entity m_19749_() {
        return owner;
    }
}
