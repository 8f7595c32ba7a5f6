// Stand-in for the host's net.minecraft.network.syncher.SynchedEntityData: an entity's data slots, each
// defined with a default and then read and set by its accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    /** Per entity class, the number of slots it and its superclasses defined. */
    private static final Map<Class<?>, Integer> COUNTS = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId(class, serializer): the next free slot id in the class's hierarchy. */
    public static synchronized <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        int id = COUNTS.containsKey(owner) ? COUNTS.get(owner) : 0;
        if (!COUNTS.containsKey(owner)) {
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (COUNTS.containsKey(c)) {
                    id = COUNTS.get(c);
                    break;
                }
            }
        }
        COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    /** define(accessor, default): a slot defined twice is a fault. */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + " in " + entity.getClass().getName());
        values.put(key.id(), value);
    }

    /** get(accessor) */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass().getName());
        return key.serializer().m_7020_((T) values.get(key.id()));
    }

    /** set(accessor, value) */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass().getName());
        values.put(key.id(), value);
    }
}
