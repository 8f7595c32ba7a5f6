/*
 * Client screen for editing one workshop craft order. The player picks a recipe type and a result
 * item, then sets an amount, a mode and two flags before saving. m_7856_ gathers crafting and
 * smelting recipes once and places the search column, main area and side panel. It then copies the
 * container's order into local fields and calls setWidgets, which rebuilds every control from
 * those fields. Picking an item sends MessageSetWorkshopRecipe, while the grid and preview come
 * from the container. Save sends MessageUpdateWorkshopOrder, and save, cancel and close all reopen
 * WorkshopOrderScreen.
 */
package com.ixtavel.workers.client.gui;

import com.ixtavel.recruits.client.gui.widgets.BlackShowingTextField;
import com.ixtavel.recruits.client.gui.widgets.RecruitsCheckBox;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.widgets.ItemSearchWidget;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.inventory.WorkshopEditOrderContainer;
import com.ixtavel.workers.network.MessageSetWorkshopRecipe;
import com.ixtavel.workers.network.MessageUpdateWorkshopOrder;
import com.ixtavel.workers.world.CraftOrder;

import de.maxhenkel.workers.corelib.inventory.ScreenBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.gui.widget.ExtendedButton;

public class WorkshopEditOrderScreen extends ScreenBase<WorkshopEditOrderContainer> {

    private static final ResourceLocation CRAFTING_TEXTURE = new ResourceLocation("textures/gui/container/crafting_table.png");
    private static final ResourceLocation FURNACE_TEXTURE = new ResourceLocation("textures/gui/container/furnace.png");

    private static final MutableComponent TITLE = Component.m_237115_("gui.workers.workshop.editOrder");
    private static final MutableComponent BUTTON_SAVE = Component.m_237115_("gui.workers.button.save");
    private static final MutableComponent BUTTON_CANCEL = Component.m_237115_("gui.workers.button.cancel");
    private static final MutableComponent TEXT_CRAFTING = Component.m_237115_("gui.workers.workshop.crafting");
    private static final MutableComponent TEXT_SMELTING = Component.m_237115_("gui.workers.workshop.smelting");
    private static final MutableComponent TEXT_ONCE = Component.m_237115_("gui.workers.workshop.once");
    private static final MutableComponent TEXT_STOCK = Component.m_237115_("gui.workers.workshop.stock");
    private static final MutableComponent TEXT_AMOUNT = Component.m_237115_("gui.workers.workshop.amount");
    private static final MutableComponent TEXT_VARIANTS = Component.m_237115_("gui.workers.checkbox.allowVariants");
    private static final MutableComponent TEXT_ENABLED = Component.m_237115_("gui.workers.checkbox.enabled");

    private static final MutableComponent TOOLTIP_TYPE = Component.m_237115_("gui.workers.workshop.tooltip.type");
    private static final MutableComponent TOOLTIP_MODE = Component.m_237115_("gui.workers.workshop.tooltip.mode");
    private static final MutableComponent TOOLTIP_VARIANTS = Component.m_237115_("gui.workers.checkbox.tooltip.allowVariants");
    private static final MutableComponent TOOLTIP_AUTO_FUEL = Component.m_237115_("gui.workers.workshop.tooltip.autoFuel");
    private static final MutableComponent TOOLTIP_SEARCH_PICK = Component.m_237115_("gui.workers.search.tooltip.pickRecipe");

    private static final int fontColor = 0x404040;
    private static final int PANEL_GAP = 6;
    private static final int PANEL_WIDTH = 110;

    private final WorkshopArea workshopArea;
    private final WorkshopEditOrderContainer orderContainer;
    private final Player player;
    private ExtendedButton saveButton;
    private ItemStack previewResult = ItemStack.f_41583_;

    @Nullable
    private ItemSearchWidget search;
    /**
     * Result item to all non-skipped recipes producing it, kept per type; getRecipes chooses
     * between them using smeltMode.
     */
    private final Map<Item, List<Recipe<?>>> craftingRecipes = new HashMap<>();
    private final Map<Item, List<Recipe<?>>> smeltingRecipes = new HashMap<>();
    @Nullable
    private Item lastPicked;
    private int lastRecipeIndex;
    private boolean orderLoaded;

    /**
     * Local copies of the order's fields; they only reach the server when save runs.
     */
    private boolean smeltMode;
    private int amount;
    private CraftOrder.Mode mode;
    private boolean allowVariants;
    private boolean enabled;

