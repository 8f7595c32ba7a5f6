/*
 * Stores every claim's governor records as one list under the "governors" key of the overworld's
 * saved data. load rebuilds the list from a tag and setEntries replaces it and marks the data
 * dirty. Once setLiveSource has attached a manager, saving writes the manager's getAll() records
 * instead of the stored list, so the stored list can fall behind the manager without being lost on
 * save.
 */
package com.ixtavel.recruits.governor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The governor records of every claim, kept in the overworld's saved data. While a live manager is
 * attached, saving writes the manager's current records.
 */
public class GovernorSaveData extends SavedData {

    private static final String DATA_NAME = "recruits_governors";

    private final List<ClaimGovernorData> entries = new ArrayList<>();
    @Nullable
    private GovernorManager liveSource;

    public static GovernorSaveData get(ServerLevel overworld) {
        // The level's data storage calls load when data under DATA_NAME is stored, and the
        // no-argument constructor otherwise.
        return overworld.m_8895_().m_164861_(GovernorSaveData::load, GovernorSaveData::new, DATA_NAME);
    }

    public static GovernorSaveData load(CompoundTag nbt) {
        GovernorSaveData data = new GovernorSaveData();
        // 10 = compound tag type
        ListTag list = nbt.m_128437_("governors", 10);
        // A missing "governors" key gives an empty list, so no entries.
        for (int i = 0; i < list.size(); i++) data.entries.add(ClaimGovernorData.fromNBT(list.m_128728_(i)));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag nbt) {
        ListTag list = new ListTag();
        // Only while liveSource is null are the stored entries written.
        for (ClaimGovernorData entry : liveSource != null ? liveSource.getAll() : entries) list.add(entry.toNBT());
        nbt.m_128365_("governors", list);
        return nbt;
    }

    public Collection<ClaimGovernorData> getEntries() {
        return entries;
    }

    public void setEntries(Collection<ClaimGovernorData> data) {
        // The copy comes first because callers may pass getEntries() itself, which the clear()
        // would otherwise empty before addAll.
        List<ClaimGovernorData> copy = new ArrayList<>(data);
        entries.clear();
        entries.addAll(copy);
        m_77762_();
    }

    public void setLiveSource(@Nullable GovernorManager manager) {
        this.liveSource = manager;
    }
}
