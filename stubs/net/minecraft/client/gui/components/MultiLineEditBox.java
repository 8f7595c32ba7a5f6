// Stand-in for the host's net.minecraft.client.gui.components.MultiLineEditBox: a text area. While focused it
// takes typed characters, Enter (a new line) and Backspace; the text is word-wrapped and scrolls by lines.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";
    private double scrollAmount;

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public String getValue() {
        return value;
    }

    /** setValue */
    public void m_240159_(String text) {
        // This only stores the text, while the real MultiLineEditBox passes it to its text field,
        // which cuts it to the character limit and reports the change to its value listener.
        value = text;
    }

    /** tick: a text area has nothing to advance without a blinking cursor */
    public void m_239213_() {
    }

    /** setScrollAmount: in pixels, kept within the text */
    public void m_240206_(double amount) {
        int lines = font.wrap(value, f_93618_ - 8).size();
        scrollAmount = Math.max(0, Math.min(amount, lines * font.f_92710_ - (f_93619_ - 8)));
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !m_142518_() || c < ' ') return false;
        // Characters are appended at the end of the text, while the real class inserts them at its
        // cursor.
        value += c;
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !m_142518_()) return false;
        // Enter adds a new line and Backspace removes the last character, both at the end of the
        // text, while the real class edits at its cursor.
        if (keyCode == 257 || keyCode == 335) value += "\n";
        else if (keyCode == 259 && !value.isEmpty()) value = value.substring(0, value.length() - 1);
        else return keyCode == 259;
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        m_240206_(scrollAmount - delta * font.f_92710_);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_() + 4, top = m_252907_() + 4, bottom = m_252907_() + f_93619_ - 4;
        if (value.isEmpty() && !isFocused()) {
            graphics.m_280614_(font, placeholder, x, top, 0xFF808080, false);
            return;
        }
        List<String> lines = font.wrap(value, f_93618_ - 8);
        for (int i = 0; i < lines.size(); i++) {
            int y = top + i * font.f_92710_ - (int) scrollAmount;
            if (y >= top && y + font.f_92710_ <= bottom) graphics.m_280056_(font, lines.get(i), x, y, 0xFFE0E0E0, false);
        }
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
        output.m_169146_(NarratedElementType.TITLE, Component.m_237113_(value));
    }
}
