// Stand-in for the host's net.minecraft.core.Holder: a registry entry (key and value) with the tags bound to it.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value() */
    T m_203334_();

    /** is(tag) */
    boolean m_203656_(TagKey<T> tag);

    /** is(key) */
    boolean m_203565_(ResourceKey<T> key);

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        /** Tags this entry belongs to. */
        public final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public T m_203334_() { return value; }

        public boolean m_203656_(TagKey<T> tag) { return tags.contains(tag); }

        public boolean m_203565_(ResourceKey<T> key) { return this.key.equals(key); }

        /** key() */
        public ResourceKey<T> m_205785_() { return key; }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
