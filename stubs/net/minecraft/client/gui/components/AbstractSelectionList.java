// Stand-in for the host's net.minecraft.client.gui.components.AbstractSelectionList: a scrolling column of
// entries of one height between top and bottom; a click on a row selects it and goes to its entry.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.util.Mth;

public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> implements Renderable, GuiEventListener {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    protected int width, height, y0, y1, x0, x1;
    private double scrollAmount;
    private boolean renderBackground = true, renderTopAndBottom = true, renderSelection = true;
    @Nullable
    private E selected, focusedEntry;
    private boolean focused;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
        m_93437_(width, height, top, bottom);
    }

    /** updateSize(width, height, top, bottom) */
    public void m_93437_(int width, int height, int top, int bottom) {
        this.width = width;
        this.height = height;
        this.y0 = top;
        this.y1 = bottom;
        this.x0 = 0;
        this.x1 = width;
    }

    /** setLeftPos */
    public void m_93507_(int left) {
        this.x0 = left;
        this.x1 = left + width;
    }

    /** setRenderBackground */
    public void m_93488_(boolean render) {
        renderBackground = render;
    }

    /** setRenderTopAndBottom */
    public void m_93496_(boolean render) {
        renderTopAndBottom = render;
    }

    /** setRenderSelection */
    public void m_93471_(boolean render) {
        renderSelection = render;
    }

    /** children */
    public List<E> m_6702_() {
        // This list is read-only here, unlike the host's, whose children() returns its own list
        // that callers can change.
        return Collections.unmodifiableList(children);
    }

    /** clearEntries */
    protected void m_93516_() {
        children.clear();
        selected = null;
        focusedEntry = null;
    }

    /** addEntry: returns its index */
    protected int m_7085_(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    /** getSelected */
    @Nullable
    public E m_93511_() {
        return selected;
    }

    /** setSelected */
    public void m_6987_(@Nullable E entry) {
        selected = entry;
    }

    /** getFocused: the entry last clicked */
    @Nullable
    public E m_7222_() {
        return focusedEntry;
    }

    /** getRowLeft */
    public int m_5747_() {
        return x0 + width / 2 - m_5759_() / 2 + 2;
    }

    /** getRowWidth */
    public int m_5759_() {
        return 220;
    }

    /** getScrollbarPosition */
    protected int m_5756_() {
        return width / 2 + 124;
    }

    protected int getRowTop(int index) {
        return y0 + 4 - (int) scrollAmount + index * itemHeight;
    }

    /** getScrollAmount */
    public double m_93517_() {
        return scrollAmount;
    }

    /** setScrollAmount: kept between 0 and the length beyond the visible part */
    public void m_93410_(double amount) {
        // The upper limit is 4 px more than the host's, whose maximum is entry count times
        // itemHeight minus (y1 - y0 - 4): 10 rows of 20 in a 100 px list stop at 108 here and at
        // 104 there.
        scrollAmount = Mth.m_14008_(amount, 0.0D, Math.max(0, children.size() * itemHeight + 4 - (y1 - y0 - 4)));
    }

    @Nullable
    protected E getEntryAtPosition(double mouseX, double mouseY) {
        int left = m_5747_(), index = Mth.m_14107_(mouseY - y0 + scrollAmount - 4) / itemHeight;
        // The hit column starts at getRowLeft, 2 px right of the host's centred column, and the
        // scrollbar's x is not excluded as it is in the host.
        if (mouseX < left || mouseX >= left + m_5759_() || mouseY < y0 || mouseY >= y1 || mouseY - y0 + scrollAmount - 4 < 0) return null;
        return index < children.size() ? children.get(index) : null;
    }

    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        return mouseY >= y0 && mouseY < y1 && mouseX >= x0 && mouseX < x1;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry == null || !entry.m_6375_(mouseX, mouseY, button)) return false;
        focusedEntry = entry;
        m_6987_(entry);
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_93410_(scrollAmount - delta * itemHeight / 2.0D);
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    /** render: the rows inside the list's box, the selected one outlined */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // No scrollbar is drawn, unlike the host's list when it can scroll.
        if (renderBackground) graphics.m_280509_(x0, y0, x1, y1, 0xFF202020);
        E hovered = m_5953_(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        int left = m_5747_(), rowWidth = m_5759_();
        for (int i = 0; i < children.size(); i++) {
            int top = getRowTop(i);
            if (top + itemHeight - 4 < y0 || top > y1) continue;
            E entry = children.get(i);
            if (renderSelection && entry == selected) graphics.m_280637_(left - 2, top - 2, rowWidth, itemHeight, 0xFFFFFFFF);
            entry.m_6311_(graphics, i, top, left, rowWidth, itemHeight - 4, mouseX, mouseY, entry == hovered, partialTick);
        }
        if (renderTopAndBottom) graphics.m_280637_(x0, y0, x1 - x0, y1 - y0, 0xFF000000);
    }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        /** render */
        public abstract void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick);
    }
}
