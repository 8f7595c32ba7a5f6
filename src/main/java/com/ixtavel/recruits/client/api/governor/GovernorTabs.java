/*
 * A client-wide registry of the pages added to the governor screen. register appends to one static
 * list, getAll hands out a live read-only view of that list, and get searches it by page id.
 */
package com.ixtavel.recruits.client.api.governor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The pages other mods add to the governor screen, in the order they were registered. */
@OnlyIn(Dist.CLIENT)
public final class GovernorTabs {

    private static final List<IGovernorTab> TABS = new ArrayList<>();

    private GovernorTabs() {
    }

    public static void register(IGovernorTab tab) {
        TABS.add(tab);
    }

    public static List<IGovernorTab> getAll() {
        return Collections.unmodifiableList(TABS);
    }

    @Nullable
    public static IGovernorTab get(ResourceLocation tabId) {
        // A linear scan in registration order. When two pages share an id the earlier one is
        // returned, and null is returned when none matches.
        for (IGovernorTab tab : TABS) {
            if (tab.tabId().equals(tabId)) return tab;
        }
        return null;
    }
}
