package com.ixtavel.recruits.client.gui.companion;

import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;
import com.ixtavel.recruits.world.CompanionRecord;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The screen around a companion list: what its entries need to draw themselves. */
@OnlyIn(Dist.CLIENT)
public interface ICompanionSelection {

    @Nullable
    CompanionRecord getSelected();

    ListScreenListBase<RecruitsCompanionEntry> getCompanionList();

    /** The companion whose orders screen is open, or null. */
    @Nullable
    UUID getOrdersCompanion();
}
