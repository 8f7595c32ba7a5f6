// Stand-in for the host's net.minecraft.world.entity.LivingEntity: an entity that can shoot and be hurt.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) {
        super(level);
    }
}
