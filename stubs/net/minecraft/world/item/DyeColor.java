// Stand-in for the host's net.minecraft.world.item.DyeColor: the sixteen dye colours by name.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    /** getName(), e.g. light_blue */
    public String m_41065_() {
        return name().toLowerCase(Locale.ROOT);
    }
}
