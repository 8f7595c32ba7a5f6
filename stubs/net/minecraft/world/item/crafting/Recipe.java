// Stand-in for the host's net.minecraft.world.item.crafting.Recipe: a recipe over a container type.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    /** matches(container, level) */
    boolean m_5818_(C container, Level level);

    /** assemble(container, registryAccess): a new result stack. */
    ItemStack m_5874_(C container, RegistryAccess registryAccess);

    /** getResultItem(registryAccess) */
    ItemStack m_8043_(RegistryAccess registryAccess);

    default ItemStack getResultItem(RegistryAccess registryAccess) {
        return m_8043_(registryAccess);
    }

    /** getId() */
    ResourceLocation m_6423_();

    /** getType() */
    RecipeType<?> m_6671_();

    /** getIngredients() */
    NonNullList<Ingredient> m_7527_();

    default NonNullList<Ingredient> getIngredients() {
        return m_7527_();
    }

    /** isSpecial(): true for recipes with code-driven results, which recipe books skip. */
    default boolean m_5598_() {
        return false;
    }
}