    public WorkshopEditOrderScreen(WorkshopEditOrderContainer orderContainer, Inventory playerInventory, Component title) {
        super(CRAFTING_TEXTURE, orderContainer, playerInventory, TITLE);
        this.orderContainer = orderContainer;
        this.workshopArea = orderContainer.getWorkshopArea();
        this.player = playerInventory.f_35978_;
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        int searchWidth = 114;
        // Centres the combined search, main and panel widths on f_96543_ and shifts right past the
        // search column. With f_96543_ = 480: (480 - 406) / 2 + 114 = 151, so search starts at 37
        // and the panel ends at 443, leaving 37 on each side.
        this.f_97735_ = (this.f_96543_ - (searchWidth + this.f_97726_ + PANEL_GAP + PANEL_WIDTH)) / 2 + searchWidth;

        // This method can run more than once (the else branch below repositions an existing
        // search), so recipes are gathered only when both maps are still empty.
        if (craftingRecipes.isEmpty() && smeltingRecipes.isEmpty()) {
            collectRecipes();
        }

        int searchX = this.f_97735_ - searchWidth;
        if (search == null) {
            search = new ItemSearchWidget(f_96547_, searchX, this.f_97736_ + 4,
                    item -> getRecipes().containsKey(item));
        } else {
            search.setPosition(searchX, this.f_97736_ + 4);
        }

        // Only the first run of this method loads these fields from the container's order.
        if (!orderLoaded) {
            orderLoaded = true;
            CraftOrder order = orderContainer.getOrder();
            this.smeltMode = orderContainer.smeltMode;
            this.amount = order.amount;
            this.mode = order.mode;
            this.allowVariants = order.allowVariants;
            this.enabled = order.enabled;
        }

        setWidgets();
    }

    /**
     * Rebuilds all controls from the current fields after m_169413_; each button handler changes a
     * field and calls this again so labels show the new value.
     */
    public void setWidgets() {
        m_169413_();

        int x = this.f_97735_ + this.f_97726_ + PANEL_GAP;
        int y = this.f_97736_ + 4;
        int w = PANEL_WIDTH;
        int h = 20;
        // 110 - 2 * 20 = 70, so the amount label fills x to x+70 and the minus and plus buttons
        // fill the last 40.
        int valueWidth = w - 2 * h;

        ExtendedButton typeButton = new ExtendedButton(x, y, w, h, smeltMode ? TEXT_SMELTING : TEXT_CRAFTING, button -> {
            smeltMode = !smeltMode;
            orderContainer.smeltMode = smeltMode;
            // The new mode is passed as 1 for smelting and 0 for crafting, together with the
            // container's f_38840_.
            Minecraft.m_91087_().f_91072_.m_105208_(orderContainer.f_38840_, smeltMode ? 1 : 0);
            updatePreview();
            if (search != null) search.refresh();
            // The recipe map has switched, so the click cycle resets and the next pick starts at
            // index 0.
            lastPicked = null;
            setWidgets();
        });
        typeButton.m_257544_(Tooltip.m_257550_(TOOLTIP_TYPE));
        m_142416_(typeButton);

        ExtendedButton modeButton = new ExtendedButton(x, y + 24, w, h, mode == CraftOrder.Mode.STOCK ? TEXT_STOCK : TEXT_ONCE,
                button -> {
            mode = mode == CraftOrder.Mode.STOCK ? CraftOrder.Mode.ONCE : CraftOrder.Mode.STOCK;
            setWidgets();
        });
        modeButton.m_257544_(Tooltip.m_257550_(TOOLTIP_MODE));
        m_142416_(modeButton);

        m_142416_(new BlackShowingTextField(x, y + 48, valueWidth, h, Component.m_237113_(TEXT_AMOUNT.getString() + " " + amount)));
        m_142416_(new ExtendedButton(x + valueWidth, y + 48, h, h, Component.m_237113_("-"), b -> {
            // The step is 16 when m_96638_ is true, else 1, and the result is passed to
            // Mth.m_14045_ with bounds 1 and 9999; for example 20 - 16 = 4.
            amount = Mth.m_14045_(amount - (m_96638_() ? 16 : 1), 1, 9999);
            setWidgets();
        }));
        m_142416_(new ExtendedButton(x + valueWidth + h, y + 48, h, h, Component.m_237113_("+"), b -> {
            amount = Mth.m_14045_(amount + (m_96638_() ? 16 : 1), 1, 9999);
            setWidgets();
        }));

        // The checkbox callbacks only set the fields and do not rebuild, since their labels never
        // change.
        RecruitsCheckBox variantsCheckBox = new RecruitsCheckBox(x, y + 72, w, h, TEXT_VARIANTS, allowVariants, bool -> allowVariants = bool);
        variantsCheckBox.m_257544_(Tooltip.m_257550_(TOOLTIP_VARIANTS));
        m_142416_(variantsCheckBox);
        m_142416_(new RecruitsCheckBox(x, y + 96, w, h, TEXT_ENABLED, enabled, bool -> enabled = bool));

        int by = this.f_97736_ + this.f_97727_ + 4;
        // The save button's active state is set by updatePreview, which runs at the end of this
        // method after saveButton is assigned.
        saveButton = new ExtendedButton(this.f_97735_, by, 86, h, BUTTON_SAVE, button -> {
            save();
            back();
        });
        m_142416_(saveButton);
        m_142416_(new ExtendedButton(this.f_97735_ + 90, by, 86, h, BUTTON_CANCEL, button -> back()));

        // The search box is added again because the widget list was rebuilt above.
        if (search != null) m_142416_(search.getBox());

        updatePreview();
    }

