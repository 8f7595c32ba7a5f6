// Stand-in for the host's net.minecraft.world.level.block.BushBlock: a small plant (IPlantable) on the ground.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.PlantType;

public class BushBlock extends Block implements IPlantable {
    public BushBlock(Properties properties, Property<?>... stateProperties) {
        super(properties.noCollision(), stateProperties);
    }

    /** Forge's getPlantType(level, pos): the ground this plant grows on. */
    public PlantType getPlantType(BlockGetter level, BlockPos pos) {
        return PlantType.PLAINS;
    }
}
