/*
 * Models lumberjack work in a lumber area over elapsed time through three calls that pass
 * CompoundTags between them. snapshot scans the area once and writes several things into the area
 * state: the per-tree log and leaf counts, the most common log and leaf states, the regrowth time
 * and the area's replant, shear and strip settings. step reads that state each cycle and weighs
 * the standing and regrowing trees against the lumberjacks' work time. It then stores the drops
 * and adds to Cut, Regrow, Regrown and Grow in the pending tag. apply then fells up to Cut trees
 * in the world and replants them. It also plays the accumulated growth time on growing blocks,
 * setting back the share of saplings the step already counted as felled. When a lumberjack works
 * the loaded area, step fells only the trees standing, with their own logs, and adds no growth.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.compat.DynamicTrees;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.LumberArea;
import com.ixtavel.workers.world.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.AirItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The forest batch model: lumberjacks cut the trees standing in a {@link LumberArea}. The snapshot
 * counts the trees once and works out logs and leaves per tree, the step turns work time into felled
 * trees and drops, and applying takes the felled trees out of the world and lets the area regrow.
 */
public class ForestSimulator implements AreaSimulator {

    /**
     * Number of planting spots assumed to regrow side by side; step multiplies it into the
     * regrowth estimate, so nine spots each finishing once per GrowTicks give nine trees per
     * GrowTicks of elapsed time.
     */
    private static final int SPOTS = 9;
    /** Effective work of felling a tree apart from the logs, see {@link MineSimulator#breakTicks}. */
    private static final double TICKS_PER_TREE = 100.0;
    /** Effective work of snipping one leaf. */
    private static final double TICKS_PER_LEAF = 4.0;
    /** Share of the leaves whose drops are collected when they are not sheared. */
    private static final double LEAF_PICKUP = 0.5;
    /**
     * Time until a replanted tree stands again with Dynamic Trees, which place no vanilla sapling
     * whose random ticks could be counted.
     */
    private static final double DYNAMIC_TREE_TICKS = 24_000L * 2;
    /** Fallbacks for a forest found empty: vanilla logs and leaves per tree. */
    private static final int DEFAULT_LOGS = 5;
    /**
     * Used only when no tree base was counted, so the per-tree numbers never come from a division
     * by zero.
     */
    private static final int DEFAULT_LEAVES = 40;
    /** Reach in which a log still supports leaves. */
    private static final int LEAF_REACH = 6;
    /** A sapling advances on a random tick with a chance of one in this. */
    private static final int SAPLING_CHANCE = 7;

    @Override
    public String id() {
        return "forest";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        // snapshot and apply cast the area to LumberArea and rely on this check having accepted
        // it.
        return area instanceof LumberArea;
    }

    @Override
    @Nullable
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        LumberArea forest = (LumberArea) area;
        AABB box = forest.getArea();

        int logs = 0;
        int leaves = 0;
        int bases = 0;
        boolean dynamic = false;
        // Counted per exact block state, so the most frequent state, properties included, is the
        // one the step later rolls drops for.
        Map<BlockState, Integer> logStates = new HashMap<>();
        Map<BlockState, Integer> leafStates = new HashMap<>();

        // A tree's base is its lowest log: the one without a log below it
        for (BlockPos pos : (Iterable<BlockPos>) BlockPos.m_121921_(box)::iterator) {
            // Positions that fail this check are skipped entirely, so such trees add neither logs
            // nor bases.
            if (!level.m_46749_(pos)) continue;
            BlockState state = level.m_8055_(pos);
            boolean dynamicBranch = WorkersMain.isDynamicTreesInstalled
                    && DynamicTrees.isDynamicTreesBranch(state.m_60734_());
            if (state.m_204336_(BlockTags.f_13106_) || dynamicBranch) {
                logs++;
                // A single Dynamic Trees branch marks the whole forest as dynamic, which switches
                // growTicks to the fixed value and limits step to adding growth time.
                dynamic |= dynamicBranch;
                logStates.merge(state, 1, Integer::sum);
                BlockState below = level.m_8055_(pos.m_7495_());
                // A log resting on a log is part of a trunk, any other log starts a tree: a trunk
                // of five stacked logs adds five logs but one base.
                if (!below.m_204336_(BlockTags.f_13106_)
                        && !(WorkersMain.isDynamicTreesInstalled && DynamicTrees.isDynamicTreesBranch(below.m_60734_()))) {
                    bases++;
                }
            } else if (state.m_204336_(BlockTags.f_13035_)) {
                leaves++;
                leafStates.merge(state, 1, Integer::sum);
            }
        }

