// Stand-in for the host's net.minecraft.world.level.block.TrapDoorBlock: a trapdoor that faces a horizontal
// direction and is open or closed; only a closed one stops motion.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class TrapDoorBlock extends HorizontalDirectionalBlock {
    /** OPEN */
    public static final BooleanProperty f_57514_ = BooleanProperty.m_61465_("open");

    public TrapDoorBlock(Properties properties) {
        super(properties, f_57514_);
    }

    /** Shut, it stops motion like a full block; open, it stands aside. */
    @Override
    public boolean hasCollision(net.minecraft.world.level.block.state.BlockState state) {
        return super.hasCollision(state) && !state.m_61143_(f_57514_);
    }
}
