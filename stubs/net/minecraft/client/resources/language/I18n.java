// Stand-in for the host's net.minecraft.client.resources.language.I18n: no language file is loaded, so a key
// reads as its translatable text does and no key counts as known.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public class I18n {
    /** get(key, args) */
    public static String m_118938_(String key, Object... args) {
        return Component.m_237110_(key, args).getString();
    }

    /** exists */
    public static boolean m_118936_(String key) {
        return false;
    }
}
