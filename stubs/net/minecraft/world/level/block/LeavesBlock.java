// Stand-in for the host's net.minecraft.world.level.block.LeavesBlock: leaves; persistent ones were placed by
// a player and never decay.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    /** PERSISTENT */
    public static final BooleanProperty f_54419_ = BlockStateProperties.f_61447_;

    public LeavesBlock(Properties properties) {
        super(properties, f_54419_);
    }
}
