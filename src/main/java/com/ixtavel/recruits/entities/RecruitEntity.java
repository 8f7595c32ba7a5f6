/*
 * Defines the melee recruit type: its attribute set, and a spawn step that runs the shared recruit
 * setup once the standard spawn finishing is done.
 */
package com.ixtavel.recruits.entities;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.NotNull;

/**
 * A recruit that fights hand to hand: the plain recruit, the shieldman and the horseman.
 */
public class RecruitEntity extends AbstractRecruitEntity {

    public RecruitEntity(EntityType<? extends RecruitEntity> entityType, Level world) {
        super(entityType, world);
    }

    /** As the bowman's, with the host's default attack damage. */
    public static AttributeSupplier.Builder setAttributes() {
        // 20 max health, 0.30 movement speed, attack damage left at the attribute's default value
        // and a 64-block follow range.
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22266_(Attributes.f_22281_)
                .m_22268_(Attributes.f_22277_, 64D);
    }

    @Override
    @Nullable
    public SpawnGroupData m_6518_(@NotNull ServerLevelAccessor world, @NotNull DifficultyInstance difficultyInstance, @NotNull MobSpawnType reason, @Nullable SpawnGroupData data, @Nullable CompoundTag nbt) {
        SpawnGroupData spawnData = super.m_6518_(world, difficultyInstance, reason, data, nbt);
        // initSpawn runs after the parent's spawn finishing, so it works on an entity whose
        // standard spawn setup is already done.
        initSpawn();
        return spawnData;
    }
}
