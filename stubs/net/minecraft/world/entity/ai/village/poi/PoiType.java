// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiType: a kind of point of interest,
// given by the block states that make one (f_27325_, matchingStates).
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

public record PoiType(Set<BlockState> f_27325_) {
    public PoiType {
        f_27325_ = Set.copyOf(f_27325_);
    }

    /** is(state) */
    public boolean m_148692_(BlockState state) {
        return f_27325_.contains(state);
    }
}
