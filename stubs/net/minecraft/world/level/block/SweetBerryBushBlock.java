// Stand-in for the host's net.minecraft.world.level.block.SweetBerryBushBlock: a bush aging 0 to 3 on random
// ticks (one in five, in light 9 or more); picked, it goes back to age 1.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SweetBerryBushBlock extends Block {
    /** AGE */
    public static final IntegerProperty f_57244_ = BlockStateProperties.f_61407_;

    public SweetBerryBushBlock(Properties properties) {
        super(properties.noCollision(), f_57244_);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.m_61143_(f_57244_);
        if (age < 3 && random.m_188503_(5) == 0 && level.m_45524_(pos.m_7494_(), 0) >= 9) {
            level.m_7731_(pos, state.m_61124_(f_57244_, age + 1), 2);
        }
    }
}
