// Stand-in for the host's net.minecraft.world.level.block.CropBlock: a plant (IPlantable) on farmland with an age from 0 to
// its maximum age, and the growth speed that sets its chance to age on a random tick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraftforge.common.IPlantable;

public class CropBlock extends Block implements IPlantable {
    public CropBlock(Properties properties) {
        super(properties.noCollision(), BlockStateProperties.AGE_7);
    }

    public IntegerProperty getAgeProperty() {
        return BlockStateProperties.AGE_7;
    }

    /** getMaxAge() */
    public int m_7419_() {
        return 7;
    }

    /** getStateForAge(age) */
    public BlockState m_52289_(int age) {
        return m_49966_().m_61124_(getAgeProperty(), age);
    }

    /**
     * getGrowthSpeed: 1, plus for each of the 3x3 blocks below the plant 1 for farmland or 3 for moist
     * farmland (a quarter of that off centre); halved when the same plant grows on both a row and a column
     * neighbour or on a diagonal one.
     */
    protected static float m_52272_(Block block, BlockGetter level, BlockPos pos) {
        float speed = 1.0F;
        BlockPos below = pos.m_7495_();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockState soil = level.m_8055_(below.m_7918_(dx, 0, dz));
                float s = 0.0F;
                if (soil.m_60713_(Blocks.f_50093_)) {
                    s = soil.m_61143_(BlockStateProperties.MOISTURE) > 0 ? 3.0F : 1.0F;
                }
                if (dx != 0 || dz != 0) s /= 4.0F;
                speed += s;
            }
        }
        boolean row = same(level, pos, block, -1, 0) || same(level, pos, block, 1, 0);
        boolean column = same(level, pos, block, 0, -1) || same(level, pos, block, 0, 1);
        boolean diagonal = same(level, pos, block, -1, -1) || same(level, pos, block, 1, -1)
                || same(level, pos, block, 1, 1) || same(level, pos, block, -1, 1);
        if ((row && column) || diagonal) speed /= 2.0F;
        return speed;
    }

    /** randomTick: in light 9 or more, one age up with a chance set by the growth speed, if the crop-grow hook allows. */
    @Override
    public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        int age = state.m_61143_(getAgeProperty());
        if (level.m_45524_(pos, 0) < 9 || age >= m_7419_()) return;
        float speed = m_52272_(this, level, pos);
        if (net.minecraftforge.common.ForgeHooks.onCropsGrowPre(level, pos, state, random.m_188503_((int) (25.0F / speed) + 1) == 0)) {
            level.m_7731_(pos, m_52289_(age + 1), 2);
        }
    }

    private static boolean same(BlockGetter level, BlockPos pos, Block block, int dx, int dz) {
        return level.m_8055_(pos.m_7918_(dx, 0, dz)).m_60713_(block);
    }
}
