/*
 * Lets the player pick a claim as the commander's defend or siege target and sends that order to
 * the server. The screen serves as the claim selection for a ClaimsList. It answers which claims
 * are listed (showsClaim), whether each may be ordered (getStatus) and what its status line says
 * (getStatusText). After each click the list's selection is copied into selected and the order
 * button is refreshed. Faction relations come from the client's diplomacy map, keyed by the name
 * of the commander's scoreboard team, so a commander without a team gets an empty list. In siege
 * mode an extra button cycles the risk rating that is sent along with the order.
 */
package com.ixtavel.recruits.client.gui.commander;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.gui.CompanionListScreen;
import com.ixtavel.recruits.client.gui.governor.ClaimsList;
import com.ixtavel.recruits.client.gui.governor.IClaimSelection;
import com.ixtavel.recruits.client.gui.governor.RecruitsClaimEntry;
import com.ixtavel.recruits.client.gui.widgets.ListScreenBase;
import com.ixtavel.recruits.client.gui.widgets.ListScreenListBase;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.network.MessageCommanderSetMission;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;

import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.scores.Team;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * Claim selection for the commander: the list of claims from which he picks his mission.
 *
 * The two modes differ only by a few lines:
 * - DEFEND: own claims, plus claims of allied factions.
 * - SIEGE: all claims of other factions. The order can only be given against factions
 *   we are at war with.
 *
 * The commander is passed as an entity: the screen needs his position and team.
 */
@OnlyIn(Dist.CLIENT)
public class CommanderClaimScreen extends ListScreenBase implements IClaimSelection {

    /**
     * Fixed in the constructor; it decides the title, which claims are listed, whether they can be
     * ordered, the button row and the empty-list text.
     */
    public enum Mode { DEFEND, SIEGE }

    private static final ResourceLocation TEXTURE = new ResourceLocation("recruits", "textures/gui/select_player.png");
    private static final Component TITLE_DEFEND = Component.m_264568_(
            "gui.recruits.commander.claim_list.title_defend", "Defend which claim?");
    private static final Component TITLE_SIEGE = Component.m_264568_(
            "gui.recruits.commander.claim_list.title_siege", "Besiege which claim?");
    private static final Component BUTTON_DEFEND = Component.m_264568_(
            "gui.recruits.commander.claim_list.start_defend", "Start defence");
    private static final Component BUTTON_SIEGE = Component.m_264568_(
            "gui.recruits.commander.claim_list.start_siege", "Start siege");
    private static final Component TOOLTIP_SELECT = Component.m_264568_(
            "gui.recruits.commander.claim_list.tooltip_select", "Select a claim in the list first.");
    private static final Component BUTTON_BACK = Component.m_237115_("gui.recruits.button.back");

    private static final Component EMPTY_DEFEND = Component.m_264568_(
            "gui.recruits.commander.claim_list.empty_defend", "No claims of your faction or of an ally.");
    private static final Component EMPTY_SIEGE = Component.m_264568_(
            "gui.recruits.commander.claim_list.empty_siege", "No claims of other factions.");
    private static final Component TOOLTIP_NOT_AT_WAR = Component.m_264568_(
            "gui.recruits.commander.claim_list.tooltip_not_at_war",
            "We are not at war with this faction. The commander never declares war himself.");

    /**
     * Layout sizes in pixels: the header and footer strips, the search box, one background strip
     * of the list area (the list is units × UNIT_SIZE high), and one list entry.
     */
    private static final int HEADER_SIZE = 16;
    private static final int FOOTER_SIZE = 32;
    private static final int SEARCH_HEIGHT = 16;
    private static final int UNIT_SIZE = 18;
    private static final int CELL_HEIGHT = 36;

    private final Screen parent;
    private final Player player;
    private final CommanderEntity commander;
    private final Mode mode;

    private ClaimsList claimList;
    private EditBox searchBox;
    /**
     * Last lower-cased filter handed to the list; it starts null, so the first search update
     * always applies its filter.
     */
    private String lastSearch;
    /**
     * Number of UNIT_SIZE strips in the list area, recomputed from the screen height on each init.
     */
    private int units;

    /**
     * Copied from the list's selection after clicks; null until the first pick, which keeps the
     * order button disabled.
     */
    @Nullable
    private RecruitsClaim selected;
    private Button orderButton;
    /** Risk rating sent with the order. */
    private CommanderRisk risk;

    public CommanderClaimScreen(Screen parent, Player player, CommanderEntity commander, Mode mode) {
        // Only the width, 236, is fixed here; init sets ySize from the screen height.
        super(mode == Mode.SIEGE ? TITLE_SIEGE : TITLE_DEFEND, 236, 0);
        this.parent = parent;
        this.player = player;
        this.commander = commander;
        this.mode = mode;
        // Start with the commander's current risk rating.
        this.risk = CommanderRisk.fromIndex(commander.getRisk());
    }

