package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;
import com.ixtavel.recruits.world.RecruitsClaim;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** A screen that picks a claim from a {@link ClaimsList}: it says which claims are listed and how each stands. */
@OnlyIn(Dist.CLIENT)
public interface IClaimSelection {

    /** How a listed claim stands for this choice: FREE may be chosen, TAKEN not, CURRENT is the present one. */
    enum ClaimStatus { FREE, TAKEN, CURRENT }

    boolean showsClaim(RecruitsClaim claim, Player player);

    ClaimStatus getStatus(RecruitsClaim claim);

    Component getStatusText(RecruitsClaim claim, ClaimStatus status);

    /** The governor of the claim, or an empty string for none. */
    String getGovernorName(RecruitsClaim claim);

    @Nullable
    RecruitsClaim getSelected();

    ListScreenListBase<RecruitsClaimEntry> getClaimList();
}
