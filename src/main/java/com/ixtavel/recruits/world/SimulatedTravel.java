/*
 * Captures a travelling group as plain data: the leader id and an optional owner id, the
 * dimension, position and yaw, its TravelPlan, speed, timing values, skip, watch range and the
 * saved compounds of its entities. save writes each field under a fixed key, and writes Owner only
 * when it is present. load rebuilds the object from those keys, or returns null when the record
 * cannot describe a group.
 */
package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Serializable state of a group whose travel is simulated. */
public class SimulatedTravel {
    public final UUID leader;
    @Nullable
    public final UUID owner;
    public final ResourceLocation dimension;

    public double x, y, z;
    public float yaw;

    public TravelPlan plan;

    public final double speed;

    public long lastStep;
    public final long packedAt;

    public double skip;
    /**
     * save does not write this field, so every loaded travel starts with false here.
     */
    public transient boolean atDestination;

    public final int watchRange;

    /** Saved entity NBT compounds. */
    public final List<CompoundTag> entities;

    public SimulatedTravel(UUID leader, @Nullable UUID owner, ResourceLocation dimension,
                           double x, double y, double z, float yaw,
                           TravelPlan plan, double speed, long packedAt, double skip, int watchRange,
                           List<CompoundTag> entities) {
        this.leader = leader;
        this.owner = owner;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.plan = plan;
        this.speed = speed;
        this.packedAt = packedAt;
        this.lastStep = packedAt;
        this.skip = skip;
        this.watchRange = watchRange;
        this.entities = entities;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("Leader", leader);
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        // The dimension is stored in its string form, and load parses it back with m_135820_.
        tag.m_128359_("Dimension", dimension.toString());
        tag.m_128347_("X", x);
        tag.m_128347_("Y", y);
        tag.m_128347_("Z", z);
        tag.m_128350_("Yaw", yaw);
        tag.m_128365_("Plan", plan.save());
        tag.m_128347_("Speed", speed);
        tag.m_128356_("LastStep", lastStep);
        tag.m_128356_("PackedAt", packedAt);
        tag.m_128347_("Skip", skip);
        tag.m_128405_("WatchRange", watchRange);
        ListTag list = new ListTag();
        list.addAll(this.entities);
        tag.m_128365_("Entities", list);
        return tag;
    }

    /** Null when the leader, a parsable dimension or any entity is missing. */
    @Nullable
    public static SimulatedTravel load(CompoundTag tag) {
        // The dimension is parsed before the Leader check; if either fails, the load ends with
        // null.
        ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
        if (!tag.m_128403_("Leader") || dimension == null) return null;

        List<CompoundTag> entities = new ArrayList<>();
        ListTag list = tag.m_128437_("Entities", 10);
        // Entity compounds are kept as read; their contents are not checked here.
        for (int index = 0; index < list.size(); index++) entities.add(list.m_128728_(index));
        // Without entities there is nothing to travel.
        if (entities.isEmpty()) return null;

        SimulatedTravel travel = new SimulatedTravel(
                tag.m_128342_("Leader"),
                tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null,
                dimension,
                tag.m_128459_("X"),
                tag.m_128459_("Y"),
                tag.m_128459_("Z"),
                tag.m_128457_("Yaw"),
                TravelPlan.load(tag.m_128469_("Plan")),
                tag.m_128459_("Speed"),
                tag.m_128454_("PackedAt"),
                tag.m_128459_("Skip"),
                tag.m_128451_("WatchRange"),
                entities);
        // Set after construction because the constructor starts lastStep at packedAt; this
        // restores the saved value instead.
        travel.lastStep = tag.m_128454_("LastStep");
        return travel;
    }
}
