/*
 * Keeps terrain counts per claimed chunk in the module data under "terrain". Each key is the
 * chunk's long position written as a decimal string, and each value is an int array of four
 * counts. update fills and refreshes this map a few chunks per run and stores animal counts under
 * "animals". totals and best read the map back, and the can checks compare claim-wide totals with
 * fixed thresholds to tell which kinds of work the claim supports.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Counts surface water, deep water, leaves and farmable ground in the claimed chunks, and the
 * animals in the claim.
 */
public final class GovernorTerrain {

    /** Index of the surface water count. */
    public static final int WATER = 0;
    /** Index of the count of water that is also deep. */
    public static final int DEEP_WATER = 1;
    /** Index of the leaves count. */
    public static final int LEAVES = 2;
    /** Index of the farmable ground count. */
    public static final int GROUND = 3;

    /**
     * Compared with claim-wide sums from totals, not with single chunks; canFish needs both water
     * thresholds met.
     */
    public static final int WATER_THRESHOLD = 64;
    public static final int DEEP_WATER_THRESHOLD = 16;
    public static final int LEAVES_THRESHOLD = 40;
    public static final int GROUND_THRESHOLD = 128;
    /** Animals of one kind in the claim that make keeping animals possible. */
    public static final int ANIMALS_THRESHOLD = 2;

    /** New chunks scanned per run after the first — the rest follow on the next runs. */
    private static final int CHUNKS_PER_DAY = 4;

    private GovernorTerrain() {
    }

    /**
     * The first call, with no terrainDone flag, scans every loaded chunk not yet in the map. Later
     * calls scan at most CHUNKS_PER_DAY new chunks plus one rescanned chunk; with 10 new loaded
     * chunks, 4 are scanned and 6 wait for later runs.
     */
    public static void update(ServerLevel level, RecruitsClaim claim, CompoundTag md, boolean daily) {
        CompoundTag terrain = md.m_128469_("terrain");
        List<ChunkPos> chunks = claim.getClaimedChunks();
        boolean first = !md.m_128471_("terrainDone");
        int budget = CHUNKS_PER_DAY;
        // keep collects every claimed chunk key, loaded or not, so the counts of an unloaded
        // claimed chunk are kept.
        Set<String> keep = new HashSet<>();
        for (ChunkPos chunk : chunks) {
            String key = Long.toString(chunk.m_45588_());
            keep.add(key);
            if (terrain.m_128441_(key) || !level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                continue; // scanned before, or not loaded
            }
            // The budget is tested before it is lowered, so exactly four new chunks pass when it
            // starts at 4.
            if (!first && budget-- <= 0) {
                continue; // the first run scans all, later runs only a few new chunks
            }
            terrain.m_128385_(key, scanChunk(level, chunk));
        }
        if (!first && !chunks.isEmpty()) {
            // changes on the land are seen again, one chunk a run
            int index = Math.floorMod(md.m_128451_("terrainIndex"), chunks.size());
            ChunkPos chunk = chunks.get(index);
            // An unloaded chunk is not rescanned, but the index still moves on.
            if (level.m_7232_(chunk.f_45578_, chunk.f_45579_)) {
                terrain.m_128385_(Long.toString(chunk.m_45588_()), scanChunk(level, chunk));
            }
            md.m_128405_("terrainIndex", index + 1);
        }
        for (String key : new HashSet<>(terrain.m_128431_())) {
            if (!keep.contains(key)) {
                terrain.m_128473_(key); // a released chunk leaves the map too
            }
        }
        md.m_128365_("terrain", terrain);
        // Set even when some chunks were unloaded; those are picked up on later runs under the
        // budget.
        md.m_128379_("terrainDone", true);
        // animals are counted on the daily run, or when there is no count yet
        if (daily || !md.m_128441_("animals")) {
            md.m_128385_("animals", countAnimals(level, claim));
        }
    }

    /** The sum of all scanned chunks: {water, deep water, leaves, ground}. */
    public static int[] totals(CompoundTag md) {
        // An array shorter than four adds only the entries it has.
        int[] sum = new int[4];
        CompoundTag terrain = md.m_128469_("terrain");
        for (String key : terrain.m_128431_()) {
            int[] counts = terrain.m_128465_(key);
            for (int i = 0; i < Math.min(4, counts.length); i++) {
                sum[i] += counts[i];
            }
        }
        return sum;
    }

