/*
 * Persists simulated travels and walker positions as world saved data. load rebuilds both maps
 * from the "travels" and "walkers" compound lists, save writes them back, and get fetches or
 * creates the instance from a level's data storage. Only dimension and position of a walker are
 * stored, so its timing fields and attempts start at zero after loading.
 */
package com.ixtavel.recruits.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class SimulatedTravelSaveData extends SavedData {
    private static final String DATA_NAME = "recruits_simulated_travel";

    /**
     * Keyed by each travel's leader; a later saved travel with the same leader replaces an earlier
     * one.
     */
    final Map<UUID, SimulatedTravel> travels = new HashMap<>();
    final Map<UUID, Walker> walkers = new HashMap<>();

    static class Walker {
        ResourceLocation dimension;
        BlockPos pos;
        long lastSeen;
        long noPackBefore;
        long nextRecover;
        int attempts;

        Walker(ResourceLocation dimension, BlockPos pos) {
            this.dimension = dimension;
            this.pos = pos;
        }
    }

    public static SimulatedTravelSaveData load(CompoundTag nbt) {
        SimulatedTravelSaveData data = new SimulatedTravelSaveData();

        // 10 is the compound tag type; a missing key or a list of another element type yields an
        // empty list.
        ListTag travels = nbt.getList("travels", 10);
        for (int i = 0; i < travels.size(); i++) {
            SimulatedTravel travel = SimulatedTravel.load(travels.getCompound(i));
            if (travel != null) data.travels.put(travel.leader, travel);
        }

        ListTag walkers = nbt.getList("walkers", 10);
        for (int i = 0; i < walkers.size(); i++) {
            CompoundTag tag = walkers.getCompound(i);
            // Entries with no leader UUID or an unparsable dimension are dropped rather than
            // failing the whole load.
            ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("dimension"));
            if (tag.hasUUID("leader") && dimension != null)
                data.walkers.put(tag.getUUID("leader"), new Walker(dimension, BlockPos.of(tag.getLong("pos"))));
        }

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag nbt) {
        ListTag travelList = new ListTag();
        for (SimulatedTravel travel : this.travels.values()) travelList.add(travel.save());
        nbt.put("travels", travelList);

        ListTag walkerList = new ListTag();
        for (var entry : this.walkers.entrySet()) {
            CompoundTag walkerTag = new CompoundTag();
            walkerTag.putUUID("leader", entry.getKey());
            walkerTag.putString("dimension", entry.getValue().dimension.toString());
            walkerTag.putLong("pos", entry.getValue().pos.asLong());
            walkerList.add(walkerTag);
        }
        nbt.put("walkers", walkerList);

        return nbt;
    }

    /**
     * Data lives in the given level's storage, so passing a different level would yield a separate
     * instance.
     */
    public static SimulatedTravelSaveData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                SimulatedTravelSaveData::load,
                SimulatedTravelSaveData::new,
                DATA_NAME
        );
    }
}
