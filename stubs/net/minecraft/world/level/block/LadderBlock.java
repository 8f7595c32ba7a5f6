// Stand-in for the host's net.minecraft.world.level.block.LadderBlock: a ladder fixed to the wall it faces away
// from.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class LadderBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54337_ = HorizontalDirectionalBlock.f_54117_;

    public LadderBlock(Properties properties) {
        super(properties, f_54337_);
    }
}
