/*
 * Stores directed relations as a map from a faction id to other faction ids and a status, and
 * embargoes as a map from a faction id to player UUIDs. get passes load and the constructor to the
 * overworld's data storage under DATA_NAME. m_7176_ flattens both maps into lists of small tags,
 * one per relation or embargo entry, and load rebuilds the maps from those lists. Lookups fall
 * back to NEUTRAL and to no embargo when nothing is stored.
 */
package com.ixtavel.recruits.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Relations between factions (by string id) and the players each faction holds an embargo
 * against, kept in the overworld's saved data. A relation is directional: A's stance towards B.
 */
public class RecruitsDiplomacyManager extends SavedData {

    private static final String DATA_NAME = "recruits_diplomacy";

    public enum DiplomacyStatus {
        NEUTRAL, ALLY, ENEMY
    }

    /**
     * Only entries that were set are kept; a missing pair counts as NEUTRAL, and A→B may differ
     * from B→A.
     */
    private final Map<String, Map<String, DiplomacyStatus>> relations = new HashMap<>();
    /** faction -> players under its embargo */
    private final Map<String, Set<UUID>> embargoes = new HashMap<>();

    public static RecruitsDiplomacyManager get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(RecruitsDiplomacyManager::load, RecruitsDiplomacyManager::new, DATA_NAME);
    }

    public static RecruitsDiplomacyManager load(CompoundTag nbt) {
        RecruitsDiplomacyManager manager = new RecruitsDiplomacyManager();
        // 10 = compound tag
        ListTag list = nbt.m_128437_("relations", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // The status must be an exact enum name, as written by name() in m_7176_; valueOf
            // throws on anything else, and the exception leaves load.
            manager.relations.computeIfAbsent(e.m_128461_("team"), k -> new HashMap<>())
                    .put(e.m_128461_("other"), DiplomacyStatus.valueOf(e.m_128461_("status")));
        }
        list = nbt.m_128437_("embargoes", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            // A repeated team/player entry collapses into one, because the set ignores duplicates.
            manager.embargoes.computeIfAbsent(e.m_128461_("team"), k -> new HashSet<>()).add(e.m_128342_("player"));
        }
        return manager;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        // Each stored pair becomes one tag, so three factions that each set a stance towards the
        // other two write six entries.
        relations.forEach((team, map) -> map.forEach((other, status) -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("team", team);
            e.m_128359_("other", other);
            e.m_128359_("status", status.name());
            list.add(e);
        }));
        nbt.m_128365_("relations", list);
        ListTag embargoList = new ListTag();
        // One tag per faction and embargoed player; a player under embargo by two factions appears
        // twice.
        embargoes.forEach((team, players) -> players.forEach(player -> {
            CompoundTag e = new CompoundTag();
            e.m_128359_("team", team);
            e.m_128362_("player", player);
            embargoList.add(e);
        }));
        nbt.m_128365_("embargoes", embargoList);
        return nbt;
    }

    /** How teamA stands towards teamB; NEUTRAL when nothing is set. */
    public DiplomacyStatus getRelation(String teamA, String teamB) {
        Map<String, DiplomacyStatus> map = relations.get(teamA);
        // A missing first or second level gives null, which becomes NEUTRAL. With only A→B = ENEMY
        // stored, getRelation(B, A) returns NEUTRAL.
        DiplomacyStatus status = map == null ? null : map.get(teamB);
        return status == null ? DiplomacyStatus.NEUTRAL : status;
    }

    /** team -> other team -> how team stands towards it */
    public Map<String, Map<String, DiplomacyStatus>> getRelations() {
        // This is the live map, not a copy, so edits by callers change what m_7176_ writes.
        return relations;
    }

    public boolean hasEmbargo(UUID player, String teamId) {
        Set<UUID> players = embargoes.get(teamId);
        // A faction with no set, or a player not in it, has no embargo.
        return players != null && players.contains(player);
    }
}
