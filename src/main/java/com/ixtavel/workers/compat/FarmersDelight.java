package com.ixtavel.workers.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Tells the items of the farmer's delight mod by their registry ids; only asked when the mod is
 * installed.
 */
public class FarmersDelight {
    private static final ResourceLocation RICE = new ResourceLocation("farmersdelight", "rice");

    /** Rice is planted from the rice item itself. */
    public static boolean isRiceSeedItem(ItemStack stack) {
        return RICE.equals(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
    }
}