    /** The chunk with the most of the category — null if none. */
    public static ChunkPos best(CompoundTag md, int index) {
        // Only counts above zero can win, so a category found nowhere gives null; on a tie the
        // chunk found first stays.
        CompoundTag terrain = md.m_128469_("terrain");
        ChunkPos best = null;
        int max = 0;
        for (String key : terrain.m_128431_()) {
            int[] counts = terrain.m_128465_(key);
            if (counts.length > index && counts[index] > max) {
                max = counts[index];
                try {
                    best = new ChunkPos(Long.parseLong(key));
                } catch (NumberFormatException ignored) {
                    // a corrupt key, the chunk stays out of the running
                }
            }
        }
        return best;
    }

    public static boolean canFish(int[] totals) {
        return totals[WATER] >= WATER_THRESHOLD && totals[DEEP_WATER] >= DEEP_WATER_THRESHOLD;
    }

    public static boolean canFarm(int[] totals) {
        return totals[GROUND] >= GROUND_THRESHOLD;
    }

    public static boolean canLumber(int[] totals) {
        return totals[LEAVES] >= LEAVES_THRESHOLD;
    }

    /** Whether the claim holds enough animals of one kind. */
    public static boolean canKeepAnimals(CompoundTag md) {
        // update stores one count per animal kind, so any single kind reaching the threshold is
        // enough.
        for (int count : md.m_128465_("animals")) {
            if (count >= ANIMALS_THRESHOLD) {
                return true;
            }
        }
        return false;
    }

    /** {water, deep water, leaves, ground} of one chunk, from the surface column downwards. */
    private static int[] scanChunk(ServerLevel level, ChunkPos chunk) {
        // Covers all 16 by 16 columns of the chunk; the top block is one below the WORLD_SURFACE
        // height.
        int[] counts = new int[4];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.m_45604_() + dx;
                int z = chunk.m_45605_() + dz;
                int top = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                BlockState surface = level.m_8055_(pos.m_122178_(x, top, z));
                // A column counts as water only when its top block's fluid is in the tag and
                // passes the fluid state check.
                if (surface.m_60819_().m_205070_(FluidTags.f_13131_) && surface.m_60819_().m_76170_()) {
                    counts[WATER]++;
                    // deep: the two blocks below are water as well
                    if (level.m_6425_(pos.m_122178_(x, top - 1, z)).m_205070_(FluidTags.f_13131_)
                            && level.m_6425_(pos.m_122178_(x, top - 2, z)).m_205070_(FluidTags.f_13131_)) {
                        counts[DEEP_WATER]++;
                    }
                    continue; // underwater there is nothing else to be seen
                }
                // Leaves count only when the state has the LeavesBlock property f_54419_ and its
                // value is false.
                if (surface.m_60734_() instanceof LeavesBlock
                        && surface.m_61138_(LeavesBlock.f_54419_)
                        && !surface.m_61143_(LeavesBlock.f_54419_)) {
                    counts[LEAVES]++;
                }
                // the ground beneath any leaves
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockState pasture = level.m_8055_(pos.m_122178_(x, ground, z));
                if (pasture.m_60713_(Blocks.f_50440_) || pasture.m_204336_(BlockTags.f_144274_)) {
                    counts[GROUND]++;
                }
            }
        }
        return counts;
    }

    /** Counts of four kinds of animals inside the claimed chunks. */
    private static int[] countAnimals(ServerLevel level, RecruitsClaim claim) {
        int[] counts = new int[4];
        // The claim box with a margin of 0.0 is searched, and each animal is then checked against
        // the claimed chunks.
        for (Animal animal : level.m_45976_(Animal.class, GovernorManager.getClaimBox(level, claim, 0.0))) {
            if (!claim.containsChunk(new ChunkPos(animal.m_20183_()))) {
                continue; // the box also covers chunks outside the claim
            }
            EntityType<?> type = animal.m_6095_();
            // Each of the four entity types fills its own index; other animals are not counted.
            if (type == EntityType.f_20557_) {
                counts[0]++;
            } else if (type == EntityType.f_20520_) {
                counts[1]++;
            } else if (type == EntityType.f_20555_) {
                counts[2]++;
            } else if (type == EntityType.f_20510_) {
                counts[3]++;
            }
        }
        return counts;
    }
}
