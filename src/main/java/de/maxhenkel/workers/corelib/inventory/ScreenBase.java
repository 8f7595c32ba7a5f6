/*
 * Draws a container screen's background as one texture: the subclass passes the texture's
 * location, and the background callback copies the texture's top-left region, as wide and tall as
 * the screen's panel, to the panel's position. Anything else on the screen is left to the base
 * class or a subclass.
 */
package de.maxhenkel.workers.corelib.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** A container screen whose panel is one texture. */
public abstract class ScreenBase<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    protected final ResourceLocation texture;

    public ScreenBase(ResourceLocation texture, T menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.texture = texture;
    }

    @Override
    protected void m_7286_(GuiGraphics guiGraphics, float partialTicks, int mouseX, int mouseY) {
        // Texture coordinates start at 0, 0, so the panel art must sit in the texture's top-left
        // corner at the panel's size.
        guiGraphics.m_280218_(texture, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);
    }
}
