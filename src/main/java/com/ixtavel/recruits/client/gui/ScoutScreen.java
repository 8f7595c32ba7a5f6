/*
 * The scout's orders panel. For now it only draws the scout's name as the title.
 */
package com.ixtavel.recruits.client.gui;

import com.ixtavel.recruits.entities.ScoutEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The scout's orders screen. */
@OnlyIn(Dist.CLIENT)
public class ScoutScreen extends RecruitsScreenBase {

    protected final ScoutEntity recruit;
    protected final Player player;

    public ScoutScreen(ScoutEntity recruit, Player player) {
        super(recruit.m_7755_(), 195, 160);
        this.recruit = recruit;
        this.player = player;
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The title sits 8 by 7 in from the panel's corner.
        guiGraphics.m_280614_(f_96547_, m_96636_(), guiLeft + 8, guiTop + 7, 4210752, false);
    }
}
