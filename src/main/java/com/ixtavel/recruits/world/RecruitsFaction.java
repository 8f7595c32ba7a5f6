/*
 * Holds a faction's id, display name, optional leader UUID, leader name and a mutable member list,
 * and converts them to and from a tag. toNBT writes the leader UUID only when it is set and each
 * member through its own toNBT. fromNBT reads the leader only when its key exists and keeps the
 * members whose parsing does not return null. RecruitsClaim and RecruitsFactionManager store
 * factions through these two methods.
 */
package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A faction: a scoreboard team (its name is the string id) with a leader and members.
 */
public class RecruitsFaction {

    private final String stringID;
    private final String teamDisplayName;
    @Nullable
    private final UUID teamLeaderUUID;
    private final String teamLeaderName;
    /** The leader need not be among them. */
    public final List<RecruitsPlayerInfo> members = new ArrayList<>();

    public RecruitsFaction(String stringID, String teamDisplayName, @Nullable UUID teamLeaderUUID, String teamLeaderName) {
        this.stringID = stringID;
        this.teamDisplayName = teamDisplayName;
        this.teamLeaderUUID = teamLeaderUUID;
        this.teamLeaderName = teamLeaderName;
    }

    public String getStringID() {
        return stringID;
    }

    public String getTeamDisplayName() {
        return teamDisplayName;
    }

    @Nullable
    public UUID getTeamLeaderUUID() {
        return teamLeaderUUID;
    }

    public String getTeamLeaderName() {
        return teamLeaderName;
    }

    /**
     * Returns the same public list, so additions change the faction directly and are written by
     * the next toNBT.
     */
    public List<RecruitsPlayerInfo> getMembers() {
        return members;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", stringID);
        tag.m_128359_("displayName", teamDisplayName);
        // A null leader writes no key, and fromNBT then restores null.
        if (teamLeaderUUID != null) tag.m_128362_("leader", teamLeaderUUID);
        tag.m_128359_("leaderName", teamLeaderName);
        ListTag list = new ListTag();
        for (RecruitsPlayerInfo member : members) list.add(member.toNBT());
        tag.m_128365_("members", list);
        return tag;
    }

    public static RecruitsFaction fromNBT(CompoundTag tag) {
        // Unlike RecruitsClaim.fromNBT, this never returns null, so RecruitsFactionManager.load
        // stores every entry it reads.
        RecruitsFaction faction = new RecruitsFaction(tag.m_128461_("id"), tag.m_128461_("displayName"),
                tag.m_128403_("leader") ? tag.m_128342_("leader") : null, tag.m_128461_("leaderName"));
        // 10 = compound tag; members that fail to load are dropped.
        ListTag list = tag.m_128437_("members", 10);
        // Members are added in saved order, so the list order survives a save and load.
        for (int i = 0; i < list.size(); i++) {
            RecruitsPlayerInfo member = RecruitsPlayerInfo.fromNBT(list.m_128728_(i));
            if (member != null) faction.members.add(member);
        }
        return faction;
    }
}
