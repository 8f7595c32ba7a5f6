// Stand-in for the host's net.minecraft.tags.EntityTypeTags: the entity type tags the code uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    /** RAIDERS */
    public static final TagKey<EntityType<?>> f_13121_ = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("minecraft", "raiders"));
}
