/*
 * Keeps saved records of work areas, container areas and workers, and plays their work forward
 * while they go unticked. When a loaded area or worker ticks, onAreaTick and onWorkerTick refresh
 * its entry, catch up the time it was away, book any pending results into its inventories and
 * containers, and then take fresh snapshots for later runs. Once a second the server tick picks up
 * to eight areas that have not ticked, oldest step first, and runs their simulator with the
 * workers that were away. workLoaded plays the time a worker works at a loaded area the same way,
 * on what stands there.
 * flushLoaded and isBusy let other code force this booking or wait for it.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.KitchenArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.WorkAreaIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Simulates work areas and their workers while their chunks are unloaded, and books the results
 * back into the world when they tick again.
 */
public final class WorkersSimulation {
    /** One step at least this many ticks out. */
    public static final long STEP = 3600;
    /** Older than this without a single tick, the area is unloaded. */
    public static final long INACTIVE = 100;

    /** A player this close counts as a visit. */
    private static final double VISIT_RANGE = 128.0D;

    /** How many area simulations one call of the tick may serve at most, the rest goes next time. */
    private static final int STEPS_PER_TICK = 8;

    private static final int SNAPSHOT_INTERVAL = 1200;

    /** How often a worker is copied, in game ticks. */
    private static final int WORKER_SNAPSHOT_INTERVAL = 100;

    /** Areas whose state changed while loaded and that want a fresh snapshot. */
    private static final Set<UUID> SNAPSHOT_DUE = new HashSet<>();

    /** The last reason of the daily term, so it is only logged when it changes. */
    @Nullable
    private static String lastBusyReason;

    private WorkersSimulation() {
    }

    public static boolean isEnabled() {
        return WorkersServerConfig.WorkersSimulation.get();
    }

    public static double getEfficiency() {
        return WorkersServerConfig.SimulationEfficiency.get();
    }

    /** The longest stretch of away time that is simulated, in ticks. */
    public static long getMaxAway() {
        // Days in the config become ticks at 24000 per day, so 3 days gives 72000; the long
        // literal keeps the product in long arithmetic.
        return WorkersServerConfig.SimulationMaxDays.get() * 24000L;
    }

    private static long now(MinecraftServer server) {
        // The server clock, independent of the day night cycle.
        return server.m_129783_().m_46467_();
    }

