// Stand-in for the ship mod's dockyard block: it keeps a block entity, by which a harbour finds it, and a
// ship within its range is repaired there over time (ShipBridge.startDockyardRepair).
package com.ixtavel.smallships.world.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DockyardBlock extends Block implements EntityBlock {
    public DockyardBlock() {
        super(Properties.m_284310_());
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new BlockEntity(pos, state) {
        };
    }
}
