// Stand-in for the host's net.minecraft.world.level.block.SaplingBlock: a sapling on dirt that, on random ticks
// in light 9 or more, goes to stage 1 and then grows into a tree of its log and leaves.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SaplingBlock extends Block {
    /** STAGE */
    public static final IntegerProperty f_55973_ = BlockStateProperties.f_61387_;

    private final Block log;
    private final Block leaves;

    public SaplingBlock(Block log, Block leaves, Properties properties) {
        super(properties.noCollision(), f_55973_);
        this.log = log;
        this.leaves = leaves;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.m_45524_(pos.m_7494_(), 0) >= 9 && random.m_188503_(7) == 0) m_222000_(level, pos, state, random);
    }

    /** advanceTree(level, pos, state, random): stage 0 goes to 1; stage 1 grows the tree. */
    public void m_222000_(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        if (state.m_61143_(f_55973_) == 0) {
            level.m_7731_(pos, state.m_61124_(f_55973_, 1), 4);
            return;
        }
        int height = 4 + random.m_188503_(3);
        for (int y = height - 2; y <= height; y++) {
            int r = y == height ? 1 : 2;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos at = pos.m_7918_(dx, y, dz);
                    if (level.m_8055_(at).m_247087_()) level.m_7731_(at, leaves.m_49966_(), 3);
                }
            }
        }
        for (int y = 0; y < height; y++) level.m_7731_(pos.m_6630_(y), log.m_49966_(), 3);
    }

    /** A sapling stands on grass, dirt or farmland. */
    @Override
    public boolean m_7898_(BlockState state, BlockGetter level, BlockPos pos) {
        BlockState below = level.m_8055_(pos.m_7495_());
        return below.m_60713_(Blocks.f_50440_) || below.m_60713_(Blocks.f_50493_) || below.m_60713_(Blocks.f_50093_);
    }
}
