// Stand-in for the host's net.minecraft.world.level.biome.BiomeSource: the biomes a generator can place. The
// host (the example or a test) adds them.
package net.minecraft.world.level.biome;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.Holder;

public class BiomeSource {
    private final Set<Holder<Biome>> biomes = new LinkedHashSet<>();

    /** possibleBiomes() */
    public Set<Holder<Biome>> m_207840_() {
        return biomes;
    }
}
