// Stand-in for the host's net.minecraft.world.damagesource.DamageType: a kind of damage by its message id,
// with the damage type tags it is in.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.tags.TagKey;

public record DamageType(String msgId, Set<TagKey<DamageType>> tags) {
}
