/*
 * Stores the companion registry as world saved data, as one list of records under "companions".
 * get asks the level's data storage for the data, which is read through load when it already
 * exists and built empty otherwise. The manager edits records directly and marks this object
 * dirty, which leads to m_7176_ writing every record back.
 */
package com.ixtavel.recruits.world;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RecruitsCompanionSaveData extends SavedData {

    private static final String DATA_NAME = "recruits_companions";

    /**
     * Package-private so the manager can use this same map as its live registry.
     */
    final Map<UUID, CompanionRecord> records = new HashMap<>();

    public static RecruitsCompanionSaveData load(CompoundTag nbt) {
        RecruitsCompanionSaveData data = new RecruitsCompanionSaveData();
        // 10 = compound tag type
        ListTag list = nbt.m_128437_("companions", 10);
        for (int i = 0; i < list.size(); i++) {
            CompanionRecord record = CompanionRecord.load(list.m_128728_(i));
            // Entries that CompanionRecord.load returns as null are dropped, so the next save
            // leaves them out.
            if (record != null) data.records.put(record.uuid, record);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (CompanionRecord record : records.values()) {
            list.add(record.save());
        }
        nbt.m_128365_("companions", list);
        return nbt;
    }

    public static RecruitsCompanionSaveData get(ServerLevel overworld) {
        // Passes the storage both the loading factory and the empty constructor, under DATA_NAME.
        return overworld.m_8895_().m_164861_(RecruitsCompanionSaveData::load, RecruitsCompanionSaveData::new, DATA_NAME);
    }
}
