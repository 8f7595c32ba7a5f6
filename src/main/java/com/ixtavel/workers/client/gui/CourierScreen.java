/*
 * Client screen for a courier's target scan. The button sends the courier's id and the player's
 * block position to the server, and onTargetsReceived stores the answer in three fields that
 * renderForeground reads on each frame. Before any answer arrives only the title is drawn. An
 * answer with loaded false shows a red notice instead of the list.
 */
package com.ixtavel.workers.client.gui;

import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.network.MessageRequestCourierTargets;
import com.ixtavel.workers.network.MessageToClientCourierTargets;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * A courier's waypoint scan: the button asks the server which areas the courier could serve at the
 * player's position, and the reply lists them with their type, place and slot count.
 */
@OnlyIn(Dist.CLIENT)
public class CourierScreen extends RecruitsScreenBase {
    private final CourierEntity courier;
    private final Player player;
    @Nullable
    private BlockPos waypoint;
    private boolean loaded;
    /**
     * Replaced whole by each answer, never merged with the previous one.
     */
    private List<MessageToClientCourierTargets.Target> targets = new ArrayList<>();

    public CourierScreen(CourierEntity courier, Player player) {
        super(Component.m_237115_("gui.workers.courier.title"), 240, 200);
        this.courier = courier;
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        m_142416_(new ExtendedButton(guiLeft + 8, guiTop + ySize - 28, xSize - 16, 20, Component.m_237115_("gui.workers.courier.scan"),
                b -> WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageRequestCourierTargets(courier.m_20148_(), player.m_20183_()))));
    }

    /**
     * Only stores the answer; nothing is redrawn here, and the next frame picks it up.
     */
    public void onTargetsReceived(BlockPos waypoint, boolean loaded, List<MessageToClientCourierTargets.Target> targets) {
        this.waypoint = waypoint;
        this.loaded = loaded;
        this.targets = targets;
    }

    @Override
    public void renderForeground(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft + 8;
        int y = guiTop + 6;
        g.m_280614_(f_96547_, f_96539_, x, y, 0xFFFFFF, false);
        if (waypoint == null) return;
        if (!loaded) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.workers.courier.notLoaded"), x, y + 14, 0xFF5555, false);
            return;
        }
        for (MessageToClientCourierTargets.Target t : targets) {
            g.m_280056_(f_96547_, t.type() + " " + t.name() + " " + t.pos().m_123341_() + ", " + t.pos().m_123342_() + ", " + t.pos().m_123343_()
                    + " (" + t.slots() + ")", x, y += 12, 0xFFFFFF, false);
        }
    }
}
