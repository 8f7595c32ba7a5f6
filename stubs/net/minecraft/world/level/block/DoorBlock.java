// Stand-in for the host's net.minecraft.world.level.block.DoorBlock: a two-high door (half property) that is
// open or closed.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class DoorBlock extends Block {
    /** OPEN */
    public static final BooleanProperty f_52727_ = BooleanProperty.m_61465_("open");

    public DoorBlock(Properties properties) {
        super(properties, BlockStateProperties.f_61401_, f_52727_);
    }
}
