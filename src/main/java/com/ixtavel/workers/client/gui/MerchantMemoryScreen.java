/*
 * Client screen that draws the list of entries handed to its constructor; it sends nothing to the
 * server. Each entry draws a header line, then an indented grey line with the trade and
 * empty-visit counts. Sells and buys lines follow only when those lists are non-empty.
 */
package com.ixtavel.workers.client.gui;

import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.world.MerchantMemory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The markets a merchant remembers, one block of lines each, in the order the server sent them. */
@OnlyIn(Dist.CLIENT)
public class MerchantMemoryScreen extends RecruitsScreenBase {
    private final MerchantEntity merchant;
    private final Player player;
    private final List<MerchantMemory.Entry> entries;

    public MerchantMemoryScreen(MerchantEntity merchant, Player player, List<MerchantMemory.Entry> entries) {
        super(Component.m_237115_("gui.workers.merchant.memory"), 260, 220);
        this.merchant = merchant;
        this.player = player;
        this.entries = entries;
    }

    @Override
    public void renderForeground(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int x = guiLeft + 8;
        int y = guiTop + 6;
        g.m_280614_(f_96547_, f_96539_, x, y, 0xFFFFFF, false);
        // With no entries, a grey notice replaces the list.
        if (entries.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("gui.workers.merchant.memory.empty"), x, y + 14, 0xAAAAAA, false);
            return;
        }
        for (MerchantMemory.Entry e : entries) {
            g.m_280056_(f_96547_, e.name + " (" + e.ownerName + ") " + e.pos.m_123341_() + ", " + e.pos.m_123342_() + ", " + e.pos.m_123343_(),
                    x, y += 14, e.avoid ? 0xFF5555 : e.favorite ? 0xFFFF55 : 0xFFFFFF, false);
            g.m_280614_(f_96547_, Component.m_237110_("gui.workers.merchant.memory.trades", e.trades, e.emptyVisits), x + 8, y += 10, 0xAAAAAA, false);
            if (!e.sells.isEmpty()) g.m_280614_(f_96547_, Component.m_237110_("gui.workers.merchant.memory.sells", String.join(", ", e.sells)), x + 8, y += 10, 0xAAAAAA, false);
            if (!e.buys.isEmpty()) g.m_280614_(f_96547_, Component.m_237110_("gui.workers.merchant.memory.buys", String.join(", ", e.buys)), x + 8, y += 10, 0xAAAAAA, false);
        }
    }
}
