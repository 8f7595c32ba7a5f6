// Stand-in for the host's net.minecraft.tags.DamageTypeTags: the damage type tags the code uses.
package net.minecraft.tags;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** IS_PROJECTILE */
    public static final TagKey<DamageType> f_268524_ = TagKey.m_203882_(
            ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "damage_type")), new ResourceLocation("minecraft", "is_projectile"));

    private DamageTypeTags() {
    }
}
