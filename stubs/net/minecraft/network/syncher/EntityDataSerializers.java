// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers: the value kinds of entity data.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public final class EntityDataSerializers {
    /** INT */
    public static final EntityDataSerializer<Integer> f_135028_ = new EntityDataSerializer<>("int", v -> v);
    /** STRING */
    public static final EntityDataSerializer<String> f_135030_ = new EntityDataSerializer<>("string", v -> v);
    /** BOOLEAN */
    public static final EntityDataSerializer<Boolean> f_135035_ = new EntityDataSerializer<>("boolean", v -> v);
    /** OPTIONAL_UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = new EntityDataSerializer<>("optional_uuid", v -> v);
    /** COMPOUND_TAG: read as a copy, so the stored tag changes only through set. */
    public static final EntityDataSerializer<CompoundTag> f_135042_ = new EntityDataSerializer<>("compound_tag", CompoundTag::m_6426_);

    /** The kinds in their network order. */
    private static final java.util.List<EntityDataSerializer<?>> ALL = java.util.List.of(f_135028_, f_135030_, f_135035_, f_135041_, f_135042_);

    private EntityDataSerializers() {
    }

    /** getSerializer(id) */
    public static EntityDataSerializer<?> m_135048_(int id) {
        return ALL.get(id);
    }

    /** getSerializedId(serializer) */
    public static int m_135052_(EntityDataSerializer<?> serializer) {
        return ALL.indexOf(serializer);
    }
}
