/*
 * Queues village houses that overlap a wall piece's footprint. It clears them one chunk-sized part
 * at a time through governor builds. When every part of a house is done, it marks the house
 * cleared and passes its blocked pieces to WallPlanner.retry. All state lives in md: "houseClear"
 * holds pending entries keyed by box string, each with its box, the chunk parts that lie inside
 * the claim and a semicolon-joined piece list, while "housesCleared" records finished boxes.
 * markBlocking fills the queue, next starts at most one build per call, and onFinished expects the
 * build tag that next stored, so its house and part keys match.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.workers.entities.workarea.BuildArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

/** Clears village houses that block the wall. Each queued house remembers the wall pieces it blocks, and those pieces are retried once the house is fully cleared. */
public final class VillageHouses {
    /**
     * Tag written on every build this class starts; next refuses to start another while any build
     * carries it, so only one house part is cleared at a time.
     */
    static final String BUILD_TYPE = "clear_house";
    private static final int MAX_CLEAR_HEIGHT = 32;

    private VillageHouses() {}

    /**
     * A box is read as [minX, minZ, maxX, maxZ] throughout, so {10,20,15,27} gives "10,20,15,27";
     * this string keys both "houseClear" and "housesCleared".
     */
    static String key(int[] box) { return box[0] + "," + box[1] + "," + box[2] + "," + box[3]; }
    public static boolean isCleared(CompoundTag md, int[] box) { return md.m_128469_("housesCleared").m_128471_(key(box)); }

    /**
     * Returns true if at least one house overlapping the given rectangle was queued or already
     * queued. Cleared houses, houses holding a bell and houses with no chunk inside inv are never
     * queued.
     */
    static boolean markBlocking(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
            String pieceKey, int minX, int minZ, int maxX, int maxZ) {
        boolean found = false;
        CompoundTag houses = md.m_128469_("houseClear");
        for (int[] house : ClaimScan.villageHouses(md)) {
            // Disjoint on either axis means no overlap: a house spanning x 10..15 is skipped for a
            // piece starting at x 16, because 15 < 16.
            if (house[2] < minX || house[0] > maxX || house[3] < minZ || house[1] > maxZ
                    || isCleared(md, house) || hasBell(ctx, house)) continue;
            String key = key(house);
            CompoundTag entry = houses.m_128469_(key);
            if (entry.m_128456_()) {
                CompoundTag parts = new CompoundTag();
                // A shift right by 4 turns block coordinates into chunk coordinates, so x 10..20
                // covers chunks 0..1. Only chunks the inventory contains become parts.
                for (int cx = house[0] >> 4; cx <= house[2] >> 4; cx++) {
                    for (int cz = house[1] >> 4; cz <= house[3] >> 4; cz++) {
                        if (inv.containsChunk(cx, cz)) parts.m_128379_(Long.toString(ChunkPos.m_45589_(cx, cz)), true);
                    }
                }
                // A house lying wholly outside the claimed chunks is neither stored nor counted as
                // found.
                if (parts.m_128456_()) continue;
                entry.m_128385_("box", house);
                entry.m_128365_("parts", parts);
            }
            // The set drops duplicates, so calling again for the same piece does not grow the
            // list. The empty string is removed because splitting an empty list yields one empty
            // element.
            Set<String> pieces = new LinkedHashSet<>(Arrays.asList(entry.m_128461_("pieces").split(";")));
            pieces.remove("");
            pieces.add(pieceKey);
            entry.m_128359_("pieces", String.join(";", pieces));
            houses.m_128365_(key, entry);
            found = true;
        }
        // Written back only when something changed.
        if (found) md.m_128365_("houseClear", houses);
        return found;
    }

    static boolean hasOpen(CompoundTag md) { return !md.m_128469_("houseClear").m_128456_(); }

