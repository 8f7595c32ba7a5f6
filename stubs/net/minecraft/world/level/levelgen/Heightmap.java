// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: the kinds of column height a level
// keeps, each by the blocks it counts as the top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    private static final TagKey<Block> LEAVES = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "leaves"));

    public enum Types {
        /** Any block but air. */
        WORLD_SURFACE(s -> !s.m_60795_()),
        /** Blocks that stop movement; fluids do not count. */
        OCEAN_FLOOR(BlockState::m_280555_),
        /** Blocks that stop movement, or hold a fluid. */
        MOTION_BLOCKING(s -> s.m_280555_() || !s.m_60819_().m_76178_()),
        /** As MOTION_BLOCKING, without leaves. */
        MOTION_BLOCKING_NO_LEAVES(s -> (s.m_280555_() || !s.m_60819_().m_76178_()) && !s.m_204336_(LEAVES));

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) {
            this.counts = counts;
        }

        /** Whether the heightmap takes this block as a column's top. */
        public boolean counts(BlockState state) {
            return counts.test(state);
        }
    }
}
