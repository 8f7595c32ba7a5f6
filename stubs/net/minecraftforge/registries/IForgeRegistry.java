// Stand-in for the host's net.minecraftforge.registries.IForgeRegistry: Forge's view of a registry.
package net.minecraftforge.registries;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.tags.ITagManager;

public interface IForgeRegistry<V> {
    @Nullable
    V getValue(ResourceLocation key);

    @Nullable
    ResourceLocation getKey(V value);

    boolean containsKey(ResourceLocation key);

    void register(ResourceLocation key, V value);

    /** The registry's tags; null when it has none. */
    @Nullable
    ITagManager<V> tags();
}
