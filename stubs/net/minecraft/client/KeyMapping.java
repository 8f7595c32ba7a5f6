// Stand-in for the host's net.minecraft.client.KeyMapping: a named key; every mapping made is known by its key,
// and a press of that key counts as a click until consumeClick takes it.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** The host's side: the key was pressed; each mapping on it gets a click. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) if (mapping.keyCode == keyCode) mapping.clickCount++;
    }

    /** consumeClick: takes one click, if there is one */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
