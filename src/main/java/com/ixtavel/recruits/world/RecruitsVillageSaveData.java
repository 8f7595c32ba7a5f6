/*
 * Persists all villages, each player's active noble quest progress and the war day of each faction
 * as one saved-data record stored under FILE_ID. get fetches the record for a level: it builds it
 * through load when stored data exists and through the no-argument constructor otherwise. load and
 * m_7176_ mirror each other key for key. The getters and setters expose the live collections that
 * m_7176_ writes later.
 */
package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class RecruitsVillageSaveData extends SavedData {
    private static final String FILE_ID = "recruitsVillages";

    private List<RecruitsVillage> villages = new ArrayList<>();
    private Map<UUID, List<NobleQuestProgress>> activeQuests = new HashMap<>();
    /** faction key -> day */
    private Map<String, Long> warDays = new HashMap<>();

    public static RecruitsVillageSaveData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                RecruitsVillageSaveData::load, RecruitsVillageSaveData::new, FILE_ID);
    }

    public static RecruitsVillageSaveData load(CompoundTag tag) {
        RecruitsVillageSaveData data = new RecruitsVillageSaveData();
        ListTag villageList = tag.m_128437_("villages", 10);
        for (int i = 0; i < villageList.size(); i++) {
            RecruitsVillage village = RecruitsVillage.fromNBT(villageList.m_128728_(i));
            // Villages for which fromNBT returns null, because they lack an id or a readable
            // dimension, are dropped.
            if (village != null) data.villages.add(village);
        }

        ListTag questList = tag.m_128437_("activeQuests", 10);
        for (int i = 0; i < questList.size(); i++) {
            CompoundTag entry = questList.m_128728_(i);
            // Entries without a player, or whose progress fails to load, are skipped; the rest are
            // regrouped into one list per player.
            if (!entry.m_128403_("player")) continue;
            NobleQuestProgress p = NobleQuestProgress.fromNBT(entry.m_128469_("progress"));
            if (p != null) data.activeQuests.computeIfAbsent(entry.m_128342_("player"), k -> new ArrayList<>()).add(p);
        }

        CompoundTag warTag = tag.m_128469_("warDays");
        // Each key of the warDays compound is a faction key, and its long value is that faction's
        // day.
        for (String faction : warTag.m_128431_()) {
            data.warDays.put(faction, warTag.m_128454_(faction));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag villageList = new ListTag();
        for (RecruitsVillage village : villages) {
            villageList.add(village.toNBT());
        }
        tag.m_128365_("villages", villageList);

        ListTag questList = new ListTag();
        // Writes one flat entry per quest and repeats the player id, so a player with three active
        // quests produces three entries.
        activeQuests.forEach((player, list) -> {
            for (NobleQuestProgress p : list) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("player", player);
                entry.m_128365_("progress", p.toNBT());
                questList.add(entry);
            }
        });
        tag.m_128365_("activeQuests", questList);

        CompoundTag warTag = new CompoundTag();
        warDays.forEach(warTag::m_128356_);
        tag.m_128365_("warDays", warTag);
        return tag;
    }

    public List<RecruitsVillage> getVillages() {
        return villages;
    }

    public void setVillages(List<RecruitsVillage> villages) {
        this.villages = villages;
    }

    public Map<UUID, List<NobleQuestProgress>> getActiveQuests() {
        return activeQuests;
    }

    public void setActiveQuests(Map<UUID, List<NobleQuestProgress>> activeQuests) {
        this.activeQuests = activeQuests;
    }

    public Map<String, Long> getWarDays() {
        return warDays;
    }

    public void setWarDays(Map<String, Long> warDays) {
        this.warDays = warDays;
    }
}
