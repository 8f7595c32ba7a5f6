// Stand-in for the host's net.minecraft.tags.BlockTags: the block tags the code uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** WOODEN_TRAPDOORS */
    public static final TagKey<Block> f_13102_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "wooden_trapdoors"));
    /** LEAVES */
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "leaves"));
    /** LOGS */
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "logs"));
    /** SAND */
    public static final TagKey<Block> f_13029_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "sand"));
    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "base_stone_overworld"));
    /** CLIMBABLE */
    public static final TagKey<Block> f_13082_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "climbable"));
    /** TERRACOTTA */
    public static final TagKey<Block> f_198156_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "terracotta"));
}
