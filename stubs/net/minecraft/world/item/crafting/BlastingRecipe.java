// Stand-in for the host's net.minecraft.world.item.crafting.BlastingRecipe: a blast furnace recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class BlastingRecipe extends AbstractCookingRecipe {
    public BlastingRecipe(ResourceLocation id, Ingredient ingredient, ItemStack result, int cookingTime) {
        super(RecipeType.f_44109_, id, ingredient, result, cookingTime);
    }
}
