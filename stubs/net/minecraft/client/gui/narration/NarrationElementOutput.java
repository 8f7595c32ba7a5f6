// Stand-in for the host's net.minecraft.client.gui.narration.NarrationElementOutput: takes what a widget
// would have read out.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component text);
}
