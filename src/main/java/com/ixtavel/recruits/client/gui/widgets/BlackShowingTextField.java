/*
 * Draws a fixed text label on a black rectangle that fills the widget, with white text 4 pixels in
 * from the left and near the vertical middle; it never takes a click.
 */
package com.ixtavel.recruits.client.gui.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A display-only label: its text on a black box; clicks pass through. */
@OnlyIn(Dist.CLIENT)
public class BlackShowingTextField extends AbstractWidget {
    public BlackShowingTextField(int x, int y, int width, int height, Component text) {
        super(x, y, width, height, text);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000);
        // (height - 8) / 2 centres text about 8 pixels tall: in a 20-pixel box the text starts 6
        // pixels down.
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, 0xFFFFFF, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Returning false leaves the click free for whatever else lies under it.
        return false;
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
