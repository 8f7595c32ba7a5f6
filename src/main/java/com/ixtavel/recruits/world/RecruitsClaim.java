/*
 * Holds one claim's id, name, optional center chunk, claimed chunks, optional owning player and
 * faction, health, and removed/admin flags, plus siege fields kept only in memory. toNBT writes
 * these under fixed keys, adding the optional parts only when present. fromNBT rebuilds a claim
 * from those keys, then sets chunks, current health and flags after construction.
 */
package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

/**
 * A claimed area of the overworld: its chunks, its owner (a player and the player's faction) and
 * its siege state.
 */
public class RecruitsClaim {

    private final UUID uuid;
    private final String name;
    /** Claims may have no center; callers then use the first claimed chunk. */
    @Nullable
    private final ChunkPos center;
    /**
     * Mutable through getClaimedChunks; nothing here stops duplicates, and the order of adding is
     * the order saved.
     */
    private final List<ChunkPos> claimedChunks = new ArrayList<>();
    @Nullable
    private final RecruitsPlayerInfo playerInfo;
    @Nullable
    private final RecruitsFaction ownerFaction;
    /**
     * The constructor starts this at maxHealth, and in this class only fromNBT sets it to another
     * value.
     */
    private int health;
    private final int maxHealth;

    /**
     * Both public flags are saved by toNBT and restored by fromNBT, unlike the siege fields below.
     */
    public boolean isRemoved;
    public boolean isAdmin;
    // Siege state; not saved.
    public boolean isUnderSiege;
    /** The first entry leads the siege. */
    public List<RecruitsFaction> attackingParties = new ArrayList<>();

    public RecruitsClaim(UUID uuid, String name, @Nullable ChunkPos center, @Nullable RecruitsPlayerInfo playerInfo,
                         @Nullable RecruitsFaction ownerFaction, int maxHealth) {
        this.uuid = uuid;
        this.name = name;
        this.center = center;
        this.playerInfo = playerInfo;
        this.ownerFaction = ownerFaction;
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public ChunkPos getCenter() {
        return center;
    }

    public List<ChunkPos> getClaimedChunks() {
        return claimedChunks;
    }

    public boolean containsChunk(ChunkPos pos) {
        // Matches by ChunkPos equality in a linear scan, so the cost grows with the size of the
        // claim.
        return claimedChunks.contains(pos);
    }

    @Nullable
    public RecruitsPlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    @Nullable
    public RecruitsFaction getOwnerFaction() {
        return ownerFaction;
    }

    @Nullable
    public String getOwnerFactionStringID() {
        return ownerFaction == null ? null : ownerFaction.getStringID();
    }

    public int getHealth() {
        return health;
    }

    public int getMaxHealth() {
        return maxHealth;
    }

    public CompoundTag toNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("uuid", uuid);
        tag.m_128359_("name", name);
        // The center is stored as the long from m_45588_, and fromNBT turns it back with new
        // ChunkPos(long).
        if (center != null) tag.m_128356_("center", center.m_45588_());
        long[] chunks = new long[claimedChunks.size()];
        // Chunks are saved as one long array in list order, so loading restores the same order.
        for (int i = 0; i < chunks.length; i++) chunks[i] = claimedChunks.get(i).m_45588_();
        tag.m_128388_("chunks", chunks);
        if (playerInfo != null) tag.m_128365_("owner", playerInfo.toNBT());
        if (ownerFaction != null) tag.m_128365_("faction", ownerFaction.toNBT());
        tag.m_128405_("health", health);
        tag.m_128405_("maxHealth", maxHealth);
        tag.m_128379_("isRemoved", isRemoved);
        tag.m_128379_("isAdmin", isAdmin);
        return tag;
    }

    /** A claim without a uuid is rejected as null. */
    public static RecruitsClaim fromNBT(CompoundTag tag) {
        // RecruitsClaimManager.load drops this null, so such an entry is not in the map and is not
        // written on the next save.
        if (!tag.m_128403_("uuid")) return null;
        RecruitsClaim claim = new RecruitsClaim(tag.m_128342_("uuid"), tag.m_128461_("name"),
                tag.m_128441_("center") ? new ChunkPos(tag.m_128454_("center")) : null,
                tag.m_128441_("owner") ? RecruitsPlayerInfo.fromNBT(tag.m_128469_("owner")) : null,
                tag.m_128441_("faction") ? RecruitsFaction.fromNBT(tag.m_128469_("faction")) : null,
                tag.m_128451_("maxHealth"));
        for (long chunk : tag.m_128467_("chunks")) claim.claimedChunks.add(new ChunkPos(chunk));
        // Health is set after construction because the constructor sets it to maxHealth; a claim
        // saved at 40 of 100 would otherwise load at 100.
        claim.health = tag.m_128451_("health");
        // The siege fields are not read, so a loaded claim starts not under siege and with no
        // attacking parties.
        claim.isRemoved = tag.m_128471_("isRemoved");
        claim.isAdmin = tag.m_128471_("isAdmin");
        return claim;
    }
}