    private void collectRecipes() {
        Level level = player.m_20193_();
        if (level == null) return;

        for (Recipe<?> recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            addRecipe(craftingRecipes, recipe, level);
        }
        for (Recipe<?> recipe : level.m_7465_().m_44013_(RecipeType.f_44108_)) {
            addRecipe(smeltingRecipes, recipe, level);
        }
        // Blasting recipes are added unless a smelting recipe for the same result already accepts their input
        for (Recipe<?> recipe : level.m_7465_().m_44013_(RecipeType.f_44109_)) {
            // Recipes where m_5598_ is true, or that have no ingredients, are skipped, as
            // addRecipe also does.
            if (recipe.m_5598_() || recipe.m_7527_().isEmpty()) continue;
            List<Recipe<?>> known = smeltingRecipes.get(recipe.m_8043_(level.m_9598_()).m_41720_());
            boolean same = false;
            if (known != null) {
                // Only the first ingredient of each recipe is compared. For example, a blasting
                // recipe whose first ingredient lists stacks A and B is dropped if a smelting
                // recipe for the same result accepts B.
                ItemStack[] inputs = recipe.m_7527_().get(0).m_43908_();
                for (Recipe<?> smelting : known) {
                    if (smelting.m_7527_().isEmpty()) continue;
                    for (ItemStack in : inputs) {
                        if (smelting.m_7527_().get(0).test(in)) same = true;
                    }
                }
            }
            if (!same) addRecipe(smeltingRecipes, recipe, level);
        }
    }

    /**
     * Files a recipe under its result item, skipping recipes where m_5598_ is true and results
     * that m_41619_ reports empty; duplicates of a result go into the same list.
     */
    private static void addRecipe(Map<Item, List<Recipe<?>>> map, Recipe<?> recipe, Level level) {
        if (recipe.m_5598_()) return;
        ItemStack result = recipe.m_8043_(level.m_9598_());
        if (result.m_41619_()) return;
        map.computeIfAbsent(result.m_41720_(), item -> new ArrayList<>()).add(recipe);
    }

