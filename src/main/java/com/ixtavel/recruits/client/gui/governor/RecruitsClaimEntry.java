/*
 * Draws one claim row for a ClaimsList. Each frame it asks the owning IClaimSelection for the
 * claim's status, status text and governor name, so the row follows the screen's current data
 * without being rebuilt. A left click returns true and any other button returns false.
 */
package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.world.RecruitsClaim;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A row of a {@link ClaimsList}: the claim's name, its governor and its status for the screen. */
@OnlyIn(Dist.CLIENT)
public class RecruitsClaimEntry extends ObjectSelectionList.Entry<RecruitsClaimEntry> {
    private final IClaimSelection screen;
    private final RecruitsClaim claim;

    public RecruitsClaimEntry(IClaimSelection screen, RecruitsClaim claim) {
        this.screen = screen;
        this.claim = claim;
    }

    public RecruitsClaim getClaim() {
        return claim;
    }

    @Override
    public void m_6311_(GuiGraphics g, int index, int top, int left, int width, int height, int mouseX, int mouseY,
                        boolean hovered, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        IClaimSelection.ClaimStatus status = screen.getStatus(claim);
        if (hovered) g.m_280509_(left - 2, top - 2, left + width - 2, top + height + 2, 0x40FFFFFF);
        String governor = screen.getGovernorName(claim);
        // With a governor the line reads "name - governor"; an empty governor name shows the claim
        // name alone.
        String name = governor.isEmpty() ? claim.getName() : claim.getName() + " - " + governor;
        // Both lines are cut to width - 8 pixels so they fit inside the row after the 4-pixel left
        // margin.
        g.m_280056_(font, font.m_92834_(name, width - 8), left + 4, top + 2, 0xFFFFFF, false);
        // The status colour is green for FREE, red for TAKEN and gray for CURRENT.
        g.m_280056_(font, font.m_92834_(screen.getStatusText(claim, status).getString(), width - 8), left + 4, top + 14,
                status == IClaimSelection.ClaimStatus.FREE ? 0x55FF55 : status == IClaimSelection.ClaimStatus.TAKEN ? 0xFF5555 : 0xAAAAAA, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    @Override
    public Component m_142172_() {
        return Component.m_237113_(claim.getName());
    }
}
