/*
 * A multi-line text box that can be switched to read-only. While read-only it neither handles
 * typed characters nor key presses.
 */
package com.ixtavel.recruits.client.gui.component;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A text area that can be made read-only. */
@OnlyIn(Dist.CLIENT)
public class RecruitsMultiLineEditBox extends MultiLineEditBox {
    /**
     * The box starts out editable.
     */
    private boolean enableEditing = true;

    public RecruitsMultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(font, x, y, width, height, placeholder, message);
    }

    public void setEnableEditing(boolean enableEditing) {
        this.enableEditing = enableEditing;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // The short-circuit skips the base handler, so nothing is inserted. Returning false leaves
        // the event unconsumed.
        return enableEditing && super.charTyped(c, modifiers);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Every key press is blocked while read-only, not only edits. Cursor movement and other
        // shortcuts handled here stop working too.
        return enableEditing && super.m_7933_(keyCode, scanCode, modifiers);
    }
}
