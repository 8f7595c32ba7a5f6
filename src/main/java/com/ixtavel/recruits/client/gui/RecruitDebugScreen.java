/*
 * Shows a list of debug text lines under a title. The panel is sized to the number of lines.
 */
package com.ixtavel.recruits.client.gui;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A recruit's debug data, one text line each, as the server sent it. */
@OnlyIn(Dist.CLIENT)
public class RecruitDebugScreen extends RecruitsScreenBase {

    private final List<String> lines;

    public RecruitDebugScreen(List<String> lines) {
        // The height grows by 10 pixels a line on top of 20. For example, 5 lines give a panel 70
        // high.
        super(Component.m_237113_("Recruit debug"), 220, 20 + lines.size() * 10);
        this.lines = lines;
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        guiGraphics.m_280614_(f_96547_, m_96636_(), guiLeft + 8, guiTop + 6, 4210752, false);
        for (int i = 0; i < lines.size(); i++) {
            // Line i is drawn 18 + 10 * i below the top, so the last of 5 lines lands at 58 and
            // fits inside 70.
            guiGraphics.m_280056_(f_96547_, lines.get(i), guiLeft + 8, guiTop + 18 + i * 10, 4210752, false);
        }
    }
}
