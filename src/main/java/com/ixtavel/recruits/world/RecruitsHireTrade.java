package com.ixtavel.recruits.world;

import net.minecraft.resources.ResourceLocation;

/** A unit a noble offers for hire: its entity type, base price and remaining uses. */
public class RecruitsHireTrade {
    public ResourceLocation resourceLocation;
    public int cost;
    public int uses;
}
