/*
 * Keeps a registry of owned companions that outlives their entities, and writes it through the
 * level's saved data. load must run first: it takes over the saved data's own record map and
 * rebuilds the owner index from it. Before load, records is a separate map that is not persisted,
 * and setDirty does nothing. update, updatePosition and snapshot copy state from a live entity
 * into its record. updateTravelling moves a record without an entity. addPending stages orders,
 * and updatePosition applies them once the companion is live again.
 */
package com.ixtavel.recruits.world;

import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.ICompanion;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.network.CompanionOrders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

public class RecruitsCompanionManager {

    /** ~8 blocks being 64 squared. */
    private static final double MOVE_SAVE_DIST_SQR = 64.0;
    /** Cap on queued orders per companion; the oldest are dropped first. */
    private static final int MAX_PENDING = 64;

    /**
     * Stays null until load runs, so setDirty only marks the data after that call.
     */
    private RecruitsCompanionSaveData data;
    /**
     * load replaces this with the saved data's own map, so every change made here is the state
     * that gets written.
     */
    private Map<UUID, CompanionRecord> records = new HashMap<>();

    // owner -> companion ids
    private final Map<UUID, Set<UUID>> byOwner = new HashMap<>();

    public void load(ServerLevel overworld) {
        this.data = RecruitsCompanionSaveData.get(overworld);
        this.records = data.records;
        // Clears the index first so ids from an earlier load do not linger.
        this.byOwner.clear();
        for (CompanionRecord record : records.values()) {
            byOwner.computeIfAbsent(record.owner, k -> new HashSet<>()).add(record.uuid);
        }
    }

    public static boolean isCompanion(@Nullable Entity entity) {
        // A null entity fails both instanceof checks and yields false.
        return entity instanceof AbstractRecruitEntity && entity instanceof ICompanion;
    }

    /**
     * Full refresh of a companion's record from the live entity. Unowned companions are removed.
     */
    public void update(AbstractRecruitEntity companion, boolean loaded) {
        if (!isCompanion(companion)) return;

        // A companion that counts as owned but has a null owner UUID is also treated as unowned
        // and dropped.
        UUID owner = companion.isOwned() ? companion.getOwnerUUID() : null;
        if (owner == null) {
            remove(companion.m_20148_());
            return;
        }

        CompanionRecord record = records.get(companion.m_20148_());
        if (record == null) {
            record = new CompanionRecord(companion.m_20148_());
            records.put(record.uuid, record);
        } else if (!owner.equals(record.owner)) {
            // This must run while record.owner still holds the old owner, because removeFromOwner
            // finds the set through that field.
            removeFromOwner(record);
        }

        record.owner = owner;
        // Adding to a set makes this harmless when the record is already indexed under this owner.
        byOwner.computeIfAbsent(owner, k -> new HashSet<>()).add(record.uuid);

        fill(record, companion);
        record.loaded = loaded;
        // Unlike updatePosition, a full refresh always marks the data dirty.
        setDirty();
    }

    /**
     * Updates lastSeen and, when position, dimension, status, mission or name changed, refreshes the
     * whole record. Also applies any orders staged while the companion was travelling.
     * @param companion the live instance
     */
    public void updatePosition(AbstractRecruitEntity companion) {
        CompanionRecord record = records.get(companion.m_20148_());
        UUID owner = companion.isOwned() ? companion.getOwnerUUID() : null;
        // Covers a new companion, one that lost its owner and one that changed owner; update
        // handles all three.
        if (record == null || owner == null || !owner.equals(record.owner)) {
            // registry is stale/missing/foreign - fall back to a full refresh
            update(companion, true);
            return;
        }

        BlockPos pos = companion.m_20183_();
        String status = statusOf(companion);
        // Computed against the old record before any field is overwritten. For example, a governor
        // that gains a claim turns status "no_office" into "in_office" and forces a refill.
        boolean changed = record.pos.m_123331_(pos) > MOVE_SAVE_DIST_SQR
                || !record.dimension.equals(companion.m_9236_().m_46472_().m_135782_())
                || !record.status.equals(status)
                || record.atMission != ((ICompanion) companion).isAtMission()
                || !record.name.equals(companion.m_7755_().getString());

        // lastSeen and loaded change without setDirty, so they reach disk only with the next
        // change that marks the data.
        record.lastSeen = companion.m_9236_().m_46467_();
        record.loaded = true;
        if (changed) {
            fill(record, companion);
            setDirty();
        }

        // Apply orders staged while the companion was travelling.
        if (!record.pending.isEmpty()) {
            ListTag orders = record.pending;
            // The record gets a fresh empty list before the batch runs, so the applied orders are
            // no longer attached to it and are not applied again on the next update.
            record.pending = new ListTag();
            CompanionOrders.applyAll(companion, orders, false);
            // Refilled after the orders run, so the record holds the settings as they stand
            // afterwards.
            fill(record, companion);
            setDirty();
        }
    }