    /**
     * Handles one tick of a loaded area, and does nothing on the client or when the simulation is
     * off. The order matters: stock sync, entry refresh, catch-up for time away, booking of
     * pending results, and only then the snapshot, so the snapshot shows the booked state.
     */
    public static void onAreaTick(AbstractWorkAreaEntity area) {
        if (!(area.m_9236_() instanceof ServerLevel level) || !isEnabled()) return;

        MinecraftServer server = level.m_7654_();
        SimulationData data = SimulationData.get(server);
        long now = now(server);
        // Whether a player stands close to it.
        boolean visited = level.m_45924_(area.m_20185_(), area.m_20186_(), area.m_20189_(),
                VISIT_RANGE, false) != null;

        String stockKind = stockKind(area);
        // Storage, workshop and kitchen areas also keep a stock entry, and it is synced even when
        // the area has no simulator.
        if (stockKind != null) syncStock(level, data, area, stockKind, now, visited);

        AreaSimulator simulator = AreaSimulator.of(area);
        // Areas without a simulator keep only their stock entry, if they have one, and never get
        // an area entry.
        if (simulator == null) return;

        SimulationData.AreaEntry entry = data.areas.get(area.m_20148_());
        boolean created = entry == null;
        // A new entry starts with all three times at now, so its first tick is never counted as
        // time away.
        if (created) {
            entry = new SimulationData.AreaEntry(area.m_20148_());
            entry.lastTick = now;
            entry.lastStep = now;
            entry.lastVisit = now;
            data.areas.put(entry.id, entry);
        }
        // The kind and base fields are rewritten on every tick, so a changed position, owner or
        // team reaches the saved entry.
        entry.kind = simulator.id();
        fillBase(entry, level, area.m_20097_(), area.getPlayerUUID(), area.getTeamStringID());

        // Gone a while, so simulate the time away first.
        boolean wasAway = !created && now - entry.lastTick > INACTIVE;
        // With INACTIVE at 100, an entry last ticked at 1000 counts as away at 1101 but not at
        // 1100. The catch-up must run before lastStep is set to now below, because simulate
        // measures its span from lastStep.
        if (wasAway) {
            SimulationLog.info("area {} {} at {} ticks again after {} ticks away",
                    entry.kind, entry.id, entry.pos.m_123344_(), now - entry.lastTick);
            simulate(server, data, entry, now);
        }
        // Both stamps move to now on every tick, so tick() never picks a loaded area: its lastTick
        // is never more than INACTIVE old.
        entry.lastTick = now;
        entry.lastStep = now; // Ticking and simulating count as one.
        if (visited) entry.lastVisit = now;

        // While the area is not ready, pending results stay untouched, and any request in
        // SNAPSHOT_DUE is kept for a later ready tick, because the removal comes after this
        // return.
        if (!simulator.ready(area)) {
            // Not ready yet, nothing is booked or read this time.
            data.m_77762_();
            return;
        }

        // A fresh snapshot when one was asked for, on first sight, after time away,
        // or on the area's own interval.
        boolean snapshot = SNAPSHOT_DUE.remove(area.m_20148_()) | created | wasAway
                || isSnapshotTick(area, simulator.snapshotInterval());

        // Results left in pending are booked before any snapshot is taken.
        if (!entry.pending.m_128456_()) {
            try {
                // The description is taken before apply runs, so the log shows what was pending
                // when the booking began; with logging off it is skipped.
                String booked = SimulationLog.enabled() ? describe(entry.pending) : "";
                // True means everything was booked and pending is replaced. False keeps the same
                // tag, so whatever apply leaves in it is tried again on a later tick.
                if (simulator.apply(area, entry.pending, level)) {
                    SimulationLog.info("area {} {} booked into the world: {}",
                            entry.kind, entry.id, booked);
                    entry.pending = new CompoundTag();
                    // The old snapshot is from before the booking, so take a fresh one.
                    snapshot = true;
                } else {
                    SimulationLog.info("area {} {} booked a part, more next time: {}",
                            entry.kind, entry.id, booked);
                    // The rest stays pending, so no snapshot yet.
                    snapshot = false;
                }
            } catch (RuntimeException e) {
                // The booking failed; drop it instead of trying again every tick.
                WorkersMain.LOGGER.error("Workers: could not put the simulation into area {}", area.m_20148_(), e);
                // The snapshot flag keeps its computed value, so a due snapshot is still taken
                // after a failed booking.
                entry.pending = new CompoundTag();
            }
        }
        if (snapshot) {
            try {
                // null means: nothing to simulate there.
                CompoundTag state = simulator.snapshot(area, level);
                // A null snapshot becomes an empty tag, and simulate treats an empty state as
                // nothing to simulate and skips the step.
                entry.state = state != null ? state : new CompoundTag();
                if (wasAway | created)
                    SimulationLog.info("area {} {} read: {}", entry.kind, entry.id,
                            state == null ? "nothing to simulate" : describe(entry.state));
            } catch (RuntimeException e) {
                // On failure the previous state stays in the entry, so later steps keep using the
                // older snapshot.
                WorkersMain.LOGGER.error("Workers: could not read area {} for the simulation", area.m_20148_(), e);
            }
        }
        data.m_77762_();
    }

