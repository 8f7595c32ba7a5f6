/*
 * One block of a build: where it goes and the state it gets.
 */
package com.ixtavel.workers.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BuildBlock {

    private final BlockPos pos;
    private final BlockState state;

    public BuildBlock(BlockPos pos, BlockState state) {
        this.pos = pos;
        this.state = state;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }
}
