// Stand-in for the host's net.minecraft.world.level.block.AbstractFurnaceBlock: a furnace-like block that keeps
// a furnace block entity and shows whether it burns.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public abstract class AbstractFurnaceBlock extends Block implements EntityBlock {
    /** LIT */
    public static final BooleanProperty f_48684_ = BlockStateProperties.f_61443_;

    protected AbstractFurnaceBlock(Properties properties) {
        super(properties, f_48684_);
    }
}
