/*
 * The noble's menu panel. It opens a quest board with one button, but closes at once when the
 * client has no noble info yet.
 */
package com.ixtavel.recruits.client.gui;

import com.ixtavel.recruits.client.ClientManager;

import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** The noble's screen: it leads to the noble's quest board. */
@OnlyIn(Dist.CLIENT)
public class NobleScreen extends RecruitsScreenBase {

    private static final Component TITLE = Component.m_237115_("gui.recruits.noble.title");
    private static final Component BUTTON_QUESTS = Component.m_237115_("gui.recruits.noble.button.quests");

    public NobleScreen() {
        super(TITLE, 256, 200);
    }

    @Override
    protected void m_7856_() {
        // The base init runs first so that guiLeft and guiTop are set before the button is placed.
        super.m_7856_();
        // Without the noble's info there is nothing to show.
        if (ClientManager.nobleInfo == null) {
            // Returning right after closing means the quest button is never added on this pass.
            this.m_7379_();
            return;
        }
        m_142416_(new ExtendedButton(guiLeft + 90, guiTop + 90, 75, 20, BUTTON_QUESTS,
                button -> f_96541_.m_91152_(new NobleQuestScreen())));
    }
}
