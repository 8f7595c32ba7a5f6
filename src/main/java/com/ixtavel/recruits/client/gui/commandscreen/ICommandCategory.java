package com.ixtavel.recruits.client.gui.commandscreen;

import com.ixtavel.recruits.client.gui.CommandScreen;
import com.ixtavel.recruits.world.RecruitsGroup;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A category of the command screen. Each one brings its own buttons, and it
 * can react every client tick through {@link #tick}.
 */
public interface ICommandCategory {

    Component getToolTipName();

    ItemStack getIcon();

    /** Adds the buttons of this category to the command screen. */
    void createButtons(CommandScreen screen, int middleX, int bottomY, List<RecruitsGroup> groups, Player player);

    /** A category can make itself unavailable. */
    default boolean isAvailable(CommandScreen screen, Player player) {
        // Categories that do not override this are always available.
        return true;
    }

    /** Gets called when the category becomes the active one. */
    default void onOpen(CommandScreen screen, Player player) {
    }

    /** Gets called once per client tick while the screen is open. */
    default void tick(CommandScreen screen, Player player) {
    }

    /** Lets a category consume the mouse wheel, for example for its own lists. */
    default boolean mouseScrolled(CommandScreen screen, double mouseX, double mouseY, double delta) {
        // Returning false means the category did not consume the wheel.
        return false;
    }
}
