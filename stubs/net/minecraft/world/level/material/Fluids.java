// Stand-in for the host's net.minecraft.world.level.material.Fluids: the vanilla fluids, registered under
// their vanilla ids, with water in the water tag.
package net.minecraft.world.level.material;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid());
    public static final Fluid WATER = register("water", new Fluid());

    static {
        BuiltInRegistries.FLUID.bind(FluidTags.f_13131_, WATER);
    }

    private static Fluid register(String id, Fluid fluid) {
        return BuiltInRegistries.FLUID.register(new ResourceLocation("minecraft", id), fluid);
    }
}
