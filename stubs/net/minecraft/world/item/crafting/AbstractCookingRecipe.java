// Stand-in for the host's net.minecraft.world.item.crafting.AbstractCookingRecipe: one input (slot 0) cooked
// into a result over a number of ticks.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class AbstractCookingRecipe implements Recipe<Container> {
    private final RecipeType<?> type;
    private final ResourceLocation id;
    private final Ingredient ingredient;
    private final ItemStack result;
    private final int cookingTime;

    /**
     * Minecraft's cooking recipe also holds a group, a category and the experience it gives; this
     * stub keeps none of them.
     */
    protected AbstractCookingRecipe(RecipeType<?> type, ResourceLocation id, Ingredient ingredient, ItemStack result,
            int cookingTime) {
        this.type = type;
        this.id = id;
        this.ingredient = ingredient;
        this.result = result;
        this.cookingTime = cookingTime;
    }

    public boolean m_5818_(Container container, Level level) {
        return ingredient.test(container.m_8020_(0));
    }

    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    /** The one-argument form some code calls: the result, as assemble(container, registryAccess) gives it. */
    public ItemStack assemble(RegistryAccess registryAccess) {
        return result.m_41777_();
    }

    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return result;
    }

    public ResourceLocation m_6423_() {
        return id;
    }

    public RecipeType<?> m_6671_() {
        return type;
    }

    public NonNullList<Ingredient> m_7527_() {
        NonNullList<Ingredient> list = NonNullList.m_122780_(1, Ingredient.f_43901_);
        list.set(0, ingredient);
        return list;
    }

    /** getCookingTime() */
    public int m_43753_() {
        return cookingTime;
    }
}