    /**
     * Handles one tick of a loaded worker: it refreshes the worker's entry, catches up its needs
     * for time away, and books or copies its inventory. It does nothing on the client or when the
     * simulation is off.
     */
    public static void onWorkerTick(AbstractWorkerEntity worker) {
        if (!(worker.m_9236_() instanceof ServerLevel level) || !isEnabled()) return;

        MinecraftServer server = level.m_7654_();
        SimulationData data = SimulationData.get(server);
        long now = now(server);

        SimulationData.WorkerEntry entry = data.workers.get(worker.m_20148_());
        boolean created = entry == null;
        if (created) {
            entry = new SimulationData.WorkerEntry(worker.m_20148_());
            entry.lastTick = now;
            entry.lastVisit = now;
            // workersOf compares activeSince with an area's lastStep to decide whether this worker
            // was away during a step.
            entry.activeSince = now;
            data.workers.put(entry.id, entry);
        }
        entry.kind = workerKind(worker);
        fillBase(entry, level, worker.m_20183_(), worker.getOwnerUUID(),
                worker.m_5647_() != null ? worker.m_5647_().m_5758_() : "");
        StorageArea.StorageType type = StorageArea.typeOf(worker);
        // Minus one means no storage type, and allows then refuses every storage for this worker.
        entry.storageType = type != null ? type.getIndex() : -1;
        entry.lastStorage = worker.lastStorage;
        entry.morale = worker.getMorale();

        List<UUID> areas = worker.getAssignedWorkAreas();
        // An empty assignment list does not wipe the known areas: the current area replaces them
        // when there is one; otherwise the old list stays.
        if (!areas.isEmpty()) {
            entry.areas.clear();
            entry.areas.addAll(areas);
        } else if (worker.getCurrentWorkArea() != null) {
            entry.areas.clear();
            entry.areas.add(worker.getCurrentWorkArea().m_20148_());
        }

        boolean wasAway = !created && now - entry.lastTick > INACTIVE;
        if (wasAway) {
            // Resetting activeSince lets workersOf still count this worker for the next step of
            // its area, even though lastTick is fresh again.
            entry.activeSince = now;
            // Catch up on hunger, morale and pay for the time away, capped at the maximum.
            long away = Math.min(now - entry.lastTick, getMaxAway());
            SimulationLog.info("worker {} {} ticks again after {} ticks away, catching up {} ticks (hunger, morale, pay)",
                    entry.kind, entry.id, now - entry.lastTick, away);
            // Away for 500000 ticks with a maximum of 3 days gives min(500000, 72000) = 72000
            // ticks of catch-up.
            worker.catchUpAwayTime(away);
        }
        entry.lastTick = now;
        if (level.m_45930_(worker, VISIT_RANGE) != null) entry.lastVisit = now;

        // Book pending changes first, then copy the real inventory.
        if (entry.hasPending()) {
            // Copying right after the booking makes the entry hold the inventory as it is after
            // the pending changes.
            applyWorker(worker, entry);
            copyWorker(worker, entry);
        } else if (created | wasAway | (worker.f_19797_ % WORKER_SNAPSHOT_INTERVAL) < 20)
            copyWorker(worker, entry);
        data.m_77762_();
    }

    /** Asks for a fresh snapshot of an area whose state changed while it was loaded. */
    public static void onStateChanged(AbstractWorkAreaEntity area) {
        // Only server side areas are queued. The id stays in this in-memory set until that area's
        // next ready tick in onAreaTick.
        if (!area.m_9236_().m_5776_()) SNAPSHOT_DUE.add(area.m_20148_());
    }

    /**
     * Plays the ticks a loaded worker worked at its loaded area as one step of the area's
     * simulator, with the whole of the worker's time and the full share of the work, as it is
     * real work, on what stands in the world while the host grows it. The area, its storage and the
     * worker book the result on their next tick, as after time away. False when there is nothing to
     * do there.
     */
    public static boolean workLoaded(AbstractWorkAreaEntity area, AbstractWorkerEntity worker, long ticks) {
        if (!(area.m_9236_() instanceof ServerLevel level) || !isEnabled()) return false;
        SimulationData data = SimulationData.get(level.m_7654_());
        SimulationData.AreaEntry entry = data.areas.get(area.m_20148_());
        SimulationData.WorkerEntry self = data.workers.get(worker.m_20148_());
        AreaSimulator simulator = AreaSimulator.of(area);
        if (entry == null || self == null || simulator == null || entry.state.m_128456_()) return false;
        // The copy is current unless bookings still wait, which hold the inventory as it will be.
        if (!self.hasPending()) copyWorker(worker, self);
        SimulationStep step = new SimulationStep(level.m_7654_(), level, data, entry, List.of(self), ticks, 1.0D) {
            @Override
            public double workTicks(SimulationData.WorkerEntry worker) {
                return ticks;
            }

            @Override
            public boolean loaded() {
                return true;
            }
        };
        try {
            simulator.step(step);
        } catch (RuntimeException e) {
            WorkersMain.LOGGER.error("Workers: work at area {} failed", entry.id, e);
        }
        SimulationLog.info("step {} {} loaded: {} ticks, worker {} {} | {} | stored: {} | taken: {}",
                entry.kind, entry.id, ticks, self.kind, self.id, step.notes(),
                SimulationLog.items(step.logStored), SimulationLog.items(step.logTaken));
        data.m_77762_();
        return true;
    }