    /**
     * Snapshot the companion's current settings into its record.
     */
    public void snapshot(AbstractRecruitEntity companion) {
        CompanionRecord record = records.get(companion.m_20148_());
        // A companion that leaves before its first update gets the full record that update writes.
        if (record == null) {
            update(companion, true);
            return;
        }
        // A partial refresh: type, position, dimension, lastSeen and loaded keep their previous
        // values.
        record.name = companion.m_7755_().getString();
        record.status = statusOf(companion);
        record.atMission = ((ICompanion) companion).isAtMission();
        record.synced = CompanionOrders.packSynced(companion);
        setDirty();
    }

    /**
     * Stage orders for a travelling companion without spawning it. They're applied on its next
     * position update.
     */
    public void addPending(UUID companion, ListTag orders) {
        CompanionRecord record = records.get(companion);
        // Orders for a companion with no record, or an empty list, are ignored.
        if (record == null || orders.isEmpty()) return;
        record.pending.addAll(orders);
        while (record.pending.size() > MAX_PENDING) record.pending.remove(0);
        setDirty();
    }

    /**
     * Note where a companion went, without loading its chunk. Marks the data dirty only when the
     * record was loaded or the companion moved noticeably.
     */
    public void updateTravelling(UUID companion, ResourceLocation dimension, BlockPos pos, long gameTime) {
        CompanionRecord record = records.get(companion);
        if (record == null) return;
        // A record that was loaded counts as changed, so that the flip of loaded to false gets
        // saved.
        boolean changed = record.loaded || !record.dimension.equals(dimension) || record.pos.m_123331_(pos) > MOVE_SAVE_DIST_SQR;
        record.loaded = false;
        record.lastSeen = gameTime;
        if (changed) {
            // Position updates only past the threshold, so the stored pos is the last saved point
            // and small steps add up from there.
            record.dimension = dimension;
            record.pos = pos;
            setDirty();
        }
    }

    public void remove(UUID companion) {
        CompanionRecord record = records.remove(companion);
        // Unknown ids are a no-op and do not mark the data dirty.
        if (record == null) return;
        removeFromOwner(record);
        setDirty();
    }

    public List<CompanionRecord> getCompanions(UUID owner) {
        Set<UUID> ids = byOwner.get(owner);
        if (ids == null || ids.isEmpty()) return List.of();
        List<CompanionRecord> list = new ArrayList<>(ids.size());
        for (UUID id : ids) {
            CompanionRecord record = records.get(id);
            // Ids with no record are skipped.
            if (record != null) list.add(record);
        }
        // Sorted by the type's string form, then by name. The returned list is a new copy, except
        // the empty case, which returns the immutable List.of().
        list.sort(Comparator.comparing((CompanionRecord r) -> r.type.toString()).thenComparing(r -> r.name));
        return list;
    }

    @Nullable
    public CompanionRecord get(UUID companion) {
        return records.get(companion);
    }

    /**
     * Overwrites every field except uuid, owner, loaded and pending, which the callers manage.
     */
    private void fill(CompanionRecord record, AbstractRecruitEntity companion) {
        record.type = EntityType.m_20613_(companion.m_6095_());
        record.name = companion.m_7755_().getString();
        record.dimension = companion.m_9236_().m_46472_().m_135782_();
        record.pos = companion.m_20183_();
        record.lastSeen = companion.m_9236_().m_46467_();
        record.status = statusOf(companion);
        record.atMission = ((ICompanion) companion).isAtMission();
        record.synced = CompanionOrders.packSynced(companion);
    }

    private void removeFromOwner(CompanionRecord record) {
        // Relies on record.owner still being the owner the record was indexed under.
        Set<UUID> ids = byOwner.get(record.owner);
        if (ids == null) return;
        ids.remove(record.uuid);
        // Empty sets are dropped, so an owner with no companions has no entry at all.
        if (ids.isEmpty()) byOwner.remove(record.owner);
    }

    private void setDirty() {
        if (data != null) data.m_77762_();
    }

    /**
     * Derive the role state for leaders, messengers and governors, "" when there is none.
     */
    public static String statusOf(AbstractRecruitEntity companion) {
        // Leader state wins, then messenger state, then governor office. Enum names are lowercased
        // with Locale.ROOT, so IDLE would become "idle" under any default locale.
        if (companion instanceof AbstractLeaderEntity leader && leader.getLeaderState() != null) {
            return leader.getLeaderState().name().toLowerCase(java.util.Locale.ROOT);
        }
        if (companion instanceof MessengerEntity messenger && messenger.getMessengerState() != null) {
            return messenger.getMessengerState().name().toLowerCase(java.util.Locale.ROOT);
        }
        if (companion instanceof GovernorEntity governor) {
            return governor.getGovernedClaim() != null ? "in_office" : "no_office";
        }
        return "";
    }
}
