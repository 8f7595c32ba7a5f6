/*
 * Adapts ObjectSelectionList for the list screens: the constructor supplies Minecraft.m_91087_()
 * itself, and isEmpty reports whether m_6702_ holds no entries, which SelectClaimScreen uses to
 * show its empty-list message.
 */
package com.ixtavel.recruits.client.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The selection list of a list screen. */
@OnlyIn(Dist.CLIENT)
public abstract class ListScreenListBase<E extends ObjectSelectionList.Entry<E>> extends ObjectSelectionList<E> {
    public ListScreenListBase(int width, int height, int top, int bottom, int itemHeight) {
        super(Minecraft.m_91087_(), width, height, top, bottom, itemHeight);
    }

    public boolean isEmpty() {
        return m_6702_().isEmpty();
    }
}