    /** Lets loaded areas with pending changes or a stale tick catch up right away. */
    public static void flushLoaded(ServerLevel level) {
        // Collects the stocks and areas that have pending results or a lastTick older than
        // INACTIVE, then runs onAreaTick on those found in this level's index that are not removed
        // and that pass the level's position check.
        if (!isEnabled()) return;
        SimulationData data = SimulationData.get(level.m_7654_());
        long now = now(level.m_7654_());

        // Ids first, since ticking an area may change the maps.
        Set<UUID> ids = new HashSet<>();
        // Stock entries use their area's id, so both loops feed the same index lookup, and
        // duplicates collapse in the set.
        for (SimulationData.StockEntry stock : data.stocks.values())
            if (stock.hasPending() || now - stock.lastTick > INACTIVE) ids.add(stock.id);
        for (SimulationData.AreaEntry area : data.areas.values())
            if (!area.pending.m_128456_() || now - area.lastTick > INACTIVE) ids.add(area.id);

        WorkAreaIndex index = WorkAreaIndex.get(level);
        for (UUID id : ids) {
            AbstractWorkAreaEntity area = index.get(id);
            if (area != null && !area.m_213877_() && level.m_143340_(area.m_20183_())) onAreaTick(area);
        }
    }

    /**
     * True while something in the given chunks still has changes to book or has not ticked
     * since it was loaded. The reason goes to the log, but only when it changes.
     */
    public static boolean isBusy(ServerLevel level, Collection<ChunkPos> chunks) {
        // Only the first reason found is kept, because each loop skips its checks once a reason is
        // set. An area is busy when it has changes to book, or when it has not ticked while its
        // index still knows it. A stock is busy only with items to book, and a worker only with
        // items to book while the level still finds it by id.
        if (!isEnabled()) return false;
        SimulationData data = SimulationData.get(level.m_7654_());
        long now = now(level.m_7654_());

        Set<Long> inClaim = new HashSet<>();
        // Chunks are compared by their packed long form, the same key that inside builds from an
        // entry's position.
        for (ChunkPos chunk : chunks) inClaim.add(chunk.m_45588_());
        ResourceLocation dimension = level.m_46472_().m_135782_();
        WorkAreaIndex index = WorkAreaIndex.get(level);

        String reason = null;
        for (SimulationData.AreaEntry area : data.areas.values()) {
            if (reason != null || !inside(area, dimension, inClaim)) continue;
            if (!area.pending.m_128456_()) reason = "area " + area.kind + " " + area.id + " has changes to book";
            else if (now - area.lastTick > INACTIVE && index.get(area.id) != null)
                reason = "area " + area.kind + " " + area.id + " did not tick yet";
        }
        for (SimulationData.StockEntry stock : data.stocks.values()) {
            if (reason == null && inside(stock, dimension, inClaim) && stock.hasPending())
                reason = stock.kind + " " + stock.id + " has items to book";
        }
        for (SimulationData.WorkerEntry worker : data.workers.values())
            if (reason == null && inside(worker, dimension, inClaim) && worker.hasPending()
                    && level.m_8791_(worker.id) != null)
                reason = "worker " + worker.kind + " " + worker.id + " has items to book";

        // Comparing with the static last reason logs each change only once; going from a reason to
        // none logs "everything booked".
        if (!Objects.equals(reason, lastBusyReason)) {
            SimulationLog.info("daily term: {}", reason == null ? "everything booked" : "waits, " + reason);
            lastBusyReason = reason;
        }
        return reason != null;
    }

    /**
     * Block coordinates shift right by 4 to give chunk coordinates: x = 33 gives chunk 2, and x =
     * -1 gives chunk -1, because the shift rounds toward negative infinity.
     */
    private static boolean inside(SimulationData.Entry entry, ResourceLocation dimension, Set<Long> chunks) {
        return entry.dimension.equals(dimension)
                && chunks.contains(ChunkPos.m_45589_(entry.pos.m_123341_() >> 4, entry.pos.m_123343_() >> 4));
    }

    /**
     * Hands this entity's id to the saved data's forget; client side entities are ignored.
     */
    public static void forget(Entity entity) {
        if (entity.m_9236_() instanceof ServerLevel level)
            SimulationData.get(level.m_7654_()).forget(entity.m_20148_());
    }

