/*
 * The messenger's menu panel, with its name as the title. It has one button, which swaps this
 * screen for the companion list of that messenger and player.
 */
package com.ixtavel.recruits.client.gui;

import com.ixtavel.recruits.entities.MessengerEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** The messenger's screen: it leads to the list of the player's companions. */
@OnlyIn(Dist.CLIENT)
public class MessengerMainScreen extends RecruitsScreenBase {

    private static final Component BUTTON_COMPANIONS = Component.m_264568_("gui.recruits.messenger.button.companions", "Companions");

    private final MessengerEntity messenger;
    private final Player player;

    public MessengerMainScreen(MessengerEntity messenger, Player player) {
        // The panel is 195 by 160 and takes its title from the messenger's name.
        super(messenger.m_7755_(), 195, 160);
        this.messenger = messenger;
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The button is 60 + 75 + 60 = 195 wide in total, so it sits centred in the panel. The
        // click replaces this screen instead of stacking on it.
        m_142416_(new ExtendedButton(guiLeft + 60, guiTop + 70, 75, 20, BUTTON_COMPANIONS,
                button -> f_96541_.m_91152_(new CompanionListScreen(messenger, player))));
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The title sits 8 by 7 in from the panel's corner, drawn without a shadow.
        guiGraphics.m_280614_(f_96547_, m_96636_(), guiLeft + 8, guiTop + 7, 4210752, false);
    }
}
