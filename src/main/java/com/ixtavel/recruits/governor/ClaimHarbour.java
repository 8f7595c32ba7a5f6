package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.compat.smallships.SmallShipsBridge;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.ai.controller.ship.ShipProfile;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Resolves the harbour of a claim. */
public final class ClaimHarbour {

    /**
     * complete is false when a chunk in range was not loaded, so spots may be missing even though
     * every loaded chunk was read.
     */
    public record SeaSpots(List<BlockPos> spots, boolean complete) {}

    private static final int MIN_DEPTH = 2; // water blocks needed under the anchor point
    private static final int OPEN_RADIUS = 3; // blocks sampled around a candidate for openness
    private static final int SAMPLE = 2; // coastline scan grid in blocks
    private static final int DEFAULT_DOCKYARD_RANGE = 16; // default loading radius in blocks
    private static final double WORKERS_UPKEEP_SEARCH = 96.0; // fallback search for a Workers store

    private ClaimHarbour() {}

    /** Finds a docking water point: a placed harbour post if there is one, otherwise a scanned one. */
    @Nullable
    public static BlockPos find(ServerLevel level, RecruitsClaim claim, @Nullable BlockPos near) {
        BlockPos post = postSpot(level, claim, near);
        // A harbour post always wins; the terrain scan runs only when postSpot finds none that
        // applies.
        return post != null ? post : scan(level, claim);
    }

    /**
     * Looks for open water near a dockyard inside the claim, closest first, and otherwise for the open water nearest the claim
     * center.
     */
    @Nullable
    public static BlockPos scan(ServerLevel level, RecruitsClaim claim) {
        List<BlockPos> dockyards = findDockyards(level, claim);
        double reach = dockyardRange();
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        if (!dockyards.isEmpty()) {
            for (BlockPos dockyard : dockyards) {
                BlockPos spot = nearestWater(level, claim, Vec3.m_82512_(dockyard), reach);
                if (spot == null) continue;
                // Each spot is ranked by its distance to its own dockyard, so across all dockyards
                // the single closest pairing wins.
                double score = Vec3.m_82512_(dockyard).m_82557_(Vec3.m_82512_(spot));
                if (score < bestScore) {
                    bestScore = score;
                    best = spot;
                }
            }
            // If no dockyard has open water within reach, this falls through to the claim-center
            // search, which has no distance limit.
            if (best != null) return best;
        }
        ChunkPos center = claim.getCenter();
        // A claim without a center uses its first claimed chunk; a claim with no chunks has no
        // harbour.
        if (center == null && !claim.getClaimedChunks().isEmpty()) center = claim.getClaimedChunks().get(0);
        if (center == null) return null;
        // The y of the anchor is never read; only x and z count.
        return nearestWater(level, claim, new Vec3(center.m_151390_() + 0.5, 0, center.m_151393_() + 0.5), Double.MAX_VALUE);
    }

