/*
 * Surveys one claim's terrain from its claimed chunks. survey walks each loaded claimed chunk and
 * keeps the columns within BORDER_DEPTH of the claim edge. From the edge columns it records doors,
 * gateways and walled or open entries, and then it picks raised dry lookout spots. The chunk set
 * is copied once in the constructor and backs contains, depthInside and outward, so all border
 * geometry follows whole chunks. survey must run before the border, gate, opening and high-spot
 * lists hold anything, and the getters return those same lists. The static helpers test wet
 * ground, defence rights and attackers from faction diplomacy.
 */
package com.ixtavel.recruits.entities.ai.commander.claim;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsFaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Team;

public final class ClaimScout {

    /**
     * Columns whose depthInside exceeds this, which means 9, are skipped. It also caps the inward
     * scan at nine columns, d = 0 to 8.
     */
    private static final int BORDER_DEPTH = 8;
    /**
     * A ring column must stand at least this many blocks above the ring's average height to count
     * as high ground; with an average of 70, only y of 74 or more qualifies.
     */
    private static final int HIGH_GROUND = 4;
    /**
     * Doors and fence gates are searched from this many blocks below the surface block to this
     * many above it, seven heights in all.
     */
    private static final int GATE_HEIGHT = 3;
    private static final int MAX_HIGH_SPOTS = 48;
    /**
     * Squared, so high spots within 3 blocks of a guard post's stand position are dropped.
     */
    private static final double POST_CLEARANCE_SQR = 9.0;
    /**
     * Minimum upward height step between consecutive inward columns that marks a barrier; a drop
     * never counts.
     */
    private static final int BARRIER_STEP = 2;
    /**
     * Open stretches become openings only when at least this share of scanned entries met a
     * barrier.
     */
    private static final double WALLED_SHARE = 0.5;
    /**
     * Squared, so a raw gateway or stretch within 4 blocks of any member of a cluster joins that
     * cluster.
     */
    private static final double OPENING_MERGE_SQR = 16.0;

    /**
     * spot is the averaged position, inward the unit direction into the claim, width the number of
     * merged columns, and gate tells whether the opening came from doors or fence gates rather
     * than open terrain.
     */
    public record Opening(Vec3 spot, Vec3 inward, int width, boolean gate) {
    }

    private final RecruitsClaim claim;
    /**
     * Filled from the claim at construction, so later changes to the claim's chunk list are not
     * reflected here.
     */
    private final Set<ChunkPos> chunks = new HashSet<>();

    /**
     * Replaced by findCore on each survey. findCore reuses this y when the center chunk is not
     * loaded, so the constructor's value matters for the first survey.
     */
    private BlockPos core;
    private final List<BlockPos> gates = new ArrayList<>();
    private final List<BlockPos> highSpots = new ArrayList<>();
    private final List<BlockPos> borderSpots = new ArrayList<>();
    private final List<Opening> openings = new ArrayList<>();
    /**
     * Set at the end of every survey, including one in which no ring column was loaded.
     */
    private boolean surveyed;

    public ClaimScout(RecruitsClaim claim) {
        this.claim = claim;
        this.chunks.addAll(claim.getClaimedChunks());
        // Needs a center or at least one claimed chunk; the first claimed chunk is used when there
        // is no center.
        ChunkPos center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        this.core = center.m_151394_(64);
    }

    public RecruitsClaim getClaim() {
        return claim;
    }

