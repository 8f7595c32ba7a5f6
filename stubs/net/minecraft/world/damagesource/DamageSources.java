// Stand-in for the host's net.minecraft.world.damagesource.DamageSources: a level's ready-made damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Arrow;

public class DamageSources {
    private static final DamageSource GENERIC = new DamageSource(new DamageType("generic", Set.of()));
    private static final DamageType MOB = new DamageType("mob", Set.of());
    private static final DamageType ARROW = new DamageType("arrow", Set.of(DamageTypeTags.f_268524_));

    /** generic() */
    public DamageSource m_269264_() {
        return GENERIC;
    }

    /** mobAttack(mob): a blow of the mob. */
    public DamageSource m_269333_(LivingEntity mob) {
        return new DamageSource(MOB, mob);
    }

    /** arrow(arrow, owner): a hit of the arrow, credited to its owner. */
    public DamageSource m_269418_(Arrow arrow, @Nullable Entity owner) {
        return new DamageSource(ARROW, arrow, owner);
    }
}