    /**
     * Runs on first open and again on every resize. The list object (and with it its filter), the
     * search text, the selection and the risk rating carry over, while the search box and all
     * buttons are built anew.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Fills almost the whole screen, less a tenth at top and bottom.
        int gapTop = (int) (this.f_96544_ * 0.10);
        int gapBottom = (int) (this.f_96544_ * 0.10);

        // guiTop is replaced outright so the dialog starts at the top gap, while guiLeft keeps its
        // base value plus two pixels.
        this.guiLeft += 2;
        this.guiTop = gapTop;

        // lower bound for the number of list units.
        int minUnits = Mth.m_14167_(3.1111112F);
        // Example: a 480-pixel-high screen has gaps of 48 each, so (480 - 16 - 32 - 48 - 48 - 16)
        // / 18 = 320 / 18 = 17 units, and ySize becomes 16 + 17 × 18 + 32 = 354. Small screens
        // fall back to the rounded-up floor of 4 units.
        this.units = Math.max(minUnits, ((this.f_96544_ - HEADER_SIZE - FOOTER_SIZE - gapTop - gapBottom - SEARCH_HEIGHT) / UNIT_SIZE));
        // the dialog runs to the list's lower edge.
        this.ySize = HEADER_SIZE + units * UNIT_SIZE + FOOTER_SIZE;

        // on a resize the existing list is only given the new dimensions.
        if (claimList != null) {
            // The list's top sits below the header and search box, and its bottom at the end of
            // the unit strips.
            claimList.m_93437_(this.f_96543_, this.f_96544_, this.guiTop + HEADER_SIZE + SEARCH_HEIGHT, this.guiTop + HEADER_SIZE + (units * UNIT_SIZE));
        } else {
            // The screen hands itself to the list as its claim selection, together with the
            // player.
            claimList = new ClaimsList(this.f_96543_, this.f_96544_,
                    this.guiTop + (HEADER_SIZE + SEARCH_HEIGHT),
                    this.guiTop + HEADER_SIZE + (units * UNIT_SIZE),
                    CELL_HEIGHT, this, player);
        }

        // the search box is rebuilt each time; its text is kept.
        String search = this.searchBox != null ? this.searchBox.m_94155_() : "";
        this.searchBox = new EditBox(this.f_96547_, this.guiLeft + 8, this.guiTop + HEADER_SIZE, 220, SEARCH_HEIGHT, Component.m_237113_(""));
        this.searchBox.m_94199_(32);
        this.searchBox.m_94202_(0xFFFFFF);
        // The saved text is restored before the responder is attached, so restoring it doesn't run
        // checkSearchStringUpdate again; the kept list still holds its filter.
        this.searchBox.m_94144_(search);
        this.searchBox.m_94151_(this::checkSearchStringUpdate);
        this.m_7787_(this.searchBox);

        this.m_7787_(this.claimList);
        // The search box gets the initial focus, so typing filters the list straight away.
        this.m_264313_(this.searchBox);

        // The button row sits 5 pixels below the list area, inside the footer strip.
        int buttonY = this.guiTop + HEADER_SIZE + 5 + (units * UNIT_SIZE);
        // In siege mode the risk rating sits in the button row: it decides how high the
        // chance of a siege must be to go in without asking.
        boolean siege = this.mode == Mode.SIEGE;
        // Siege mode fits three 70-wide buttons at x offsets 7, 83 and 159; defend mode fits two
        // 100-wide buttons at 7 and 129.
        int buttonW = siege ? 70 : 100;
        this.orderButton = new ExtendedButton(this.guiLeft + 7, buttonY, buttonW, 20, siege ? BUTTON_SIEGE : BUTTON_DEFEND, b -> {
            // The button is only active for a FREE selection, but this guard still keeps a null
            // claim from being sent.
            if (selected == null) return;
            // Mission type follows from the mode: 2 = siege, 1 = defend.
            byte type = siege ? (byte) 2 : (byte) 1;
            // The message carries the commander's UUID, the mission type, the claim's UUID and the
            // risk as its ordinal. Reordering the CommanderRisk constants therefore changes what a
            // sent number means.
            Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(
                    commander.m_20148_(), type, selected.getUUID(), risk.ordinal()));
            // back to where the screen was opened from.
            if (CompanionListScreen.isRemoteOrders(parent)) {
                this.f_96541_.m_91152_(parent);
            } else {
                this.m_7379_();
            }
        });
        m_142416_(this.orderButton);

        if (siege) {
            Button riskButton = new ExtendedButton(this.guiLeft + 83, buttonY, 70, 20,
                    riskLabel(risk), b -> {
                        // Steps to the next constant in declaration order, wrapping from the last
                        // back to the first. The same button's label and tooltip are refreshed,
                        // and the new value only reaches the server with the next order.
                        this.risk = CommanderRisk.values()[(risk.ordinal() + 1) % CommanderRisk.values().length];
                        b.m_93666_(riskLabel(risk));
                        b.m_257544_(Tooltip.m_257550_(riskTooltip(risk)));
                    });
            riskButton.m_257544_(Tooltip.m_257550_(riskTooltip(risk)));
            m_142416_(riskButton);
        }

        int backX = siege ? this.guiLeft + 159 : this.guiLeft + 129;
        // Back always returns to parent, however the screen was opened.
        Button backButton = new ExtendedButton(backX, buttonY, buttonW, 20, BUTTON_BACK, b -> this.f_96541_.m_91152_(this.parent));
        m_142416_(backButton);

        // Applies the current selection to the freshly built button, so after a resize it still
        // matches a claim picked earlier.
        updateOrderButton();
    }

    /** Label of a risk rating. */
    public static Component riskLabel(CommanderRisk risk) {
        // The switch has no default, so it must cover every CommanderRisk constant; adding a
        // constant needs a case here.
        return switch (risk) {
            case CAUTIOUS -> Component.m_264568_("gui.recruits.commander.risk.cautious", "Cautious");
            case NORMAL -> Component.m_264568_("gui.recruits.commander.risk.normal", "Normal");
            case RISKY -> Component.m_264568_("gui.recruits.commander.risk.risky", "Risky");
        };
    }

