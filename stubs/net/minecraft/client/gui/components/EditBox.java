// Stand-in for the host's net.minecraft.client.gui.components.EditBox: a one-line text box. While focused it
// takes typed characters (up to its max length) and Backspace; each change goes to the responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int textColor = 0xE0E0E0;
    @Nullable
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** getValue */
    public String m_94155_() {
        return value;
    }

    /** setValue */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /** setMaxLength */
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) m_94144_(value);
    }

    /** setTextColor */
    public void m_94202_(int color) {
        textColor = color;
    }

    /** setResponder */
    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    /** tick: a text box has nothing to advance without a blinking cursor */
    public void m_94120_() {
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !m_142518_() || c < ' ' || value.length() >= maxLength) return false;
        // Typed characters always go onto the end of the text here, while the real EditBox inserts
        // them at its cursor and replaces any selection.
        m_94144_(value + c);
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !m_142518_() || keyCode != 259) return false;
        // Backspace always drops the last character here, while the real EditBox deletes the
        // character before its cursor or the selected text.
        if (!value.isEmpty()) m_94144_(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFF000000);
        graphics.m_280056_(font, font.m_92834_(value, f_93618_ - 8), m_252754_() + 4, m_252907_() + (f_93619_ - 8) / 2, textColor, true);
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(value));
    }
}
