/*
 * Simulates a build area offline in two phases, clearing and then placing, and replays the result
 * once the area loads again. snapshot stores the positions to clear, top-down and with their block
 * states, and the positions to place, bottom-up and with material ids, plus the NextFree and
 * NextPlace cursors. step spends the builders' combined budget on clearing first and on placing
 * only after every clear is done. It advances the cursors in the area state and appends the
 * positions it completed to pending, with the material it waits for, if any. apply consumes
 * pending in batches of up to 512 positions and keeps its own DoneFree and DonePlace counters
 * there; it sets the build waiting for materials while one is awaited and back to building once
 * one is placed; when both lists are done it marks free work finished and lifts trapped creatures
 * out.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.world.BuildBlock;
import com.ixtavel.workers.world.BuildBlockParse;
import com.ixtavel.workers.world.Foundation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Offline free-area clearing and placing of a build.
 *  - Snapshot: the free-area list (the area's stackToFree, or, before the free
 *    work started, the foundation cut and clear positions) with the recorded
 *    block states, and the placement line with the material and finished item
 *    each block needs.
 *  - Step: clears blocks with the builder's tools, storing the drops, then
 *    places blocks, taking their materials unless the build is paid.
 *  - Apply: frees the recorded blocks to air and places the recorded blocks.
 */
public class BuildSimulator implements AreaSimulator {

    /**
     * Cap on each list in one snapshot; positions beyond it are cut from that snapshot.
     */
    private static final int MAX_BLOCKS = 16_384;
    /** Ticks one block placement costs. */
    private static final double PLACE_TICKS = 20;
    /** Ticks added to each cleared block for walking to it. */
    private static final double WALK_TICKS = 10;
    /**
     * Positions handled per apply call, whether cleared, placed or skipped.
     */
    private static final int APPLY_PER_CALL = 512;
    /** Settle gate for the area scan below. */
    private static final int READY_TICKS = 60;

    @Override
    public String id() {
        return "build";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        return area instanceof BuildArea;
    }

    @Override
    public int snapshotInterval() {
        return 200;
    }

    @Override
    public boolean ready(AbstractWorkAreaEntity area) {
        // Holds the area back until it has existed for more than 60 ticks.
        return area.f_19797_ > READY_TICKS;
    }

    @Override
    @Nullable
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        BuildArea build = (BuildArea) area;
        // An area with no work gives no snapshot, so there is nothing to simulate for it.
        if (!build.hasWork()) return null;

        List<BlockPos> free = new ArrayList<>(build.stackToFree);
        // Recomputed only while the area has no free list of its own and its free work is not
        // finished; otherwise the area's current list is used as is.
        if (free.isEmpty() && !build.getFreeAreaDone()) {
            // Free work not started yet: compute it from the structure, starting with the cut.
            Map<BlockPos, BlockState> structure = build.collectStructureStates();
            if (build.getFoundation()) {
                free.addAll(Foundation.computeCut(level, structure, WorkersServerConfig.FoundationMaxCutHeight.get()));
            }
            // Then the positions to clear, skipping ones already listed.
            if (build.clearHeight > 0) {
                for (BlockPos pos : Foundation.computeClear(level, structure, build.clearHeight)) {
                    // Positions already listed by the cut are not added twice.
                    if (!free.contains(pos)) free.add(pos);
                }
            }
        }
        // Only loaded, non-air blocks need freeing. Clear top-down so cover blocks
        // go before their supports.
        free.removeIf(pos -> !level.m_46749_(pos) || level.m_8055_(pos).m_60795_());
        // The negated y sorts the highest blocks first; for example, y 70, 64 and 65 order as 70,
        // 65, 64.
        free.sort(Comparator.comparingInt(pos -> -pos.m_123342_()));

        // Place bottom-up so blocks have their supports.
        List<BuildBlock> place = new ArrayList<>(build.stackToPlace);
        // Example: y 65, 63 and 64 order as 63, 64, 65.
        place.sort(Comparator.comparingInt(block -> block.getPos().m_123342_()));

