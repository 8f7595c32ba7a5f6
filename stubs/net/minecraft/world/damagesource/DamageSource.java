// Stand-in for the host's net.minecraft.world.damagesource.DamageSource: one cause of damage: its type, the
// entity that dealt it directly (a projectile, say) and the entity behind it.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    @Nullable private final Entity direct;
    @Nullable private final Entity causing;

    public DamageSource(DamageType type, @Nullable Entity direct, @Nullable Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public DamageSource(DamageType type, @Nullable Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(DamageType type) {
        this(type, null, null);
    }

    /** getEntity(): the entity the damage is credited to. */
    @Nullable
    public Entity m_7639_() {
        return causing;
    }

    /** getDirectEntity() */
    @Nullable
    public Entity m_7640_() {
        return direct;
    }

    /** is(tag): whether the damage type is in the tag. */
    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.tags().contains(tag);
    }

    public DamageType type() {
        return type;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.msgId() + ")";
    }
}
