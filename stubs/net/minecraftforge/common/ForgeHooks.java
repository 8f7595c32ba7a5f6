// Stand-in for the host's net.minecraftforge.common.ForgeHooks: the crop growth hook.
package net.minecraftforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ForgeHooks {
    /** getBurnTime(stack, recipeType): ticks a furnace burns on the stack: coal 1600, planks and logs 300, else 0. */
    public static int getBurnTime(net.minecraft.world.item.ItemStack stack, @javax.annotation.Nullable net.minecraft.world.item.crafting.RecipeType<?> recipeType) {
        if (stack.m_204117_(net.minecraft.tags.ItemTags.f_13160_)) return 1600;
        if (stack.m_204117_(net.minecraft.tags.ItemTags.f_13168_) || stack.m_204117_(net.minecraft.tags.ItemTags.f_13181_)) return 300;
        return 0;
    }

    /**
     * Asks whether a crop may grow; the answer of a crop-grow listener wins over def. The stand-in has no
     * crop-grow event for listeners to answer, so def stands.
     */
    public static boolean onCropsGrowPre(Level level, BlockPos pos, BlockState state, boolean def) {
        return def;
    }
}
