// Stand-in for the host's net.minecraft.client.gui.components.Tooltip: the text a widget shows on hover.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    /** create */
    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    public static Tooltip create(Component message) { return m_257550_(message); }

    public Component getMessage() {
        return message;
    }
}
