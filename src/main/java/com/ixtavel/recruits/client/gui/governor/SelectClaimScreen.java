/*
 * Lists the player's own claims, taken from the ownClaims map of the latest GovernorSnapshot. It
 * does this through a ClaimsList that calls back into showsClaim, getStatus, getStatusText and
 * getGovernorName. A claim is FREE with no governor, CURRENT when this governor holds it, and
 * TAKEN otherwise. Only a selected FREE claim makes the select button active and sends a
 * MessageGovernorSetClaim. update swaps in a new snapshot and rebuilds the list, keeping the
 * selection, so the rows change while the screen stays open. The button state is recomputed after
 * setup, after each click and after each update.
 */
package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.governor.GovernorSnapshot;
import com.ixtavel.recruits.client.gui.widgets.ListScreenBase;
import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;
import com.ixtavel.recruits.network.MessageGovernorSetClaim;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Picks the claim a governor takes office in, from the player's own claims. A claim another
 * governor holds cannot be picked. The screen stays open and shows the answer of the server.
 */
@OnlyIn(Dist.CLIENT)
public class SelectClaimScreen extends ListScreenBase implements IClaimSelection {
    private static final int WIDTH = 236;
    private static final int HEIGHT = 220;
    private static final int ROW = 28;

    private final GovernorScreen parent;
    private final Player player;
    /**
     * The governor being placed: its UUID goes into the message and decides CURRENT versus TAKEN.
     */
    private final UUID governor;
    /**
     * Replaced by update; every status and name lookup reads the newest snapshot.
     */
    private GovernorSnapshot snapshot;
    private ClaimsList claimList;
    private ExtendedButton selectButton;

    public SelectClaimScreen(GovernorScreen parent, Player player, UUID governor, GovernorSnapshot snapshot) {
        super(Component.m_237115_("gui.recruits.governor.select.title"), WIDTH, HEIGHT);
        this.parent = parent;
        this.player = player;
        this.governor = governor;
        this.snapshot = snapshot;
    }

    public GovernorScreen getParentScreen() {
        return parent;
    }

    /** A fresh snapshot: the claims and their governors are shown anew. */
    public void update(GovernorSnapshot snapshot) {
        this.snapshot = snapshot;
        // The list exists only once m_7856_ has run, so an earlier update just stores the snapshot
        // and the list is later built from it.
        if (claimList != null) {
            claimList.refresh();
            updateSelectButton();
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // The ClaimsList constructor already fills the list from the current snapshot through this
        // screen. During that first fill claimList is still null, so getSelected gives null and no
        // row starts selected.
        claimList = new ClaimsList(f_96543_, f_96544_, guiTop + 20, guiTop + HEIGHT - 30, ROW, this, player);
        m_142416_(claimList);

        int buttonY = guiTop + HEIGHT - 25;
        selectButton = m_142416_(new ExtendedButton(guiLeft + 8, buttonY, 106, 20,
                Component.m_237115_("gui.recruits.governor.select.button"), b -> {
            RecruitsClaim claim = getSelected();
            // Sends only for a selected FREE claim; the screen stays open, and the result shows
            // once update brings a new snapshot.
            if (claim != null && getStatus(claim) == ClaimStatus.FREE) {
                Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetClaim(governor, claim.getUUID()));
            }
        }));
        m_142416_(new ExtendedButton(guiLeft + WIDTH - 114, buttonY, 106, 20,
                Component.m_237115_("gui.recruits.button.back"), b -> f_96541_.m_91152_(parent)));
        updateSelectButton();
    }

    private void updateSelectButton() {
        RecruitsClaim claim = getSelected();
        // f_93623_ is true only for a selected FREE claim, so CURRENT and TAKEN rows leave the
        // button off.
        selectButton.f_93623_ = claim != null && getStatus(claim) == ClaimStatus.FREE;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The click may change the list's selection, so the button state is recomputed after the
        // superclass has handled it.
        boolean result = super.m_6375_(mouseX, mouseY, button);
        updateSelectButton();
        return result;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        super.renderBackground(g, mouseX, mouseY, delta);
        g.m_280509_(guiLeft, guiTop, guiLeft + WIDTH, guiTop + HEIGHT, 0xFFC6C6C6);
        g.m_280637_(guiLeft, guiTop, WIDTH, HEIGHT, 0xFF000000);
    }

    @Override
    public void renderForeground(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // The title is centred on the full screen width, using the font's measured width.
        g.m_280614_(f_96547_, f_96539_, f_96543_ / 2 - f_96547_.m_92852_(f_96539_) / 2, guiTop + 6, 0x404040, false);
        // Shown when no claims are listed, for example when the snapshot holds no own claims.
        if (claimList.isEmpty()) {
            g.m_280653_(f_96547_, Component.m_237115_("gui.recruits.governor.select.empty"), f_96543_ / 2,
                    guiTop + HEIGHT / 2, 0xFFFFFF);
        }
    }

    @Override
    public boolean showsClaim(RecruitsClaim claim, Player player) {
        return snapshot.ownClaims.containsKey(claim.getUUID());
    }

    @Override
    public ClaimStatus getStatus(RecruitsClaim claim) {
        GovernorSnapshot.OwnClaim own = snapshot.ownClaims.get(claim.getUUID());
        // A claim missing from ownClaims, or one whose governor is null, counts as FREE.
        if (own == null || own.governor() == null) return ClaimStatus.FREE;
        // For example, a claim held by this same UUID is CURRENT, and one held by any other UUID
        // is TAKEN.
        return governor.equals(own.governor()) ? ClaimStatus.CURRENT : ClaimStatus.TAKEN;
    }

    @Override
    public Component getStatusText(RecruitsClaim claim, ClaimStatus status) {
        // The key comes from the status name: TAKEN gives
        // gui.recruits.governor.select.status.taken.
        return Component.m_237115_("gui.recruits.governor.select.status." + status.name().toLowerCase(java.util.Locale.ROOT));
    }

    @Override
    public String getGovernorName(RecruitsClaim claim) {
        GovernorSnapshot.OwnClaim own = snapshot.ownClaims.get(claim.getUUID());
        // governorName is passed on unchanged, so an empty one makes the row show only the claim
        // name.
        return own == null ? "" : own.governorName();
    }

    @Nullable
    @Override
    public RecruitsClaim getSelected() {
        // Null before m_7856_ creates the list, or when no row is selected.
        RecruitsClaimEntry entry = claimList == null ? null : claimList.m_93511_();
        return entry == null ? null : entry.getClaim();
    }

    @Override
    public ListScreenListBase<RecruitsClaimEntry> getClaimList() {
        return claimList;
    }
}
