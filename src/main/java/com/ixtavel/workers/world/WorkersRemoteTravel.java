/*
 * Keeps a persistent list of trips for worker groups that leave the world and come back after a
 * travel delay. depart saves each distinct root vehicle of the leader and the companions to NBT.
 * It then releases the forced chunks of chunk-loading entities, removes each whole passenger tree
 * from the world and appends a Trip whose arrival is an absolute game time. Events.onServerTick
 * calls tick once a second, and every due trip whose dimension is loaded is respawned by arrive
 * near its target and dropped from the list. The list is written and read through the SavedData
 * hooks, so trips survive restarts, and every change marks the data dirty.
 */
package com.ixtavel.workers.world;

import com.ixtavel.recruits.entities.AbstractChunkLoaderEntity;
import com.ixtavel.workers.WorkersMain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * World-scoped record of worker groups travelling remotely: the group is taken
 * out of the world for the travel duration, then re-materialized at the destination.
 */
public class WorkersRemoteTravel extends SavedData {

    /**
     * Key under which this data lives in the level's saved-data storage; get builds a fresh
     * instance with the no-argument constructor when none is stored, and uses load otherwise.
     */
    private static final String DATA_NAME = "workers_remote_travel";
    /** Mod id under which the Recruits mod forces chunks for its chunk-loading entities. */
    private static final String RECRUITS_MOD_ID = "recruits";
    /** Travel speed in blocks per second. */
    public static final double TRAVEL_SPEED = 7.0d;

    /**
     * Trips in departure order; tick removes each one as it comes due, so entries may leave in any
     * order.
     */
    private final List<Trip> trips = new ArrayList<>();

