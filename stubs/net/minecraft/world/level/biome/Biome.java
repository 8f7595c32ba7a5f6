// Stand-in for the host's net.minecraft.world.level.biome.Biome: the code only passes biomes around inside
// holders (see Holder.Reference, which carries the biome's id and tags).
package net.minecraft.world.level.biome;

public class Biome {
}
