/*
 * Holds a recruit group's id, owning player's id and name, with a mutable removed flag;
 * MessageToClientUpdateGroups sends all four fields to clients.
 */
package com.ixtavel.recruits.world;

import java.util.UUID;

/** A player's named group of recruits. */
public class RecruitsGroup {

    private final UUID uuid;
    private final UUID playerUUID;
    private final String name;
    public boolean removed;

    public RecruitsGroup(UUID uuid, UUID playerUUID, String name) {
        this.uuid = uuid;
        this.playerUUID = playerUUID;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The owning player. */
    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getName() {
        return name;
    }
}
