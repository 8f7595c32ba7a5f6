// Stand-in for the host's net.minecraft.world.entity.EntityType: a kind of entity, by vanilla id, with the
// factory that makes one, its size and category; built by EntityType.Builder.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /**
     * Without a size and category, the villager gets this stub's defaults of 0.6 by 1.8 and
     * CREATURE, whereas the real villager type is 0.6 by 1.95 and MISC.
     */
    public static final EntityType<Villager> VILLAGER = new EntityType<>("minecraft:villager", Villager::new);
    /** ITEM */
    public static final EntityType<ItemEntity> f_20461_ = new EntityType<>("minecraft:item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    /** ARROW */
    public static final EntityType<net.minecraft.world.entity.projectile.Arrow> f_20548_ = new EntityType<>("minecraft:arrow", net.minecraft.world.entity.projectile.Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    /** COW */
    public static final EntityType<net.minecraft.world.entity.animal.Cow> f_20557_ = new EntityType<>("minecraft:cow", net.minecraft.world.entity.animal.Cow::new, MobCategory.CREATURE, 0.9F, 1.4F);
    /** SHEEP */
    public static final EntityType<net.minecraft.world.entity.animal.Sheep> f_20520_ = new EntityType<>("minecraft:sheep", net.minecraft.world.entity.animal.Sheep::new, MobCategory.CREATURE, 0.9F, 1.3F);
    /** CHICKEN */
    public static final EntityType<net.minecraft.world.entity.animal.Chicken> f_20555_ = new EntityType<>("minecraft:chicken", net.minecraft.world.entity.animal.Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    /** PIG */
    public static final EntityType<net.minecraft.world.entity.animal.Pig> f_20510_ = new EntityType<>("minecraft:pig", net.minecraft.world.entity.animal.Pig::new, MobCategory.CREATURE, 0.9F, 0.9F);

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final String id;
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;

    public EntityType(String id, EntityFactory<T> factory) {
        this(id, factory, MobCategory.CREATURE, 0.6F, 1.8F);
    }

    public EntityType(String id, EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.id = id;
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        // Each construction registers the type under its id, including through Builder's build; in
        // the game, neither the constructor nor build registers a type, which is registered
        // separately in the entity type registry.
        BuiltInRegistries.f_256780_.register(new ResourceLocation(id), this);
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }


    /** getDescriptionId(): entity.<namespace>.<path> */
    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    /** clientTrackingRange(): in chunks. */
    public int m_20681_() {
        // Every type returns 5 here, while the real method returns each type's own tracking range
        // as set by its builder.
        return 5;
    }

    /** loadEntityRecursive(tag, level, after): the entity saved with its id, then its passengers riding it; each is
     * passed to after, which may drop it by returning null. Null for an unknown id. */
    @Nullable
    public static Entity m_20645_(CompoundTag tag, Level level, Function<Entity, Entity> after) {
        Optional<EntityType<?>> type = m_20632_(tag.m_128461_("id"));
        if (type.isEmpty()) return null;
        Entity entity = type.get().m_20615_(level);
        entity.m_20258_(tag);
        entity = after.apply(entity);
        if (entity != null && tag.m_128441_("Passengers")) {
            var list = tag.m_128437_("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = m_20645_(list.m_128728_(i), level, after);
                if (passenger != null) passenger.m_20329_(entity);
            }
        }
        return entity;
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(factory, category) */
        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) { return m_20704_(factory, category); }

        /** sized(width, height) */
        public Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> sized(float width, float height) { return m_20699_(width, height); }

        /** build(id): the type, registered under the id ("namespace:path"). */
        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(id, factory, category, width, height);
        }

        public EntityType<T> build(String id) { return m_20712_(id); }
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