    private Map<Item, List<Recipe<?>>> getRecipes() {
        return smeltMode ? smeltingRecipes : craftingRecipes;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click on a search entry is consumed even when the item has no recipes, so it never
        // reaches the slots underneath.
        ItemStack picked = search != null ? search.getItemAt(mouseX, mouseY) : null;
        if (picked != null) {
            List<Recipe<?>> recipes = getRecipes().get(picked.m_41720_());
            if (recipes != null && !recipes.isEmpty()) {
                // Same item as before advances the index modulo the list size, otherwise it
                // restarts at 0. With three recipes, clicks on one item give 0, 1, 2, 0.
                lastRecipeIndex = picked.m_41720_() == lastPicked ? (lastRecipeIndex + 1) % recipes.size() : 0;
                lastPicked = picked.m_41720_();
                WorkersMain.SIMPLE_CHANNEL.sendToServer(
                        new MessageSetWorkshopRecipe(recipes.get(lastRecipeIndex).m_6423_()));
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The search widget gets scroll and key events first, and the screen's own handling runs
        // only when it declines them.
        if (search != null && search.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (search != null && search.keyPressed(keyCode, scanCode, modifiers)) return true;
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void save() {
        // Edits a copy of the container's order and sends it, rather than changing the held order
        // in place.
        CraftOrder order = orderContainer.getOrder().copy();
        order.type = smeltMode ? CraftOrder.OrderType.SMELTING : CraftOrder.OrderType.CRAFTING;
        ItemStack[] grid = orderContainer.getGrid();
        // The order takes the container's first nine grid stacks, slot for slot.
        for (int i = 0; i < 9; i++) order.grid[i] = grid[i];
        // The result comes from the latest preview; since saving needs the button, which
        // updatePreview enables only for a non-empty preview, it is normally set.
        order.result = previewResult.m_41777_();
        order.amount = amount;
        order.mode = mode;
        order.allowVariants = allowVariants;
        order.enabled = enabled;

        WorkersMain.SIMPLE_CHANNEL.sendToServer(
                new MessageUpdateWorkshopOrder(workshopArea.m_20148_(), order, MessageUpdateWorkshopOrder.Action.ADD_OR_UPDATE));
    }

    /**
     * Used by save, cancel and m_7379_ alike, so every exit runs m_6915_ on the local player (when
     * present) and opens WorkshopOrderScreen for the same area and player.
     */
    private void back() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_6915_();
        mc.m_91152_(new WorkshopOrderScreen(workshopArea, player));
    }

    @Override
    public void m_7379_() {
        back();
    }

    /**
     * Recomputes the result from the container's grid for the current type and enables saving only
     * when that result is not empty.
     */
    private void updatePreview() {
        if (player.m_20193_() == null) return;
        CraftOrder.OrderType type = smeltMode ? CraftOrder.OrderType.SMELTING : CraftOrder.OrderType.CRAFTING;
        previewResult = CraftOrder.previewResult(player.m_20193_(), type, orderContainer.getGrid());
        if (saveButton != null) saveButton.f_93623_ = !previewResult.m_41619_();
    }

    @Override
    protected void m_181908_() {
        super.m_181908_();
        // Runs every time m_181908_ does, so the preview and save button follow grid changes made
        // through the slots.
        updatePreview();
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
        // The background texture switches with smeltMode, and the result and fuel offsets in
        // m_88315_ match whichever one is drawn.
        guiGraphics.m_280218_(smeltMode ? FURNACE_TEXTURE : CRAFTING_TEXTURE, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        // The result slot sits at x 116 on the furnace layout and 124 on the crafting layout, with
        // y 35 in both.
        int resultX = this.f_97735_ + (smeltMode ? 116 : 124);
        int resultY = this.f_97736_ + 35;
        if (!previewResult.m_41619_()) {
            guiGraphics.m_280480_(previewResult, resultX, resultY);
            guiGraphics.m_280370_(f_96547_, previewResult, resultX, resultY);
        }
        int fuelX = this.f_97735_ + 56;
        int fuelY = this.f_97736_ + 53;
        // In smelting mode an Items.f_42413_ icon with an overlay fills the fuel slot, whose
        // tooltip is TOOLTIP_AUTO_FUEL.
        if (smeltMode) {
            guiGraphics.m_280203_(new ItemStack(Items.f_42413_), fuelX, fuelY);
            guiGraphics.m_280509_(fuelX, fuelY, fuelX + 16, fuelY + 16, 0x998B8B8B);
        }
        // m_6774_ takes offsets relative to f_97735_ and f_97736_, hence the subtraction. The
        // result tooltip wins over the fuel tooltip, and m_280072_ runs only when neither applies.
        if (!previewResult.m_41619_() && m_6774_(resultX - this.f_97735_, resultY - this.f_97736_, 16, 16, mouseX, mouseY)) {
            guiGraphics.m_280153_(f_96547_, previewResult, mouseX, mouseY);
        } else if (smeltMode && m_6774_(fuelX - this.f_97735_, fuelY - this.f_97736_, 16, 16, mouseX, mouseY)) {
            guiGraphics.m_280557_(f_96547_, TOOLTIP_AUTO_FUEL, mouseX, mouseY);
        } else {
            this.m_280072_(guiGraphics, mouseX, mouseY);
        }

        if (search != null) {
            search.render(guiGraphics, mouseX, mouseY);
            ItemStack hovered = search.getItemAt(mouseX, mouseY);
            List<Recipe<?>> recipes = hovered != null ? getRecipes().get(hovered.m_41720_()) : null;
            // Items with more than one recipe show their recipe count in the tooltip; zero or one
            // shows the plain pick hint.
            int count = recipes != null ? recipes.size() : 0;
            search.renderTooltip(guiGraphics, mouseX, mouseY, count > 1
                    ? Component.m_237110_("gui.workers.search.tooltip.pickRecipes", count) : TOOLTIP_SEARCH_PICK);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, fontColor, false);
        // With f_97727_ = 166 the inventory label is drawn at y 72, alongside the title at 8, 6.
        guiGraphics.m_280649_(this.f_96547_, player.m_150109_().m_5446_().m_7532_(), 8, this.f_97727_ - 94, fontColor, false);
    }
}
