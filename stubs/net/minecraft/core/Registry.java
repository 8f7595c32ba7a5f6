// Stand-in for the host's net.minecraft.core.Registry: values by ResourceLocation id, in registration order,
// with an optional default value returned for unknown ids.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    @Nullable private final ResourceLocation defaultId;
    /** Loads the class that fills this registry, on first read. */
    @Nullable private Supplier<?> loader;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, @Nullable String defaultId, Supplier<?> loader) {
        this.key = key;
        this.defaultId = defaultId == null ? null : new ResourceLocation(defaultId);
        this.loader = loader;
    }

    private void load() {
        Supplier<?> l = loader;
        loader = null;
        if (l != null) l.get();
    }

    @SuppressWarnings("unchecked")
    public <V extends T> V register(ResourceLocation id, V value) {
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.m_135785_((ResourceKey<Registry<T>>) key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return value;
    }

    /** The host's side (as a data pack load would): puts registered values into a tag. */
    @SafeVarargs
    public final void bind(TagKey<T> tag, T... values) {
        for (T value : values) holder(value).tags.add(tag);
    }

    /** The entry of a registered value, null if it is not registered. */
    @Nullable
    public Holder.Reference<T> holder(T value) {
        load();
        return byValue.get(value);
    }

    /** getKey(value) */
    @Nullable
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = holder(value);
        return h == null ? null : h.m_205785_().m_135782_();
    }

    public ResourceLocation getKey(T value) { return m_7981_(value); }

    /** get(id): the default value for unknown ids. */
    @Nullable
    public T m_7745_(@Nullable ResourceLocation id) {
        load();
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        if (h == null && defaultId != null) h = byId.get(defaultId);
        return h == null ? null : h.m_203334_();
    }

    /** containsKey(id) */
    public boolean m_7804_(ResourceLocation id) {
        load();
        return byId.containsKey(id);
    }

    /** holders() */
    public Stream<Holder.Reference<T>> m_203611_() {
        load();
        return new ArrayList<>(byId.values()).stream();
    }

    /** getTagOrEmpty(tag) */
    public Iterable<Holder<T>> m_206058_(TagKey<T> tag) {
        List<Holder<T>> out = new ArrayList<>();
        m_203611_().filter(h -> h.m_203656_(tag)).forEach(out::add);
        return out;
    }

    /** asLookup() */
    public HolderGetter<T> m_255303_() {
        return k -> {
            load();
            return Optional.ofNullable(byId.get(k.m_135782_()));
        };
    }

    @Override
    public Iterator<T> iterator() {
        return m_203611_().map(Holder.Reference::m_203334_).iterator();
    }

    @Override
    public String toString() { return "Registry[" + key + "]"; }
}