    /** Starts the clearing of a part of the next queued house, and reports progress. */
    @Nullable static CompoundTag next(GovernorContext ctx, CompoundTag md, ClaimInventory inv,
            CompoundTag builds, CompoundTag status, boolean mayStart, Map<Item, Integer> needs) {
        CompoundTag houses = md.m_128469_("houseClear");
        if (houses.m_128456_() || !mayStart) return null;
        // Any running clear_house build blocks a new start, so parts never clear in parallel.
        for (String key : builds.m_128431_()) {
            if (builds.m_128469_(key).m_128461_("type").equals(BUILD_TYPE)) return null;
        }
        ServerLevel level = inv.level;
        // Iterates over a copy because malformed entries are removed during the loop.
        for (String key : new ArrayList<>(houses.m_128431_())) {
            CompoundTag entry = houses.m_128469_(key);
            int[] house = entry.m_128465_("box");
            CompoundTag parts = entry.m_128469_("parts");
            if (house.length != 4 || parts.m_128456_()) { houses.m_128473_(key); continue; }
            // A house waits until all of its chunks are loaded, since the height and material
            // scans read blocks across the whole box.
            if (!isLoaded(level, house)) continue;
            // A single floor height for the whole house keeps every part level with the others.
            int targetY = groundAround(level, house);
            // Every path through this body returns, so each call tries only the first listed part
            // of the first loaded, well-formed house.
            for (String partKey : parts.m_128431_()) {
                ChunkPos chunk = new ChunkPos(Long.parseLong(partKey));
                // Clips the house to this chunk: a house spanning x 10..20 in the chunk covering x
                // 16..31 gives x 16..20.
                int minX = Math.max(house[0], chunk.m_45604_()), minZ = Math.max(house[1], chunk.m_45605_());
                int maxX = Math.min(house[2], chunk.m_45608_()), maxZ = Math.min(house[3], chunk.m_45609_());
                int clear = clearHeight(level, minX, minZ, maxX, maxZ, targetY);
                Map<Item, Integer> missing = new LinkedHashMap<>();
                String[] cost = GovernorProduction.costProblem(ctx, materials(level, minX, minZ, maxX, maxZ, targetY), inv, missing);
                if (cost != null) {
                    // Missing items are summed into the caller's needs map, adding to what it
                    // already holds.
                    for (Map.Entry<Item, Integer> e : missing.entrySet()) needs.merge(e.getKey(), e.getValue(), Integer::sum);
                    md.m_128365_("houseClear", houses);
                    // The state codes used here are 2 for a material problem, 4 while the governor
                    // walks and 1 once a build has started.
                    return state(status, 2, cost[0], cost[1]);
                }
                // The origin is taken from the maxX, minZ corner at floor height, matching the
                // south-facing start below.
                BlockPos origin = Terraform.origin(maxX, minZ, targetY);
                if (!GovernorWalk.ready(ctx, origin)) {
                    md.m_128365_("houseClear", houses);
                    return state(status, 4, "governor_walking", "");
                }
                CompoundTag slab = Terraform.slab(level, minX, minZ, maxX, maxZ, targetY, true);
                BuildArea area = GovernorProduction.createArea(level, ctx, inv,
                        maxX - minX + 1, 1 + clear, maxZ - minZ + 1, slab, false, true);
                area.clearHeight = clear;
                GovernorProduction.startBuild(level, area, origin, Direction.SOUTH);
                // Payment is taken only after the build has started; a non-null result carries the
                // reason and argument for the status.
                String[] unpaid = GovernorProduction.payStarted(ctx, area);
                if (unpaid != null) { md.m_128365_("houseClear", houses); return state(status, 2, unpaid[0], unpaid[1]); }
                CompoundTag build = new CompoundTag();
                build.m_128359_("type", BUILD_TYPE);
                build.m_128359_("house", key);
                build.m_128359_("part", partKey);
                build.m_128356_("day", ctx.getDay());
                // Keyed by the area's m_20148_ string. The house and part fields let onFinished
                // find the queue entry and remove exactly this part.
                builds.m_128365_(area.m_20148_().toString(), build);
                md.m_128365_("houseClear", houses);
                GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.house_cleared",
                        "A village house at %s, %s is taken away for the wall",
                        (house[0] + house[2]) / 2, (house[1] + house[3]) / 2));
                status.m_128379_("started", true);
                return state(status, 1, "wall_clearing", "");
            }
        }
        // Reached when no house could start, which persists the removal of any malformed entries.
        md.m_128365_("houseClear", houses);
        return null;
    }

    /** A part of a house has been cleared out. */
    public static void onFinished(CompoundTag md, CompoundTag build) {
        CompoundTag houses = md.m_128469_("houseClear");
        String key = build.m_128461_("house");
        CompoundTag entry = houses.m_128469_(key);
        // An unknown or already removed house is ignored, so a repeated finish has no effect.
        if (entry.m_128456_()) return;
        CompoundTag parts = entry.m_128469_("parts");
        parts.m_128473_(build.m_128461_("part"));
        entry.m_128365_("parts", parts);
        // When the last part is gone, the house moves to "housesCleared" and the wall pieces it
        // blocked are retried.
        if (parts.m_128456_()) {
            houses.m_128473_(key);
            CompoundTag cleared = md.m_128469_("housesCleared");
            cleared.m_128379_(key, true);
            md.m_128365_("housesCleared", cleared);
            WallPlanner.retry(md, entry.m_128461_("pieces"));
        } else {
            houses.m_128365_(key, entry);
        }
        md.m_128365_("houseClear", houses);
    }

    private static boolean hasBell(GovernorContext ctx, int[] box) {
        for (BlockPos bell : GovernorManager.findBells(ctx.getLevel(), ctx.getClaim())) {
            if (bell.m_123341_() >= box[0] && bell.m_123341_() <= box[2]
                    && bell.m_123343_() >= box[1] && bell.m_123343_() <= box[3]) return true;
        }
        return false;
    }

    /** Median ground height around the house, or the lowest ground inside it if none is found. */
    static int groundAround(ServerLevel level, int[] house) {
        List<Integer> heights = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = house[0] - 1; x <= house[2] + 1; x++) {
            for (int z = house[1] - 1; z <= house[3] + 1; z++) {
                if (x >= house[0] && x <= house[2] && z >= house[1] && z <= house[3]) continue;
                if (!level.m_7232_(x >> 4, z >> 4)) continue;
                int y = Terraform.groundY(level, pos, x, z);
                BlockState ground = level.m_8055_(pos.m_122178_(x, y, z));
                if (SiteFinder.isNaturalGround(ground) || ClaimScan.isRoadSurface(ground)) heights.add(y);
            }
        }
        // With no usable ring sample, the lowest ground inside the box is used instead.
        if (heights.isEmpty()) {
            int lowest = Integer.MAX_VALUE;
            for (int x = house[0]; x <= house[2]; x++) {
                for (int z = house[1]; z <= house[3]; z++) lowest = Math.min(lowest, Terraform.groundY(level, pos, x, z));
            }
            return lowest;
        }
        Collections.sort(heights);
        return heights.get(heights.size() / 2);
    }

    /** How many blocks the house stands above its floor level. */
    static int clearHeight(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int targetY) {
        int top = targetY;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) top = Math.max(top, Terraform.groundY(level, pos, x, z));
        }
        return Math.max(1, Math.min(MAX_CLEAR_HEIGHT, top - targetY + 1));
    }

    /** Surrounding ground material needed to replace non-natural blocks at the floor level. */
    static List<ItemStack> materials(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int targetY) {
        int need = 0;
        Item cover = Terraform.surroundingMaterial(level, minX, minZ, maxX, maxZ).m_60734_().m_5456_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (Terraform.groundY(level, pos, x, z) < targetY) continue;
                BlockState atTarget = level.m_8055_(pos.m_122178_(x, targetY, z));
                if (SiteFinder.isNaturalGround(atTarget)) continue;
                if (ClaimScan.isPath(atTarget) && cover == Items.f_42329_) continue;
                need++;
            }
        }
        List<ItemStack> list = new ArrayList<>();
        if (need > 0) list.add(new ItemStack(cover, need));
        return list;
    }

    /**
     * Checks every chunk the box touches, using the same shift by 4 as markBlocking.
     */
    private static boolean isLoaded(ServerLevel level, int[] box) {
        for (int cx = box[0] >> 4; cx <= box[2] >> 4; cx++) {
            for (int cz = box[1] >> 4; cz <= box[3] >> 4; cz++) if (!level.m_7232_(cx, cz)) return false;
        }
        return true;
    }

    /**
     * Writes into the caller's status tag and returns that same tag, so each early return in next
     * leaves its reason in place.
     */
    private static CompoundTag state(CompoundTag status, int state, String reason, String arg) {
        status.m_128405_("state", state);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
        return status;
    }
}
