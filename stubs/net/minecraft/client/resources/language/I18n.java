// Stand-in for the host's net.minecraft.client.resources.language.I18n: a key reads as its translatable
// text does, through the loaded language.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

public class I18n {
    /** get(key, args) */
    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** exists */
    public static boolean m_118936_(String key) {
        return Language.getInstance().has(key);
    }
}
