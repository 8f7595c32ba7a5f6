// Stand-in for the host's net.minecraft.world.item.crafting.ShapedRecipe: a width x height pattern of
// ingredients (row by row) that matches anywhere in the grid, also mirrored left to right.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.IShapedRecipe;

/**
 * getRemainingItems comes from this stub's CraftingRecipe default, so each craft leaves the grid
 * empty; in vanilla, an ingredient such as a milk bucket leaves its empty bucket behind.
 */
public class ShapedRecipe implements CraftingRecipe, IShapedRecipe<CraftingContainer> {
    private final ResourceLocation id;
    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;

    public ShapedRecipe(ResourceLocation id, int width, int height, NonNullList<Ingredient> ingredients, ItemStack result) {
        this.id = id;
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.result = result;
    }

    public boolean m_5818_(CraftingContainer grid, Level level) {
        for (int x = 0; x <= grid.m_39347_() - width; x++) {
            for (int y = 0; y <= grid.m_39346_() - height; y++) {
                if (matches(grid, x, y, false) || matches(grid, x, y, true)) return true;
            }
        }
        return false;
    }

    private boolean matches(CraftingContainer grid, int x0, int y0, boolean mirror) {
        for (int x = 0; x < grid.m_39347_(); x++) {
            for (int y = 0; y < grid.m_39346_(); y++) {
                int dx = x - x0, dy = y - y0;
                Ingredient ing = Ingredient.f_43901_;
                if (dx >= 0 && dy >= 0 && dx < width && dy < height) {
                    ing = ingredients.get((mirror ? width - 1 - dx : dx) + dy * width);
                }
                if (!ing.test(grid.m_8020_(x + y * grid.m_39347_()))) return false;
            }
        }
        return true;
    }

    public ItemStack m_5874_(CraftingContainer grid, RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public NonNullList<Ingredient> m_7527_() {
        return ingredients;
    }

    public int getRecipeWidth() {
        return width;
    }

    public int getRecipeHeight() {
        return height;
    }
}
