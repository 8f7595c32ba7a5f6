// Stand-in for the host's net.minecraft.world.entity.ai.village.poi.PoiTypes: the vanilla points of interest
// the stand-in's blocks can make: beds (home), the bell (meeting) and three job sites.
package net.minecraft.world.entity.ai.village.poi;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Registers five point-of-interest types as the class loads, each under the minecraft namespace. A
 * block state none of them lists gets an empty result from m_218075_, though the game registers
 * many more types, such as every profession's workstation.
 */
public final class PoiTypes {
    /** HOME */
    public static final ResourceKey<PoiType> f_218060_ = register("home", bedHeads());
    /** MEETING */
    public static final ResourceKey<PoiType> f_218061_ = register("meeting", Set.copyOf(Blocks.BELL.possibleStates()));
    public static final ResourceKey<PoiType> ARMORER = register("armorer", Set.copyOf(Blocks.f_50620_.possibleStates()));
    public static final ResourceKey<PoiType> BUTCHER = register("butcher", Set.copyOf(Blocks.f_50619_.possibleStates()));
    public static final ResourceKey<PoiType> FISHERMAN = register("fisherman", Set.copyOf(Blocks.BARREL.possibleStates()));

    /** forState(state): the point of interest the state makes, if any. */
    public static Optional<Holder<PoiType>> m_218075_(BlockState state) {
        return BuiltInRegistries.f_256941_.m_203611_().filter(h -> h.m_203334_().m_148692_(state))
                .<Holder<PoiType>>map(h -> h).findFirst();
    }

    private static Set<BlockState> bedHeads() {
        Set<BlockState> states = new HashSet<>();
        for (Block block : BuiltInRegistries.f_256975_) {
            if (!(block instanceof BedBlock)) continue;
            for (BlockState s : block.possibleStates()) {
                if (s.m_61143_(BlockStateProperties.f_61391_) == BedPart.HEAD) states.add(s);
            }
        }
        return states;
    }

    private static ResourceKey<PoiType> register(String id, Set<BlockState> states) {
        ResourceLocation location = new ResourceLocation("minecraft", id);
        BuiltInRegistries.f_256941_.register(location, new PoiType(states));
        return ResourceKey.m_135785_(Registries.POINT_OF_INTEREST_TYPE, location);
    }
}