    /**
     * Sums up a tag for the log: arrays and lists by their size, compounds with more than four
     * keys by their key count, and every other value as its text. An empty tag gives "-".
     */
    private static String describe(CompoundTag tag) {
        StringJoiner joiner = new StringJoiner(", ");
        for (String key : tag.m_128431_()) {
            Tag value = tag.m_128423_(key);
            if (value instanceof LongArrayTag array) joiner.add(key + "=" + array.size() + " blocks");
            else if (value instanceof IntArrayTag intArray) joiner.add(key + "=" + intArray.size());
            else if (value instanceof ListTag list) joiner.add(key + "=" + list.size() + " entries");
            else if (value instanceof CompoundTag compound && compound.m_128440_() > 4)
                joiner.add(key + "={" + compound.m_128440_() + " keys}");
            else joiner.add(key + "=" + value);
        }
        return joiner.length() == 0 ? "-" : joiner.toString();
    }

    /**
     * Spreads the snapshots of different entities over the interval by their id, so they
     * do not all take one in the same tick.
     */
    private static boolean isSnapshotTick(Entity entity, int interval) {
        // The interval must be at least 20, because interval / 20 is the modulus. With interval
        // 300 the id hash picks one of 15 offsets, from 0 to 280 in steps of 20; an entity with
        // offset 40 returns true at tick counts 40 to 59, 340 to 359 and so on. floorMod keeps
        // negative hashes and early tick counts in range.
        int offset = Math.floorMod(entity.m_20148_().hashCode(), interval / 20) * 20;
        return Math.floorMod(entity.f_19797_ - offset, interval) < 20;
    }

    private static void fillBase(SimulationData.Entry entry, ServerLevel level, BlockPos pos,
                                 @Nullable UUID owner, @Nullable String team) {
        entry.dimension = level.m_46472_().m_135782_();
        entry.pos = pos.m_7949_();
        entry.owner = owner;
        // A null team is stored as an empty string, and allows treats an empty string as no team.
        entry.team = team != null ? team : "";
    }

