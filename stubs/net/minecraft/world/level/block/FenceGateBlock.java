// Stand-in for the host's net.minecraft.world.level.block.FenceGateBlock: a gate in a fence that faces a
// horizontal direction and is open or closed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FenceGateBlock extends HorizontalDirectionalBlock {
    /** OPEN */
    public static final BooleanProperty f_53341_ = BlockStateProperties.f_61446_;

    public FenceGateBlock(Properties properties) {
        super(properties, f_53341_);
    }
}