        // No snapshot is made when there is nothing to clear and nothing to place.
        if (free.isEmpty() && place.isEmpty()) return null;
        // Sorting happens first, so a cut keeps the topmost clears and the lowest placements.
        if (free.size() > MAX_BLOCKS) free = free.subList(0, MAX_BLOCKS);
        if (place.size() > MAX_BLOCKS) place = place.subList(0, MAX_BLOCKS);

        long[] freePos = new long[free.size()];
        int[] freeStates = new int[free.size()];
        for (int i = 0; i < free.size(); i++) {
            freePos[i] = free.get(i).m_121878_();
            freeStates[i] = Block.m_49956_(level.m_8055_(free.get(i))); // recorded for tool and drop choice in step
        }

        long[] placePos = new long[place.size()];
        ListTag materials = new ListTag();
        ListTag finished = new ListTag();
        for (int i = 0; i < place.size(); i++) {
            BuildBlock block = place.get(i);
            placePos[i] = block.getPos().m_121878_();
            // The item the builder has to bring: nothing for a path on ground that can
            // become one, otherwise the block's item if it is a block item. The finished
            // item is recorded alongside and preferred when taking materials.
            String material = "";
            if (!block.getState().m_60713_(Blocks.f_152481_) || !BuildArea.isPathGround(level.m_8055_(block.getPos()))) {
                Item item = BuildBlockParse.parseBlock(block.getState().m_60734_(), level).getItem();
                // A non-block item leaves the material empty, which takeMaterial treats as needing
                // nothing.
                if (item instanceof BlockItem) material = SimulationStep.id(item);
            }
            Item finishedItem = BuildBlockParse.getFinishedItem(block.getState().m_60734_(), level);
            materials.add(StringTag.m_129297_(material));
            finished.add(StringTag.m_129297_(finishedItem != null ? SimulationStep.id(finishedItem) : ""));
        }