    /** Tooltip of a risk rating, with the ratio values from CommanderRisk. */
    public static Component riskTooltip(CommanderRisk risk) {
        // Ratios are printed with one decimal in the root locale, so the separator is always a
        // dot; for example, 0.75 shows as 0.8.
        return Component.m_264642_(
                "gui.recruits.commander.tooltip.risk",
                "Attacks from a ratio of strength of %s, withdraws below %s. Also sets how high the chance of a siege must be to attack without asking.",
                String.format(java.util.Locale.ROOT, "%.1f", risk.attackFrom),
                String.format(java.util.Locale.ROOT, "%.1f", risk.withdrawBelow));
    }

    /**
     * The button is enabled only for a selected claim whose status is FREE: any selected claim in
     * defend mode, only an enemy claim in siege mode. The tooltip then asks for a pick, says we
     * are not at war, or names the target. It returns early if init hasn't created the button yet.
     */
    private void updateOrderButton() {
        if (orderButton == null) return;

        ClaimStatus status = selected == null ? null : getStatus(selected);
        orderButton.f_93623_ = status == ClaimStatus.FREE;

        if (selected == null) {
            orderButton.m_257544_(Tooltip.m_257550_(TOOLTIP_SELECT));
        } else if (status == ClaimStatus.TAKEN) {
            orderButton.m_257544_(Tooltip.m_257550_(TOOLTIP_NOT_AT_WAR));
        } else {
            orderButton.m_257544_(Tooltip.m_257550_(Component.m_264642_(
                    mode == Mode.SIEGE ? "gui.recruits.commander.claim_list.tooltip_start_siege"
                            : "gui.recruits.commander.claim_list.tooltip_start_defend",
                    mode == Mode.SIEGE ? "The commander besieges %s." : "The commander defends %s.",
                    selected.getName())));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (searchBox != null) {
            searchBox.m_94120_();
        }
    }

    /**
     * Lower-cases the text with the root locale and refilters only when the result differs from
     * the last applied filter, so "Keep" and "keep" count as the same filter.
     */
    private void checkSearchStringUpdate(String string) {
        if (!(string = string.toLowerCase(Locale.ROOT)).equals(lastSearch)) {
            claimList.setFilter(string);
            lastSearch = string;
        }
    }

    /**
     * Passes the click to the list directly before the normal widget dispatch, then copies the
     * list's selection into selected. If the list reports no selection, the previous selection and
     * button state stay as they were.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (claimList != null) {
            claimList.m_6375_(mouseX, mouseY, button);
        }
        boolean result = super.m_6375_(mouseX, mouseY, button);

        if (claimList != null && claimList.m_7222_() != null) {
            this.selected = claimList.m_7222_().getClaim();
            updateOrderButton();
        }
        return result;
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Builds the dialog from strips of one texture, so its height follows units. The search
        // icon is taken from the texture column just right of xSize.
        RenderSystem.setShaderTexture(0, TEXTURE);

        // Texture of the player-select dialog: title strip, one strip per unit, footer.
        guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop, 0, 0, xSize, HEADER_SIZE);
        for (int slot = 0; slot < units; slot++) {
            guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop + HEADER_SIZE + UNIT_SIZE * slot, 0, HEADER_SIZE, xSize, UNIT_SIZE);
        }
        guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop + HEADER_SIZE + UNIT_SIZE * units, 0, HEADER_SIZE + 18, xSize, FOOTER_SIZE);
        // small icon beside the search box.
        guiGraphics.m_280218_(TEXTURE, guiLeft + 10, guiTop + HEADER_SIZE + 6 - 2, xSize, 0, 12, 12);
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The title is centred on the whole screen width, 5 pixels below the dialog top.
        guiGraphics.m_280614_(
                this.f_96547_, this.f_96539_, this.f_96543_ / 2 - this.f_96547_.m_92852_(this.f_96539_) / 2, this.guiTop + 5, 4210752, false);

        // An empty list isn't drawn at all; instead the mode's empty message is centred in the
        // list area.
        if (!claimList.isEmpty()) {
            claimList.m_88315_(guiGraphics, mouseX, mouseY, delta);
        } else {
            Component empty = (mode == Mode.SIEGE ? EMPTY_SIEGE : EMPTY_DEFEND);
            guiGraphics.m_280653_(this.f_96547_, empty, this.f_96543_ / 2, this.guiTop + HEADER_SIZE + (units * UNIT_SIZE / 2) - this.f_96547_.f_92714_ / 2, -1);
        }
        this.searchBox.m_88315_(guiGraphics, mouseX, mouseY, delta);
    }

    /** The commander's faction as a scoreboard team, or null without one. */
    @Nullable
    private String team() {
        Team team = commander.m_5647_();
        return team == null ? null : team.m_5758_();
    }

    /** How our faction stands with the claim's owner, as far as the client's map knows it. */
    @Nullable
    private RecruitsDiplomacyManager.DiplomacyStatus relation(RecruitsClaim claim) {
        String team = team();
        if (team == null) return null;
        // A missing team, or no entry for our team or for the owner faction in the map, yields
        // null, which counts as neither ally nor enemy.
        return ClientManager.diplomacyMap
                .getOrDefault(team, Map.of())
                .get(claim.getOwnerFactionStringID());
    }

    @Override
    public boolean showsClaim(RecruitsClaim claim, Player player) {
        // Admin claims and ownerless claims are never listed, and a commander without a team lists
        // nothing.
        if (claim.isAdmin || claim.getOwnerFaction() == null) return false;
        String team = team();
        if (team == null) return false;

        // Ownership is tested by comparing the team name with the claim's owner faction string id.
        boolean own = team.equals(claim.getOwnerFactionStringID());
        if (mode == Mode.DEFEND) {
            // Our own claims, or those of an ally.
            return own || relation(claim) == RecruitsDiplomacyManager.DiplomacyStatus.ALLY;
        }
        // Siege: any other faction's claim, at war or not.
        return !own;
    }

    // A siege can only be ordered against factions we are at war with.
    @Override
    public ClaimStatus getStatus(RecruitsClaim claim) {
        if (mode == Mode.DEFEND) return ClaimStatus.FREE;
        // In siege mode a null relation counts as TAKEN, so only claims the map marks ENEMY can be
        // ordered.
        return relation(claim) == RecruitsDiplomacyManager.DiplomacyStatus.ENEMY ? ClaimStatus.FREE : ClaimStatus.TAKEN;
    }

    @Override
    public Component getStatusText(RecruitsClaim claim, ClaimStatus status) {
        int distance = distance(claim);
        if (mode == Mode.DEFEND) {
            return Component.m_264642_(
                    "gui.recruits.commander.claim_list.distance", "%s blocks away", distance);
        }
        return status == ClaimStatus.FREE
                ? Component.m_264642_("gui.recruits.commander.claim_list.at_war", "At war - %s blocks away", distance)
                : Component.m_264642_("gui.recruits.commander.claim_list.not_at_war", "Not at war - %s blocks away", distance);
    }

    /**
     * Horizontal distance in whole blocks from the commander to the nearest claimed chunk's middle
     * block. It keeps the smallest squared distance and takes one square root at the end. Example:
     * a chunk middle 30 blocks east and 40 south gives 2500, shown as 50. A claim without chunks
     * shows 0.
     */
    private int distance(RecruitsClaim claim) {
        double best = Double.MAX_VALUE;
        for (ChunkPos chunk : claim.getClaimedChunks()) {
            double dx = chunk.m_151390_() - commander.m_20185_();
            double dz = chunk.m_151393_() - commander.m_20189_();
            best = Math.min(best, dx * dx + dz * dz);
        }
        return best == Double.MAX_VALUE ? 0 : (int) Math.sqrt(best);
    }

    @Override
    public String getGovernorName(RecruitsClaim claim) {
        // No governor names are shown in this list.
        return "";
    }

    @Nullable
    @Override
    public RecruitsClaim getSelected() {
        return selected;
    }

    @Override
    public ListScreenListBase<RecruitsClaimEntry> getClaimList() {
        return claimList;
    }
}
