/*
 * Draws the current choice in a black box and, while the list is open, up to MAX_ROWS option rows
 * below it. Each row is as tall as the widget, and the first one shown is index scroll. Hit
 * testing counts both the box and the open rows, so clicks and wheel turns on the list reach this
 * widget beyond its own height. A click on the box opens or closes the list, and a click on a row
 * selects that option, closes the list and then calls onSelect. Hover highlighting needs the owner
 * to call onMouseMove, as this class never calls it.
 */
package com.ixtavel.recruits.client.gui.widgets;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A field showing the selected option; a click opens the option list below it, which scrolls when
 * it holds more than MAX_ROWS. Picking an option selects it, calls onSelect and closes the list.
 */
@OnlyIn(Dist.CLIENT)
public class ScrollDropDownMenu<T> extends AbstractWidget {
    private static final int MAX_ROWS = 8;

    private final List<T> options;
    private final Function<T, String> label;
    private final Consumer<T> onSelect;
    @Nullable
    private T selected;
    private boolean open;
    private int scroll;
    /**
     * The option index under the mouse, or -1; only onMouseMove sets it.
     */
    private int hovered = -1;

    public ScrollDropDownMenu(@Nullable T selected, int x, int y, int width, int height, List<T> options,
                              Function<T, String> label, Consumer<T> onSelect) {
        super(x, y, width, height, Component.m_237119_());
        this.selected = selected;
        this.options = options;
        this.label = label;
        this.onSelect = onSelect;
    }

    private int rows() {
        // The number of visible rows: 3 options give 3, 20 options give 8.
        return Math.min(MAX_ROWS, options.size());
    }

    private boolean onBox(double mouseX, double mouseY) {
        return mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_ && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
    }

    /** The option row under the mouse in the open list, or -1. */
    private int rowAt(double mouseX, double mouseY) {
        if (!open || mouseX < m_252754_() || mouseX >= m_252754_() + f_93618_) return -1;
        // Rows start one widget height below the top, and floor keeps points above them negative.
        // With height 16, a point 40 pixels down gives floor(24 / 16) = 1, so option 1 + scroll.
        int row = (int) Math.floor((mouseY - m_252907_() - f_93619_) / f_93619_);
        return row >= 0 && row < rows() ? row + scroll : -1;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // Both f_93623_ and f_93624_ must be true, and the open rows count as part of the widget.
        return f_93623_ && f_93624_ && (onBox(mouseX, mouseY) || rowAt(mouseX, mouseY) >= 0);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; other buttons fall through to other widgets.
        if (button != 0 || !m_5953_(mouseX, mouseY)) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        onMouseClick(mouseX, mouseY);
    }

    public void onMouseClick(double mouseX, double mouseY) {
        if (onBox(mouseX, mouseY)) {
            open = !open;
            return;
        }
        int row = rowAt(mouseX, mouseY);
        if (row < 0) return;
        // The row from rowAt already includes scroll, so it indexes options directly.
        selected = options.get(row);
        open = false;
        onSelect.accept(selected);
    }

    public void onMouseMove(double mouseX, double mouseY) {
        hovered = rowAt(mouseX, mouseY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (rowAt(mouseX, mouseY) < 0) return false;
        // Each wheel event moves exactly one row whatever the size of delta, up for positive
        // delta, and stays within 0 to size - rows: with 12 options scroll stays from 0 to 4.
        scroll = Math.max(0, Math.min(options.size() - rows(), scroll - (int) Math.signum(delta)));
        return true;
    }

    @Override
    public void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        int x = m_252754_(), y = m_252907_(), textY = (f_93619_ - 8) / 2;
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        g.m_280637_(x, y, f_93618_, f_93619_, 0xFFA0A0A0);
        g.m_280056_(font, selected == null ? "" : label.apply(selected), x + 4, y + textY, 0xFFFFFFFF, false);
        g.m_280056_(font, open ? "\u25B2" : "\u25BC", x + f_93618_ - 10, y + textY, 0xFFFFFFFF, false);
        // While closed, only the box is drawn.
        if (!open) return;
        for (int i = 0; i < rows(); i++) {
            int index = i + scroll, top = y + f_93619_ * (i + 1);
            T option = options.get(index);
            g.m_280509_(x, top, x + f_93618_, top + f_93619_, index == hovered ? 0xFF505050 : 0xFF202020);
            // The selected option, found with equals, is drawn in yellow, and the hovered row gets
            // a lighter background.
            g.m_280056_(font, label.apply(option), x + 4, top + textY, option.equals(selected) ? 0xFFFFFF55 : 0xFFFFFFFF, false);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        // Narration gives the selected option's label, or an empty text when nothing is selected.
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(selected == null ? "" : label.apply(selected)));
    }
}
