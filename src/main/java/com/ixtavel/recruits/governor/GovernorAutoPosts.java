package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.ai.commander.claim.ClaimScout;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** Derives the automatic garrison posts from the claim's terrain and the units a nation holds. */
public final class GovernorAutoPosts {

    /**
     * 6000 ticks, that is five minutes at 20 ticks per second.
     */
    private static final long REPLAN_TICKS = 20 * 60 * 5;
    private static final double MELEE_SHARE = 0.6;
    private static final int MAX_RANGED = 16;
    private static final int MAX_PATROL = 8;
    private static final double PATROL_SPACING = 20.0;
    private static final int STREET_STEP = 4;
    private static final double SAME_PLACE_SQR = 9.0; // an auto post this close to a wanted spot is kept
    private static final double NEAR_PLAYER_POST_SQR = 4.0 * 4.0; // auto posts keep clear of player-placed ones
    private static final double GATE_INSIDE = 3.0;
    private static final double GATE_SIDE = 1.0;

    // exact blocks are tried first, then registry path names so modded paths read the same
    private static final Set<Block> STREETS = Set.of(
        Blocks.f_152481_,
        Blocks.f_49994_,
        Blocks.f_50652_,
        Blocks.f_50079_,
        Blocks.f_50222_, Blocks.f_50223_, Blocks.f_50470_,
        Blocks.f_50387_, Blocks.f_50409_, Blocks.f_50411_);

    private GovernorAutoPosts() {}

    /** Recomputes the automatic posts of one claim, replacing them as the garrison changes. */
    public static void update(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, List<AbstractRecruitEntity> garrison) {
        if (!data.isAutoPosts()) {
            removeAll(data);
            return;
        }

        int melee = 0;
        int ranged = 0;
        for (AbstractRecruitEntity recruit : garrison) {
            GovernorUnitType type = GovernorUnitType.of(recruit);
            if (type == null) continue;
            // Melee is tested first, so a type fitting both posts counts only as melee; units
            // without a type are ignored.
            if (type.fitsPost(GovernorPost.Type.MELEE)) melee++;
            else if (type.fitsPost(GovernorPost.Type.RANGED)) ranged++;
        }

        // re-survey only when the armed strength changed, or after REPLAN_TICKS
        int key = melee * 10000 + ranged;
        long now = level.m_46467_();
        if (key == data.autoPostsPlannedFor && now - data.autoPostsPlannedAt < REPLAN_TICKS) return;

        ClaimScout scout = new ClaimScout(claim);
        scout.survey(level);
        // The planned stamps are set only after a finished survey, so an unfinished one is retried
        // instead of waiting out REPLAN_TICKS.
        if (!scout.isSurveyed()) return; // survey not done yet, try again next pass

        data.autoPostsPlannedAt = now;
        data.autoPostsPlannedFor = key;

        // ranged on the high ground, a share of the melee at the openings
        List<BlockPos> rangedSpots = new ArrayList<>();
        for (BlockPos spot : scout.getHighSpots()) {
            // The cap is min(16, ranged), taken in the scout's order of high spots.
            if (rangedSpots.size() >= Math.min(MAX_RANGED, ranged)) break;
            rangedSpots.add(spot);
        }
        // gates are filled first, then the other openings
        int meleeBudget = (int) Math.floor(melee * MELEE_SHARE);
        List<BlockPos> meleeSpots = new ArrayList<>();
        for (ClaimScout.Opening opening : scout.getOpenings()) {
            if (!opening.gate()) continue;
            // two guards just inside the gate, one to each side
            Vec3 inside = opening.spot().m_82549_(opening.inward().m_82490_(GATE_INSIDE));
            // This offset lies at right angles to inward in the horizontal plane, so the two
            // guards stand either side of the gate line.
            Vec3 side = new Vec3(-opening.inward().f_82481_, 0, opening.inward().f_82479_).m_82490_(GATE_SIDE);
            // The budget is checked per spot, so gates can use it all up, and an odd budget can
            // leave one gate with a single guard.
            addSpot(level, meleeSpots, inside.m_82549_(side), meleeBudget);
            addSpot(level, meleeSpots, inside.m_82546_(side), meleeBudget);
        }
        for (ClaimScout.Opening opening : scout.getOpenings()) {
            if (!opening.gate()) addSpot(level, meleeSpots, opening.spot(), meleeBudget);
        }
        List<BlockPos> patrolSpots = streetPoints(level, claim, scout);

        reconcile(data, GovernorPost.Type.RANGED, rangedSpots);
        reconcile(data, GovernorPost.Type.MELEE, meleeSpots);
        reconcile(data, GovernorPost.Type.PATROL, patrolSpots);
    }

    /** Drops all automatic posts; placed ones are never touched. */
    public static void removeAll(ClaimGovernorData data) {
        data.getPosts().removeIf(GovernorPost::isAuto);
        // -1 never equals a real key, which is at least 0, so the next update always replans.
        data.autoPostsPlannedFor = -1;
    }

