// Stand-in for the host's net.minecraft.ChatFormatting: text colours and formats.
package net.minecraft;

public enum ChatFormatting {
    AQUA, DARK_GRAY, DARK_RED, GOLD, GRAY, GREEN, RED, WHITE, YELLOW, ITALIC;

    public boolean isColor() { return this != ITALIC; }
}
