// Stand-in for the host's net.minecraft.world.item.crafting.CraftingRecipe: a recipe of the crafting grid.
package net.minecraft.world.item.crafting;

import net.minecraft.world.inventory.CraftingContainer;

public interface CraftingRecipe extends Recipe<CraftingContainer> {
    /** getRemainingItems(grid): what stays in the grid after crafting; the stand-in's items leave nothing. */
    default net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> m_7457_(CraftingContainer grid) {
        return net.minecraft.core.NonNullList.m_122780_(grid.m_6643_(), net.minecraft.world.item.ItemStack.f_41583_);
    }

    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }
}
