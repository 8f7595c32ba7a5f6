// Stand-in for the host's net.minecraft.world.level.block.StemBlock: a stem that grows its fruit
// beside it, as the pumpkin and melon stems. It ages 0 to 7 on random ticks in light 9 or more, at the
// crop's chance; grown, it sets its fruit on a free side with soil below.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class StemBlock extends Block {
    private final Block fruit;

    public StemBlock(Block fruit, Properties properties) {
        super(properties.noCollision(), BlockStateProperties.AGE_7);
        this.fruit = fruit;
    }

    /** getFruit */
    public Block m_57056_() {
        return fruit;
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        float speed = CropBlock.m_52272_(this, level, pos);
        if (level.m_45524_(pos, 0) < 9 || !net.minecraftforge.common.ForgeHooks.onCropsGrowPre(level, pos, state,
                random.m_188503_((int) (25.0F / speed) + 1) == 0)) return;
        int age = state.m_61143_(BlockStateProperties.AGE_7);
        if (age < 7) {
            level.m_7731_(pos, state.m_61124_(BlockStateProperties.AGE_7, age + 1), 2);
            return;
        }
        BlockPos spot = pos.m_121945_(Direction.m_122407_(random.m_188503_(4)));
        BlockState soil = level.m_8055_(spot.m_7495_());
        if (level.m_8055_(spot).m_60795_() && (soil.m_60713_(Blocks.f_50093_) || soil.m_204336_(BlockTags.f_144274_))) {
            level.m_7731_(spot, fruit.m_49966_(), 3);
        }
    }
}
