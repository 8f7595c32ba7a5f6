/*
 * Keeps factions in insertion order keyed by string id and stores them as overworld saved data
 * under DATA_NAME. get hands load and the constructor to the overworld's data storage. load
 * rebuilds each faction from the factions list, and m_7176_ writes them back in map order.
 */
package com.ixtavel.recruits.world;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** The factions by string id (the team name), kept in the overworld's saved data. */
public class RecruitsFactionManager extends SavedData {

    private static final String DATA_NAME = "recruits_factions";

    /**
     * LinkedHashMap keeps the saved order through load and save.
     */
    private final Map<String, RecruitsFaction> factions = new LinkedHashMap<>();

    public static RecruitsFactionManager get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(RecruitsFactionManager::load, RecruitsFactionManager::new, DATA_NAME);
    }

    public static RecruitsFactionManager load(CompoundTag nbt) {
        RecruitsFactionManager manager = new RecruitsFactionManager();
        // 10 = compound tag
        ListTag list = nbt.m_128437_("factions", 10);
        for (int i = 0; i < list.size(); i++) {
            RecruitsFaction faction = RecruitsFaction.fromNBT(list.m_128728_(i));
            // If two saved factions share an id, the later one replaces the earlier in place, so
            // only one is written back.
            manager.factions.put(faction.getStringID(), faction);
        }
        return manager;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        for (RecruitsFaction faction : factions.values()) list.add(faction.toNBT());
        nbt.m_128365_("factions", list);
        return nbt;
    }

    @Nullable
    public RecruitsFaction getFactionByStringID(String stringID) {
        // Null when no faction has that id.
        return factions.get(stringID);
    }

    public Collection<RecruitsFaction> getFactions() {
        // A live view of the map's values, not a copy.
        return factions.values();
    }
}
