// Stand-in for the host's net.minecraft.world.level.chunk.ChunkGenerator: what makes new chunks; here only
// its biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    /** getBiomeSource() */
    public BiomeSource m_62218_() {
        return biomeSource;
    }
}
