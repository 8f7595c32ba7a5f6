// Stand-in for the host's net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity: the block entity of a blast furnace.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BlastFurnaceBlockEntity extends AbstractFurnaceBlockEntity {
    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, net.minecraft.world.item.crafting.RecipeType.f_44109_);
    }
}
