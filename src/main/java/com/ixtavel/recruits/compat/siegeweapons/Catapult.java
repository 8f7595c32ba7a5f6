package com.ixtavel.recruits.compat.siegeweapons;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * The catapult of the siege weapons mod, the engine that breaches walls.
 */
public final class Catapult {

    private Catapult() {
    }

    public static boolean isCatapult(Entity entity) {
        ResourceLocation id = SiegeWeapon.id(entity);
        return id != null && id.m_135815_().contains("catapult");
    }
}
