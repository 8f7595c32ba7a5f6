// Stand-in for the host's net.minecraft.tags.BiomeTags: the biome tags that say which village style a biome has.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    public static final TagKey<Biome> f_207590_ = create("has_structure/village_desert");
    public static final TagKey<Biome> f_207592_ = create("has_structure/village_savanna");
    public static final TagKey<Biome> f_207593_ = create("has_structure/village_snowy");
    public static final TagKey<Biome> f_207594_ = create("has_structure/village_taiga");

    private static TagKey<Biome> create(String path) {
        return TagKey.m_203882_(Registries.BIOME, new ResourceLocation("minecraft", path));
    }
}
