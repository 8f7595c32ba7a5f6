// Stand-in for the host's net.minecraft.world.level.material.FluidState: the fluid in a block space.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid getType() {
        return fluid;
    }

    /** is(tag) */
    public boolean m_205070_(TagKey<Fluid> tag) {
        Holder<Fluid> holder = BuiltInRegistries.FLUID.holder(fluid);
        return holder != null && holder.m_203656_(tag);
    }

    /** isEmpty() */
    public boolean m_76178_() {
        return fluid == Fluids.EMPTY;
    }

    /** isSource(): the stand-in's fluids are all source blocks. */
    public boolean m_76170_() {
        return fluid != Fluids.EMPTY;
    }

    public boolean isEmpty() { return m_76178_(); }

    @Override
    public String toString() {
        return "FluidState{" + fluid + "}";
    }
}
