/*
 * A lumber area: the lumberjack fells the trees standing in its box, may shear their leaves and
 * strip their logs, and replants saplings where trees stood.
 */
package com.ixtavel.workers.entities.workarea;

import com.ixtavel.workers.world.Tree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class LumberArea extends AbstractWorkAreaEntity {

    /** How far leaves may lie from the logs of their tree. */
    private static final int LEAF_REACH = 3;

    /** The trees found by the last scan. */
    public List<Tree> stackOfTrees = new ArrayList<>();
    private ItemStack saplingStack = ItemStack.f_41583_;
    private boolean replant = true;
    private boolean shearLeaves;
    private boolean stripLogs;

    public LumberArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The stripped form of a log or wood block, null when it has none. */
    @Nullable
    public static Block getStrippedBlock(BlockState state) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        ResourceLocation stripped = new ResourceLocation(id.m_135827_(), "stripped_" + id.m_135815_());
        return BuiltInRegistries.f_256975_.m_7804_(stripped) ? BuiltInRegistries.f_256975_.m_7745_(stripped) : null;
    }

    /**
     * Finds the trees in the box: every log with no log below is a base; the logs joined to it
     * (diagonals too) are the tree, the leaves near those logs its canopy.
     */
    public void scanForTrees() {
        stackOfTrees.clear();
        Level level = m_9236_();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos pos : (Iterable<BlockPos>) BlockPos.m_121921_(getArea())::iterator) {
            if (!isLog(level, pos) || isLog(level, pos.m_7495_()) || seen.contains(pos)) {
                continue;
            }
            List<BlockPos> logs = new ArrayList<>();
            Deque<BlockPos> open = new ArrayDeque<>(List.of(pos.m_7949_()));
            seen.add(pos.m_7949_());
            while (!open.isEmpty()) {
                BlockPos log = open.poll();
                logs.add(log);
                for (BlockPos next : (Iterable<BlockPos>) BlockPos.m_121921_(new AABB(log.m_7918_(-1, 0, -1), log.m_7918_(1, 1, 1)))::iterator) {
                    if (isLog(level, next) && seen.add(next.m_7949_())) {
                        open.add(next.m_7949_());
                    }
                }
            }
            Set<BlockPos> leaves = new HashSet<>();
            for (BlockPos log : logs) {
                for (BlockPos near : (Iterable<BlockPos>) BlockPos.m_121921_(new AABB(log).m_82400_(LEAF_REACH))::iterator) {
                    if (level.m_8055_(near).m_204336_(BlockTags.f_13035_)) {
                        leaves.add(near.m_7949_());
                    }
                }
            }
            stackOfTrees.add(new Tree(pos.m_7949_(), logs, new ArrayList<>(leaves), false));
        }
    }

    private static boolean isLog(Level level, BlockPos pos) {
        return level.m_8055_(pos).m_204336_(BlockTags.f_13106_);
    }

    public ItemStack getSaplingStack() {
        return saplingStack;
    }

    public void setSaplingStack(ItemStack sapling) {
        this.saplingStack = sapling;
    }

    public boolean getReplant() {
        return replant;
    }

    public boolean getShearLeaves() {
        return shearLeaves;
    }

    public boolean getStripLogs() {
        return stripLogs;
    }

    @Override
    public Item getRenderItem() {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "iron_axe"));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        saplingStack = ItemStack.m_41712_(tag.m_128469_("Sapling"));
        replant = !tag.m_128441_("Replant") || tag.m_128471_("Replant");
        shearLeaves = tag.m_128471_("ShearLeaves");
        stripLogs = tag.m_128471_("StripLogs");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Sapling", saplingStack.m_41739_(new CompoundTag()));
        tag.m_128379_("Replant", replant);
        tag.m_128379_("ShearLeaves", shearLeaves);
        tag.m_128379_("StripLogs", stripLogs);
    }
}