    /** Open surface water in the claim's loaded chunks closest to the anchor, within maxDistance. */
    @Nullable
    private static BlockPos nearestWater(ServerLevel level, RecruitsClaim claim, Vec3 anchor, double maxDistance) {
        BlockPos best = null;
        // The unlimited case stays MAX_VALUE instead of being squared, which would overflow to
        // infinity.
        double bestSqr = maxDistance == Double.MAX_VALUE ? Double.MAX_VALUE : maxDistance * maxDistance;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue; // read only what is loaded

            // skip chunks that cannot hold anything closer to the anchor
            double cdx = Math.max(0, Math.max(chunk.m_45604_() - anchor.f_82479_, anchor.f_82479_ - chunk.m_45608_() - 1));
            double cdz = Math.max(0, Math.max(chunk.m_45605_() - anchor.f_82481_, anchor.f_82481_ - chunk.m_45609_() - 1));
            if (cdx * cdx + cdz * cdz >= bestSqr) continue;

            // Only every SAMPLE-th column is tested, so a single-block patch of water between
            // samples is never found.
            for (int x = chunk.m_45604_(); x <= chunk.m_45608_(); x += SAMPLE) {
                for (int z = chunk.m_45605_(); z <= chunk.m_45609_(); z += SAMPLE) {
                    double dx = x + 0.5 - anchor.f_82479_;
                    double dz = z + 0.5 - anchor.f_82481_;
                    double distance = dx * dx + dz * dz;
                    // The distance is checked before the column is read, so far columns cost no
                    // block lookups.
                    if (distance >= bestSqr) continue;
                    BlockPos water = surfaceWater(level, x, z);
                    // The comparison is strict, so among equally near points the first one sampled
                    // is kept.
                    if (water != null && isOpen(level, water)) {
                        best = water;
                        bestSqr = distance;
                    }
                }
            }
        }
        return best;
    }

    /**
     * The placed harbour post to dock at, or null when there is none that applies. A post outside the claim or on loaded dry land
     * does not apply and the caller falls back to the scan.
     */
    @Nullable
    public static BlockPos postSpot(ServerLevel level, RecruitsClaim claim, @Nullable BlockPos near) {
        GovernorManager governors = GovernorManager.get();
        ClaimGovernorData data = governors == null ? null : governors.getData(claim.getUUID());
        if (data == null) return null;
        List<GovernorPost> posts = data.getPosts(GovernorPost.Type.HARBOUR);
        if (posts.isEmpty()) return null;

        ChunkPos center = claim.getCenter();
        Vec3 from = near != null ? Vec3.m_82512_(near)
            : center != null ? new Vec3(center.m_151390_(), 0, center.m_151393_()) : Vec3.f_82478_;
        BlockPos best = null;
        // A loaded point is rejected when it is not surface water; an unloaded one is trusted.
        // Among points that qualify, one next to a dockyard is preferred, then the nearest.
        boolean bestDockyard = false;
        double bestSqr = Double.MAX_VALUE;
        for (GovernorPost post : posts) {
            BlockPos pos = post.getPos();
            // A post outside the claim is skipped even when it is closer.
            if (!GovernorManager.isInClaim(claim, pos)) continue;
            boolean loaded = level.m_46805_(pos);
            // An unloaded post is accepted unchecked, because its column cannot be read without
            // loading it.
            if (loaded && surfaceWater(level, pos.m_123341_(), pos.m_123343_()) == null) continue;
            // An unloaded post never counts as beside a dockyard, so a loaded one near a dockyard
            // beats it at any distance.
            boolean dockyard = loaded && dockyardNear(level, pos) != null;
            double dx = pos.m_123341_() + 0.5 - from.f_82479_;
            double dz = pos.m_123343_() + 0.5 - from.f_82481_;
            double distance = dx * dx + dz * dz;
            // A dockyard post replaces a non-dockyard best whatever the distance; between posts of
            // the same kind the nearer one wins.
            if (bestDockyard && !dockyard) continue;
            if (dockyard == bestDockyard && distance >= bestSqr) continue;
            best = pos;
            bestDockyard = dockyard;
            bestSqr = distance;
        }
        return best;
    }

    /** Surface water point for the column, or null when it is not loaded or its top is not at least MIN_DEPTH blocks of water. */
    @Nullable
    public static BlockPos surfaceWater(Level level, int x, int z) {
        // The arithmetic shift floors negative coordinates, so x = -1 maps to chunk -1, not 0.
        if (!level.m_7232_(x >> 4, z >> 4)) return null;
        // The heightmap counts fluids as blocking, so this is the topmost block, which must itself
        // be water.
        int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, top, z);
        // With MIN_DEPTH 2 the top block and the one below it must both be water.
        for (int depth = 0; depth < MIN_DEPTH; depth++) {
            if (!level.m_6425_(pos.m_142448_(top - depth)).m_205070_(FluidTags.f_13131_)) return null;
        }
        return new BlockPos(x, top, z);
    }

    /** Checks the ring around the point is surface water at the same height, i.e. open water and not a corner of a shore. */
    private static boolean isOpen(Level level, BlockPos water) {
        // The step equals the radius, so this tests offsets -3, 0 and 3: eight points on the
        // ring's corners and edge midpoints, not every block. A point near an unloaded chunk
        // fails, because surfaceWater returns null there.
        for (int dx = -OPEN_RADIUS; dx <= OPEN_RADIUS; dx += OPEN_RADIUS) {
            for (int dz = -OPEN_RADIUS; dz <= OPEN_RADIUS; dz += OPEN_RADIUS) {
                if (dx == 0 && dz == 0) continue;
                BlockPos other = surfaceWater(level, water.m_123341_() + dx, water.m_123343_() + dz);
                // A differing height rejects water at another level, such as a pool beside the
                // sea.
                if (other == null || other.m_123342_() != water.m_123342_()) return false;
            }
        }
        return true;
    }

    /** Loading radius from the ship rules, or the default when the rules do not set one; at least 1. */
    public static double dockyardRange() {
        CompoundTag rules = ShipProfile.rules();
        // Missing rules or a missing key give 16; a value of 0 or below is raised to 1.
        int range = rules != null && rules.m_128441_("DockyardRange") ? rules.m_128451_("DockyardRange") : DEFAULT_DOCKYARD_RANGE;
        return Math.max(1, range);
    }

    /** Nearest SmallShips dockyard within the loading radius, or null. */
    @Nullable
    public static BlockPos dockyardNear(Level level, BlockPos pos) {
        double range = dockyardRange();
        // only the chunks inside the radius, not every dockyard in the claim
        ChunkPos from = new ChunkPos(BlockPos.m_274561_(pos.m_123341_() - range, 0, pos.m_123343_() - range));
        ChunkPos to = new ChunkPos(BlockPos.m_274561_(pos.m_123341_() + range, 0, pos.m_123343_() + range));
        BlockPos best = null;
        // Starting at range squared keeps out anything at or beyond the radius.
        double bestSqr = range * range;
        Vec3 center = Vec3.m_82512_(pos);
        for (int cx = from.f_45578_; cx <= to.f_45578_; cx++) {
            for (int cz = from.f_45579_; cz <= to.f_45579_; cz++) {
                if (!level.m_7232_(cx, cz)) continue;
                for (BlockPos found : level.m_6325_(cx, cz).m_62954_().keySet()) {
                    double distance = found.m_203193_(center);
                    // The cheap distance test runs before the dockyard check, so far block
                    // entities skip the bridge call.
                    if (distance >= bestSqr) continue;
                    if (!SmallShipsBridge.isDockyard(level, found)) continue;
                    best = found;
                    bestSqr = distance;
                }
            }
        }
        return best;
    }

    /** All dockyard positions in the claim's loaded chunks. */
    public static List<BlockPos> findDockyards(ServerLevel level, RecruitsClaim claim) {
        List<BlockPos> found = new ArrayList<>();
        for (ChunkPos chunkPos : claim.getClaimedChunks()) {
            // Unloaded claimed chunks are skipped, so the list can miss dockyards.
            if (!level.m_7232_(chunkPos.f_45578_, chunkPos.f_45579_)) continue;
            LevelChunk chunk = level.m_6325_(chunkPos.f_45578_, chunkPos.f_45579_);
            for (BlockEntity entity : chunk.m_62954_().values()) {
                BlockPos pos = entity.m_58899_();
                if (SmallShipsBridge.isDockyard(level, pos)) found.add(pos);
            }
        }
        return found;
    }

    /**
     * Open-water points in and around the claim, up to {@code maxChunks} chunks outward, at least {@code spacing} blocks apart.
     * {@code complete} reports whether every chunk inside the range was loaded and read.
     */
    public static SeaSpots seaNear(ServerLevel level, RecruitsClaim claim, int maxChunks, int count, double spacing) {
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            minX = Math.min(minX, chunk.f_45578_);
            minZ = Math.min(minZ, chunk.f_45579_);
            maxX = Math.max(maxX, chunk.f_45578_);
            maxZ = Math.max(maxZ, chunk.f_45579_);
        }
        // A claim with no chunks gives no spots and counts as complete.
        if (minX == Integer.MAX_VALUE) return new SeaSpots(List.of(), true);

        boolean complete = true;
        List<long[]> found = new ArrayList<>(); // packed pos, distance band, squared distance
        ChunkPos center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        // The bounding box is widened by maxChunks; chunkDistance then drops box chunks that are
        // too far from every claimed chunk.
        for (int cx = minX - maxChunks; cx <= maxX + maxChunks; cx++) {
            for (int cz = minZ - maxChunks; cz <= maxZ + maxChunks; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                int distance = chunkDistance(claim, chunk);
                if (distance > maxChunks) continue;
                // Chunks are never loaded here; an unloaded chunk in range only clears complete.
                if (!level.m_7232_(cx, cz)) {
                    complete = false;
                    continue;
                }
                // Columns at offsets 2, 6, 10 and 14 give 16 samples per chunk, sparser than the
                // harbour scan.
                for (int x = chunk.m_45604_() + SAMPLE; x <= chunk.m_45608_(); x += SAMPLE * 2) {
                    for (int z = chunk.m_45605_() + SAMPLE; z <= chunk.m_45609_(); z += SAMPLE * 2) {
                        BlockPos water = surfaceWater(level, x, z);
                        if (water == null || !isOpen(level, water)) continue;
                        // The long type avoids int overflow when squaring: a dx of 50,000 squares
                        // to 2.5e9.
                        long dx = x - center.m_151390_(), dz = z - center.m_151393_();
                        found.add(new long[]{ water.m_121878_(), distance, dx * dx + dz * dz });
                    }
                }
            }
        }

        // Nearer chunks first, and within a band the point closest to the middle.
        found.sort((a, b) -> a[1] != b[1] ? Long.compare(a[1], b[1]) : Long.compare(a[2], b[2]));
        List<BlockPos> spots = new ArrayList<>();
        for (long[] entry : found) {
            // A count of 0 or below returns no spots.
            if (spots.size() >= count) break;
            BlockPos pos = BlockPos.m_122022_(entry[0]);
            boolean apart = true;
            for (BlockPos other : spots) {
                // The comparison is on squared distance. The pass is greedy, so a point dropped
                // for crowding never blocks a later one. A spacing of 0 accepts every point.
                if (other.m_123331_(pos) < spacing * spacing) { apart = false; break; }
            }
            if (apart) spots.add(pos);
        }
        return new SeaSpots(spots, complete);
    }

    /** Chunks between a chunk and the nearest claimed chunk; a claimed chunk is 0. */
    public static int chunkDistance(RecruitsClaim claim, ChunkPos chunk) {
        int best = Integer.MAX_VALUE;
        for (ChunkPos own : claim.getClaimedChunks()) {
            // This is the larger of the x and z chunk gaps: a claimed chunk at (0,0) and a chunk
            // at (3,-5) give 5. A claim with no chunks gives Integer.MAX_VALUE.
            best = Math.min(best, Math.max(Math.abs(own.f_45578_ - chunk.f_45578_), Math.abs(own.f_45579_ - chunk.f_45579_)));
            if (best == 0) break;
        }
        return best;
    }

    /** True when the claim has chunks and every one of them is loaded. */
    public static boolean isLoaded(ServerLevel level, RecruitsClaim claim) {
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) return false;
        }
        // A claim with no chunks counts as not loaded.
        return !claim.getClaimedChunks().isEmpty();
    }

    /** Points the leader at an upkeep source: a placed upkeep post, otherwise a Workers store in the claim. */
    public static boolean applyUpkeep(ServerLevel level, AbstractRecruitEntity leader, RecruitsClaim claim, BlockPos harbour) {
        GovernorManager governors = GovernorManager.get();
        ClaimGovernorData data = governors == null ? null : governors.getData(claim.getUUID());
        // A placed upkeep post nearest the harbour always takes priority over Workers stores.
        GovernorPost post = data == null ? null : data.getNearest(GovernorPost.Type.UPKEEP, Vec3.m_82512_(harbour));
        if (post != null) {
            GovernorGarrison.setUpkeep(leader, post);
            return true;
        }

        // fallback: the nearest Workers store inside the claim
        Entity best = null;
        double bestSqr = Double.MAX_VALUE;
        // The search box spans 96 blocks around the harbour; stores inside it but outside the
        // claim are dropped below.
        for (Entity entity : level.m_6249_(null,
            new AABB(harbour).m_82400_(WORKERS_UPKEEP_SEARCH),
            candidate -> candidate.m_6084_() && candidate instanceof Container && isWorkersStore(candidate))) {
            if (!GovernorManager.isInClaim(claim, entity.m_20183_())) continue;
            double distance = entity.m_20238_(Vec3.m_82512_(harbour));
            if (distance < bestSqr) {
                bestSqr = distance;
                best = entity;
            }
        }
        if (best == null) return false;
        // The leader is reassigned only on a change, so clearUpkeepPos is not repeated; the result
        // is true either way.
        if (!best.m_20148_().equals(leader.getUpkeepUUID())) {
            leader.setUpkeepUUID(Optional.of(best.m_20148_()));
            leader.clearUpkeepPos();
        }
        return true;
    }

    /** Workers storages and kitchens count as upkeep sources; matched by registry namespace and path. */
    private static boolean isWorkersStore(Entity entity) {
        ResourceLocation key = EntityType
            .m_20613_(entity.m_6095_());
        if (key == null || !"workers".equals(key.m_135827_())) return false;
        String path = key.m_135815_();
        // This is a substring match, so any path containing "storage" or "kitchen" qualifies.
        return path.contains("storage") || path.contains("kitchen");
    }
}
