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
    private final Map<Integer, Object> defaults = new HashMap<>();
    private final Map<Integer, EntityDataSerializer<?>> serializers = new HashMap<>();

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
        defaults.put(key.id(), value);
        serializers.put(key.id(), key.serializer());
    }

    /** get(accessor) */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass().getName());
        return key.serializer().m_7020_((T) values.get(key.id()));
    }

    /** One slot's value as sent over the network. */
    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
        /** write(buf) */
        public void m_252897_(net.minecraft.network.FriendlyByteBuf buf) {
            buf.writeByte(f_252469_);
            buf.m_130130_(EntityDataSerializers.m_135052_(f_252511_));
            f_252511_.m_6856_(buf, f_252525_);
        }

        /** read(buf, id) */
        public static DataValue<?> m_254942_(net.minecraft.network.FriendlyByteBuf buf, int id) {
            return read(buf, id, EntityDataSerializers.m_135048_(buf.m_130242_()));
        }

        private static <T> DataValue<T> read(net.minecraft.network.FriendlyByteBuf buf, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.m_6709_(buf));
        }
    }

    /** getNonDefaultValues(): the slots changed from their defaults, null when none is. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @javax.annotation.Nullable
    public java.util.List<DataValue<?>> m_252804_() {
        java.util.List<DataValue<?>> changed = new java.util.ArrayList<>();
        values.forEach((id, value) -> {
            if (!java.util.Objects.equals(value, defaults.get(id))) changed.add(new DataValue(id, serializers.get(id), value));
        });
        return changed.isEmpty() ? null : changed;
    }

    /** assignValues(values): the slots this entity defines take the values. */
    public void m_135356_(java.util.List<DataValue<?>> data) {
        for (DataValue<?> value : data) {
            if (values.containsKey(value.f_252469_())) values.put(value.f_252469_(), value.f_252525_());
        }
    }

    /** set(accessor, value) */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " in " + entity.getClass().getName());
        values.put(key.id(), value);
    }
}
