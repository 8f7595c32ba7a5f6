// Stand-in for the host's net.minecraft.tags.BlockTags: the block tags the code uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** WOODEN_TRAPDOORS */
    public static final TagKey<Block> f_13102_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "wooden_trapdoors"));
}
