/*
 * Backs a menu for editing a workshop craft order as a pattern. A 3x3 crafting grid and a single
 * smelting input live in two separate containers, and a mode flag picks which one is live. The
 * constructor loads the order's stacks into the container for its type, then adds the player
 * inventory slots and the ghost slots. Button clicks switch mode, applyRecipe fills the live
 * container from a recipe, and getGrid reads the pattern back as nine stacks.
 */
package com.ixtavel.workers.inventory;

import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.init.ModMenuTypes;
import com.ixtavel.workers.world.CraftOrder;

import de.maxhenkel.workers.corelib.inventory.ContainerBase;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.common.crafting.IShapedRecipe;

import org.jetbrains.annotations.NotNull;

public class WorkshopEditOrderContainer extends ContainerBase {

    private final WorkshopArea workshopArea;
    private final CraftOrder order;
    /**
     * Both containers always exist. Switching mode hides the other one's slots but leaves its
     * contents, which getGrid then ignores.
     */
    private final SimpleContainer gridContainer;
    private final SimpleContainer smeltContainer;

    /**
     * True when the smelting input is the live slot; it starts from the order type and is changed
     * by menu buttons 0 and 1.
     */
    public boolean smeltMode;

    public WorkshopEditOrderContainer(int id, WorkshopArea workshopArea, Inventory playerInventory, CraftOrder order) {
        // The base menu gets an empty zero-size container; the editable slots come from the two
        // containers below instead.
        super((MenuType) ModMenuTypes.WORKSHOP_EDIT_ORDER_CONTAINER_TYPE.get(), id, playerInventory, new SimpleContainer(0));
        this.workshopArea = workshopArea;
        this.order = order;
        smeltMode = order.type == CraftOrder.OrderType.SMELTING;

        gridContainer = new SimpleContainer(9);
        smeltContainer = new SimpleContainer(1);

        // Only the first grid entry is loaded in smelt mode, so a smelting order needs just one
        // entry while a crafting order needs at least nine.
        if (smeltMode) {
            smeltContainer.m_6836_(0, order.grid[0].m_41777_());
        } else {
            for (int i = 0; i < 9; i++) {
                gridContainer.m_6836_(i, order.grid[i].m_41777_());
            }
        }

        // Player slots are added first, so they hold the lowest menu indices and the nine grid
        // slots plus the smelt slot follow them.
        addPlayerInventorySlots();
        setUpSlots();
    }

    public void setUpSlots() {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row-major placement on an 18-pixel pitch: row 1, col 2 is index 5 at x 66, y 35.
                addGhostSlot(gridContainer, row * 3 + col, 30 + col * 18, 17 + row * 18, false);
            }
        }
        // The smelt slot sits inside the grid's area; only one set is active at a time, so they
        // never both respond.
        addGhostSlot(smeltContainer, 0, 56, 17, true);
    }

    public WorkshopArea getWorkshopArea() {
        return workshopArea;
    }

    public CraftOrder getOrder() {
        return order;
    }

    public ItemStack[] getGrid() {
        ItemStack[] grid = new ItemStack[9];

        for(int i = 0; i < 9; i++){
            // In smelt mode every cell is empty except index 0, which is filled from the smelt
            // container below; otherwise each cell copies the matching grid slot.
            grid[i] = smeltMode ? ItemStack.f_41583_ : gridContainer.m_8020_(i).m_41777_();
        }

        if(smeltMode){
            grid[0] = smeltContainer.m_8020_(0).m_41777_();
        }

        return grid;
    }

    public void applyRecipe(Recipe<?> recipe, Player player) {
        // A furnace recipe in crafting mode, or a crafting recipe in smelt mode, leaves both
        // containers unchanged.
        if(CraftOrder.isFurnaceRecipe(recipe)) {
            if (smeltMode && !recipe.m_7527_().isEmpty()) {
                smeltContainer.m_6836_(0, pickItem(recipe.m_7527_().get(0), player));
            }
        } else {
            if (recipe instanceof CraftingRecipe && !smeltMode) {
                // Shapeless recipes keep width 3, so their ingredients fill the grid row by row
                // from the top-left.
                int width = 3;
                if (recipe instanceof IShapedRecipe<?> shaped) {
                    width = shaped.getRecipeWidth();

                    // Patterns larger than the grid are refused before anything is cleared, so the
                    // previous pattern stays.
                    if (width > 3 || shaped.getRecipeHeight() > 3) return;
                }

                if (recipe.m_7527_().size() > 9) return;

                for(int i = 0; i < 9; i++){
                    // All cells are cleared first so a smaller recipe doesn't leave stale items in
                    // cells it doesn't use.
                    gridContainer.m_6836_(i, ItemStack.f_41583_);
                }

                // map the recipe's row-major ingredients onto the 3x3 grid
                for (int i = 0; i < recipe.m_7527_().size(); i++) {
                    // Example with width 2: i = 2 gives 2/2*3 + 2%2 = slot 3, and i = 3 gives slot
                    // 4, so a 2x2 recipe lands in the top-left square.
                    int slot = (i / width * 3) + (i % width);
                    gridContainer.m_6836_(slot, pickItem(recipe.m_7527_().get(i), player));
                }
            }
        }
    }

    /**
     * A matching stack the player already carries is preferred, so the pattern shows their
     * variant. Otherwise it falls back to the ingredient's first listed item, and to an empty
     * stack when the ingredient lists none.
     */
    private static ItemStack pickItem(Ingredient ingredient, Player player) {
        if (ingredient.m_43947_()) return ItemStack.f_41583_;

        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && ingredient.test(stack)) {
                return stack.m_255036_(1);
            }
        }

        ItemStack[] items = ingredient.m_43908_();
        return items.length > 0 ? items[0].m_255036_(1) : ItemStack.f_41583_;
    }

    @Override
    public boolean m_6366_(@NotNull Player player, int id) {
        // Button 0 selects crafting and 1 selects smelting; any other id is rejected.
        if (id == 0 || id == 1) {
            smeltMode = id == 1;
            return true;
        }
        return false;
    }

    @Override
    public int getInvOffset() {
        return 0;
    }

    @Override
    public @NotNull ItemStack m_7648_(@NotNull Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Each ghost slot returns false from both its place and pickup checks, so the real stack is
     * never moved. Instead the override writes a one-count copy into slotContainer at this slot's
     * index, or clears that cell when nothing is carried.
     */
    public void addGhostSlot(SimpleContainer slotContainer, int index, int x, int y, boolean smeltSlot) {
        this.m_38897_(new Slot(slotContainer, index, x, y) {
            @Override
            public boolean m_5857_(@NotNull ItemStack itemStack) {
                if (m_6659_()) {
                    slotContainer.m_6836_(getSlotIndex(), itemStack.m_255036_(1));
                }
                return false;
            }

            @Override
            public boolean m_8010_(@NotNull Player player) {
                // Inactive slots ignore clicks entirely, which keeps the hidden container's
                // pattern intact.
                if (!m_6659_()) return false;

                ItemStack carried = m_142621_();
                slotContainer.m_6836_(getSlotIndex(), carried.m_41619_() ? ItemStack.f_41583_ : carried.m_255036_(1));
                return false;
            }

            @Override
            public boolean m_6659_() {
                // A slot is active only when its kind matches the current mode, so a button click
                // flips which set of slots is shown.
                return smeltSlot == smeltMode;
            }
        });
    }
}
