// Stand-in for the host's net.minecraft.world.level.biome.MobSpawnSettings: the mobs that spawn in a biome,
// per category.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    private final Map<MobCategory, List<SpawnerData>> spawners = new EnumMap<>(MobCategory.class);

    /** getMobs(category) */
    public WeightedRandomList<SpawnerData> m_151798_(MobCategory category) {
        return WeightedRandomList.create(spawners.getOrDefault(category, List.of()));
    }

    /**
     * Holds only the type, unlike the game's, which also has a weight and group sizes.
     */
    public static class SpawnerData {
        /** type */
        public final EntityType<?> f_48404_;

        public SpawnerData(EntityType<?> type) {
            this.f_48404_ = type;
        }
    }
}
