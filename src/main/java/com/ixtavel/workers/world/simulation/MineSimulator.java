/*
 * Simulates miners clearing a mining area in three phases. snapshot scans the loaded area and
 * keeps the solid blocks to be mined, ordered highest first and then nearest the area entity. It
 * saves their positions, their block state ids and a cursor. step advances that cursor within each
 * miner's tick budget: it skips blocks that need a missing tool, stores pickup drops and queues
 * broken positions in the pending Break array. apply later turns the queued positions into air in
 * batches, keeps its progress in Done and resets the area's work once the queue is finished.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.entities.MinerEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.MiningArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * The miner breaks the snapshotted blocks of the area top to bottom, nearest to the area first. The broken positions are queued and later
 * removed from the world in batches.
 */

public class MineSimulator implements AreaSimulator {
    /**
     * Cap on blocks per snapshot; after sorting, only the first 8192, the highest ones, are kept.
     */
    private static final int MAX_BLOCKS = 8192;
    /**
     * Extra ticks charged per block for moving to it.
     */
    private static final double WALK_TICKS = 10D;
    /**
     * Positions handled per apply call, so one call makes at most 512 world edits.
     */
    private static final int APPLY_PER_CALL = 512;

    @Override
    public String id() {
        return "mine";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        return area instanceof MiningArea;
    }

    @Override
    public int snapshotInterval() {
        return 200;
    }

    /**
     * Ticks for breaking one block with this tool, at 5 ticks per hit.
     */
    public static double breakTicks(@Nullable ItemStack tool, BlockState state) {
        // Hardness is read from the plain block state with an empty getter and the origin
        // position, not from the live world.
        float hardness = state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        // Negative hardness marks unbreakable blocks; the maximal cost makes every budget fall
        // short.
        if (hardness < 0) return Double.MAX_VALUE;

        float speed = (tool == null ? ItemStack.EMPTY : tool).getDestroySpeed(state) * 2F;
        // Example: hardness 1.5 with a tool of destroy speed 4 gives speed 8, and ceil(1.5 * 30 /
        // 8) = ceil(5.625) = 6 hits, that is 30 ticks; speed is cut to int and raised to at least
        // 1.
        int calls = (int) Math.ceil(hardness * 30F / Math.max(1, (int) speed));
        // At least one hit, so even instantly broken blocks cost 5 ticks.
        return Math.max(1, calls) * 5D;
    }

    @Nullable
    @Override
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        MiningArea mine = (MiningArea) area;
        // A finished area is rescanned only when it is set to keep on.
        if (mine.isDone() && !mine.getKeepOn()) return null;

        // Solid blocks in the area: with stairs only the stair shaft, otherwise everything but the top layer.
        AABB box = mine.getArea();
        boolean stairs = mine.isStairs();
        BlockPos origin = mine.blockPosition();
        List<BlockPos> positions = new ArrayList<>();
        // Visits every position of the box, edges included; positions in unloaded chunks are
        // skipped, not loaded.
        for (BlockPos pos : (Iterable<BlockPos>) BlockPos.betweenClosedStream(box)::iterator) {
            if (!level.isLoaded(pos)) continue;
            BlockState state = level.getBlockState(pos);
            FluidState fluid = level.getFluidState(pos);
            if (state.isAir() || !fluid.isEmpty() || mine.isAir(state) || mine.shouldIgnore(state)) continue;
            // In stairs mode only positions the area marks as stairs air are kept; otherwise the
            // top layer at maxY is dropped.
            if (stairs ? !mine.isStairsAir(pos) : pos.getY() == (int) box.maxY) continue;
            // Copied with immutable because betweenClosedStream reuses one mutable position.
            positions.add(pos.immutable());
        }
        if (positions.isEmpty()) return null;
        // Highest Y first, ties broken by squared distance to the area entity, so layers go top
        // down and each layer from the near side outward.
        positions.sort(Comparator.comparingInt(BlockPos::getY).reversed()
            .thenComparingDouble(pos -> pos.distSqr(origin)));
        if (positions.size() > MAX_BLOCKS) positions = positions.subList(0, MAX_BLOCKS);

