// Stand-in for the host's net.minecraft.util.FormattedCharSink: takes the code points of a text one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSink {
    /** Takes one code point at its index with its style; false stops the feed. */
    boolean accept(int index, Style style, int codePoint);
}