    /**
     * Always reads the same level's storage, so callers from every dimension share one trip list.
     */
    public static WorkersRemoteTravel get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(WorkersRemoteTravel::load, WorkersRemoteTravel::new, DATA_NAME);
    }

    /** Travel time for covering the given distance at TRAVEL_SPEED, at least one second. */
    public static long getTravelTicks(double distance) {
        // Example: 100 blocks gives ceil(100 / 7 * 20) = ceil(285.7) = 286 ticks, and 10 blocks
        // gives 29 ticks. Any distance under 7 blocks, zero included, is raised to the 20-tick
        // floor.
        return Math.max(20, (long) Math.ceil(distance / TRAVEL_SPEED * 20.0d));
    }

    /**
     * Start a trip: take the entities and their passengers out of the world and
     * record where they should reappear. Returns false if the leader's group
     * could not be saved.
     */
    public static boolean depart(ServerLevel level, Entity leader, List<? extends Entity> companions, BlockPos target, int spread, long travelTicks) {
        // Collapse everyone to their topmost vehicle: riders are included in the
        // full-subtree saves below, so they must not be iterated as roots again.
        List<Entity> roots = new ArrayList<>();
        // The leader's root always goes first, so snapshot index 0 is the leader's group, which
        // arrive places on the exact center.
        roots.add(leader.m_20201_());
        for (Entity e : companions) {
            Entity root = e.m_20201_();
            // Companion roots that are already listed or no longer alive are skipped; the leader's
            // root is added without the alive check.
            if (!roots.contains(root) && root.m_6084_()) roots.add(root);
        }

        // Snapshot everything before removing anything from the world.
        List<CompoundTag> snapshots = new ArrayList<>();
        List<Entity> travellers = new ArrayList<>();
        for (Entity root : roots) {
            // Riders that would not be saved with the root get off first, so they stay in the world.
            for (Entity rider : root.m_146897_().toList()) {
                if (!rider.m_20086_(new CompoundTag())) rider.m_8127_();
            }
            CompoundTag tag = new CompoundTag();
            // A root whose save returns false stays in the world and is not listed as a traveller.
            if (root.m_20086_(tag)) {
                snapshots.add(tag);
                travellers.add(root);
            }
        }
        // Fails before removing anything when nothing was saved, or when the leader's own root
        // failed to save, because index 0 would then belong to another group.
        if (snapshots.isEmpty() || travellers.get(0) != leader.m_20201_()) return false;

        for (Entity root : travellers) {
            // Passengers and the root leave the world as if changing dimension.
            List<Entity> tree = new ArrayList<>();
            // The passengers are gathered into a list before anything is removed, and the root is
            // appended last.
            root.m_146897_().forEach(tree::add);
            tree.add(root);
            for (Entity e : tree) {
                // Tickets are released while the entity is still in place, so its chunk position
                // is the one the tickets were forced around.
                releaseForcedChunks(level, e);
                e.m_142687_(Entity.RemovalReason.CHANGED_DIMENSION);
            }
        }

        // Arrival is the current game time plus travelTicks. The departure level's dimension is
        // stored, so the group reappears in that same dimension at target.
        Trip trip = new Trip(leader.m_20148_(), level.m_46472_().m_135782_(), target, spread, level.m_7654_().m_129783_().m_46467_() + travelTicks, snapshots);
        WorkersRemoteTravel data = get(level.m_7654_());
        data.trips.add(trip);
        // Marks the data dirty so the new trip is written on the next save.
        data.m_77762_();
        return true;
    }

    /** Whether the group led by this UUID is in transit. */
    public static boolean isTravelling(MinecraftServer server, UUID leader) {
        return get(server).findTrip(leader) != null;
    }

    /** Game time of arrival for the leader's trip, or -1 if not travelling. */
    public static long getArrival(MinecraftServer server, UUID leader) {
        Trip trip = get(server).findTrip(leader);
        return trip == null ? -1 : trip.arrival;
    }

    @Nullable
    private Trip findTrip(UUID leader) {
        for (Trip trip : trips) {
            if (trip.leader.equals(leader)) return trip;
        }
        return null;
    }

    /**
     * Release the chunks a chunk-loading entity forces around itself while it is
     * taken out of the world.
     */
    private static void releaseForcedChunks(ServerLevel level, Entity entity) {
        // Only Recruits chunk-loader entities hold these tickets; any other entity returns at
        // once.
        if (!(entity instanceof AbstractChunkLoaderEntity)) return;

        ChunkPos center = entity.m_146902_();
        // Walks the 3x3 square of chunks centered on the entity's current chunk. The false add
        // flag removes the non-ticking ticket that the Recruits mod id holds for this entity as
        // owner.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                ForgeChunkManager.forceChunk(level, RECRUITS_MOD_ID, entity, center.f_45578_ + dx, center.f_45579_ + dz, false, false);
            }
        }
    }

    private void tick(MinecraftServer server) {
        // An empty list returns before the game time is even read.
        if (trips.isEmpty()) return;
        long time = server.m_129783_().m_46467_();
        Iterator<Trip> iterator = trips.iterator();
        while (iterator.hasNext()) {
            Trip trip = iterator.next();
            // Trips not yet due stay for a later tick.
            if (trip.arrival > time) continue;
            // Turns the stored dimension id back into a level key to find the destination level.
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, trip.dimension));
            if (level == null) continue; // dimension may not be loaded — retry later
            arrive(level, trip);
            // The trip is dropped after arrive even if some entities failed to respawn; those
            // failures are only logged.
            iterator.remove();
            m_77762_();
        }
    }

    /** Put the group back into the world at its destination. */
    private static void arrive(ServerLevel level, Trip trip) {
        RandomSource random = level.m_213780_();
        // The group's center is drawn within spread of the target, and the other roots then
        // scatter within 3 blocks of that center.
        BlockPos center = findSpawnPos(level, trip.target, trip.spread, random);
        // Load the destination chunk and hold it with a ticket before spawning.
        ChunkPos chunk = new ChunkPos(center);
        level.m_7726_().m_8387_(TicketType.f_9447_, chunk, 3, center);
        level.m_6325_(chunk.f_45578_, chunk.f_45579_);
        // Each root tag restores its whole passenger tree.
        for (int i = 0; i < trip.entities.size(); i++) {
            // Index 0 is the leader's root (see depart), so it lands exactly on center while the
            // others get their own nearby spots.
            BlockPos spawn = i == 0 ? center : findSpawnPos(level, center, 3, random);
            Entity entity = EntityType.m_20645_(trip.entities.get(i), level, e -> {
                // The 0.5 offsets put the entity in the middle of the block, and it keeps its
                // saved rotation.
                e.m_7678_(spawn.m_123341_() + 0.5d, spawn.m_123342_(), spawn.m_123343_() + 0.5d, e.m_146908_(), e.m_146909_());
                return e;
            });
            // A null result means the tag could not be rebuilt into an entity; a rebuilt entity
            // can still be refused when it is added.
            if (entity == null || !level.m_8860_(entity)) {
                WorkersMain.LOGGER.warn("Workers: could not put travelling entity back into the world at {}", spawn);
            }
        }
    }

    /**
     * A free surface position near the given center so returning workers don't all
     * pile onto the exact same block: a standing spot above a solid, fluid-free and
     * collision-free floor. Falls back to the surface at the center.
     */
    public static BlockPos findSpawnPos(ServerLevel level, BlockPos center, int spread, RandomSource random) {
        // At most ten random tries; a spread of 0 or less goes straight to the fallback. Example:
        // spread 3 draws nextInt(7) - 3, an offset from -3 to 3 on each axis.
        for (int i = 0; i < 10 && spread > 0; i++) {
            int x = center.m_123341_() + random.m_188503_(spread * 2 + 1) - spread;
            int z = center.m_123343_() + random.m_188503_(spread * 2 + 1) - spread;
            // The heightmap replaces the y of 0 with the spot just above the column's topmost
            // motion-blocking, non-leaf block.
            BlockPos pos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (isFree(level, pos)) return pos;
        }
        // The fallback is used without the isFree check.
        return level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, center);
    }

    private static boolean isFree(Level level, BlockPos pos) {
        // The floor block below must count as solid.
        if (!level.m_8055_(pos.m_7495_()).m_280296_()) return false;
        // Neither the standing block nor the floor may hold any fluid.
        if (!level.m_6425_(pos).m_76178_() || !level.m_6425_(pos.m_7495_()).m_76178_()) return false;
        // Both the feet block and the head block need an empty collision shape, which leaves room
        // for a two-block-tall entity.
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_()
                && level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each trip becomes one compound in the Trips list, and load reads that list back.
        ListTag list = new ListTag();
        for (Trip trip : trips) list.add(trip.toNbt());
        tag.m_128365_("Trips", list);
        return tag;
    }

    public static WorkersRemoteTravel load(CompoundTag tag) {
        WorkersRemoteTravel data = new WorkersRemoteTravel();
        // Type 10 selects compound entries; a missing Trips key gives an empty list, so the data
        // loads with no trips.
        ListTag list = tag.m_128437_("Trips", 10);
        for (int i = 0; i < list.size(); i++) {
            Trip trip = Trip.fromNbt(list.m_128728_(i));
            // Trips rejected by fromNbt are dropped on load.
            if (trip != null) data.trips.add(trip);
        }
        return data;
    }

    /**
     * One departed group: its leader, departure dimension, target, spread, absolute arrival time
     * and the saved root-entity tags, with the leader's root first.
     */
    private static class Trip {
        final UUID leader;
        final ResourceLocation dimension;
        final BlockPos target;
        final int spread;
        final long arrival;
        final List<CompoundTag> entities;

        Trip(UUID leader, ResourceLocation dimension, BlockPos target, int spread, long arrival, List<CompoundTag> entities) {
            this.leader = leader;
            this.dimension = dimension;
            this.target = target;
            this.spread = spread;
            this.arrival = arrival;
            this.entities = entities;
        }

        CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Leader", leader);
            tag.m_128359_("Dimension", dimension.toString());
            // The position is packed into one long, and fromNbt unpacks it with the matching call.
            tag.m_128356_("Target", target.m_121878_());
            tag.m_128405_("Spread", spread);
            tag.m_128356_("Arrival", arrival);
            ListTag list = new ListTag();
            list.addAll(entities);
            tag.m_128365_("Entities", list);
            return tag;
        }

        @Nullable
        static Trip fromNbt(CompoundTag tag) {
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            // A trip with no leader UUID or an unreadable dimension is discarded rather than
            // loaded half-formed.
            if (!tag.m_128403_("Leader") || dimension == null) return null;
            List<CompoundTag> entities = new ArrayList<>();
            ListTag list = tag.m_128437_("Entities", 10);
            for (int i = 0; i < list.size(); i++) entities.add(list.m_128728_(i));
            // A missing Target, Spread or Arrival reads as zero, so such a trip is already due on
            // the next check.
            return new Trip(tag.m_128342_("Leader"), dimension, BlockPos.m_122022_(tag.m_128454_("Target")), tag.m_128451_("Spread"), tag.m_128454_("Arrival"), entities);
        }
    }

    /**
     * The handler method is not static, so an instance of this class is what gets registered.
     */
    public static class Events {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            // Only the END phase runs, so each server tick is handled once.
            if (event.phase != TickEvent.Phase.END) return;
            MinecraftServer server = event.getServer();
            if (server == null || server.m_129921_() % 20 != 0) return; // arrivals resolve at most 1s late
            get(server).tick(server);
        }
    }
}
