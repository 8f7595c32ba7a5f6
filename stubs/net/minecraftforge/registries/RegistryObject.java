// Stand-in for the host's net.minecraftforge.registries.RegistryObject: a named entry of a DeferredRegister,
// present once the register has run.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation id;
    T value;

    RegistryObject(ResourceLocation id) {
        this.id = id;
    }

    /** An entry the host registers itself, present from the start (the stand-in's Forge entries). */
    public static <T> RegistryObject<T> present(ResourceLocation id, T value) {
        RegistryObject<T> object = new RegistryObject<>(id);
        object.value = value;
        return object;
    }

    /** The registered value; asking before registration is a fault, as in the host. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + id);
        return value;
    }

    public ResourceLocation getId() {
        return id;
    }
}
