// Stand-in for the host's net.minecraft.world.level.block.HorizontalDirectionalBlock: a block that faces one of
// the four horizontal directions.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Puts facing first among the given properties itself; in the game, each subclass declares facing
 * in its own state definition.
 */
public class HorizontalDirectionalBlock extends Block {
    /** FACING */
    public static final DirectionProperty f_54117_ = net.minecraft.world.level.block.state.properties.BlockStateProperties.f_61374_;

    protected HorizontalDirectionalBlock(Properties properties, Property<?>... more) {
        super(properties, withFacing(more));
    }

    private static Property<?>[] withFacing(Property<?>[] more) {
        List<Property<?>> all = new ArrayList<>(List.of(more));
        all.add(0, f_54117_);
        return all.toArray(new Property<?>[0]);
    }
}
