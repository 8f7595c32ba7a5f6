// Stand-in for the host's net.minecraft.world.food.FoodProperties: what eating an item gives, here the effects
// it may cause, each with its chance.
package net.minecraft.world.food;

import java.util.List;

import com.mojang.datafixers.util.Pair;

import net.minecraft.world.effect.MobEffectInstance;

public class FoodProperties {
    private final List<Pair<MobEffectInstance, Float>> effects;

    public FoodProperties(List<Pair<MobEffectInstance, Float>> effects) {
        this.effects = List.copyOf(effects);
    }

    /** getEffects() */
    public List<Pair<MobEffectInstance, Float>> m_38749_() {
        return effects;
    }
}
