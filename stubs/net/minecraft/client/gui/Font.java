// Stand-in for the host's net.minecraft.client.gui.Font: every character is 6 px wide and a line is 9 px
// high; texts are cut and word-wrapped by that measure.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public static final int CHAR_WIDTH = 6;

    /** lineHeight */
    public final int f_92710_ = 9;
    /** read by callers as the line height too */
    public final int f_92712_ = 9;
    /** read by callers as the line height too */
    public final int f_92714_ = 9;
    public final int lineHeight = f_92710_;

    /** width(String) */
    public int m_92895_(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** width(Component) */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text that fits the width */
    public String m_92834_(String text, int width) {
        int n = Math.max(0, width / CHAR_WIDTH), count = text.codePointCount(0, text.length());
        return count <= n ? text : text.substring(0, text.offsetByCodePoints(0, n));
    }

    /** substrByWidth: the longest start of the text that fits the width */
    public Component substrByWidth(Component text, int width) {
        return Component.m_237113_(m_92834_(text.getString(), width));
    }

    /** split: the text word-wrapped to the width, one entry per line */
    public List<FormattedCharSequence> m_92923_(Component text, int width) {
        Style[] style = {Style.EMPTY};
        text.m_7532_().m_13731_((i, s, cp) -> {
            style[0] = s;
            return false;
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), width)) lines.add(FormattedCharSequence.m_13714_(line, style[0]));
        return lines;
    }

    public List<FormattedCharSequence> split(Component text, int width) { return m_92923_(text, width); }

    /** Word wrap of plain text; a word longer than a line is cut. */
    public List<String> wrap(String text, int width) {
        int max = Math.max(1, width / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                while (word.length() > max) {
                    if (line.length() > 0) { lines.add(line.toString()); line.setLength(0); }
                    lines.add(word.substring(0, max));
                    word = word.substring(max);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > max) { lines.add(line.toString()); line.setLength(0); }
                else if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
