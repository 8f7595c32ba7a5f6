// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk: a loaded 16x16 column of a level,
// a view on that level's blocks.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class LevelChunk implements BlockGetter {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    /** getPos() */
    public ChunkPos m_7697_() {
        return pos;
    }

    /** getHeight(type, x, z): the y of the top block in the column at x, z (0-15) of this chunk. */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        return level.m_6924_(type, pos.m_45604_() + (x & 15), pos.m_45605_() + (z & 15)) - 1;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return level.m_8055_(pos);
    }

    /** getBlockEntities(): the chunk's block entities by position. */
    public java.util.Map<BlockPos, net.minecraft.world.level.block.entity.BlockEntity> m_62954_() {
        return level.blockEntitiesIn(pos);
    }

    /** getFluidState(pos) */
    public FluidState m_6425_(BlockPos pos) {
        return level.m_6425_(pos);
    }
}
