package com.ixtavel.recruits.world;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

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
        if (ids != null) ids.remove(recruit);
    }

    /** The client keeps its copy of the groups; no message in the tree carries them yet. */
    public void broadCastGroupsToPlayer(ServerPlayer player) {
    }
}
