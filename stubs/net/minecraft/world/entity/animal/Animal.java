// Stand-in for the host's net.minecraft.world.entity.animal.Animal: a mob that grows up and breeds,
// as cows, sheep, pigs and chickens.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }
}
