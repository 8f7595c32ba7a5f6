/*
 * Shows one claim as a clickable box: a black panel with an outline that turns white on hover, the
 * claim name (with its faction's team name when a faction is set) on the top line, a grey status
 * line at the bottom, and a small square button in the right-hand corner. setClaim fills the text;
 * until it is called both lines are empty. Clicks go to the inner button first and reach the box's
 * own handler only when the button does not take them.
 */
package com.ixtavel.recruits.client.gui.widgets;

import com.ixtavel.recruits.world.RecruitsFaction;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * A claim shown in a box: its name, a status line and the owning faction, with a small button at
 * the right. A click on the button runs onButton, a click elsewhere on the box runs onClick.
 */
@OnlyIn(Dist.CLIENT)
public class SelectedClaimWidget extends ExtendedButton {
    private final Font font;
    private final ExtendedButton button;
    private String name = "";
    private String status = "";
    @Nullable
    private RecruitsFaction faction;

    public SelectedClaimWidget(Font font, int x, int y, int width, int height, Component buttonLabel,
                               Runnable onButton, Runnable onClick) {
        super(x, y, width, height, Component.m_237119_(), b -> onClick.run());
        this.font = font;
        int size = height - 6;
        // The inner button is a square of the box height minus 6, inset 3 pixels from the top and
        // right edges; a 200x24 box at (10,10) gets an 18x18 button at (189,13).
        this.button = new ExtendedButton(x + width - size - 3, y + 3, size, size, buttonLabel, b -> onButton.run());
    }

    public void setClaim(String name, String status, @Nullable RecruitsFaction faction) {
        this.name = name;
        this.status = status;
        this.faction = faction;
        // The box's own message becomes the claim name, replacing the empty label passed to the
        // superclass.
        this.m_93666_(Component.m_237113_(name));
    }

    public void setButtonTooltip(Component tooltip) {
        this.button.m_257544_(Tooltip.m_257550_(tooltip));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The short-circuit means that when the inner button takes the click, onClick does not
        // also run.
        return this.button.m_6375_(mouseX, mouseY, button) || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        g.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        g.m_280637_(x, y, f_93618_, f_93619_, isHovered ? 0xFFFFFFFF : 0xFFA0A0A0);
        // Text is cut to the box width minus its height and a 4-pixel margin, leaving room for the
        // square button; a 200x24 box allows 172 pixels of text.
        int textWidth = f_93618_ - f_93619_ - 4;
        String top = faction == null ? name : name + " (" + faction.getTeamDisplayName() + ")";
        g.m_280056_(font, font.m_92834_(top, textWidth), x + 4, y + 2, 0xFFFFFFFF, false);
        g.m_280056_(font, font.m_92834_(status, textWidth), x + 4, y + f_93619_ - 10, 0xFFAAAAAA, false);
        // Drawn last so it sits over the panel, with the same mouse position so its own hover
        // state shows.
        button.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
