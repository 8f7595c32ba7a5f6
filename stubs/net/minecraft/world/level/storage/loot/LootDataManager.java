// Stand-in for the host's net.minecraft.world.level.storage.loot.LootDataManager: the loot tables by id, as
// the host (the example or a test) puts them in.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> tables = new HashMap<>();

    /** The host's side: sets the table under the id. */
    public void put(ResourceLocation id, LootTable table) {
        tables.put(id, table);
    }

    /** getLootTable(id): the empty table for an unknown id. */
    public LootTable m_278676_(ResourceLocation id) {
        return tables.getOrDefault(id, LootTable.f_79105_);
    }
}
