// Stand-in for the host's net.minecraft.network.chat.Style: colour, italics and click and hover
// events of a text; immutable.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, false, null, null);

    public final ChatFormatting color;
    public final boolean italic;
    public final ClickEvent clickEvent;
    public final HoverEvent hoverEvent;

    Style(ChatFormatting color, boolean italic, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.italic = italic;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** applyFormat: a colour replaces the colour, ITALIC sets italics */
    public Style m_131140_(ChatFormatting f) {
        return f.isColor() ? new Style(f, italic, clickEvent, hoverEvent) : new Style(color, true, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent e) { return new Style(color, italic, e, hoverEvent); }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) { return new Style(color, italic, clickEvent, e); }
}
