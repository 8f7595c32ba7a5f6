// Stand-in for the host's net.minecraft.world.level.material.Fluid: a fluid type; its id is its key in
// BuiltInRegistries.FLUID, where its tags are bound.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.FLUID.m_7981_(this));
    }
}
