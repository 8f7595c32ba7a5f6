// Stand-in for the host's net.minecraft.client.gui.components.AbstractButton: a widget that is pressed by a
// click or by Enter/Space while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractButton extends AbstractWidget {
    /** the buttons texture */
    public static final ResourceLocation f_93617_ = new ResourceLocation("minecraft", "textures/gui/widgets.png");

    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /** onPress */
    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Unlike the host's button, a key press here also needs focus and plays no click sound.
        if (!m_142518_() || !f_93624_ || !isFocused() || (keyCode != 257 && keyCode != 32 && keyCode != 335)) return false;
        m_5691_();
        return true;
    }

    /** The face and the centred message. */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Focus alone does not pick the highlighted face here, unlike the host.
        graphics.m_280027_(f_93617_, m_252754_(), m_252907_(), f_93618_, f_93619_, 20, 4, 200, 20, 0, 46 + (m_142518_() ? isHovered ? 2 : 1 : 0) * 20);
        graphics.m_280653_(Minecraft.m_91087_().f_91062_, m_6035_(), m_252754_() + f_93618_ / 2, m_252907_() + (f_93619_ - 8) / 2, m_142518_() ? 0xFFFFFF : 0xA0A0A0);
    }
}
