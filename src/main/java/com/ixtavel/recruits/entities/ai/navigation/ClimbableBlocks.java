package com.ixtavel.recruits.entities.ai.navigation;

import com.ixtavel.recruits.config.RecruitsServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/// Config parsed into the set of climbable blocks, rebuilt only when the config list changes.
/// Entries are block ids, plain (`minecraft:ladder`) or a block tag (`#minecraft:climbable`).
public final class ClimbableBlocks {
    /**
     * Rebuilt whenever the config returns a different list object; the check compares references,
     * not contents.
     */
    private static ClimbableBlocks cached;
    private static List<String> cachedSource;

    private final Set<Block> blocks = new HashSet<>();
    private final List<TagKey<Block>> tags = new ArrayList<>();

    public static ClimbableBlocks get() {
        List<String> source = RecruitsServerConfig.RecruitClimbableBlocks.get();
        if (cached == null || source != cachedSource) {
            cached = new ClimbableBlocks(source);
            cachedSource = source;
        }
        return cached;
    }

    private ClimbableBlocks(List<String> entries) {
        for (String entry : entries) {
            boolean isTag = entry.startsWith("#");
            // A leading "#" marks a tag and is stripped before parsing; entries that fail to parse
            // are skipped.
            ResourceLocation id = ResourceLocation.m_135820_(isTag ? entry.substring(1) : entry);
            if (id == null) {
                continue;
            }
            if (isTag) {
                tags.add(TagKey.m_203882_(Registries.f_256747_, id));
            } else if (ForgeRegistries.BLOCKS.containsKey(id)) {
                blocks.add(ForgeRegistries.BLOCKS.getValue(id));
            }
        }
    }

    /// True if the recruit can grip the cell at the position: a climbable block itself, or an open or
    /// wooden trapdoor sitting on a ladder that faces the same way.
    public boolean canClimbAt(BlockGetter level, int x, int y, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        // Only this cell is tested; a cell counts if its block matches a listed block or tag, or
        // if it is a trapdoor over a ladder.
        return isClimbable(state) || isTrapdoorOnLadder(level, pos, state);
    }

    private boolean isClimbable(BlockState state) {
        if (blocks.contains(state.m_60734_())) {
            return true;
        }
        for (TagKey<Block> tag : tags) {
            if (state.m_204336_(tag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isTrapdoorOnLadder(BlockGetter level, BlockPos.MutableBlockPos pos, BlockState state) {
        if (!(state.m_60734_() instanceof TrapDoorBlock)) {
            return false;
        }
        // closed non-wooden trapdoors can't be opened by the recruit, so they don't count
        if (!state.m_61143_(TrapDoorBlock.f_57514_) && !state.m_204336_(BlockTags.f_13102_)) {
            return false;
        }
        // This moves the mutable pos itself, which is fine because each canClimbAt call builds its
        // own.
        BlockState below = level.m_8055_(pos.m_122173_(Direction.DOWN));
        // The trapdoor counts only when its facing equals the facing of the ladder below it.
        return below.m_60734_() instanceof LadderBlock
                && below.m_61143_(LadderBlock.f_54337_) == state.m_61143_(TrapDoorBlock.f_54117_);
    }

    /// Whether the block is a closed wooden trapdoor, the kind the climb goal opens on its way.
    public static boolean isClosedWoodenTrapdoor(BlockState state) {
        return state.m_60734_() instanceof TrapDoorBlock
                && state.m_204336_(BlockTags.f_13102_)
                && !state.m_61143_(TrapDoorBlock.f_57514_);
    }
}
