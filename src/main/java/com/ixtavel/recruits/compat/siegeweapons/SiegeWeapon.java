package com.ixtavel.recruits.compat.siegeweapons;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.ModList;

/**
 * Entities of the siege weapons mod. Without that mod nothing is a siege weapon.
 */
public final class SiegeWeapon {

    static final String MOD_ID = "siegeweapons";

    private SiegeWeapon() {
    }

    public static boolean isSiegeWeapon(Entity entity) {
        return id(entity) != null;
    }

    /** The entity type id when the entity belongs to the loaded siege weapons mod, else null. */
    @Nullable
    static ResourceLocation id(Entity entity) {
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        return id != null && MOD_ID.equals(id.m_135827_()) && ModList.get().isLoaded(MOD_ID) ? id : null;
    }
}
