// Stand-in for the host's net.minecraft.resources.ResourceKey: the id of an entry in a registry.
// Keys are interned, so equal keys are the same object and may be compared with ==.
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private static final ResourceLocation ROOT = new ResourceLocation("root");

    private final ResourceLocation registry, location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> intern(ResourceLocation registry, ResourceLocation location) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + " / " + location, k -> new ResourceKey<>(registry, location));
    }

    /** create(registryKey, location) */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<?> registry, ResourceLocation location) { return intern(registry.location, location); }

    /** The key of a registry itself. */
    public static <T> ResourceKey<T> createRegistryKey(ResourceLocation location) { return intern(ROOT, location); }

    /** location */
    public ResourceLocation m_135782_() { return location; }

    public ResourceLocation location() { return m_135782_(); }

    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
