/*
 * Defines a bow-using recruit: a static builder sets four base attribute values, the spawn hook
 * runs the parent's spawn logic and then initSpawn, and canShootNow allows a ranged attack only
 * when the held item and the inventory both qualify.
 */
package com.ixtavel.recruits.entities;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * A recruit that shoots with a bow.
 */
public class BowmanEntity extends AbstractRecruitEntity implements IRangedRecruit {

    public BowmanEntity(EntityType<? extends BowmanEntity> entityType, Level world) {
        super(entityType, world);
    }

    public static AttributeSupplier.Builder setAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 0.5D)
                .m_22268_(Attributes.f_22277_, 64D);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor world, @NotNull DifficultyInstance difficultyInstance, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag nbt) {
        // The parent's result is kept and returned unchanged, and initSpawn runs only after the
        // parent has finished its own spawn setup.
        SpawnGroupData spawnData = super.m_6518_(world, difficultyInstance, reason, data, nbt);
        initSpawn();
        return spawnData;
    }

    /** A ranged weapon in the main hand and arrows in the inventory. */
    @Override
    public boolean canShootNow() {
        // Returns false at once when the main-hand item is not a ProjectileWeaponItem, so the
        // inventory is scanned only for a suitable weapon.
        if (!(this.m_21205_().m_41720_() instanceof ProjectileWeaponItem)) return false;
        // Stops at the first slot whose stack is in the ItemTags.f_13161_ tag; an empty inventory,
        // or one with no such stack, falls through to false.
        for (int i = 0; i < this.getInventory().m_6643_(); i++) {
            if (this.getInventory().m_8020_(i).m_204117_(ItemTags.f_13161_)) return true;
        }
        return false;
    }
}
