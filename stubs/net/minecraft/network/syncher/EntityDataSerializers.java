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

    private EntityDataSerializers() {
    }
}
