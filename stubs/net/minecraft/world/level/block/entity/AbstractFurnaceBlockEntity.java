// Stand-in for the host's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: the block
// entity of a furnace, smoker or blast furnace, with its input (slot 0), fuel (slot 1) and result (slot 2).
// Each server tick it burns fuel and cooks its input by its recipe type's recipe.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(3);
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;
    /** Ticks the current fuel still burns, and ticks spent cooking the current input. */
    private int litTime, cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(pos, state);
        this.recipeType = recipeType;
    }

    /** The host's side (serverTick): while the input has a recipe and the result fits, a fuel item is lit
     * when the last burns out, and the input turns into the result after the recipe's cooking time. */
    public void serverTick(Level level) {
        AbstractCookingRecipe recipe = items.m_8020_(0).m_41619_() ? null : level.m_7465_().m_44015_(recipeType, this, level).orElse(null);
        ItemStack result = recipe == null ? ItemStack.f_41583_ : recipe.m_5874_(this, level.m_9598_());
        ItemStack out = items.m_8020_(2);
        boolean fits = !result.m_41619_() && (out.m_41619_()
                || ItemStack.m_150942_(out, result) && out.m_41613_() + result.m_41613_() <= out.m_41741_());
        if (litTime > 0) litTime--;
        if (litTime == 0 && fits && net.minecraftforge.common.ForgeHooks.getBurnTime(items.m_8020_(1), recipeType) > 0) {
            litTime = net.minecraftforge.common.ForgeHooks.getBurnTime(items.m_8020_(1), recipeType);
            items.m_8020_(1).m_41774_(1);
        }
        if (litTime == 0 || !fits) {
            cookingProgress = 0;
        } else if (++cookingProgress >= recipe.m_43753_()) {
            cookingProgress = 0;
            items.m_8020_(0).m_41774_(1);
            if (out.m_41619_()) items.m_6836_(2, result);
            else out.m_41769_(result.m_41613_());
        }
    }

    public int m_6643_() { return items.m_6643_(); }
    public boolean m_7983_() { return items.m_7983_(); }
    public ItemStack m_8020_(int slot) { return items.m_8020_(slot); }
    public ItemStack m_7407_(int slot, int amount) { return items.m_7407_(slot, amount); }
    public ItemStack m_8016_(int slot) { return items.m_8016_(slot); }
    public void m_6836_(int slot, ItemStack stack) { items.m_6836_(slot, stack); }
    public boolean m_6542_(Player player) { return true; }
    public void m_6211_() { items.m_6211_(); }
}
