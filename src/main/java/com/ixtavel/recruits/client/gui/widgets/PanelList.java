/*
 * Keeps its own rows and scroll offset instead of a selection list. setEntries copies the given
 * rows and clamps the scroll again. Drawing places row i at y + i * entryHeight - scroll and skips
 * any row not wholly inside the box. Clicks go first to the children of the row under the mouse,
 * then to the row itself, and every click inside the box is taken. A scrollbar appears, narrowing
 * rows by SCROLLBAR pixels, only when the rows are taller than the box. Colours passed through
 * withAlpha fade with setAlpha.
 */
package com.ixtavel.recruits.client.gui.widgets;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A scrolling list of rows of one height inside a box. Each row draws itself and owns child
 * widgets (placed while it draws) that get the clicks on it.
 */
@OnlyIn(Dist.CLIENT)
public class PanelList<E extends PanelList.Entry<E>> extends AbstractWidget {
    public static final int TEXT_COLOR = 0xFFFFFFFF;
    public static final int TEXT_GRAY = 0xFFAAAAAA;
    public static final int TEXT_RED = 0xFFFF5555;
    public static final int TEXT_GREEN = 0xFF55FF55;
    private static final int SCROLLBAR = 6;

    private final int entryHeight;
    /**
     * setEntries replaces the contents of this list, so later changes to the caller's list have no
     * effect here.
     */
    private final List<E> entries = new ArrayList<>();
    /**
     * The number of pixels scrolled from the top, kept between 0 and maxScroll by m_93410_.
     */
    private double scroll;
    private int alpha = 255;
    private int backgroundColor = 0xA0000000;

    public PanelList(int x, int y, int width, int height, int entryHeight) {
        super(x, y, width, height, Component.m_237119_());
        this.entryHeight = entryHeight;
    }

    public void setEntries(List<E> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
        // Clamps the old offset to the new content: cutting 20 rows to 2 pulls a large scroll back
        // to the new maximum.
        m_93410_(scroll);
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /** The color with its alpha scaled by the list's alpha. */
    public int withAlpha(int color) {
        // For example, list alpha 128 with colour 0xA0000000 gives 160 * 128 / 255 = 80, so
        // 0x50000000; the >>> keeps the top byte unsigned.
        return ((color >>> 24) * alpha / 255) << 24 | (color & 0xFFFFFF);
    }

    public double m_93517_() {
        return scroll;
    }

    public void m_93410_(double amount) {
        scroll = Math.max(0, Math.min(amount, maxScroll()));
    }

    private int maxScroll() {
        // The content height beyond the box: 10 rows of 20 in a 150-pixel box give 50, and never
        // less than 0.
        return Math.max(0, entries.size() * entryHeight - f_93619_);
    }

    private int rowWidth() {
        return maxScroll() > 0 ? f_93618_ - SCROLLBAR : f_93618_;
    }

    @Nullable
    private E entryAt(double mouseX, double mouseY) {
        // Points outside the box or on the scrollbar column belong to no row.
        if (!m_5953_(mouseX, mouseY) || mouseX >= m_252754_() + rowWidth()) return null;
        // With scroll 30 and rows of 20, a point 5 pixels below the top falls in row (5 + 30) / 20
        // = 1.
        int index = (int) ((mouseY - m_252907_() + scroll) / entryHeight);
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, withAlpha(backgroundColor));
        E hovered = entryAt(mouseX, mouseY);
        for (int i = 0; i < entries.size(); i++) {
            int top = y + i * entryHeight - (int) scroll;
            // Rows cut by either edge are not drawn, and neither are their children, so a partly
            // scrolled view leaves gaps at the edges.
            if (top < y || top + entryHeight > y + f_93619_) continue;
            E entry = entries.get(i);
            entry.renderContent(g, i, top, x, rowWidth(), entryHeight, mouseX, mouseY, entry == hovered, partialTick);
            for (AbstractWidget child : entry.children) child.m_88315_(g, mouseX, mouseY, partialTick);
        }
        int max = maxScroll();
        if (max > 0) {
            // The bar length is height * height / (height + max), at least 10: a 150-pixel box
            // with max 50 gives 22500 / 200 = 112.
            int barHeight = Math.max(10, f_93619_ * f_93619_ / (f_93619_ + max));
            // The bar top moves in proportion to scroll, from the box top at 0 to height -
            // barHeight at max.
            int barTop = y + (int) (scroll * (f_93619_ - barHeight) / max);
            g.m_280509_(x + f_93618_ - SCROLLBAR, barTop, x + f_93618_, barTop + barHeight, withAlpha(0xFF808080));
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        E entry = entryAt(mouseX, mouseY);
        if (entry != null) {
            // A child that takes the click stops it there; the row's own handler runs only
            // otherwise, and its result is ignored.
            for (AbstractWidget child : entry.children) if (child.m_6375_(mouseX, mouseY, button)) return true;
            entry.m_6375_(mouseX, mouseY, button);
        }
        // Even a click on empty space below the last row is taken.
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // When there is nothing to scroll, the wheel is left for other widgets.
        if (maxScroll() == 0) return false;
        // Each unit of delta moves half a row; a positive delta scrolls toward the top.
        m_93410_(scroll - delta * entryHeight / 2.0D);
        return true;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /**
         * The list only draws these children and passes them clicks, so the row's renderContent
         * has to set their positions.
         */
        protected final List<AbstractWidget> children = new ArrayList<>();

        protected abstract PanelList<E> getList();

        protected abstract void renderContent(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                              int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
