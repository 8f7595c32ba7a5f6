// Stand-in for the host's net.minecraftforge.common.ForgeHooks: the crop growth hook.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ForgeHooks {
    /**
     * Asks whether a crop may grow; the answer of a crop-grow listener wins over def. The stand-in has no
     * crop-grow event for listeners to answer, so def stands.
     */
    public static boolean onCropsGrowPre(Level level, BlockPos pos, BlockState state, boolean def) {
        return def;
    }
}
