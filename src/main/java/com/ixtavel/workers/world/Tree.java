/*
 * A tree standing in a lumber area: the log at its base, the logs to break and the leaves to shear.
 */
package com.ixtavel.workers.world;

import java.util.List;

import net.minecraft.core.BlockPos;

public class Tree {

    private final BlockPos position;
    private final List<BlockPos> logs;
    private final List<BlockPos> leaves;
    private final boolean dynamic;

    public Tree(BlockPos position, List<BlockPos> logs, List<BlockPos> leaves, boolean dynamic) {
        this.position = position;
        this.logs = logs;
        this.leaves = leaves;
        this.dynamic = dynamic;
    }

    /** A tree of the growing-trees mod, which is felled by its own rules. */
    public boolean isDynamicTree() {
        return dynamic;
    }

    public BlockPos getPosition() {
        return position;
    }

    public Iterable<BlockPos> getStackToBreak() {
        return logs;
    }

    public Iterable<BlockPos> getStackToShear() {
        return leaves;
    }
}