        long[] packed = new long[positions.size()];
        int[] states = new int[positions.size()];
        for (int i = 0; i < positions.size(); i++) {
            packed[i] = positions.get(i).asLong();
            // Block state ids are fixed at snapshot time, and step mines these rather than the
            // live world.
            states[i] = Block.getId(level.getBlockState(positions.get(i)));
        }
        CompoundTag tag = new CompoundTag();
        tag.putLongArray("Pos", packed);
        tag.putIntArray("States", states);
        // Index of the first block not yet handled.
        tag.putInt("Next", 0);
        return tag;
    }

    @Override
    public void step(SimulationStep step) {
        List<SimulationData.WorkerEntry> miners = step.workers("miner");
        if (miners.isEmpty()) return;

        CompoundTag state = step.area.state;
        long[] positions = state.getLongArray("Pos");
        int[] states = state.getIntArray("States");
        int next = state.getInt("Next");
        // Every block has been handled, so nothing happens until a new snapshot.
        if (next >= positions.length) return;

        List<Long> broken = new ArrayList<>();
        int skipped = 0;
        // Miners share one cursor: each miner goes on where the previous one stopped, spending its
        // own budget.
        for (SimulationData.WorkerEntry miner : miners) {
            double budget = step.workTicks(miner) * step.efficiency;
            while (next < positions.length) {
                BlockState block = Block.stateById(states[next]);
                BlockPos pos = BlockPos.of(positions[next]);

                // Blocks that need a tool the miner does not have are skipped.
                Predicate<ItemStack> isTool = toolFor(block);
                ItemStack tool = isTool == null ? null : step.tool(miner, isTool);
                // Skipped blocks still advance the cursor, so this snapshot never revisits them.
                if (block.requiresCorrectToolForDrops() && (tool == null || !tool.isCorrectToolForDrops(block))) {
                    next++;
                    skipped++;
                    continue;
                }

                double cost = breakTicks(tool, block) + WALK_TICKS;
                // Stops this miner without advancing, so the next miner tries the same block.
                if (budget < cost) break;
                budget -= cost;

                // Copied before wear is applied, so drops are computed with the tool as it was.
                ItemStack used = tool == null ? ItemStack.EMPTY : tool.copy();
                if (tool != null) step.useTool(miner, isTool, 1);
                for (ItemStack drop : Block.getDrops(block, step.level, pos, null, null, used)) {
                    // Only drops accepted by MinerEntity.isPickup are stored.
                    if (MinerEntity.isPickup(drop)) step.store(miner, drop);
                }
                broken.add(positions[next]);
                next++;
            }
        }

        state.putInt("Next", next);
        step.note("broken", broken.size());
        step.note("skippedNoTool", skipped);
        step.note("done", next + "/" + positions.length);
        if (broken.isEmpty()) return;

        // Queue the broken positions so they are removed from the world later.
        long[] before = step.area.pending.getLongArray("Break");
        long[] all = Arrays.copyOf(before, before.length + broken.size());
        for (int i = 0; i < broken.size(); i++) all[before.length + i] = broken.get(i);
        step.area.pending.putLongArray("Break", all);
    }

    /**
     * The kind of tool that mines this block, or null if there is none.
     */
    @Nullable
    static Predicate<ItemStack> toolFor(BlockState state) {
        // Shovel is checked first, so a block in both tags counts as shovel-mined.
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) return stack -> stack.getItem() instanceof ShovelItem;
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return stack -> stack.getItem() instanceof PickaxeItem;
        return null;
    }

    @Override
    public boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        long[] positions = pending.getLongArray("Break");
        int done = pending.getInt("Done");
        // Done counts positions already handled: with 1200 queued and Done at 1024, end is 1200
        // and this call finishes the queue.
        int end = Math.min(positions.length, done + APPLY_PER_CALL);
        for (int i = done; i < end; i++) {
            BlockPos pos = BlockPos.of(positions[i]);
            // Unloaded and already empty positions are left alone.
            if (!level.isLoaded(pos) || level.getBlockState(pos).isAir()) continue;
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
        SimulationLog.info("mine {}: removed blocks {} to {} of {}", area.getUUID(), done, end, positions.length);

        // Unfinished queue: progress is saved and false is returned so apply runs again.
        if (end < positions.length) {
            pending.putInt("Done", end);
            return false;
        }
        ((MiningArea) area).resetWork();
        return true;
    }
}
