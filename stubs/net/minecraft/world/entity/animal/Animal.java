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

    /** getDefaultLootTable(): entities/&lt;type path&gt; in the type's namespace. */
    public net.minecraft.resources.ResourceLocation m_5743_() {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(m_6095_());
        return new net.minecraft.resources.ResourceLocation(id.m_135827_(), "entities/" + id.m_135815_());
    }
}
