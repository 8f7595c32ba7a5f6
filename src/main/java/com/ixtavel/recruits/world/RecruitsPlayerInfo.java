package com.ixtavel.recruits.world;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** A player as claims and factions remember them: id and name, also while offline. */
public class RecruitsPlayerInfo {

    private final UUID uuid;
    private final String name;

    public RecruitsPlayerInfo(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("uuid", uuid);
        tag.m_128359_("name", name);
        return tag;
    }

    /** An entry without a uuid is rejected as null. */
    public static RecruitsPlayerInfo fromNBT(CompoundTag tag) {
        if (!tag.m_128403_("uuid")) return null;
        return new RecruitsPlayerInfo(tag.m_128342_("uuid"), tag.m_128461_("name"));
    }
}
