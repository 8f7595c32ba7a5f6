// Stand-in for the host's net.minecraft.world.entity.EntityType: a kind of entity, by vanilla id, with the
// factory that makes one.
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Villager> VILLAGER = new EntityType<>("minecraft:villager", Villager::new);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final String id;
    private final EntityFactory<T> factory;

    public EntityType(String id, EntityFactory<T> factory) {
        this.id = id;
        this.factory = factory;
        BuiltInRegistries.f_256780_.register(new ResourceLocation(id), this);
    }

    /** byString(id): the type registered under the id, empty for an unknown or unparsable id. */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        return key != null && BuiltInRegistries.f_256780_.m_7804_(key)
                ? Optional.of(BuiltInRegistries.f_256780_.m_7745_(key)) : Optional.empty();
    }

    /** getKey(type) */
    public static ResourceLocation m_20613_(EntityType<?> type) {
        return BuiltInRegistries.f_256780_.m_7981_(type);
    }

    /** getDescription(): the translatable name, entity.<namespace>.<path>. */
    public Component m_20676_() {
        ResourceLocation key = m_20613_(this);
        return Component.m_237115_("entity." + key.m_135827_() + "." + key.m_135815_());
    }

    /** is(tag) */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.f_256780_.holder(this).m_203656_(tag);
    }

    /** create(level): a new entity of this type in the level, not yet added to it. */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    @Override
    public String toString() {
        return id;
    }
}
