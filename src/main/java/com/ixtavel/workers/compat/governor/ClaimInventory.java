/*
 * Builds a one-time snapshot of a governor's claim for one owner: the owner's work areas, usable
 * and hirable workers, and the storage areas with the summed items and slot counts they hold.
 * collect is the only way to build it; it fills every public list and counter once, and the class
 * itself never updates them afterwards. Callers read that same scan through the helpers areas,
 * workers, count, governorBuilds and anchor. Claim membership is decided by a set of packed chunk
 * keys taken from the claim when the scan starts.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.world.WorkAreaIndex;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

/**
 * One scan of everything a Governor can see inside its claim.
 */
public final class ClaimInventory {
    /**
     * The scan inputs are kept so the helpers can resolve positions and the claim after collect
     * returns.
     */
    public final ServerLevel level;
    public final RecruitsClaim claim;
    public final UUID owner;

    /**
     * Packed keys of the claimed chunks, filled once in the constructor; claim changes after that
     * are not seen by this scan.
     */
    private final LongSet chunks = new LongOpenHashSet();

    /** All of the owner's living work areas inside the claim. */
    public final List<AbstractWorkAreaEntity> areas = new ArrayList<>();

    /** Workers the Governor may set to work: owned by him, inside the claim or his own men. */
    public final List<AbstractWorkerEntity> workers = new ArrayList<>();

    /** Unowned hirable men inside the claim. */
    public final List<AbstractWorkerEntity> freeWorkers = new ArrayList<>();

    /** The owner's storage areas inside the claim. */
    public final List<StorageArea> storages = new ArrayList<>();

    /** What the storages hold, summed, each physical container counted once. */
    public final Map<Item, Integer> stock = new HashMap<>();

    /** Total vs. empty chest slots over all {@link #storages}. */
    public int slots;
    /**
     * Both counters cover each container only once, so slots minus freeSlots is the number of
     * occupied slots.
     */
    public int freeSlots;

    /**
     * Private so that every instance comes through collect, which fills the lists after the chunk
     * set is ready.
     */
    private ClaimInventory(ServerLevel level, RecruitsClaim claim, UUID owner) {
        this.level = level;
        this.claim = claim;
        this.owner = owner;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            chunks.add(chunk.m_45588_());
        }
    }

    public static ClaimInventory collect(ServerLevel level, RecruitsClaim claim, UUID owner) {
        ClaimInventory inv = new ClaimInventory(level, claim, owner);

        // Work areas are looked up by the claim's own chunk set.
        for (AbstractWorkAreaEntity area : WorkAreaIndex.get(level).inChunks(AbstractWorkAreaEntity.class,
                claim.getClaimedChunks())) {
            // An area is kept only when m_6084_ holds and its player UUID equals the owner; owner
            // must be non-null, since equals is called on it.
            if (area.m_6084_() && owner.equals(area.getPlayerUUID())) inv.areas.add(area);
        }

        // The box is padded so the Governor's own workers just outside are found too; claim membership is a chunk lookup.
        for (AbstractWorkerEntity worker : level.m_6443_(AbstractWorkerEntity.class,
                GovernorManager.getClaimBox(level, claim, 64.0),
                w -> w.m_6084_() && w.isOwned() && owner.equals(w.getOwnerUUID()))) {
            // A worker outside every claimed chunk still counts when GovernorWorkers marks it as
            // this claim's governor worker.
            if (inv.contains(worker.m_20183_()) || GovernorWorkers.isGovernorWorker(worker, claim.getUUID())) {
                inv.workers.add(worker);
            }
        }

        // Free workers are searched with the unpadded box, and they must also stand in a claimed
        // chunk.
        for (AbstractWorkerEntity worker : level.m_6443_(AbstractWorkerEntity.class,
                GovernorManager.getClaimBox(level, claim, 0.0),
                w -> w.m_6084_() && !w.isOwned() && w.canBeHired())) {
            if (inv.contains(worker.m_20183_())) inv.freeWorkers.add(worker);
        }

        // Two storage areas covering one stockpile are the same chest twice.
        Set<Container> counted = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StorageArea storage : inv.areas(StorageArea.class)) {
            inv.storages.add(storage);
            storage.scanStorageBlocks(); // refresh storageMap before reading it
            for (Container container : storage.storageMap.values()) {
                // Containers are compared by identity. The same Container object reached through
                // two storage areas is counted once, but distinct objects are each counted.
                if (!counted.add(container)) continue;
                // Every slot either adds to freeSlots when empty or adds its stack count to stock
                // under its item; for example, two chests each holding 10 of one item give a stock
                // of 20 for it.
                inv.slots += container.m_6643_();
                for (int i = 0; i < container.m_6643_(); i++) {
                    ItemStack stack = container.m_8020_(i);
                    if (stack.m_41619_()) inv.freeSlots++;
                    else inv.stock.merge(stack.m_41720_(), stack.m_41613_(), Integer::sum);
                }
            }
        }
        return inv;
    }

    public boolean contains(BlockPos pos) {
        // Block coordinates are shifted right by 4 to get chunk coordinates. The arithmetic shift
        // rounds toward negative infinity, so x = -1 lands in chunk -1 and x = 17 in chunk 1.
        return chunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
    }

    /** A chunk the claim owns, addressed by chunk coordinates. */
    public boolean containsChunk(int chunkX, int chunkZ) {
        return chunks.contains(ChunkPos.m_45589_(chunkX, chunkZ));
    }

    /**
     * Returns a new list of the scanned areas that are instances of type, in scan order; editing
     * that list does not change areas.
     */
    public <T extends AbstractWorkAreaEntity> List<T> areas(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (AbstractWorkAreaEntity area : areas) {
            if (type.isInstance(area)) result.add(type.cast(area));
        }
        return result;
    }

    /** The Governor's workers of one kind, from the shared claim scan. */
    public <T extends AbstractWorkerEntity> List<T> workers(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (AbstractWorkerEntity worker : workers) {
            if (type.isInstance(worker)) result.add(type.cast(worker));
        }
        return result;
    }

    /**
     * Items absent from every storage report 0 rather than null.
     */
    public int count(Item item) {
        return stock.getOrDefault(item, 0);
    }

    /** Unfinished build areas this Governor's claim erected. */
    public List<BuildArea> governorBuilds() {
        List<BuildArea> result = new ArrayList<>();
        for (BuildArea area : areas(BuildArea.class)) {
            // Finished builds leave nothing to do.
            if (claim.getUUID().equals(area.governorClaim) && !area.isDone()) result.add(area);
        }
        return result;
    }

    /** A reference position: the first storage area, else the claim's center at sea level. */
    public BlockPos anchor() {
        if (!storages.isEmpty()) return storages.get(0).m_20097_();
        // Falls back to the first claimed chunk when the claim has no center.
        ChunkPos center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        return new BlockPos(center.m_151390_(), level.m_5736_(), center.m_151393_());
    }
}