        BlockState log = mostCommon(logStates);
        BlockState leaf = mostCommon(leafStates);
        Item sapling = forest.getSaplingStack().m_41720_();
        // With no logs or leaves found, the states are derived from the sapling's registry name
        // instead.
        if (log == null) log = blockFromSapling(sapling, "_log");
        if (leaf == null) leaf = blockFromSapling(sapling, "_leaves");
        // Without any log state the forest cannot be simulated, so no snapshot is returned.
        if (log == null) return null;

        // Integer division truncates: 32 logs over 6 bases give 5 logs per tree, never fewer than
        // 1; leaves are not floored, so a leafless forest gives 0 leaves per tree.
        int logsPerTree = bases > 0 ? Math.max(1, logs / bases) : DEFAULT_LOGS;
        int leavesPerTree = bases > 0 ? leaves / bases : DEFAULT_LEAVES;
        // A vanilla sapling passes two stages, each with a chance of one in SAPLING_CHANCE per random tick
        double growTicks = dynamic ? DYNAMIC_TREE_TICKS : Growth.ticksFor(level, 2, 1.0 / SAPLING_CHANCE);

        CompoundTag tag = new CompoundTag();
        // Grown holds the standing trees as counted by their bases; step lowers it as trees are
        // felled.
        tag.m_128405_("Grown", bases);
        tag.m_128379_("Dynamic", dynamic);
        tag.m_128405_("Logs", logsPerTree);
        tag.m_128405_("Leaves", leavesPerTree);
        tag.m_128347_("GrowTicks", growTicks);
        tag.m_128365_("Log", NbtUtils.m_129202_(log));
        // Leaf is optional, and step checks for it before shearing or rolling any leaf drops.
        if (leaf != null) {
            tag.m_128365_("Leaf", NbtUtils.m_129202_(leaf));
        }
        // Without a sapling item no Sapling key is written, and step then never takes saplings for
        // replanting.
        if (!(sapling instanceof AirItem)) {
            tag.m_128359_("Sapling", SimulationStep.id(sapling));
        }
        tag.m_128379_("Replant", forest.getReplant());
        tag.m_128379_("Shear", forest.getShearLeaves());
        tag.m_128379_("Strip", forest.getStripLogs());
        // The logs of each tree standing, in the order apply fells them, for a lumberjack at the
        // loaded area.
        forest.scanForTrees();
        int[] trees = new int[forest.stackOfTrees.size()];
        for (int i = 0; i < trees.length; i++) for (BlockPos pos : forest.stackOfTrees.get(i).getStackToBreak()) trees[i]++;
        tag.m_128385_("Trees", trees);
        return tag;
    }

    /** The state counted most often, or {@code null} if none was counted. */
    @Nullable
    private static BlockState mostCommon(Map<BlockState, Integer> states) {
        // On equal counts the first entry the HashMap yields wins, so which of the tied states is
        // chosen is not fixed.
        return states.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    /** The block named after the sapling with the given suffix in place of "_sapling". */
    @Nullable
    private static BlockState blockFromSapling(Item sapling, String suffix) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(sapling);
        // Only ids ending in "_sapling" map to a block, so minecraft:oak_sapling with "_log" looks
        // up minecraft:oak_log.
        if (!id.m_135815_().endsWith("_sapling")) return null;
        ResourceLocation blockId = new ResourceLocation(id.m_135827_(), id.m_135815_().replace("_sapling", suffix));
        Block block = BuiltInRegistries.f_256975_.m_7745_(blockId);
        // A lookup that comes back as Blocks.f_50016_ is treated as not found.
        return block == Blocks.f_50016_ ? null : block.m_49966_();
    }

    @Override
    public void step(SimulationStep step) {
        List<SimulationData.WorkerEntry> lumberjacks = step.workers("lumberjack");
        // With no lumberjack assigned nothing is recorded, not even growth time.
        if (lumberjacks.isEmpty()) return;

        CompoundTag state = step.area.state;
        BlockState log = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), state.m_128469_("Log"));
        int logsPerTree = state.m_128451_("Logs");
        int leavesPerTree = state.m_128451_("Leaves");
        // Shearing needs both the setting and a known leaf state; it adds leaf work to every tree
        // and turns leaf drops into the leaf block itself.
        boolean shear = state.m_128471_("Shear") && state.m_128441_("Leaf");

        // Growth time adds up whether or not trees are felled; on a loaded area the host grows
        // the trees itself.
        CompoundTag pending = step.area.pending;
        if (!step.loaded()) pending.m_128356_("Grow", pending.m_128454_("Grow") + step.ticks);

        // Dynamic forests only gather growth time here; apply spends it on their soil and saplings
        // instead of felling.
        if (state.m_128471_("Dynamic")) {
            step.note("dynamic", "the trees grow, felled when the lumberjack is back");
            return;
        }

        // On a loaded area the trees standing are felled, and none grows back in the step.
        int[] standing = state.m_128465_("Trees");
        int grown = step.loaded() ? standing.length : state.m_128451_("Grown");
        // Trees that replanted saplings grow back within this cycle
        double regrow = 0;
        if (!step.loaded() && state.m_128471_("Replant") && state.m_128459_("GrowTicks") > 0) {
            // The product is formed as a long. Example: with GrowTicks of 19115 and a step of
            // 24000 ticks, 9 * 24000 / 19115 gives about 11.3 regrown trees.
            regrow = (long) SPOTS * step.ticks / state.m_128459_("GrowTicks");
        }
        double supply = grown + regrow;

        // Every lumberjack adds to capacity, but only the first takes tool wear, gives up saplings
        // and receives all drops.
        SimulationData.WorkerEntry lumberjack = lumberjacks.get(0);
        double capacity = 0;
        for (SimulationData.WorkerEntry worker : lumberjacks) {
            // Work per tree is 100 plus each log's break time with this worker's axe, plus 4 per
            // sheared leaf; with 5 logs at 20 ticks and 40 leaves that is 100 + 100 + 160 = 360,
            // so 12000 work ticks fell about 33.3 trees.
            double perTree = TICKS_PER_TREE + logsPerTree
                    * MineSimulator.breakTicks(step.tool(worker, t -> t.m_41720_() instanceof AxeItem), log);
            if (shear) perTree += leavesPerTree * TICKS_PER_LEAF;
            capacity += step.workTicks(worker) / perTree;
        }

        // Felled trees are limited by both the trees available and the lumberjacks' work time
        int trees = step.round(Math.min(supply, capacity) * step.efficiency);
        // Only standing trees can be cut in the world; the rest are counted as regrown
        int cut = Math.min(grown, trees);
        pending.m_128405_("Cut", pending.m_128451_("Cut") + cut);
        pending.m_128347_("Regrow", pending.m_128459_("Regrow") + regrow);
        // Trees felled beyond the standing ones count as regrown: with 6 standing, a supply of
        // 17.3 and ample capacity, step.round may give 17 trees, of which 6 are cut and 11 added
        // here for apply to set back.
        pending.m_128405_("Regrown", pending.m_128451_("Regrown") + trees - cut);
        step.note("standing", grown);
        step.note("treesReady", String.format(Locale.ROOT, "%.1f", supply));
        step.note("lumberjackCan", String.format(Locale.ROOT, "%.1f", capacity));
        step.note("trees", trees);
        step.note("logsPerTree", logsPerTree);
        // With no trees the notes are still written, but no wear, drops or state change follow.
        if (trees <= 0) return;

        // Logs, wear and drops count every felled tree, including regrown ones that apply never
        // removes from the world.
        int logs = trees * logsPerTree;
        if (step.loaded()) {
            logs = Arrays.stream(standing, 0, trees).sum();
            state.m_128385_("Trees", Arrays.copyOfRange(standing, trees, standing.length));
        }
        // The axe wears with every log felled
        if (step.tool(lumberjack, t -> t.m_41720_() instanceof AxeItem) != null) {
            step.useTool(lumberjack, t -> t.m_41720_() instanceof AxeItem, logs);
        }

        // Clamped at zero because the felled trees can outnumber the standing ones when regrowth
        // fills the gap.
        state.m_128405_("Grown", Math.max(0, grown - trees));

        Map<Item, Integer> drops = new java.util.HashMap<>();
        // Stripping turns the logs into their stripped variant
        BlockState dropped = log;
        if (state.m_128471_("Strip")) {
            Block stripped = LumberArea.getStrippedBlock(log);
            // A log with no stripped variant drops unstripped.
            if (stripped != null) dropped = stripped.m_49966_();
        }
        BlockPos pos = step.area.pos;
        // The lambda below needs an effectively final copy, since dropped is reassigned above.
        BlockState logDrop = dropped;
        // step.roll draws the loot of the dropped state at the area position, once per felled log,
        // and the results are summed per item.
        for (Map.Entry<Item, Integer> entry : step.roll(logs, () -> Block.m_49869_(
                logDrop, step.level, pos, null)).entrySet()) {
            drops.merge(entry.getKey(), entry.getValue(), Integer::sum);
        }

        if (state.m_128441_("Leaf")) {
            BlockState leaf = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), state.m_128469_("Leaf"));
            int leaves = trees * leavesPerTree;
            // Shearing needs shears on the first lumberjack; otherwise half the leaves are rolled
            // for their normal loot instead.
            if (shear && step.tool(lumberjack, t -> t.m_41720_() instanceof ShearsItem) != null) {
                int sheared = step.useTool(lumberjack, t -> t.m_41720_() instanceof ShearsItem, leaves);
                drops.merge(leaf.m_60734_().m_5456_(), sheared, Integer::sum);
            } else {
                // Example: 17 trees at 40 leaves make 680 leaves, of which 340 are rolled for
                // loot.
                int picked = step.round(leaves * LEAF_PICKUP);
                for (Map.Entry<Item, Integer> entry : step.roll(picked, () -> Block.m_49869_(
                        leaf, step.level, pos, null)).entrySet()) {
                    drops.merge(entry.getKey(), entry.getValue(), Integer::sum);
                }
            }
        }

        // Replanting takes saplings from this cycle's drops first, then from the lumberjack
        if (state.m_128471_("Replant") && state.m_128441_("Sapling")) {
            Item sapling = SimulationStep.item(state.m_128461_("Sapling"));
            if (sapling != null) {
                // Whatever of the needed saplings the drops cannot supply is then taken from the
                // lumberjack.
                int missing = trees - SimulationStep.takeFrom(drops, sapling, trees);
                if (missing > 0) step.take(lumberjack, sapling, missing);
            }
        }

        drops.remove(Items.f_41852_);
        step.storeAll(lumberjack, drops);
    }

    @Override
    public boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        LumberArea forest = (LumberArea) area;
        net.minecraft.util.RandomSource random = level.m_213780_();
        // Cut counts only trees that were standing when the steps ran; regrown trees are handled
        // through the growth below.
        int cut = pending.m_128451_("Cut");
        int felled = 0;
        int planted = 0;
        if (cut > 0) {
            // Rescan so the catalogue of trees matches the world before felling
            forest.scanForTrees();
            // A sapling item that is not a BlockItem leaves this null, and no tree is then
            // replanted.
            BlockState sapling = forest.getSaplingStack().m_41720_() instanceof BlockItem blockItem
                    ? blockItem.m_40614_().m_49966_() : null;
            // A copy is iterated because felled trees are removed from stackOfTrees in the loop;
            // dynamic trees are skipped, so felled can stay below cut.
            for (Tree tree : new ArrayList<>(forest.stackOfTrees)) {
                if (felled >= cut) break;
                if (tree.isDynamicTree()) continue;
                removeTree(level, tree);
                forest.stackOfTrees.remove(tree);
                felled++;
                // Replant at the base where the sapling can survive
                BlockPos base = tree.getPosition();
                // Planted only where the base was emptied and the sapling state can survive there.
                if (forest.getReplant() && sapling != null && level.m_46859_(base)
                        && sapling.m_60710_(level, base)) {
                    level.m_7731_(base, sapling, 3);
                    planted++;
                }
            }
        }
        // Saplings and soil in the area catch up on the random ticks of the elapsed time. The share
        // is the part of the regrown trees already felled in the step: those go back to saplings.
        long grow = pending.m_128454_("Grow");
        double regrow = pending.m_128459_("Regrow");
        // Example: Regrown 11 against Regrow 11.3 gives a share of about 0.97; with no regrowth
        // recorded the share is 0 and no sapling is set back.
        double share = regrow > 0 ? Math.min(1, pending.m_128451_("Regrown") / regrow) : 0;
        int grownUp = 0;
        int keptSapling = 0;
        int dynamicTicks = 0;
        if (grow > 0) {
            for (BlockPos pos : (Iterable<BlockPos>) BlockPos.m_121921_(forest.getArea())::iterator) {
                if (!level.m_46749_(pos)) continue;
                BlockState state = level.m_8055_(pos);
                boolean dynamicSoil = WorkersMain.isDynamicTreesInstalled
                        && DynamicTrees.isDynamicTreesRootySoil(state.m_60734_());
                boolean dynamicSapling = WorkersMain.isDynamicTreesInstalled
                        && DynamicTrees.isDynamicTreesSapling(state.m_60734_());
                // Only Dynamic Trees soil and saplings and blocks in the checked tag take random
                // ticks; everything else is skipped.
                if (!dynamicSoil && !dynamicSapling && !state.m_204336_(BlockTags.f_13104_)) continue;
                BlockPos at = pos.m_7949_();
                // Each block draws its own count, so blocks in one area advance unevenly as under
                // real random ticks.
                int ticks = Growth.randomTicks(level, grow, random);
                if (!(state.m_60734_() instanceof SaplingBlock sapling)) {
                    // Other growing blocks take random ticks until they turn into another block
                    Block block = state.m_60734_();
                    for (int i = 0; i < ticks; i++) {
                        state.m_222972_(level, at, random);
                        if (dynamicSoil) dynamicTicks++;
                        state = level.m_8055_(at);
                        // Ticking stops at the first change of block, so one catch-up grows a
                        // block once at most; soil ticks are tallied in dynamicTicks instead of
                        // grownUp.
                        if (state.m_60734_() != block) {
                            if (!dynamicSoil) grownUp++;
                            break;
                        }
                    }
                    continue;
                }
                // Result 0 leaves both counters unchanged.
                switch (growSapling(level, at, state, sapling, ticks, share, random)) {
                    case 1 -> grownUp++;
                    case 2 -> keptSapling++;
                }
            }
        }
        SimulationLog.info("forest {}: felled {} of {} standing trees out of the world, planted {}, "
                        + "{} ticks of growth: {} saplings grew up, {} felled again as saplings (share {}), {} random ticks for Dynamic Trees",
                area.m_20148_(), felled, cut, planted, grow, grownUp, keptSapling,
                String.format(Locale.ROOT, "%.2f", share), dynamicTicks);
        // Always reports success, even when fewer trees were felled than Cut asked for.
        return true;
    }

    /**
     * Advances one sapling by the given random ticks as vanilla would: the first stage sets it to
     * stage one, the next grows the tree. With the given share a grown tree counts as felled in the
     * step already, and the sapling is set back to stage zero instead.
     *
     * @return 1 if the sapling grew into a tree, 2 if it was set back as an already felled tree,
     * 0 otherwise
     */
    private static int growSapling(ServerLevel level, BlockPos pos, BlockState state, SaplingBlock sapling,
            int ticks, double share, net.minecraft.util.RandomSource random) {
        int result = 0;
        for (int i = 0; i < ticks; i++) {
            // A tick does nothing unless the level check above the sapling reaches 9 and the
            // one-in-SAPLING_CHANCE roll succeeds.
            if (level.m_45524_(pos.m_7494_(), 0) < 9 || random.m_188503_(SAPLING_CHANCE) != 0) {
                continue;
            }
            // Stage zero only moves to stage one, so a tree needs at least two successful ticks.
            if (state.m_61143_(SaplingBlock.f_55973_) == 0) {
                state = state.m_61124_(SaplingBlock.f_55973_, 1);
                level.m_7731_(pos, state, 4);
            } else if (random.m_188500_() < share) {
                // This tree was felled in the step already: it starts over as a sapling
                state = state.m_61124_(SaplingBlock.f_55973_, 0);
                level.m_7731_(pos, state, 4);
                // Result 2 holds unless a later tick grows the tree, so one sapling can be set
                // back several times within the same ticks.
                result = 2;
            } else {
                sapling.m_222000_(level, pos, state, random);
                // If growing left the sapling in place, the earlier result is returned and the
                // remaining ticks are dropped.
                return level.m_8055_(pos).m_60734_() == sapling ? result : 1;
            }
        }
        return result;
    }

    /**
     * Takes a whole tree out of the world: the logs come out directly, the leaves follow unless a
     * log that still remains is within reach.
     */
    private static void removeTree(ServerLevel level, Tree tree) {
        BlockState air = Blocks.f_50016_.m_49966_();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        // Only positions still holding logs are cleared, and logs go first so the scan below finds
        // only the logs of other trees.
        for (BlockPos pos : tree.getStackToBreak()) {
            if (level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) {
                level.m_7731_(pos, air, 18);
            }
        }
        // Bounds of the canopy, widened by the leaf reach to find the logs still standing
        for (BlockPos pos : tree.getStackToShear()) {
            minX = Math.min(minX, pos.m_123341_()); minY = Math.min(minY, pos.m_123342_()); minZ = Math.min(minZ, pos.m_123343_());
            maxX = Math.max(maxX, pos.m_123341_()); maxY = Math.max(maxY, pos.m_123342_()); maxZ = Math.max(maxZ, pos.m_123343_());
        }
        // A tree without recorded leaves has no canopy to clear.
        if (minX == Integer.MAX_VALUE) return;

        // Non-persistent leaves within reach of a remaining log stay; the rest of the canopy is removed
        List<BlockPos> logs = new ArrayList<>();
        BlockPos from = new BlockPos(minX - LEAF_REACH, minY - LEAF_REACH, minZ - LEAF_REACH);
        BlockPos to = new BlockPos(maxX + LEAF_REACH, maxY + LEAF_REACH, maxZ + LEAF_REACH);
        // The scan box grows the canopy by LEAF_REACH on every side: a 5x5x5 canopy gives a
        // 17x17x17 scan.
        for (BlockPos pos : BlockPos.m_121940_(from, to)) {
            if (!level.m_46749_(pos)) continue;
            if (level.m_8055_(pos).m_204336_(BlockTags.f_13106_)) logs.add(pos.m_7949_());
        }
        for (BlockPos pos : tree.getStackToShear()) {
            BlockState state = level.m_8055_(pos);
            // Blocks no longer leaves and leaves with the persistent property set are left as they
            // are.
            if (!(state.m_60734_() instanceof LeavesBlock) || state.m_61143_(LeavesBlock.f_54419_)) continue;
            boolean held = false;
            for (BlockPos log : logs) {
                // One remaining log within LEAF_REACH is enough to keep a leaf, as a neighbouring
                // tree still holds it.
                if (log.m_123333_(pos) <= LEAF_REACH) {
                    held = true;
                    break;
                }
            }
            if (!held) level.m_7731_(pos, air, 18);
        }
    }
}
