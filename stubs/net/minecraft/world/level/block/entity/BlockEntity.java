// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: the data a block keeps
// at its position, removed when the block is replaced.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    /** worldPosition */
    protected final BlockPos f_58858_;
    private boolean removed;
    private final BlockState blockState;
    /** Forge: data other mods keep on the block entity. */
    private final net.minecraft.nbt.CompoundTag persistentData = new net.minecraft.nbt.CompoundTag();

    protected BlockEntity(BlockPos pos, BlockState state) {
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    /** getBlockState() */
    public BlockState m_58900_() {
        return blockState;
    }

    public net.minecraft.nbt.CompoundTag getPersistentData() {
        return persistentData;
    }

    /** setChanged() */
    public void m_6596_() {
    }

    /** getBlockPos() */
    public BlockPos m_58899_() {
        return f_58858_;
    }

    /** isRemoved */
    public boolean m_58901_() {
        return removed;
    }

    /** The host's side: the block was replaced. */
    public void setRemoved() {
        removed = true;
    }
}
