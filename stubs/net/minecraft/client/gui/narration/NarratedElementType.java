// Stand-in for the host's net.minecraft.client.gui.narration.NarratedElementType: what part of a widget
// a narrated text is.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE
}