    /**
     * Handler meant for the event bus. It forwards to tick only in the end phase, and only on
     * server ticks whose count is a multiple of 20.
     */
    public static class Events {
        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            MinecraftServer server = event.getServer();
            // Not every tick, once a second is enough.
            if (server == null || server.m_129921_() % 20 != 0 || !isEnabled()) return;
            tick(server);
        }
    }

    /** Simulates the unloaded areas that have waited longest, a handful per call. */
    private static void tick(MinecraftServer server) {
        SimulationData data = SimulationData.get(server);
        // Nothing to do without any area entries.
        if (data.areas.isEmpty()) return;
        long now = now(server);

        List<SimulationData.AreaEntry> due = new ArrayList<>();
        for (SimulationData.AreaEntry area : data.areas.values())
            if (now - area.lastTick > INACTIVE && now - area.lastStep >= STEP) due.add(area);
        if (due.isEmpty()) return;

        // The oldest lastStep goes first and at most STEPS_PER_TICK areas run. Since simulate sets
        // lastStep to now, a served area moves to the back of the queue.
        due.sort(Comparator.comparingLong(area -> area.lastStep));
        for (int i = 0; i < due.size() && i < STEPS_PER_TICK; i++)
            simulate(server, data, due.get(i), now);
    }

    /**
     * Plays the span from lastStep up to now, capped at lastVisit plus the longest away time. With
     * lastVisit 0, a maximum of 72000, lastStep 70000 and now 80000, end is 72000 and the step
     * gets 2000 ticks; from lastStep 72000 on, the span is zero or negative and the step is
     * skipped.
     */
    private static void simulate(MinecraftServer server, SimulationData data,
                                 SimulationData.AreaEntry entry, long now) {
        // Time after the maximum away span since the last visit is not simulated.
        long end = Math.min(now, entry.lastVisit + getMaxAway());
        long ticks = end - entry.lastStep;
        AreaSimulator simulator = AreaSimulator.byId(entry.kind);
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, entry.dimension));
        // An unknown dimension returns before lastStep is updated, so the area stays due on later
        // calls.
        if (level == null) return;

        List<SimulationData.WorkerEntry> workers = workersOf(data, entry, now);
        // A missing simulator, an empty state or no away workers skip the step but still mark the
        // time as served below.
        if (ticks > 0 && simulator != null && !entry.state.m_128456_() && !workers.isEmpty()) {
            SimulationStep step = new SimulationStep(server, level, data, entry, workers,
                    ticks, getEfficiency());
            try {
                simulator.step(step);
            } catch (RuntimeException e) {
                // A failing step must not stop all the others.
                WorkersMain.LOGGER.error("Workers: simulation of area {} failed", entry.id, e);
            }
            if (SimulationLog.enabled()) {
                StringJoiner kinds = new StringJoiner(", ");
                for (SimulationData.WorkerEntry worker : workers) kinds.add(worker.kind + " " + worker.id);
                SimulationLog.info("step {} {} at {}: {} ticks, workers [{}] | {} | stored: {} | taken: {}"
                                + " | no room: {} | tool uses: {} | broken: {}",
                        entry.kind, entry.id, entry.pos.m_123344_(), ticks, kinds, step.notes(),
                        SimulationLog.items(step.logStored), SimulationLog.items(step.logTaken),
                        SimulationLog.items(step.logLost), SimulationLog.items(step.logToolUses),
                        SimulationLog.items(step.logToolBroken));
            }
        } else if (SimulationLog.enabled())
            SimulationLog.info("step {} {} at {}: skipped, {}", entry.kind, entry.id, entry.pos.m_123344_(),
                    ticks <= 0 ? "more than " + WorkersServerConfig.SimulationMaxDays.get() + " days without a visit"
                            : simulator == null ? "no simulator"
                            : entry.state.m_128456_() ? "nothing to simulate there" : "no worker away");

        entry.lastStep = now; // The time counts as served whether the step ran or not.
        data.m_77762_();
    }

    /** The workers of this area that were away during the step. */
    private static List<SimulationData.WorkerEntry> workersOf(SimulationData data,
                                                              SimulationData.AreaEntry area, long now) {
        // A worker belongs to the area when its area list holds this area's id and it is in the
        // same dimension.
        List<SimulationData.WorkerEntry> workers = new ArrayList<>();
        for (SimulationData.WorkerEntry worker : data.workers.values()) {
            if (!worker.areas.contains(area.id) || !worker.dimension.equals(area.dimension)) continue;
            // Unloaded now, or only active again since the last step.
            boolean away = (now - worker.lastTick > INACTIVE) || worker.activeSince > area.lastStep;
            // With INACTIVE at 100, a worker ticked at 9950 is not unloaded at now 10000, but it
            // still counts if it became active again at 9000, after an area step at 8000.
            if (away) workers.add(worker);
        }
        return workers;
    }

    /**
     * The name comes from the class name: a class named FarmerEntity gives "farmer". allows
     * compares this string with "storekeeper".
     */
    public static String workerKind(AbstractWorkerEntity worker) {
        String name = worker.getClass().getSimpleName();
        if (name.endsWith("Entity")) name = name.substring(0, name.length() - "Entity".length());
        return name.toLowerCase(Locale.ROOT);
    }

    /**
     * Copies the main hand and the inventory slots from index 6 on; slots 0 to 5 are not copied.
     * applyWorker works on the same slot range.
     */
    private static void copyWorker(AbstractWorkerEntity worker, SimulationData.WorkerEntry entry) {
        entry.mainHand = worker.m_21205_().m_41777_();
        entry.inventory.clear();
        for (int i = 6; i < worker.getInventory().m_6643_(); i++)
            entry.inventory.add(worker.getInventory().m_8020_(i).m_41777_());
    }

    /**
     * Books the pending changes into the worker: removes items from his inventory and hand,
     * adds items and drops what does not fit at his feet, and wears his tools.
     */
    private static void applyWorker(AbstractWorkerEntity worker, SimulationData.WorkerEntry entry) {
        SimulationLog.info("worker {} {} booked: removed {} | added {} | tool damage {}",
                entry.kind, entry.id, SimulationLog.items(entry.removed),
                SimulationLog.stacks(entry.added), SimulationLog.items(entry.damage));
        // Removal takes from inventory slots 6 and up in order, then from the main hand; whatever
        // is left after both is not taken at all. Removing 10 against stacks of 4 and 3 and a hand
        // of 5 takes 4, then 3, then 3 from the hand.
        for (Map.Entry<Item, Integer> removed : entry.removed.entrySet()) {
            int left = removed.getValue();
            for (int i = 6; i < worker.getInventory().m_6643_() && left > 0; i++) {
                ItemStack stack = worker.getInventory().m_8020_(i);
                if (!stack.m_150930_(removed.getKey())) continue;
                int shrink = Math.min(left, stack.m_41613_());
                stack.m_41774_(shrink);
                left -= shrink;
            }
            // Whatever is still left is taken from the main hand.
            ItemStack hand = worker.m_21205_();
            if (left > 0 && hand.m_150930_(removed.getKey())) {
                int shrink = Math.min(left, hand.m_41613_());
                hand.m_41774_(shrink);
                // An emptied hand is replaced by the empty stack in the main hand.
                if (hand.m_41619_()) worker.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            }
        }
        for (ItemStack stack : entry.added) {
            // addItem returns what did not fit, and that rest is dropped at the worker's position.
            ItemStack rest = worker.addItem(stack.m_41777_());
            if (!rest.m_41619_()) Containers.m_18992_(worker.m_9236_(),
                    worker.m_20185_(), worker.m_20186_(), worker.m_20189_(), rest);
        }
        for (Map.Entry<Item, Integer> damage : entry.damage.entrySet()) {
            // Wear goes to the main hand when it matches the item; otherwise it goes to the first
            // matching stack from slot 6 on.
            ItemStack tool = worker.m_21205_().m_150930_(damage.getKey()) ? worker.m_21205_() : null;
            for (int i = 6; tool == null && i < worker.getInventory().m_6643_(); i++) {
                ItemStack stack = worker.getInventory().m_8020_(i);
                if (stack.m_150930_(damage.getKey())) tool = stack;
            }
            // Damage is capped one below the maximum, so the booking never breaks a tool: a tool
            // with a maximum of 250 and damage 240 that takes 30 more ends at 249.
            if (tool != null && tool.m_41763_())
                tool.m_41721_(Math.min(tool.m_41776_() - 1, tool.m_41773_() + damage.getValue()));
        }
        // Pending is cleared only after removals, additions and wear have all been applied.
        entry.clearPending();
    }

    @Nullable
    private static String stockKind(AbstractWorkAreaEntity area) {
        if (area instanceof StorageArea) return "storage";
        if (area instanceof WorkshopArea) return "workshop";
        if (area instanceof KitchenArea) return "kitchen";
        return null;
    }

    /** The containers of an area, without block entities that were removed. */
    public static List<Container> containersOf(AbstractWorkAreaEntity area) {
        Collection<Container> found;
        if (area instanceof StorageArea storage) {
            // The map is filled by a scan; scan once if it is still empty.
            if (storage.storageMap.isEmpty()) storage.scanStorageBlocks();
            found = storage.storageMap.values();
        } else if (area instanceof WorkshopArea workshop) found = workshop.containerMap.values();
        else if (area instanceof KitchenArea kitchen) found = kitchen.containerMap.values();
        else found = List.of();

        List<Container> list = new ArrayList<>();
        // Block entities that report themselves removed are left out, so stale map entries are
        // neither counted nor filled.
        for (Container container : found) {
            if (container instanceof BlockEntity be && be.m_58901_()) continue;
            list.add(container);
        }
        return list;
    }

    /** Updates the stock entry of a storage, workshop or kitchen area and books what is pending. */
    private static void syncStock(ServerLevel level, SimulationData data, AbstractWorkAreaEntity area,
                                  String kind, long now, boolean visited) {
        // Areas are not simulated through their stock entry. For a stock, time away only forces a
        // fresh copy of the containers.
        SimulationData.StockEntry entry = data.stocks.get(area.m_20148_());
        boolean created = entry == null;
        if (created) {
            entry = new SimulationData.StockEntry(area.m_20148_());
            entry.lastVisit = now;
            data.stocks.put(entry.id, entry);
        }
        entry.kind = kind;
        fillBase(entry, level, area.m_20097_(), area.getPlayerUUID(), area.getTeamStringID());
        entry.teamAccess = area.getTeamAccess();
        if (area instanceof StorageArea storage) {
            int mask = 0;
            // Each storage type sets the bit of its index: types with index 0 and 2 give mask
            // 0b101 = 5. Only storage areas update the mask.
            for (StorageArea.StorageType type : storage.getStorageTypes()) mask |= 1 << type.getIndex();
            entry.typeMask = mask;
        }
        boolean wasAway = !created && now - entry.lastTick > INACTIVE;
        entry.lastTick = now;
        if (visited) entry.lastVisit = now;

        if (entry.hasPending()) {
            // Booking before copying makes the copy show the containers after the booking.
            applyStock(area, entry);
            copyStock(area, entry);
        } else if (created || wasAway || isSnapshotTick(area, 300))
            copyStock(area, entry);
    }

    /**
     * Counts are kept per item: index 0 holds the total count and index 1 the number of slots, and
     * empty slots add to freeSlots. Two slots of one item holding 64 and 10 give {74, 2}.
     */
    private static void copyStock(AbstractWorkAreaEntity area, SimulationData.StockEntry entry) {
        entry.items.clear();
        entry.freeSlots = 0;
        for (Container container : containersOf(area)) {
            for (int i = 0; i < container.m_6643_(); i++) {
                ItemStack stack = container.m_8020_(i);
                if (stack.m_41619_()) {
                    entry.freeSlots++;
                } else {
                    int[] counts = entry.items.computeIfAbsent(stack.m_41720_(), item -> new int[2]);
                    counts[0] += stack.m_41613_();
                    counts[1]++;
                }
            }
        }
    }

    private static void applyStock(AbstractWorkAreaEntity area, SimulationData.StockEntry entry) {
        List<Container> containers = containersOf(area);
        // Take out what was removed during the simulation.
        for (Map.Entry<Item, Integer> removed : entry.removed.entrySet()) {
            int left = removed.getValue();
            for (Container container : containers) {
                for (int i = 0; i < container.m_6643_() && left > 0; i++) {
                    ItemStack stack = container.m_8020_(i);
                    if (!stack.m_150930_(removed.getKey())) continue;
                    int shrink = Math.min(left, stack.m_41613_());
                    stack.m_41774_(shrink);
                    left -= shrink;
                    container.m_6596_();
                }
            }
        }
        // Put in what was added; what does not fit is dropped above the area.
        List<ItemStack> dropped = new ArrayList<>();
        for (ItemStack stack : entry.added) {
            ItemStack rest = stack.m_41777_();
            for (Container container : containers) {
                if (rest.m_41619_()) break;
                // The loop relies on insertInto reducing rest in place, so it stops once rest is
                // empty.
                WorkshopArea.insertInto(container, rest);
            }
            if (!rest.m_41619_()) {
                dropped.add(rest.m_41777_());
                // The drop spot is one block above the area's position; a copy is kept for the log
                // before the stack is handed to the drop.
                Containers.m_18992_(area.m_9236_(), area.m_20185_(), area.m_20186_() + 1.0D, area.m_20189_(), rest);
            }
        }
        SimulationLog.info("{} {} booked into {} chests: put in {} | taken out {} | no room, dropped {}",
                entry.kind, entry.id, containers.size(), SimulationLog.stacks(entry.added),
                SimulationLog.items(entry.removed), SimulationLog.stacks(dropped));
        entry.clearPending();
    }

    /**
     * The storage the worker uses: his last one while it is still allowed, otherwise the nearest
     * allowed one within 128 blocks.
     */
    @Nullable
    public static SimulationData.StockEntry findStorage(SimulationData data,
                                                        SimulationData.WorkerEntry worker) {
        // The last storage wins only while allows still passes. Otherwise the nearest allowed
        // storage wins by squared distance, starting from 128 squared = 16384, so one exactly 128
        // blocks away still counts. On a tie the one seen later wins, because only greater
        // distances are skipped.
        if (worker.lastStorage != null) {
            SimulationData.StockEntry last = data.stocks.get(worker.lastStorage);
            if (last != null && allows(last, worker)) return last;
        }
        SimulationData.StockEntry best = null;
        double bestDistance = 128.0 * 128.0;
        for (SimulationData.StockEntry stock : data.stocks.values()) {
            if (!allows(stock, worker)) continue;
            double distance = stock.pos.m_123331_(worker.pos);
            if (distance > bestDistance) continue;
            bestDistance = distance;
            best = stock;
        }
        return best;
    }

    private static boolean allows(SimulationData.StockEntry stock, SimulationData.WorkerEntry worker) {
        // Refuses stocks that are not storage or are in another dimension, and refuses every stock
        // to a worker with no storage type. Access needs the same owner, or team access turned on
        // with a non-empty team equal to the worker's.
        if (!stock.kind.equals("storage") || !stock.dimension.equals(worker.dimension)
                || worker.storageType < 0) return false;
        boolean owner = stock.owner != null && stock.owner.equals(worker.owner);
        boolean team = stock.teamAccess && !stock.team.isEmpty() && stock.team.equals(worker.team);
        if (!owner && !team) return false;
        // A storekeeper may use a storage of any type.
        if ("storekeeper".equals(worker.kind)) return true;
        // A worker with storageType 2 checks bit 1 << 2 = 4, so a mask of 5 allows it and a mask
        // of 3 does not.
        return (stock.typeMask & (1 << worker.storageType)) != 0;
    }
}
