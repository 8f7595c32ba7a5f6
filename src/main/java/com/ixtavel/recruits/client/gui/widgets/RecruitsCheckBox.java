/*
 * Flips a boolean on each press and hands the new value to onChange. It draws a gray outlined
 * square sized from the widget height, with a white fill when ticked and the label to its right.
 * The starting state comes from the constructor and does not call onChange.
 */
package com.ixtavel.recruits.client.gui.widgets;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A box with a label that a click ticks or clears; each change is handed to onChange. */
@OnlyIn(Dist.CLIENT)
public class RecruitsCheckBox extends AbstractButton {
    private final Consumer<Boolean> onChange;
    private boolean checked;

    public RecruitsCheckBox(int x, int y, int width, int height, Component label, boolean checked, Consumer<Boolean> onChange) {
        super(x, y, width, height, label);
        this.checked = checked;
        this.onChange = onChange;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public void m_5691_() {
        checked = !checked;
        // onChange gets the value after the flip, so a box that starts unticked passes true on its
        // first press.
        onChange.accept(checked);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The side is height - 4: a 20-pixel widget gives a 16-pixel square 2 pixels down, with
        // the fill inset 3 pixels on every side.
        int size = f_93619_ - 4;
        graphics.m_280637_(m_252754_(), m_252907_() + 2, size, size, 0xFFA0A0A0);
        if (checked) graphics.m_280509_(m_252754_() + 3, m_252907_() + 5, m_252754_() + size - 3, m_252907_() + size - 1, 0xFFFFFFFF);
        // The label starts 4 pixels past the square and is centred vertically, as in
        // BlackShowingTextField.
        graphics.m_280614_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + size + 4, m_252907_() + (f_93619_ - 8) / 2, 0xFFFFFF, false);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        m_168802_(output);
    }
}
