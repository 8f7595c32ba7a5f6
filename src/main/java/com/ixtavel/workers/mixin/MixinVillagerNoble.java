/*
 * Targets VillagerNobleEntity without remapping; the class declares no members, so it adds no
 * behavior.
 */
package com.ixtavel.workers.mixin;

import com.ixtavel.recruits.entities.VillagerNobleEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(value = VillagerNobleEntity.class, remap = false)
public abstract class MixinVillagerNoble {}
