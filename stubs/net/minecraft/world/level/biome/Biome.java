// Stand-in for the host's net.minecraft.world.level.biome.Biome: a biome with its mob spawns; its id and tags
// travel in its holder (see Holder.Reference).
package net.minecraft.world.level.biome;

public class Biome {
    private final MobSpawnSettings mobSettings = new MobSpawnSettings();

    /** getMobSettings() */
    public MobSpawnSettings m_47518_() {
        return mobSettings;
    }
}
