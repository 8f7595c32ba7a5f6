// Stand-in for the host's net.minecraft.tags.BlockTags: the block tags the code uses.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Holds block tag keys, each built from the minecraft namespace and a path, with two also
 * reachable under a plain-name alias holding the same key; this stub declares only a handful of
 * tags, while the host's class declares many more.
 */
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
    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "saplings"));
    /** MINEABLE_WITH_AXE */
    public static final TagKey<Block> f_144280_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "mineable/axe"));
    /** MINEABLE_WITH_PICKAXE */
    public static final TagKey<Block> f_144282_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "mineable/pickaxe"));
    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = f_144282_;
    /** MINEABLE_WITH_SHOVEL */
    public static final TagKey<Block> f_144283_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "mineable/shovel"));
    public static final TagKey<Block> MINEABLE_WITH_SHOVEL = f_144283_;
    /** TERRACOTTA */
    public static final TagKey<Block> f_198156_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "terracotta"));
    /** DIRT */
    public static final TagKey<Block> f_144274_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "dirt"));
    /** ICE */
    public static final TagKey<Block> f_13047_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "ice"));
    /** FLOWERS */
    public static final TagKey<Block> f_13041_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "flowers"));
}