        CompoundTag tag = new CompoundTag();
        tag.m_128388_("FreePos", freePos);
        tag.m_128385_("FreeStates", freeStates);
        tag.m_128388_("PlacePos", placePos);
        tag.m_128365_("Materials", materials);
        tag.m_128365_("Finished", finished);
        // Paid is read at snapshot time; a later change takes effect with the next snapshot.
        tag.m_128379_("Paid", build.isPaidWithCurrency());
        // Every fresh snapshot restarts both cursors at 0.
        tag.m_128405_("NextFree", 0);
        tag.m_128405_("NextPlace", 0);
        return tag;
    }

    @Override
    public void step(SimulationStep step) {
        List<SimulationData.WorkerEntry> builders = step.workers("builder");
        // Without builders nothing advances and pending is left untouched.
        if (builders.isEmpty()) return;
        CompoundTag state = step.area.state;
        // Tools, drops and materials all go through the first builder only.
        SimulationData.WorkerEntry first = builders.get(0);

        double budget = 0;
        // The budget is summed over all builders and scaled by efficiency; for example, two
        // builders with 600 work ticks each at efficiency 0.5 give 600.
        for (SimulationData.WorkerEntry worker : builders) budget += step.workTicks(worker) * step.efficiency;

        // Free work first: clear as far as the builders' time goes, using the first
        // builder's matching tool if he has one. Placement only starts once
        // everything is cleared.
        long[] freePos = state.m_128467_("FreePos");
        int[] freeStates = state.m_128465_("FreeStates");
        int nextFree = state.m_128451_("NextFree");
        List<Long> freed = new ArrayList<>();
        while (nextFree < freePos.length) {
            BlockState block = Block.m_49803_(freeStates[nextFree]);
            // If MineSimulator names no tool for the block, blocks in the checked tag use an axe;
            // otherwise the block is broken without a tool.
            Predicate<ItemStack> isTool = MineSimulator.toolFor(block);
            if (isTool == null && block.m_204336_(BlockTags.f_144280_)) isTool = stack -> stack.m_41720_() instanceof AxeItem;
            ItemStack tool = isTool == null ? null : step.tool(first, isTool);
            // Walking time is added to every block; a block that breaks in 15 ticks costs 25 of
            // the budget.
            double cost = MineSimulator.breakTicks(tool, block) + WALK_TICKS;
            // Stops at the first block the remaining budget cannot cover, so clearing keeps its
            // order. Any leftover budget is lost for this step, because placement needs every
            // clear done.
            if (budget < cost) break;
            budget -= cost;
            // A copy is taken before the tool is used, so drops are worked out with the tool as it
            // was before wear.
            ItemStack toolForDrops = tool != null ? tool.m_41777_() : ItemStack.f_41583_;
            if (tool != null) step.useTool(first, isTool, 1);
            // Drops come from the recorded state at that position, with no block entity and no
            // breaking entity.
            for (ItemStack drop : Block.m_49874_(block, step.level, BlockPos.m_122022_(freePos[nextFree]), null, null, toolForDrops)) {
                step.store(first, drop);
            }
            freed.add(freePos[nextFree]);
            nextFree++;
        }
        state.m_128405_("NextFree", nextFree);

        List<Long> placed = new ArrayList<>();
        // Placement begins only once every recorded clear is done.
        if (nextFree >= freePos.length) {
            long[] placePos = state.m_128467_("PlacePos");
            ListTag materials = state.m_128437_("Materials", 8);
            ListTag finished = state.m_128437_("Finished", 8);
            boolean paid = state.m_128471_("Paid");
            int nextPlace = state.m_128451_("NextPlace");

            // Unless the build is paid, a placed block costs its material.
            while (nextPlace < placePos.length && budget >= PLACE_TICKS) {
                // A missing material stops placement for this step and notes what is awaited, for
                // apply to hold the build waiting for it; the same block is tried again next step.
                if (!paid && !takeMaterial(step, first, finished.m_128778_(nextPlace), materials.m_128778_(nextPlace))) {
                    step.note("waitsFor", materials.m_128778_(nextPlace));
                    step.area.pending.m_128359_("WaitsFor", materials.m_128778_(nextPlace));
                    break;
                }
                step.area.pending.m_128473_("WaitsFor");
                // Each placement costs a flat 20 ticks, so a leftover budget of 70 places at most
                // three blocks.
                budget -= PLACE_TICKS;
                placed.add(placePos[nextPlace]);
                nextPlace++;
            }
            state.m_128405_("NextPlace", nextPlace);
            step.note("placed", placed.size());
            step.note("placeDone", nextPlace + "/" + placePos.length);
        }
        step.note("freed", freed.size());
        step.note("freeDone", nextFree + "/" + freePos.length);

        CompoundTag pending = step.area.pending;
        // Only this step's positions are appended, so pending keeps growing across steps until
        // apply consumes it.
        append(pending, "Free", freed);
        append(pending, "Place", placed);
        // FreeDone is set only when there was something to clear and all of it is done.
        if (nextFree >= freePos.length && freePos.length > 0) pending.m_128379_("FreeDone", true);
    }

    /**
     * One material for one placed block: the finished item if available,
     * otherwise the block's material item. No material id means the block
     * needs nothing.
     */
    private static boolean takeMaterial(SimulationStep step, SimulationData.WorkerEntry worker, String finishedId, String materialId) {
        // The finished item is tried first; if the builder holds none, the block's material is
        // used instead.
        Item finished = finishedId.isEmpty() ? null : SimulationStep.item(finishedId);
        if (finished != null && step.available(worker, finished) > 0 && step.take(worker, finished, 1) == 1) {
            return true;
        }
        Item material = materialId.isEmpty() ? null : SimulationStep.item(materialId);
        if (material == null) return true; // no material needed
        // Returns false when the builder holds none of the material, which halts placement in
        // step.
        return step.available(worker, material) > 0 && step.take(worker, material, 1) == 1;
    }

    private static void append(CompoundTag pending, String key, List<Long> positions) {
        if (positions.isEmpty()) return;
        long[] before = pending.m_128467_(key);
        // Extends the stored array by the new positions, keeping the earlier entries and their
        // order.
        long[] all = Arrays.copyOf(before, before.length + positions.size());
        for (int i = 0; i < positions.size(); i++) all[before.length + i] = positions.get(i);
        pending.m_128388_(key, all);
    }

    @Override
    public boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        BuildArea build = (BuildArea) area;
        int budget = APPLY_PER_CALL;

        // Free and Place hold every position that step recorded; DoneFree and DonePlace index into
        // them and read as 0 on the first call.
        long[] free = pending.m_128467_("Free");
        int doneFree = pending.m_128451_("DoneFree");
        while (doneFree < free.length && budget > 0) {
            BlockPos pos = BlockPos.m_122022_(free[doneFree++]);
            // The budget is spent before the checks, so unloaded positions and positions that are
            // already air still count against it.
            budget--;
            if (level.m_46749_(pos) && !level.m_8055_(pos).m_60795_()) {
                // Flag 3 updates the neighbours and sends the change to clients.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        pending.m_128405_("DoneFree", doneFree);

        long[] place = pending.m_128467_("Place");
        int donePlace = pending.m_128451_("DonePlace");
        // Placing starts only after every recorded clear has been applied, the same order that
        // step uses.
        if (doneFree >= free.length) {
            Map<BlockPos, BuildBlock> byPos = new HashMap<>();
            // Block states come from the area's current stackToPlace, so a position no longer
            // listed there is skipped.
            for (BuildBlock block : build.stackToPlace) byPos.put(block.getPos(), block);
            while (donePlace < place.length && budget > 0) {
                BlockPos pos = BlockPos.m_122022_(place[donePlace++]);
                budget--;
                BuildBlock block = byPos.get(pos);
                // Unloaded or unlisted positions still count as done and are not retried.
                if (block == null || !level.m_46749_(pos)) continue;
                level.m_7731_(pos, block.getState(), 3);
                // Drop the placed block from the area's list of blocks still to place.
                build.removeBuildBlockToPlace(pos);
            }
            pending.m_128405_("DonePlace", donePlace);
        }

        // The build waits while the last step lacked a material, and builds again once one placed.
        if (pending.m_128441_("WaitsFor")) {
            build.setBuildStatus(BuildArea.BuildStatus.WAITING_FOR_MATERIALS);
        } else if (build.getBuildStatus() == BuildArea.BuildStatus.WAITING_FOR_MATERIALS) {
            build.setBuildStatus(BuildArea.BuildStatus.BUILDING);
        }
        SimulationLog.info("build {}: cleared {}/{}, placed {}/{} blocks",
                area.m_20148_(), doneFree, free.length, donePlace, place.length);
        // Returns true only when both lists are exhausted; otherwise the apply continues on a
        // later call with the same pending.
        if (doneFree >= free.length && donePlace >= place.length) {
            // Free work is marked done only if step had finished all of the clearing.
            if (pending.m_128471_("FreeDone")) build.setFreeAreaDone(true);
            freeTrapped(build, level);
            return true;
        }
        return false;
    }

    /** Creatures stuck inside blocks in the area are moved to the surface. */
    private static void freeTrapped(BuildArea build, ServerLevel level) {
        // Checks every living entity in the area box grown by one block.
        for (LivingEntity entity : level.m_45976_(LivingEntity.class, build.getArea().m_82400_(1.0))) {
            if (!entity.m_5830_()) continue;
            // Each one is moved to the heightmap surface of its own column, at the middle of the
            // block.
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, entity.m_20183_());
            entity.m_6021_(top.m_123341_() + 0.5d, top.m_123342_(), top.m_123343_() + 0.5d);
        }
    }
}
