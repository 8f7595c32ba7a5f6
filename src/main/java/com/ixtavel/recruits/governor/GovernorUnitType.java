package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

/**
 * The kinds of unit a governor keeps quotas and loadouts for. The index order is saved: new types go
 * at the end.
 */
public enum GovernorUnitType {
    RECRUIT(0, "recruit", false),
    SHIELDMAN(1, "recruit_shieldman", false),
    BOWMAN(2, "bowman", true),
    CROSSBOWMAN(3, "crossbowman", true),
    HORSEMAN(4, "horseman", false),
    NOMAD(5, "nomad", true),
    SIEGE_ENGINEER(6, "siege_engineer", true);

    public static final int COUNT = values().length;

    private final int index;
    private final ResourceLocation entityId;
    private final boolean ranged;

    GovernorUnitType(int index, String entity, boolean ranged) {
        this.index = index;
        this.entityId = new ResourceLocation("recruits", entity);
        this.ranged = ranged;
    }

    public int getIndex() {
        return index;
    }

    public ResourceLocation getEntityId() {
        return entityId;
    }

    /** The registered entity type, or null while none is registered under the id. */
    @Nullable
    public EntityType<?> getEntityType() {
        return EntityType.m_20632_(entityId.toString()).orElse(null);
    }

    public Component getDisplayName() {
        return Component.m_237115_("entity.recruits." + entityId.m_135815_());
    }

    /** Melee types fit melee posts, ranged types ranged posts. */
    public boolean fitsPost(GovernorPost.Type post) {
        return post == (ranged ? GovernorPost.Type.RANGED : GovernorPost.Type.MELEE);
    }

    /** An unknown index gives RECRUIT. */
    public static GovernorUnitType fromIndex(int index) {
        for (GovernorUnitType type : values()) {
            if (type.index == index) return type;
        }
        return RECRUIT;
    }

    /** The type of the recruit's entity, null for recruits that are no governor unit. */
    @Nullable
    public static GovernorUnitType of(AbstractRecruitEntity recruit) {
        ResourceLocation id = EntityType.m_20613_(recruit.m_6095_());
        for (GovernorUnitType type : values()) {
            if (type.entityId.equals(id)) return type;
        }
        return null;
    }
}
