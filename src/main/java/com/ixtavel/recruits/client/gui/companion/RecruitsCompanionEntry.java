/*
 * One row of the companion list. It asks the surrounding screen which companion is selected and
 * which one's orders are open, and from that picks the highlight and the title colour. Left clicks
 * are taken so that the list can select the row.
 */
package com.ixtavel.recruits.client.gui.companion;

import com.ixtavel.recruits.world.CompanionRecord;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A row of the companion list: the companion's title and where it is; greyed when it cannot be ordered. */
@OnlyIn(Dist.CLIENT)
public class RecruitsCompanionEntry extends ObjectSelectionList.Entry<RecruitsCompanionEntry> {
    private static final int TEXT = 0xFFFFFF;
    private static final int TEXT_GRAY = 0xAAAAAA;
    /**
     * The colour of the mark for the companion whose orders screen is open.
     */
    private static final int ORDERS = 0x55FF55;

    private final ICompanionSelection screen;
    private final CompanionRecord companion;
    private final String title;
    private final String info;
    /**
     * False greys the title out, unless the orders mark takes precedence.
     */
    private final boolean canOrder;

    public RecruitsCompanionEntry(ICompanionSelection screen, CompanionRecord companion, String title, String info, boolean canOrder) {
        this.screen = screen;
        this.companion = companion;
        this.title = title;
        this.info = info;
        this.canOrder = canOrder;
    }

    public CompanionRecord getCompanion() {
        return companion;
    }

    /** The text the search box filters on. */
    public String getTitle() {
        return title;
    }

    @Override
    public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                        int mouseX, int mouseY, boolean hovered, float partialTick) {
        Font font = Minecraft.m_91087_().f_91062_;
        // Rows are matched by uuid, so a row stays highlighted even when the selected record is a
        // different object for the same companion.
        boolean selected = screen.getSelected() != null && screen.getSelected().uuid.equals(companion.uuid);
        if (selected || hovered) {
            // A selected row gets a stronger tint than a row that is only hovered. The tint stops
            // 4 pixels short of the row's right edge.
            guiGraphics.m_280509_(left, top, left + width - 4, top + height, selected ? 0x60FFFFFF : 0x30FFFFFF);
        }
        // The companion whose orders screen is open gets a mark.
        boolean orders = companion.uuid.equals(screen.getOrdersCompanion());
        // The orders mark outranks canOrder. When no orders screen is open the uuid is compared
        // with null, which is false.
        int color = orders ? ORDERS : canOrder ? TEXT : TEXT_GRAY;
        // The title and the info are each cut to fit within the row width less 10. The title goes
        // 4 pixels down and the info 16.
        guiGraphics.m_280056_(font, font.m_92834_(title, width - 10), left + 4, top + 4, color, false);
        guiGraphics.m_280056_(font, font.m_92834_(info, width - 10), left + 4, top + 16, TEXT_GRAY, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button counts as handled. Other buttons go on to the list.
        return button == 0;
    }

    @Override
    public Component m_142172_() {
        // Screen-reader narration reads out only the title.
        return Component.m_237113_(title);
    }
}
