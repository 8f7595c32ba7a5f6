/*
 * The base for this mod's panel screens. init centres a panel of the given size, and each frame
 * draws the background, then the inherited widgets, then a foreground that subclasses override.
 */
package com.ixtavel.recruits.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A screen with a centred panel of xSize by ySize: renders the background, then the widgets, then
 * the foreground.
 */
@OnlyIn(Dist.CLIENT)
public abstract class RecruitsScreenBase extends Screen {
    protected int guiLeft;
    protected int guiTop;
    protected int xSize;
    protected int ySize;

    public RecruitsScreenBase(Component title, int xSize, int ySize) {
        super(title);
        this.xSize = xSize;
        this.ySize = ySize;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Integer centring. A screen 427 wide with xSize 195 gives (427 - 195) / 2 = 116. The
        // result goes negative when the screen is narrower than the panel.
        this.guiLeft = (this.f_96543_ - this.xSize) / 2;
        this.guiTop = (this.f_96544_ - this.ySize) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The order sets the layers. The background goes beneath the widgets, and the foreground
        // text is drawn over them.
        renderBackground(guiGraphics, mouseX, mouseY, partialTicks);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);
        renderForeground(guiGraphics, mouseX, mouseY, partialTicks);
    }

    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // By default this uses the inherited background drawing. Subclasses can override it to
        // draw their own panel.
        m_280273_(guiGraphics);
    }

    /**
     * Empty by default, so a subclass that does not override it shows no text.
     */
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
    }
}
