/*
 * Keeps groups by id and, in a separate map, each group's recruit ids. The methods shown look up a
 * group, drop a recruit from a group's set, and send a player the groups that player owns.
 */
package com.ixtavel.recruits.world;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.network.MessageToClientUpdateGroups;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** The players' recruit groups by id, with the recruits that belong to each. */
public class RecruitsGroupsManager {

    private final Map<UUID, RecruitsGroup> groups = new HashMap<>();
    private final Map<UUID, Set<UUID>> members = new HashMap<>();

    @Nullable
    public RecruitsGroup getGroup(UUID group) {
        return groups.get(group);
    }

    public void removeMember(UUID group, UUID recruit, ServerLevel level) {
        Set<UUID> ids = members.get(group);
        // A group with no member set is left unchanged.
        if (ids != null) ids.remove(recruit);
    }

    /** The player's client gets the player's groups. */
    public void broadCastGroupsToPlayer(ServerPlayer player) {
        // Filters only by owner id, so this player's groups marked removed are sent too, with
        // their flag set.
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MessageToClientUpdateGroups(
                groups.values().stream().filter(g -> g.getPlayerUUID().equals(player.m_20148_())).toList()));
    }
}
