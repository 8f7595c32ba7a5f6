/*
 * Client screen that reads its lines from the WorkshopArea entity on every frame, so it shows
 * whatever values that entity holds on the client at the time. Its one button sends the area's id
 * to ask the server for orders; this screen does not handle the reply.
 */
package com.ixtavel.workers.client.gui;

import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.network.MessageRequestWorkshopOrders;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * A workshop area's overview: what the last scan found (table, furnaces, containers and their
 * slots), who works it, whether it fetches from storage, and a button that asks the server for the
 * order list.
 */
@OnlyIn(Dist.CLIENT)
public class WorkshopAreaScreen extends RecruitsScreenBase {
    private final WorkshopArea workshopArea;
    private final Player player;

    public WorkshopAreaScreen(WorkshopArea workshopArea, Player player) {
        super(Component.m_237115_("gui.workers.workshop.title"), 200, 110);
        this.workshopArea = workshopArea;
        this.player = player;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The button spans the width less an 8-pixel margin on each side and sits 28 pixels above
        // the bottom.
        m_142416_(new ExtendedButton(guiLeft + 8, guiTop + ySize - 28, xSize - 16, 20, Component.m_237115_("gui.workers.workshop.orders"),
                b -> WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageRequestWorkshopOrders(workshopArea.m_20148_()))));
    }

    @Override
    public void renderForeground(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft + 8;
        int y = guiTop + 6;
        g.m_280614_(f_96547_, f_96539_, x, y, 0xFFFFFF, false);
        Component[] lines = {
                Component.m_237110_("gui.workers.workshop.craftsman", workshopArea.getCraftsmanName()),
                Component.m_237115_(workshopArea.hasTable() ? "gui.workers.workshop.hasTable" : "gui.workers.workshop.noTable"),
                Component.m_237110_("gui.workers.workshop.furnaces", workshopArea.getFurnaceCount()),
                Component.m_237110_("gui.workers.workshop.containers", workshopArea.getContainerCount(),
                        workshopArea.getFreeSlots(), workshopArea.getTotalSlots()),
                Component.m_237115_(workshopArea.getUseStorage() ? "gui.workers.workshop.useStorage" : "gui.workers.workshop.noStorage")};
        for (Component line : lines) g.m_280614_(f_96547_, line, x, y += 12, 0xFFFFFF, false);
    }
}
