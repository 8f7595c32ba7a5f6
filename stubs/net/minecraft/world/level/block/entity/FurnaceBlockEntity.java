// Stand-in for the host's net.minecraft.world.level.block.entity.FurnaceBlockEntity: the block entity of a furnace.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, net.minecraft.world.item.crafting.RecipeType.f_44108_);
    }
}
