/*
 * The orders panel for a leader, titled with the leader's name. Only a commander gets widgets.
 * These are one row that opens the defend and siege claim screens and the status screen, one row
 * that sends the three siege decisions to the server, and a risk button that cycles locally and
 * reports each change. The risk value shown is read from the commander on every init.
 */
package com.ixtavel.recruits.client.gui;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.gui.commander.CommanderClaimScreen;
import com.ixtavel.recruits.client.gui.commander.CommanderStatusScreen;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.network.MessageCommanderSetMission;
import com.ixtavel.recruits.network.MessageCommanderSiege;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/** A leader's orders screen; a commander's leads to his claim missions and his status. */
@OnlyIn(Dist.CLIENT)
public class PatrolLeaderScreen extends RecruitsScreenBase {

    private static final Component BUTTON_DEFEND = Component.m_264568_("gui.recruits.commander.button.defend", "Defend");
    private static final Component BUTTON_SIEGE = Component.m_264568_("gui.recruits.commander.button.siege", "Siege");
    private static final Component BUTTON_STATUS = Component.m_264568_("gui.recruits.commander.button.status", "Status");

    /**
     * The order of this array fixes which siege action each button sends, since the action is the
     * ATTACK code plus the index.
     */
    private static final Component[] SIEGE_ORDERS = {
            Component.m_264568_("gui.recruits.commander.button.siege_attack", "Attack"),
            Component.m_264568_("gui.recruits.commander.button.siege_reevaluate", "Re-evaluate"),
            Component.m_264568_("gui.recruits.commander.button.siege_cancel", "Call off")};

    protected final AbstractLeaderEntity leader;
    protected final Player player;
    /**
     * The risk the button currently shows. It is set from the commander whenever the widgets are
     * built and moved forward by each click.
     */
    private CommanderRisk risk;

    public PatrolLeaderScreen(AbstractLeaderEntity leader, Player player) {
        super(leader.m_7755_(), 195, 160);
        this.leader = leader;
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Other kinds of leader get no buttons and show only their title.
        if (leader instanceof CommanderEntity commander) {
            // The three buttons are 58 wide and start at x offsets 8, 68 and 128, which leaves a 2
            // pixel gap between them. Each one passes this screen along with the player and the
            // commander.
            m_142416_(new ExtendedButton(guiLeft + 8, guiTop + 30, 58, 20, BUTTON_DEFEND,
                    button -> f_96541_.m_91152_(new CommanderClaimScreen(this, player, commander, CommanderClaimScreen.Mode.DEFEND))));
            m_142416_(new ExtendedButton(guiLeft + 68, guiTop + 30, 58, 20, BUTTON_SIEGE,
                    button -> f_96541_.m_91152_(new CommanderClaimScreen(this, player, commander, CommanderClaimScreen.Mode.SIEGE))));
            m_142416_(new ExtendedButton(guiLeft + 128, guiTop + 30, 58, 20, BUTTON_STATUS,
                    button -> f_96541_.m_91152_(new CommanderStatusScreen(this, commander))));
            // the siege decisions the commander asks for in chat: confirm the attack, re-evaluate, call off
            for (int i = 0; i < SIEGE_ORDERS.length; i++) {
                // For i of 0, 1 and 2 this gives the codes ATTACK, ATTACK + 1 and ATTACK + 2, cast
                // down to a byte for the message.
                byte action = (byte) (MessageCommanderSiege.ATTACK + i);
                // Each pass of the loop has its own action local, so every button keeps its own
                // code. The buttons sit at x offsets 8, 68 and 128 on the row 54 down.
                m_142416_(new ExtendedButton(guiLeft + 8 + 60 * i, guiTop + 54, 58, 20, SIEGE_ORDERS[i],
                        button -> Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSiege(commander.m_20148_(), action))));
            }
            // The commander's stored index is turned into an enum value here. The button label and
            // tooltip are both taken from that value.
            risk = CommanderRisk.fromIndex(commander.getRisk());
            Button riskButton = new ExtendedButton(guiLeft + 8, guiTop + 78, 118, 20, CommanderClaimScreen.riskLabel(risk), button -> {
                // The next value, wrapping past the last. With three values, ordinal 2 gives (2 +
                // 1) % 3 = 0.
                risk = CommanderRisk.values()[(risk.ordinal() + 1) % CommanderRisk.values().length];
                button.m_93666_(CommanderClaimScreen.riskLabel(risk));
                button.m_257544_(Tooltip.m_257550_(CommanderClaimScreen.riskTooltip(risk)));
                // The label and tooltip change before the server hears of the change. The message
                // carries the RISK field, a null in its third slot and the new ordinal.
                Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), MessageCommanderSetMission.RISK, null, risk.ordinal()));
            });
            // The click handler only sets the tooltip after a click, so the first tooltip is set
            // here.
            riskButton.m_257544_(Tooltip.m_257550_(CommanderClaimScreen.riskTooltip(risk)));
            m_142416_(riskButton);
        }
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        guiGraphics.m_280614_(f_96547_, m_96636_(), guiLeft + 8, guiTop + 7, 4210752, false);
    }
}
