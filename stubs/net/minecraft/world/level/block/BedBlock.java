// Stand-in for the host's net.minecraft.world.level.block.BedBlock: a bed, whose two blocks are told apart by
// the part property (head or foot).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties, BlockStateProperties.f_61391_);
    }
}
