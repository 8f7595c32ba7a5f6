package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.Comparator;
import java.util.Locale;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** The claims the client knows that the screen shows, by name, narrowed by a search text. */
@OnlyIn(Dist.CLIENT)
public class ClaimsList extends ListScreenListBase<RecruitsClaimEntry> {
    private final IClaimSelection screen;
    private final Player player;
    private String filter = "";

    public ClaimsList(int width, int height, int top, int bottom, int itemHeight, IClaimSelection screen, Player player) {
        super(width, height, top, bottom, itemHeight);
        this.screen = screen;
        this.player = player;
        refresh();
    }

    /** Lists only claims whose name holds the text, ignoring case. */
    public void setFilter(String filter) {
        this.filter = filter.toLowerCase(Locale.ROOT);
        refresh();
    }

    /** Lists the claims again; the selected claim stays selected while it is listed. */
    public void refresh() {
        RecruitsClaim selected = screen.getSelected();
        m_93516_();
        ClientManager.recruitsClaims.stream()
                .filter(claim -> claim != null && !claim.isRemoved && screen.showsClaim(claim, player))
                .filter(claim -> claim.getName().toLowerCase(Locale.ROOT).contains(filter))
                .sorted(Comparator.comparing(RecruitsClaim::getName))
                .forEach(claim -> {
                    RecruitsClaimEntry entry = new RecruitsClaimEntry(screen, claim);
                    m_7085_(entry);
                    if (selected != null && selected.getUUID().equals(claim.getUUID())) m_6987_(entry);
                });
        m_93410_(m_93517_());
    }
}
