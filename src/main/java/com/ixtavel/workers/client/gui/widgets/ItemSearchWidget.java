/*
 * Client-side item picker. Each text change in the EditBox calls refresh, which rescans the whole
 * item registry into results. render draws a 6-by-7 window of those results starting at row
 * scroll, and getItemAt and mouseScrolled map mouse positions onto the same window. The grid is
 * not itself a widget, so the owning screen must add getBox() and forward render, scroll, key and
 * tooltip calls.
 */
package com.ixtavel.workers.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A search box with a scrollable grid of the items below it: every item that passes the filter
 * and whose name holds the typed text. The screen adds the box; this draws and hit-tests the grid.
 */
@OnlyIn(Dist.CLIENT)
public class ItemSearchWidget {
    private static final int COLUMNS = 6;
    private static final int ROWS = 7;
    private static final int CELL = 18;

    private final Font font;
    private final Predicate<Item> filter;
    private final EditBox box;
    private final List<ItemStack> results = new ArrayList<>();
    /**
     * x, y is the top-left corner of the box; the grid begins one cell (18 pixels) below it.
     */
    private int x, y;
    /**
     * Counted in rows, not items: scroll 2 starts the window at result 12.
     */
    private int scroll;

    public ItemSearchWidget(Font font, int x, int y, Predicate<Item> filter) {
        this.font = font;
        this.filter = filter;
        this.box = new EditBox(font, x, y, COLUMNS * CELL, 16, Component.m_237119_());
        // The responder runs on every change to the text, so every keystroke rescans the whole
        // registry.
        this.box.m_94151_(text -> refresh());
        setPosition(x, y);
        // Fills the results once before any typing.
        refresh();
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        box.m_264152_(x, y);
    }

    public AbstractWidget getBox() {
        return box;
    }

    /** Rebuilds the results from the typed text and the filter. */
    public void refresh() {
        String query = box.m_94155_().toLowerCase(Locale.ROOT);
        results.clear();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item == Items.f_41852_ || !filter.test(item)) continue;
            ItemStack stack = new ItemStack(item);
            // Matches a case-insensitive substring of the display name. Locale.ROOT keeps the
            // lowercasing the same whatever the system language.
            if (stack.m_41786_().getString().toLowerCase(Locale.ROOT).contains(query)) results.add(stack);
        }
        // Clamped because a shorter result list can leave scroll past the new end.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int maxScroll() {
        // Rows of results minus the visible rows: 50 results give (50 + 5) / 6 = 9 rows, and 9 − 7
        // = 2.
        return Math.max(0, (results.size() + COLUMNS - 1) / COLUMNS - ROWS);
    }

    private int gridTop() {
        return y + CELL;
    }

    private boolean overGrid(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + COLUMNS * CELL && mouseY >= gridTop() && mouseY < gridTop() + ROWS * CELL;
    }

    @Nullable
    public ItemStack getItemAt(double mouseX, double mouseY) {
        if (!overGrid(mouseX, mouseY)) return null;
        // Row in view plus scroll, times the columns, plus the column. The mouse at (x + 40,
        // gridTop + 20) with scroll 1 gives row 1 + 1 = 2 and column 2, so index 2 × 6 + 2 = 14.
        int index = ((int) (mouseY - gridTop()) / CELL + scroll) * COLUMNS + (int) (mouseX - x) / CELL;
        return index < results.size() ? results.get(index) : null;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!overGrid(mouseX, mouseY)) return false;
        // Moves one row per wheel event whatever the size of delta; a positive delta scrolls
        // toward row 0.
        scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(delta)));
        return true;
    }

    /** Keys go to the box while it has the focus. */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Returns false while the box is unfocused, leaving the key to the screen.
        return box.isFocused() && box.m_7933_(keyCode, scanCode, modifiers);
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        g.m_280509_(x, gridTop(), x + COLUMNS * CELL, gridTop() + ROWS * CELL, 0xFF8B8B8B);
        // Cells fill left to right, then downward. The + 1 insets each item by one pixel within
        // its 18-pixel cell. The loop stops at the first index past the results.
        for (int i = 0; i < ROWS * COLUMNS; i++) {
            int index = scroll * COLUMNS + i;
            if (index >= results.size()) break;
            g.m_280480_(results.get(index), x + (i % COLUMNS) * CELL + 1, gridTop() + (i / COLUMNS) * CELL + 1);
        }
    }

    /** The hovered item's name and the hint below it. */
    public void renderTooltip(GuiGraphics g, int mouseX, int mouseY, Component hint) {
        ItemStack stack = getItemAt(mouseX, mouseY);
        if (stack != null) g.m_280666_(font, List.of(stack.m_41786_(), hint), mouseX, mouseY);
    }
}
