// Stand-in for the host's net.minecraft.world.level.block.BellBlock: a bell that can be rung.
package net.minecraft.world.level.block;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;

public class BellBlock extends Block {
    public BellBlock(Properties properties) {
        super(properties);
    }

    /** attemptToRing(entity, level, pos, direction): the bell rings (a block change game event) if it is there. */
    public boolean m_152188_(@Nullable Entity entity, Level level, BlockPos pos, @Nullable Direction direction) {
        if (!level.m_8055_(pos).m_60713_(this)) return false;
        level.m_142346_(entity, GameEvent.f_157792_, pos);
        return true;
    }
}
