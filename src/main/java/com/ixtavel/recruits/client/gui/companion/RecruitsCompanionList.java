/*
 * A companion list that can be searched. It keeps the full set of entries and, on every change of
 * entries or filter, rebuilds the visible children from the entries whose titles match.
 */
package com.ixtavel.recruits.client.gui.companion;

import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The list of the player's companions, filtered by the search text. */
@OnlyIn(Dist.CLIENT)
public class RecruitsCompanionList extends ListScreenListBase<RecruitsCompanionEntry> {
    /**
     * The full, unfiltered set. The list's own children hold only the entries that pass the
     * filter.
     */
    private final List<RecruitsCompanionEntry> entries = new ArrayList<>();
    private String filter = "";

    public RecruitsCompanionList(int width, int height, int top, int bottom, int itemHeight) {
        super(width, height, top, bottom, itemHeight);
    }

    public void setEntries(List<RecruitsCompanionEntry> entries) {
        this.entries.clear();
        // The entries are copied in, so later changes to the caller's list have no effect until
        // setEntries is called again.
        this.entries.addAll(entries);
        update();
    }

    /** Shows only the entries whose title contains the (lower-case) filter. */
    public void setFilter(String filter) {
        this.filter = filter;
        update();
    }

    private void update() {
        // The visible rows are cleared and then refilled in the original order.
        m_93516_();
        for (RecruitsCompanionEntry entry : entries) {
            // Only the title is lower-cased, so any upper-case letter in the filter can never
            // match. An empty filter shows everything.
            if (filter.isEmpty() || entry.getTitle().toLowerCase(Locale.ROOT).contains(filter)) {
                m_7085_(entry);
            }
        }
        // The current scroll amount is set again so that it is clamped to the new, possibly
        // shorter, content.
        m_93410_(m_93517_());
    }
}