    private static void addSpot(ServerLevel level, List<BlockPos> spots, Vec3 at, int budget) {
        if (spots.size() >= budget) return;
        // lift the point onto dry ground when its column is loaded
        BlockPos ground = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_);
        // In an unloaded column the raw point is kept unchanged.
        if (level.m_7232_(ground.m_123341_() >> 4, ground.m_123343_() >> 4)) {
            ground = new BlockPos(ground.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, ground.m_123341_(), ground.m_123343_()),
                ground.m_123343_());
            ground = ClaimScout.dryGround(level, ground, 6);
        }
        spots.add(ground);
    }

    /** Keeps auto posts that sit on a wanted spot, removes the other auto posts and adds posts for the spots left over. */
    private static void reconcile(ClaimGovernorData data, GovernorPost.Type type, List<BlockPos> wanted) {
        // This copy is consumed below, so the caller's list stays intact.
        List<BlockPos> missing = new ArrayList<>(wanted);

        // a post the player put up already covers that spot; the auto pass would otherwise stack one more on it
        List<GovernorPost> playerPosts = new ArrayList<>();
        for (GovernorPost post : data.getPosts()) {
            if (post.getType() == type && !post.isAuto()) playerPosts.add(post);
        }
        missing.removeIf(spot -> near(spot, playerPosts, NEAR_PLAYER_POST_SQR));

        for (Iterator<GovernorPost> iterator = data.getPosts().iterator(); iterator.hasNext(); ) {
            GovernorPost post = iterator.next();
            if (post.getType() != type || !post.isAuto()) continue;
            BlockPos keep = null;
            for (BlockPos spot : missing) {
                // Each wanted spot is claimed by at most one post, because it leaves missing once
                // matched. A second auto post on the same spot is therefore removed.
                if (spot.m_123331_(post.getPos()) <= SAME_PLACE_SQR) {
                    keep = spot;
                    break;
                }
            }
            if (keep != null) {
                missing.remove(keep);
            } else {
                // Posts are removed through the iterator so the live post list can change while it
                // is walked.
                iterator.remove();
            }
        }
        for (BlockPos spot : missing) {
            // New posts are flagged auto so later passes may move or drop them.
            data.addPost(type, spot).setAuto(true);
        }
    }

    private static boolean near(BlockPos spot, List<GovernorPost> posts, double distanceSqr) {
        for (GovernorPost post : posts) {
            if (post.getPos().m_123331_(spot) <= distanceSqr) return true;
        }
        return false;
    }

    /** Dry ground on street blocks in the claim's loaded chunks, spread out as patrol points. */
    private static List<BlockPos> streetPoints(ServerLevel level, RecruitsClaim claim, ClaimScout scout) {
        List<BlockPos> streets = new ArrayList<>();
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            if (!level.m_7232_(chunk.f_45578_, chunk.f_45579_)) continue;
            for (int dx = 0; dx < 16; dx += STREET_STEP) {
                for (int dz = 0; dz < 16; dz += STREET_STEP) {
                    int x = chunk.m_45604_() + dx;
                    int z = chunk.m_45605_() + dz;
                    // The height is the first free block, so the block checked below it is the
                    // surface block.
                    int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos ground = new BlockPos(x, y, z);
                    if (!isStreet(level.m_8055_(ground.m_7495_()).m_60734_())) continue;
                    if (ClaimScout.isWet(level, ground)) continue;
                    streets.add(ground);
                }
            }
        }
        List<BlockPos> chosen = new ArrayList<>();
        if (streets.isEmpty()) return chosen;

        // farthest-point sampling: start at the street nearest the core, then always take the street
        // farthest from everything chosen so far, until the minimum distance or the budget runs out
        BlockPos core = scout.getCore();
        BlockPos first = streets.get(0);
        for (BlockPos street : streets) {
            if (street.m_123331_(core) < first.m_123331_(core)) first = street;
        }
        chosen.add(first);
        while (chosen.size() < MAX_PATROL) {
            BlockPos best = null;
            // Starting at the spacing squared admits only streets more than 20 blocks from every
            // chosen point. The loop ends when none is left or 8 are chosen.
            double bestDistance = PATROL_SPACING * PATROL_SPACING;
            for (BlockPos street : streets) {
                double distance = Double.MAX_VALUE;
                for (BlockPos point : chosen) distance = Math.min(distance, street.m_123331_(point));
                if (distance > bestDistance) {
                    bestDistance = distance;
                    best = street;
                }
            }
            if (best == null) break;
            chosen.add(best);
        }
        return chosen;
    }

    private static boolean isStreet(Block block) {
        if (STREETS.contains(block)) return true;
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
        if (key == null) return false;
        String path = key.m_135815_();
        // This is a substring match, so any id whose path contains "path" or "road" counts.
        return path.contains("path") || path.contains("road");
    }
}
