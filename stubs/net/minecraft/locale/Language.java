// Stand-in for the host's net.minecraft.locale.Language: the loaded language; none is loaded, so text is
// drawn left to right as it is.
package net.minecraft.locale;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Language {
    private static final Language INSTANCE = new Language();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** getVisualOrder: the text in drawing order */
    public FormattedCharSequence getVisualOrder(Component text) {
        return text.m_7532_();
    }
}
