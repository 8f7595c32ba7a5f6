// Stand-in for the host's net.minecraft.util.FormattedCharSequence: a styled text ready to draw, fed code
// point by code point.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** accept: feeds every code point to the sink until it returns false; true when all were fed */
    boolean m_13731_(FormattedCharSink sink);

    /** forward(text, style): the text's code points in order, all with one style */
    static FormattedCharSequence m_13714_(String text, Style style) {
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** The plain text, without styles. */
    static String text(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.m_13731_((index, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }
}
