/*
 * Names five biome families, each with a lowercase folder key, and maps a biome holder onto one of
 * them so template lookups can prefer layouts for the local biome. fromKey turns a folder name
 * back into a style, ignoring case, and gives null for any other name.
 */
package com.ixtavel.workers.world.template;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.Biome;

/**
 * Biome family used to pick the matching building style. Plains is the fallback
 * style.
 */
public enum BiomeStyle {

    PLAINS("plains"),
    DESERT("desert"),
    SAVANNA("savanna"),
    TAIGA("taiga"),
    SNOWY("snowy");

    /** Folder name of this style. */
    private final String key;

    BiomeStyle(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public static BiomeStyle fromKey(String key) {
        for (BiomeStyle style : values()) {
            if (style.key.equalsIgnoreCase(key)) {
                return style;
            }
        }
        return null;
    }

    /**
     * Maps a biome onto its style, plains when no other style matches.
     */
    public static BiomeStyle of(Holder<Biome> biome) {
        // The tag tests run in a fixed order and the first match wins, so a biome carrying several
        // of these tags takes the earliest style listed here.
        if (biome.m_203656_(BiomeTags.f_207590_)) {
            return DESERT;
        }
        if (biome.m_203656_(BiomeTags.f_207592_)) {
            return SAVANNA;
        }
        if (biome.m_203656_(BiomeTags.f_207594_)) {
            return TAIGA;
        }
        if (biome.m_203656_(BiomeTags.f_207593_)) {
            return SNOWY;
        }
        return PLAINS;
    }
}
