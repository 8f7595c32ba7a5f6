/*
 * Holds a companion as plain fields, with two separate serialisations. save and load write the
 * full record to a CompoundTag, including the synced bytes and the pending list. toBytes and
 * fromBytes send a smaller set of fields plus the loaded flag, and must read fields in exactly the
 * order they are written. load gives null instead of a record when the UUIDs are missing or the
 * type or dimension key is unparsable.
 */
package com.ixtavel.recruits.world;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

/**
 * A player's companion, kept as a record (identity, location, status) rather than
 * as a live entity. Saved to NBT and synced over the network.
 */
public class CompanionRecord {

    // -- persisted --------------------------------------------------------------------

    public final UUID uuid;
    public UUID owner;                 // the owning player
    public ResourceLocation type;      // type, as a key
    public String name;                // display name
    public ResourceLocation dimension; // the dimension it is in
    public BlockPos pos;               // its position
    public long lastSeen;              // time it was last seen
    public String status;
    public boolean atMission;
    /** Synced data, as encoded bytes. */
    public byte[] synced = new byte[0];
    /** Pending entries; only saved when not empty. */
    public ListTag pending = new ListTag();

    public CompanionRecord(UUID uuid) {
        this.uuid = uuid;
    }

    // -- persistence ------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("uuid", uuid);
        tag.m_128362_("owner", owner);
        tag.m_128359_("type", type.toString());
        tag.m_128359_("name", name);
        tag.m_128359_("dimension", dimension.toString());
        // The position is packed into one long and unpacked with BlockPos.m_122022_ in load.
        tag.m_128356_("pos", pos.m_121878_());
        tag.m_128356_("lastSeen", lastSeen);
        tag.m_128359_("status", status);
        tag.m_128379_("atMission", atMission);
        tag.m_128382_("synced", synced);
        if (!pending.isEmpty()) tag.m_128365_("pending", pending);
        return tag;
    }

    public static CompanionRecord load(CompoundTag tag) {
        // Only the two UUID keys are checked for presence; the other fields are read without
        // presence checks.
        if (!tag.m_128403_("uuid") || !tag.m_128403_("owner")) return null;
        ResourceLocation type = ResourceLocation.m_135820_(tag.m_128461_("type"));
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("dimension"));
        // A key that fails to parse drops the whole record, so a loaded record never has a null
        // type or dimension for save to call toString on.
        if (type == null || dimension == null) return null;
        CompanionRecord record = new CompanionRecord(tag.m_128342_("uuid"));
        record.owner = tag.m_128342_("owner");
        record.type = type;
        record.name = tag.m_128461_("name");
        record.dimension = dimension;
        record.pos = BlockPos.m_122022_(tag.m_128454_("pos"));
        record.lastSeen = tag.m_128454_("lastSeen");
        record.status = tag.m_128461_("status");
        record.atMission = tag.m_128471_("atMission");
        record.synced = tag.m_128463_("synced");
        // 10 = compound tag
        record.pending = tag.m_128437_("pending", 10);
        return record;
    }

    // -- sync -------------------------------------------------------------------------

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
        buf.m_130077_(owner);
        buf.m_130085_(type);
        // The 256 and 64 caps for name and status match the caps fromBytes reads with; changing
        // one side alone breaks decoding.
        buf.m_130072_(name, 256);
        buf.m_130085_(dimension);
        buf.m_130064_(pos);
        buf.writeLong(lastSeen);
        buf.m_130072_(status, 64);
        buf.writeBoolean(atMission);
        // The loaded flag is the last field. The synced bytes and the pending list are not sent at
        // all.
        buf.writeBoolean(loaded);
    }

    public static CompanionRecord fromBytes(FriendlyByteBuf buf) {
        // The read order mirrors toBytes field for field, ending with loaded.
        CompanionRecord record = new CompanionRecord(buf.m_130259_());
        record.owner = buf.m_130259_();
        record.type = buf.m_130281_();
        record.name = buf.m_130136_(256);
        record.dimension = buf.m_130281_();
        record.pos = buf.m_130135_();
        record.lastSeen = buf.readLong();
        record.status = buf.m_130136_(64);
        record.atMission = buf.readBoolean();
        record.loaded = buf.readBoolean();
        return record;
    }

    /** Not saved to NBT, but sent when syncing. */
    public transient boolean loaded;
}
