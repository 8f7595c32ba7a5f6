/*
 * Classifies a block by its registry id. The namespace must be dynamictrees, and the path is
 * matched by a suffix or a prefix. A block with no id matches none of the checks.
 */
package com.ixtavel.workers.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Tells the blocks of the dynamic trees mod by their registry ids; only asked when the mod is
 * installed.
 */
public class DynamicTrees {
    private static final String MOD_ID = "dynamictrees";

    public static boolean isDynamicTreesBranch(Block block) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        // A suffix match, so any dynamictrees block whose path ends in "branch" counts, whatever
        // precedes it.
        return id != null && id.m_135827_().equals(MOD_ID) && id.m_135815_().endsWith("branch");
    }

    public static boolean isDynamicTreesRootySoil(Block block) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        // Unlike the other two checks, this one matches a prefix.
        return id != null && id.m_135827_().equals(MOD_ID) && id.m_135815_().startsWith("rooty_");
    }

    public static boolean isDynamicTreesSapling(Block block) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(block);
        return id != null && id.m_135827_().equals(MOD_ID) && id.m_135815_().endsWith("sapling");
    }
}