    /*
     gates    : doors and fence gates on the border columns
     openings : merged gateways, and merged open stretches if most of the border is walled
     highSpots: raised dry ground near the border, away from guard posts
    */
    public void survey(ServerLevel level) {
        // Results of an earlier run are discarded, so the lists always describe the latest survey.
        gates.clear();
        highSpots.clear();
        borderSpots.clear();
        openings.clear();

        List<Vec3[]> rawOpenings = new ArrayList<>(); // each is {spot, inward}
        List<Vec3[]> rawGates = new ArrayList<>();
        // entries counts border columns that scanInward could scan; walledEntries counts those of
        // them where a barrier was found.
        int walledEntries = 0;
        int entries = 0;

        core = findCore(level);

        long sumY = 0;
        int columns = 0;
        List<BlockPos> ring = new ArrayList<>();

        for (ChunkPos chunk : chunks) {
            // Unloaded chunks are skipped entirely, so a partly loaded claim yields a partial ring
            // and partial counts.
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                continue;
            }
            for (int dx = 0; dx < 16; dx++) {
                for (int dz = 0; dz < 16; dz++) {
                    int wx = chunk.m_45604_() + dx;
                    int wz = chunk.m_45605_() + dz;
                    int depth = depthInside(wx, wz);

                    if (depth > BORDER_DEPTH) {
                        continue;
                    }
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, wz);
                    BlockPos spot = new BlockPos(wx, y, wz);
                    // Every ring column, border or not, feeds the average height and is a
                    // high-spot candidate.
                    ring.add(spot);
                    sumY += y;
                    columns++;

                    // Only columns with a direct neighbour outside the claim are border columns.
                    if (depth == 0) {
                        borderSpots.add(spot);
                        findGate(level, spot);

                        int result = scanInward(level, wx, wz, rawOpenings, rawGates);
                        // A result of -1 is not counted, so unscannable columns do not lower the
                        // walled share.
                        if (result >= 0) {
                            entries++;
                            if (result == 1) {
                                walledEntries++;
                            }
                        }
                    }
                }
            }
        }

        // Gateways are always merged and added first, so they come before open stretches in the
        // openings list.
        merge(rawGates, true);
        // Example: 40 entries with 25 walled gives 25 >= 20, so open stretches are added; with
        // only 10 walled they are dropped.
        if (entries > 0 && walledEntries >= entries * WALLED_SHARE) {
            merge(rawOpenings, false);
        }

        // Without a loaded ring column there is no average height, so highSpots stays empty.
        if (columns == 0) {
            surveyed = true;
            return;
        }
        double borderY = (double) sumY / columns;

        List<Vec3> posts = governorPosts();

        for (BlockPos spot : ring) {
            if (spot.m_123342_() < borderY + HIGH_GROUND) {
                continue;
            }
            if (nearPost(spot, posts)) {
                continue;
            }
            if (isWet(level, spot)) {
                continue;
            }
            highSpots.add(spot);
        }
        // Sorting highest first means thinOut keeps the higher of two spots closer than 3 blocks.
        highSpots.sort((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_()));
        thinOut(highSpots, 3.0, MAX_HIGH_SPOTS);

        surveyed = true;
    }

    private int depthInside(int x, int z) {
        // Counts how far the claim reaches past the column along all four axes by testing the
        // neighbours at distance d + 1 for d = 0 to BORDER_DEPTH. It stops at the first distance
        // where any axis leaves the claim. The result is 0 for a border column and at most 9.
        // Example: a column 3 blocks from the west edge passes d = 0, 1 and 2 and fails at x - 4,
        // giving 3. Diagonal neighbours are never checked.
        int depth = 0;
        for (int d = 0; d <= BORDER_DEPTH; d++) {
            if (contains(x + d + 1, z) && contains(x - d - 1, z)
                    && contains(x, z + d + 1) && contains(x, z - d - 1)) {
                depth = d + 1;
            } else {
                return depth;
            }
        }
        return depth;
    }

    /*
     Walks inward from a border block for up to BORDER_DEPTH blocks. A door or
     fence gate on the way is recorded as a gateway. A rise of two or more
     blocks or water counts as a barrier; otherwise the spot three blocks
     inward is recorded as an open stretch. Returns:
       -1 nothing could be scanned, 0 a gate or open terrain, 1 a barrier
     stood in the way.
    */
    private int scanInward(ServerLevel level, int x, int z, List<Vec3[]> rawOpenings, List<Vec3[]> rawGates) {
        // The inward direction is the opposite of the first outside neighbour that outward finds,
        // so a corner column is scanned along one axis only.
        int[] out = outward(x, z);
        if (out[0] == 0 && out[1] == 0) {
            return -1; // no neighbour lies outside the claim
        }
        int dx = -out[0];
        int dz = -out[1];
        Vec3 inward = new Vec3(dx, 0, dz);

        int previousY = Integer.MIN_VALUE;
        boolean walled = false;

        // d = 0 is the border column itself. The scan stops early when it leaves the claim or
        // reaches an unloaded chunk.
        for (int d = 0; d <= BORDER_DEPTH; d++) {
            int inX = x + dx * d;
            int inZ = z + dz * d;
            if (!contains(inX, inZ) || !level.m_7232_(inX >> 4, inZ >> 4)) {
                break;
            }
            int inY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, inX, inZ);
            BlockPos inside = new BlockPos(inX, inY, inZ);

            BlockPos gate = gateAt(level, inside);
            if (gate != null) {
                // The gateway spot is the gate block's centre moved 2 blocks inward. Returning
                // here ignores any barrier met before the gate.
                rawGates.add(new Vec3[]{Vec3.m_82539_(gate).m_82549_(inward.m_82490_(2.0)), inward});
                return 0;
            }
            // Example: heights 64, 65, 67 give a step of 2 at the third column, which marks a
            // barrier; heights 67, 65 would not.
            if (previousY != Integer.MIN_VALUE && inY - previousY >= BARRIER_STEP) {
                walled = true; // a rise of two or more blocks, like a wall or a bank
            }
            if (isWet(level, inside)) {
                walled = true; // water forces the unit to swim
            }
            previousY = inY;
        }

        if (previousY == Integer.MIN_VALUE) {
            return -1; // the first column was not scannable
        }
        if (walled) {
            return 1;
        }
        // The open-stretch spot is always 3 blocks inward, with its height read again, even if the
        // scan stopped sooner.
        int clearY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx * 3, z + dz * 3);
        Vec3 spot = new Vec3(x + dx * 3 + 0.5, clearY, z + dz * 3 + 0.5);
        rawOpenings.add(new Vec3[]{spot, inward});
        return 0;
    }

    @Nullable
    private BlockPos gateAt(ServerLevel level, BlockPos around) {
        // Heights are tried from the lowest up, so the lowest matching block within GATE_HEIGHT is
        // returned.
        for (int dy = -GATE_HEIGHT; dy <= GATE_HEIGHT; dy++) {
            BlockState state = level.m_8055_(around.m_6630_(dy));
            if (state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof FenceGateBlock) {
                return around.m_6630_(dy).m_7949_();
            }
        }
        return null;
    }

    /*
     Nearby columns become one opening with the averaged position and the
     normalized sum of their inward directions; width is the number of
     merged columns.
    */
    private void merge(List<Vec3[]> raws, boolean gate) {
        // Clustering is greedy and single-link: each raw entry joins the first cluster holding any
        // member within OPENING_MERGE_SQR. Clusters are never joined later, so input order decides
        // the result when an entry lies near two clusters.
        List<List<Vec3[]>> clusters = new ArrayList<>();
        for (Vec3[] raw : raws) {
            List<Vec3[]> home = null;
            for (List<Vec3[]> cluster : clusters) {
                for (Vec3[] other : cluster) {
                    if (other[0].m_82557_(raw[0]) <= OPENING_MERGE_SQR) {
                        home = cluster;
                        break;
                    }
                }
                if (home != null) {
                    break;
                }
            }
            if (home == null) {
                home = new ArrayList<>();
                clusters.add(home);
            }
            home.add(raw);
        }

        for (List<Vec3[]> cluster : clusters) {
            Vec3 center = Vec3.f_82478_;
            Vec3 inward = Vec3.f_82478_;
            for (Vec3[] raw : cluster) {
                center = center.m_82549_(raw[0]);
                inward = inward.m_82549_(raw[1]);
            }
            // Example: columns at x = 10, 11 and 12 with inward (0, 0, 1) give one opening at x =
            // 11 with inward (0, 0, 1) and width 3.
            center = center.m_82490_(1.0 / cluster.size());
            // Opposite directions can cancel, for example one column facing +x and one facing -x;
            // a fixed +x direction is used then.
            if (inward.m_82556_() < 1.0E-4) {
                inward = new Vec3(1, 0, 0);
            } else {
                inward = inward.m_82541_();
            }
            openings.add(new Opening(center, inward, cluster.size(), gate));
        }
    }

    /**
     * Records at most one door or fence gate per border column, the lowest within GATE_HEIGHT. The
     * block is skipped if an already known gate lies closer than 4 blocks (squared distance under
     * 16), so adjacent border columns of one doorway add a single entry.
     */
    private void findGate(ServerLevel level, BlockPos spot) {
        for (int dy = -GATE_HEIGHT; dy <= GATE_HEIGHT; dy++) {
            BlockPos gate = spot.m_6630_(dy);
            BlockState state = level.m_8055_(gate);
            if (state.m_60734_() instanceof DoorBlock || state.m_60734_() instanceof FenceGateBlock) {
                for (BlockPos known : gates) {
                    if (known.m_123331_(gate) < 16.0) {
                        return;
                    }
                }
                gates.add(gate.m_7949_());
                return;
            }
        }
    }

    /*
     The treasury position of the claim's governor, if known. Otherwise the
     middle of the center chunk at surface height, moved to dry ground; if
     that chunk is not loaded, the previous core height is kept.
    */
    private BlockPos findCore(ServerLevel level) {
        // A stored treasury position is returned as it is, without the dry-ground search.
        GovernorManager manager = GovernorManager.get();
        ClaimGovernorData data = manager == null ? null : manager.getData(claim.getUUID());
        if (data != null && data.getTreasuryPos() != null) {
            return data.getTreasuryPos();
        }
        ChunkPos center = claim.getCenter() != null ? claim.getCenter() : claim.getClaimedChunks().get(0);
        int x = center.m_151390_();
        int z = center.m_151393_();
        if (!level.m_7232_(center.f_45578_, center.f_45579_)) {
            // With the center chunk unloaded, the previous core's y is kept while x and z are
            // recomputed.
            return new BlockPos(x, core.m_123342_(), z);
        }
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // When the surface at the center is wet, up to CORE_DRY_SEARCH rings around it are
        // searched.
        return dryGround(level, new BlockPos(x, y, z), CORE_DRY_SEARCH);
    }

    private static final int CORE_DRY_SEARCH = 32;

    /**
     * The high-spot filter, the inward barrier test and dryGround all use this test, so they share
     * one notion of wet ground.
     */
    public static boolean isWet(Level level, BlockPos ground) {
        return !level.m_6425_(ground).m_76178_() || !level.m_6425_(ground.m_7495_()).m_76178_();
    }

    /*
     A spot counts as dry if neither it nor the block below holds fluid. If
     the given spot is wet, the rings around it are searched outward up to
     the given radius, and the closest dry surface spot of the first ring
     that has one is used.
    */
    public static BlockPos dryGround(Level level, BlockPos around, int radius) {
        if (!isWet(level, around)) {
            return around;
        }
        // Ring r is the square of columns whose larger offset equals r. Ring 1 has 8 columns, and
        // its edge neighbours (squared distance 1) beat its corners (squared distance 2). Unloaded
        // columns are skipped, and on a tie the first column found is kept.
        for (int r = 1; r <= radius; r++) {
            BlockPos best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) {
                        continue;
                    }
                    int x = around.m_123341_() + dx;
                    int z = around.m_123343_() + dz;
                    if (!level.m_7232_(x >> 4, z >> 4)) {
                        continue;
                    }
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos spot = new BlockPos(x, y, z);
                    if (isWet(level, spot)) {
                        continue;
                    }
                    double d = dx * dx + dz * dz;
                    if (d < bestDistance) {
                        bestDistance = d;
                        best = spot;
                    }
                }
            }
            if (best != null) {
                return best;
            }
        }
        // When no ring up to radius has dry ground, the original spot is returned even though it
        // is wet.
        return around;
    }

    /**
     * Only guard-type posts count. With no governor manager, or no data for this claim, the list
     * is empty and no high spot is excluded.
     */
    private List<Vec3> governorPosts() {
        List<Vec3> result = new ArrayList<>();
        GovernorManager manager = GovernorManager.get();
        ClaimGovernorData data = manager == null ? null : manager.getData(claim.getUUID());
        if (data == null) {
            return result;
        }
        for (GovernorPost post : data.getPosts()) {
            if (post.getType().isGuardPost()) {
                result.add(post.getStandPos());
            }
        }
        return result;
    }

    private boolean nearPost(BlockPos spot, List<Vec3> posts) {
        Vec3 center = Vec3.m_82539_(spot);
        for (Vec3 post : posts) {
            if (post.m_82557_(center) <= POST_CLEARANCE_SQR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works greedily in list order: a position is kept if it is at least minDistance from every
     * kept one, and the scan stops once max positions are kept. The list is replaced in place.
     * Example with minDistance 3: of two positions 2 blocks apart, only the first survives.
     */
    private void thinOut(List<BlockPos> list, double minDistance, int max) {
        List<BlockPos> kept = new ArrayList<>();
        double minSqr = minDistance * minDistance;
        for (BlockPos pos : list) {
            boolean free = true;
            for (BlockPos other : kept) {
                if (other.m_123331_(pos) < minSqr) {
                    free = false;
                    break;
                }
            }
            if (free) {
                kept.add(pos);
            }
            if (kept.size() >= max) {
                break;
            }
        }
        list.clear();
        list.addAll(kept);
    }

    public boolean isSurveyed() {
        return surveyed;
    }

    public BlockPos getCore() {
        return core;
    }

    /**
     * These getters return the lists that survey clears and refills, not copies, so a held list
     * changes on the next survey.
     */
    public List<BlockPos> getGates() {
        return gates;
    }

    public List<Opening> getOpenings() {
        return openings;
    }

    public List<BlockPos> getHighSpots() {
        return highSpots;
    }

    public List<BlockPos> getBorderSpots() {
        return borderSpots;
    }

    /*
     Outward direction at a border block: the direction in which this
     position no longer lies within the claim.
    */
    public int[] outward(int x, int z) {
        // Checks +x, -x, +z and -z in that order and returns the first neighbour outside the
        // claim. A corner column with outside neighbours on +x and +z yields {1, 0}.
        if (!contains(x + 1, z)) return new int[]{1, 0};
        if (!contains(x - 1, z)) return new int[]{-1, 0};
        if (!contains(x, z + 1)) return new int[]{0, 1};
        if (!contains(x, z - 1)) return new int[]{0, -1};
        return new int[]{0, 0};
    }

    /*
     The claimed chunk with the smallest distance to the given position
     measured from its center.
    */
    public ChunkPos nearestChunk(Vec3 pos) {
        // Returns null when the claim has no chunks; on a tie, whichever chunk the set yields
        // first is kept.
        ChunkPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ChunkPos chunk : chunks) {
            double dx = (chunk.m_151390_() + 0.5) - pos.f_82479_;
            double dz = (chunk.m_151393_() + 0.5) - pos.f_82481_;
            double d = dx * dx + dz * dz;
            if (d < bestDistance) {
                bestDistance = d;
                best = chunk;
            }
        }
        return best;
    }

    public boolean contains(int x, int z) {
        // The shift floors toward negative infinity, so x = -1 maps to chunk -1 and x = 15 to
        // chunk 0.
        return chunks.contains(new ChunkPos(x >> 4, z >> 4));
    }

    public boolean contains(Vec3 pos) {
        // Flooring first puts -0.5 in block -1, where a plain cast would give 0.
        return contains((int) Math.floor(pos.f_82479_), (int) Math.floor(pos.f_82481_));
    }

    public boolean isNear(Vec3 pos, int chunkRadius) {
        // True when any claimed chunk lies within chunkRadius chunks on both axes, which is a
        // square test. A radius of 0 asks whether the position's own chunk is claimed.
        int cx = (int) Math.floor(pos.f_82479_) >> 4;
        int cz = (int) Math.floor(pos.f_82481_) >> 4;
        for (ChunkPos chunk : chunks) {
            if (Math.abs(chunk.f_45578_ - cx) <= chunkRadius && Math.abs(chunk.f_45579_ - cz) <= chunkRadius) {
                return true;
            }
        }
        return false;
    }

    /*
     The border spot that lies most in the given direction seen from the
     core: the approximate edge point of an attack from that direction.
    */
    public BlockPos borderToward(Vec3 direction) {
        // The score is the horizontal dot product of the offset with direction, so only the
        // heading of direction affects which spot wins, but its length scales the fallback. Before
        // a survey, or with no loaded border, borderSpots is empty and the point 32
        // direction-lengths from the core is used.
        Vec3 coreVec = Vec3.m_82539_(core);
        BlockPos best = null;
        double bestScore = -Double.MAX_VALUE;
        for (BlockPos spot : borderSpots) {
            Vec3 offset = Vec3.m_82539_(spot).m_82546_(coreVec);
            double score = offset.f_82479_ * direction.f_82479_ + offset.f_82481_ * direction.f_82481_;
            if (score > bestScore) {
                bestScore = score;
                best = spot;
            }
        }
        if (best != null) {
            return best;
        }
        return BlockPos.m_274446_(coreVec.m_82549_(direction.m_82490_(32)));
    }

    /*
     The direction in which the nearest enemy claim lies, seen from the own
     core — the side from which an attack is most likely to come. Null if no
     enemy is detectable.
    */
    @Nullable
    public Vec3 likelyAttackSide() {
        // Without either manager no relation can be judged, so null is returned.
        if (ClaimEvents.recruitsClaimManager == null || FactionEvents.recruitsDiplomacyManager == null) {
            return null;
        }
        String owner = claim.getOwnerFactionStringID();
        Vec3 coreVec = Vec3.m_82539_(core);
        Vec3 nearest = null;
        double bestDistance = Double.MAX_VALUE;
        for (RecruitsClaim other : ClaimEvents.recruitsClaimManager.getAllClaims()) {
            // This claim itself is skipped, as are claims without an owner faction or a center.
            if (other == null || other == claim || other.getOwnerFaction() == null || other.getCenter() == null) {
                continue;
            }
            if (FactionEvents.recruitsDiplomacyManager.getRelation(owner, other.getOwnerFactionStringID())
                    != RecruitsDiplomacyManager.DiplomacyStatus.ENEMY) {
                continue;
            }
            Vec3 otherCenter = Vec3.m_82539_(other.getCenter().m_151394_(64));
            // The distance uses 64 in place of the core's own y.
            double d = otherCenter.m_82531_(coreVec.f_82479_, 64, coreVec.f_82481_);
            if (d < bestDistance) {
                bestDistance = d;
                nearest = otherCenter;
            }
        }
        if (nearest == null) {
            return null;
        }
        Vec3 direction = new Vec3(nearest.f_82479_ - coreVec.f_82479_, 0, nearest.f_82481_ - coreVec.f_82481_);
        // Also null when the nearest enemy point lies straight above or below the core, since
        // there is then no horizontal direction.
        return direction.m_82556_() < 1.0E-4 ? null : direction.m_82541_();
    }

    /*
     A team may defend the claim if it is the owner faction or allied with it.
    */
    public static boolean mayDefend(@Nullable Team team, RecruitsClaim claim) {
        // The team's m_5758_ string must equal the owner faction's string ID. Otherwise diplomacy
        // must report ALLY, and without a diplomacy manager only the owner team qualifies.
        if (team == null || claim.getOwnerFaction() == null) {
            return false;
        }
        String owner = claim.getOwnerFactionStringID();
        if (team.m_5758_().equals(owner)) {
            return true;
        }
        return FactionEvents.recruitsDiplomacyManager != null
                && FactionEvents.recruitsDiplomacyManager.getRelation(team.m_5758_(), owner)
                == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
    }

    /**
     * Only a team that matches a known faction other than the owner, with an ENEMY relation to the
     * owner, makes an attacker; neutral or unknown teams do not.
     */
    public static boolean isAttacker(LivingEntity entity, RecruitsClaim claim) {
        Team team = entity.m_5647_();
        if (team == null || FactionEvents.recruitsFactionManager == null || FactionEvents.recruitsDiplomacyManager == null) {
            return false;
        }
        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByStringID(team.m_5758_());
        if (faction == null || faction.getStringID().equals(claim.getOwnerFactionStringID())) {
            return false;
        }
        return FactionEvents.recruitsDiplomacyManager.getRelation(team.m_5758_(), claim.getOwnerFactionStringID())
                == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY;
    }
}
