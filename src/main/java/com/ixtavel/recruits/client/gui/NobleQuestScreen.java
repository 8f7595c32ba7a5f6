/*
 * Shows a noble's quest offers and the player's running quests as a selectable list on the left,
 * with the selected quest's details and action buttons on the right, all read from
 * ClientManager.nobleInfo. The setup method builds the list and buttons once. After that, each
 * tick compares ClientManager.nobleInfo with the snapshot in shownInfo and rebuilds the rows when
 * the reference changes, keeping the selection by quest id. Every selection change, from a click
 * or a rebuild, flows through QuestList.m_6987_ into updateSelection, which refreshes the
 * description box and the button states. Accept, turn-in and abandon only send
 * MessageNobleQuestAction packets; the list is rebuilt only when a different info object appears
 * in ClientManager.
 */
package com.ixtavel.recruits.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.gui.component.RecruitsMultiLineEditBox;
import com.ixtavel.recruits.network.MessageNobleQuestAction;
import com.ixtavel.recruits.world.NobleQuest;
import com.ixtavel.recruits.world.NobleReputation;
import com.ixtavel.recruits.world.NobleVillageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The noble's quest board: offers on the left (active ones first), the quest
 * details on the right. Accept / turn in / abandon are sent to the server as
 * actions.
 */
@OnlyIn(Dist.CLIENT)
public class NobleQuestScreen extends RecruitsScreenBase {
    private static final ResourceLocation TEXTURE = new ResourceLocation("recruits",
            "textures/gui/noble_villager.png");
    private static final Component TITLE = Component.m_237115_("gui.recruits.noble.quests.title");
    private static final Component BUTTON_ACCEPT = Component.m_237115_("gui.recruits.noble.quest.accept");
    private static final Component BUTTON_TURN_IN = Component.m_237115_("gui.recruits.noble.quest.turn_in");
    private static final Component BUTTON_ABANDON = Component.m_237115_("gui.recruits.noble.quest.abandon");
    private static final Component BUTTON_BACK = Component.m_237115_("gui.recruits.noble.button.back");
    private static final Component TEXT_NO_OFFERS = Component.m_237115_("gui.recruits.noble.quest.no_offers");
    private static final Component TEXT_DONE = Component.m_237115_("gui.recruits.noble.quest.done");
    private static final Component TEXT_OTHER_VILLAGE = Component
            .m_237115_("gui.recruits.noble.quest.other_village");

    /**
     * List geometry in pixels relative to guiLeft/guiTop: the list spans y 18 to 188 (18 + 170)
     * with 32-pixel rows, and the detail column starts at x 98.
     */
    private static final int LIST_X = 5;
    private static final int LIST_Y = 18;
    private static final int LIST_W = 85;
    private static final int LIST_H = 170;
    private static final int ITEM_H = 32;
    private static final int RIGHT_X = 98;
    /**
     * Its only use is the y offset of the reward line drawn above the description box.
     */
    private static final int TITLE_Y = 78;

    private static final int COLOR_TEXT = -2039584;
    private static final int COLOR_ACTIVE = -22016;
    private static final int COLOR_READY = -11141291;
    private static final int COLOR_URGENT = -43691;

    /**
     * Snapshot of the info currently displayed. m_86600_ compares it with ClientManager.nobleInfo
     * by reference, so only a new object triggers a rebuild, not an edit to this one.
     */
    @Nullable
    private NobleVillageInfo shownInfo;
    private QuestList questList;
    @Nullable
    private UUID selectedId;

    private Button primaryButton;
    private Button abandonButton;
    private RecruitsMultiLineEditBox descriptionBox;

    public NobleQuestScreen() {
        super(TITLE, 256, 200);
    }

    /** What a list row shows: either one of our active quests or a fresh/taken offer. */
    private record Row(NobleQuest quest, @Nullable NobleVillageInfo.Active active, boolean done) {
        boolean isActive() {
            return active != null;
        }
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Without info there is nothing to list, so the screen calls m_7379_ and stops before
        // creating any widget.
        NobleVillageInfo info = ClientManager.nobleInfo;
        this.shownInfo = info;
        if (info == null) {
            this.m_7379_();
            return;
        }

        // The list bottom is its top plus LIST_H; for example, guiTop 20 gives rows from y 38 to y
        // 208.
        questList = new QuestList(Minecraft.m_91087_(), LIST_W, LIST_H, guiTop + LIST_Y, (guiTop + LIST_Y) + LIST_H,
                ITEM_H);
        questList.m_93488_(false);
        questList.m_93496_(false);
        questList.m_93507_(guiLeft + LIST_X);
        questList.m_93471_(false);
        m_142416_(questList);

        // The primary button starts with the accept label; updateButtons later swaps it to turn-in
        // and decides whether it is active.
        primaryButton = m_142416_(new ExtendedButton(guiLeft + RIGHT_X - 1, guiTop + 53, 75, 20,
                BUTTON_ACCEPT, button -> onPrimary()));
        abandonButton = m_142416_(new ExtendedButton(guiLeft + RIGHT_X + 76, guiTop + 53, 75, 20,
                BUTTON_ABANDON, button -> {
                    // Abandon only applies to a running quest, and the id comes from the row
                    // selected at click time.
                    Row row = getSelected();
                    if (row != null && row.isActive()) {
                        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.abandon(info.nobleId, row.quest().id));
                    }
                }));

        // Read-only text area for the quest description and status.
        descriptionBox = new RecruitsMultiLineEditBox(this.f_96547_, guiLeft + RIGHT_X, guiTop + 91, 150, 97,
                Component.m_237119_(), Component.m_237119_());
        descriptionBox.setEnableEditing(false);
        m_142416_(descriptionBox);

        // Replaces this screen with a new NobleScreen when f_96541_ is present.
        m_142416_(new ExtendedButton(guiLeft + 256, guiTop + 172, 75, 20, BUTTON_BACK, button -> {
            if (f_96541_ != null) {
                f_96541_.m_91152_(new NobleScreen());
            }
        }));

        // The buttons and description box already exist, so the selection callback fired inside
        // fillList can update them; updateSelection then runs once more to set selectedId and the
        // button state.
        fillList(info);
        updateSelection();
    }

    /**
     * Active quests first, then open offers, finally the ones already done today
     * (shown greyed out).
     */
    private List<Row> buildRows(NobleVillageInfo info) {
        List<Row> active = new ArrayList<>();
        List<Row> open = new ArrayList<>();
        List<Row> done = new ArrayList<>();

        for (int i = 0; i < info.offers.size(); i++) {
            NobleQuest quest = info.offers.get(i);
            NobleVillageInfo.Active running = info.getActive(quest.id);
            // offerTaken is read as a list parallel to offers; an index past its end counts as not
            // taken.
            boolean taken = i < info.offerTaken.size() && info.offerTaken.get(i);
            // A running quest wins over the taken flag, so an accepted offer shows as active
            // rather than done.
            if (running != null) {
                active.add(new Row(running.quest(), running, false));
            } else if (taken) {
                done.add(new Row(quest, null, true));
            } else {
                open.add(new Row(quest, null, false));
            }
        }
        // Active quests that are not among the current offers.
        for (NobleVillageInfo.Active running : info.active) {
            boolean listed = false;
            for (Row row : active)
                listed |= row.quest().id.equals(running.quest().id);
            if (!listed)
                active.add(new Row(running.quest(), running, false));
        }

        // Final order is active, then open, then done; within each group the order of offers, and
        // then of info.active, is kept.
        List<Row> rows = new ArrayList<>(active);
        rows.addAll(open);
        rows.addAll(done);
        return rows;
    }

    private void fillList(NobleVillageInfo info) {
        // Rows are recreated on every rebuild, so the old selection is found again by comparing
        // selectedId with each new row's quest id.
        questList.clearRows();
        QuestList.QuestEntry toSelect = null;
        for (Row row : buildRows(info)) {
            QuestList.QuestEntry entry = questList.new QuestEntry(row);
            questList.addRow(entry);
            if (row.quest().id.equals(selectedId)) {
                toSelect = entry;
            }
        }
        // When the previous quest is gone, the first row becomes selected, which is an active
        // quest if any exist; with no rows toSelect stays null.
        if (toSelect == null && !questList.m_6702_().isEmpty()) {
            toSelect = questList.m_6702_().get(0);
        }
        // This goes through the overridden m_6987_, so even a null selection runs updateSelection
        // and empties the description box.
        questList.m_6987_(toSelect);
    }

    @Nullable
    private Row getSelected() {
        // Returns null before the list exists, so updateSelection and updateButtons can run during
        // setup without failing.
        QuestList.QuestEntry entry = questList == null ? null : questList.m_93511_();
        return entry == null ? null : entry.row;
    }

    private void onPrimary() {
        NobleVillageInfo info = this.shownInfo;
        Row row = getSelected();
        // Done rows have no action. Otherwise the same button turns in a running quest or accepts
        // an offer, matching the label updateButtons set.
        if (info == null || row == null || row.done()) {
            return;
        }
        if (row.isActive()) {
            Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.turnIn(info.nobleId, row.quest().id));
        } else {
            Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.accept(info.nobleId, row.quest().id));
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (descriptionBox != null) {
            descriptionBox.m_239213_();
        }

        // The client info changed: rebuild the list.
        if (ClientManager.nobleInfo != this.shownInfo) {
            shownInfo = ClientManager.nobleInfo;
            if (shownInfo == null) {
                this.m_7379_();
                return;
            }
            fillList(shownInfo);
        }
        // Button state is recomputed every tick because readiness depends on the player's
        // inventory, which can change without a new info object.
        updateButtons();
    }

    private void updateSelection() {
        Row row = getSelected();
        // Storing the id here lets the next fillList keep this quest selected.
        this.selectedId = row == null ? null : row.quest().id;
        if (descriptionBox != null) {
            // Shows the plain string of describe(row), or an empty string when nothing is
            // selected.
            descriptionBox.m_240159_(row == null ? "" : describe(row).getString());
            descriptionBox.m_240206_(0.0D); // scroll to top for each new quest
        }
        updateButtons();
    }

    private void updateButtons() {
        if (primaryButton == null || abandonButton == null)
            return;
        NobleVillageInfo info = this.shownInfo;
        Row row = getSelected();
        // Done rows and the no-selection case show the accept label with both buttons inactive.
        if (info == null || row == null || row.done()) {
            primaryButton.m_93666_(BUTTON_ACCEPT);
            primaryButton.f_93623_ = false;
            abandonButton.f_93623_ = false;
            return;
        }
        if (row.isActive()) {
            primaryButton.m_93666_(BUTTON_TURN_IN);
            // Only turnable in at the right village, when not hostile and ready.
            primaryButton.f_93623_ = !info.isHostile() && row.active().turnInHere() && isReady(row);
            abandonButton.f_93623_ = true;
        } else {
            primaryButton.m_93666_(BUTTON_ACCEPT);
            // Not hostile and fewer than 5 active quests.
            primaryButton.f_93623_ = !info.isHostile() && info.activeTotal < 5;
            abandonButton.f_93623_ = false;
        }
    }

    /** Best-effort client-side readiness check. */
    private boolean isReady(Row row) {
        // Completed quests are ready at once. Otherwise the check uses the local player's
        // inventory and returns false when there is no player.
        NobleVillageInfo.Active active = row.active();
        if (active == null) {
            return false;
        }
        if (active.completed()) {
            return true;
        }
        NobleQuest quest = row.quest();
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return false;
        }
        return switch (quest.type) {
            // Delivery and messenger quests without required items are ready; with items, a count
            // of 8 needs countDeliveryItems to report at least 8.
            case DELIVERY, MESSENGER -> !quest.needsItems() || quest.countDeliveryItems(player) >= quest.count;
            case TRIBUTE -> countCurrency(player) >= quest.count;
            // Animal quests always count as ready here. Any other type, such as GUARD or
            // RAID_DEFENSE, is ready only once completed() is true.
            case ANIMALS -> true;
            default -> false;
        };
    }

    private static int countCurrency(Player player) {
        // With no known currency item the player counts as holding none, so tribute quests stay
        // not ready.
        ItemStack currency = ClientManager.currency;
        if (currency == null) {
            return 0;
        }
        int count = 0;
        for (ItemStack stack : player.m_150109_().f_35974_) {
            // Matches by item and adds the stack sizes; for example, stacks of 10 and 5 of the
            // currency give 15.
            if (!stack.m_41619_() && stack.m_150930_(currency.m_41720_())) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /** Full detail text for the right side: description, reward, status. */
    private Component describe(Row row) {
        NobleQuest quest = row.quest();
        // The text runs in this order: description, reward, then an urgency note (offers only),
        // then status lines for running quests or a done note for taken offers.
        MutableComponent text = Component.m_237119_().m_7220_(quest.getDescription());
        text.m_130946_("\n\n")
                .m_7220_(Component.m_237110_("gui.recruits.noble.quest.reward",
                        NobleReputation.format(quest.rewardReputation), quest.rewardCurrency));
        if (quest.urgent && !row.isActive()) {
            text.m_130946_("\n")
                    .m_7220_(Component.m_264568_("gui.recruits.noble.quest.urgent", "Urgent: stays a few days."));
        }
        NobleVillageInfo.Active active = row.active();
        if (active != null) {
            text.m_130946_("\n\n").m_7220_(getStatus(row));
            // Negative ticksLeft is clamped to zero, and integer division by 1200 rounds down, so
            // 3000 ticks left shows 2 minutes.
            long minutes = Math.max(0L, active.ticksLeft()) / 1200L;
            text.m_130946_("\n").m_7220_(Component.m_237110_("gui.recruits.noble.quest.time_left", minutes));
            // Quests that must be turned in elsewhere get an extra line, matching the turnInHere
            // check that disables the turn-in button.
            if (!active.turnInHere()) {
                text.m_130946_("\n").m_7220_(TEXT_OTHER_VILLAGE);
            }
        } else if (row.done()) {
            text.m_130946_("\n\n")
                    .m_7220_(Component.m_264568_("gui.recruits.noble.quest.taken", "Done today."));
        }
        return text;
    }

    private Component getStatus(Row row) {
        NobleVillageInfo.Active active = row.active();
        NobleQuest quest = row.quest();
        // Offers have no status, so an empty component is returned.
        if (active == null) {
            return Component.m_237119_();
        }
        if (active.completed()) {
            return TEXT_DONE;
        }
        Player player = Minecraft.m_91087_().f_91074_;
        return switch (quest.type) {
            case DELIVERY, MESSENGER -> {
                if (quest.needsItems()) {
                    // The shown amount is capped at the required count, so holding 7 of 5 items
                    // reads 5/5; without a player it reads 0.
                    int have = Math.min(player == null ? 0 : quest.countDeliveryItems(player), quest.count);
                    yield Component.m_237110_("gui.recruits.noble.quest.inventory", have, quest.count);
                }
                // Quests needing no items only require reaching quest.targetName.
                yield Component.m_264642_("gui.recruits.noble.quest.go_there", "Go to %s.", quest.targetName);
            }
            case TRIBUTE -> {
                int have = player == null ? 0 : countCurrency(player);
                yield Component.m_237110_("gui.recruits.noble.quest.inventory", Math.min(have, quest.count), quest.count);
            }
            case ANIMALS -> Component.m_264568_("gui.recruits.noble.quest.animals_hint",
                    "Bring them here on a lead.");
            // Progress as a percentage with integer division: progress 3 of count 4 gives 75.
            // Math.max keeps a count of 0 from dividing by zero.
            case GUARD ->
                Component.m_264642_("gui.recruits.noble.quest.guard_progress", "Night watch: %s %%",
                        active.progress() * 100 / Math.max(1, quest.count));
            case RAID_DEFENSE -> Component.m_264568_("gui.recruits.noble.quest.raid_running",
                    "The raid is still going on.");
            // Remaining types show raw progress against count, such as 2/5.
            default -> Component.m_237110_("gui.recruits.noble.quest.progress", active.progress(), quest.count);
        };
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        RenderSystem.setShader(GameRenderer::m_172817_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TEXTURE);
        // Draws the panel texture at guiLeft/guiTop, xSize by ySize, from the texture's top-left
        // corner.
        guiGraphics.m_280218_(TEXTURE, guiLeft, guiTop, 0, 0, this.xSize, this.ySize);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The background is drawn before super renders the widgets so that it stays behind them.
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        guiGraphics.m_280614_(this.f_96547_, TITLE, guiLeft + 10, guiTop + 7, 4210752, false);
        NobleVillageInfo info = this.shownInfo;
        if (info == null) {
            return;
        }

        // The 5 shown here is the same cap updateButtons uses to block accepting.
        Component count = Component.m_264642_("gui.recruits.noble.quest.active_count", "Active: %s/%s",
                info.activeTotal, 5);
        guiGraphics.m_280614_(this.f_96547_, count, guiLeft + RIGHT_X, guiTop + 7, 4210752, false);

        // With no rows only the no-offers line is drawn and the detail area stays empty.
        if (questList.m_6702_().isEmpty()) {
            guiGraphics.m_280614_(this.f_96547_, TEXT_NO_OFFERS, guiLeft + RIGHT_X, guiTop + 22, 4210752, false);
            return;
        }
        Row row = getSelected();
        if (row == null) {
            return;
        }

        // The quest icon and its title (wrapped) next to the list.
        guiGraphics.m_280203_(row.quest().getIcon(), guiLeft + RIGHT_X, guiTop + 20);
        // The title is wrapped at 130 pixels, and at most two lines are drawn beside the icon, 10
        // pixels apart.
        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(row.quest().getTitle(), 130);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            guiGraphics.m_280649_(this.f_96547_, lines.get(i), guiLeft + RIGHT_X + 20, guiTop + 20 + i * 10,
                    4210752, false);
        }
        // Short dynamic status (the full text sits in the description box).
        if (row.isActive()) {
            // Only running quests get this line. The getStatus string goes through m_92834_ with
            // 150, the same width as the description box.
            String status = this.f_96547_.m_92834_(getStatus(row).getString(), 150);
            guiGraphics.m_280056_(this.f_96547_, status, guiLeft + RIGHT_X, guiTop + 41, 4210752, false);
        }
        // The reward always stays visible right above the text box.
        Component reward = Component.m_237110_("gui.recruits.noble.quest.reward",
                NobleReputation.format(row.quest().rewardReputation), row.quest().rewardCurrency);
        guiGraphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(reward.getString(), 150),
                guiLeft + RIGHT_X, guiTop + TITLE_Y, 4210752, false);
    }

    // ------------------------------------------------------------------
    // List
    // ------------------------------------------------------------------

    private class QuestList extends ObjectSelectionList<QuestList.QuestEntry> {

        QuestList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
            super(mc, width, height, top, bottom, itemHeight);
        }

        /**
         * Thin wrappers that give the enclosing screen access to the base list's row operations.
         */
        void clearRows() {
            super.m_93516_();
        }

        void addRow(QuestEntry entry) {
            super.m_7085_(entry);
        }

        @Override
        protected int m_5756_() { // scrollbar
            // Rows start at m_5747_() and are 73 wide, so the scrollbar sits at that x plus 78.
            return this.m_5747_() + this.m_5759_() + 5;
        }

        @Override
        public int m_5747_() {
            // Moves the x the rows are drawn from 7 pixels left of the base value; QuestEntry's
            // render uses it in place of its left argument.
            return super.m_5747_() - 7;
        }

        @Override
        public int m_5759_() { // list item width
            return 73;
        }

        /**
         * Every selection change, from a click or from fillList, notifies the screen so the
         * description and buttons follow it.
         */
        @Override
        public void m_6987_(@Nullable QuestEntry selected) {
            super.m_6987_(selected);
            NobleQuestScreen.this.updateSelection();
        }

        class QuestEntry extends ObjectSelectionList.Entry<QuestEntry> {
            final Row row;

            QuestEntry(Row row) {
                this.row = row;
            }

            @Override
            public void m_6311_(GuiGraphics guiGraphics, int index, int top, int left, int entryWidth, int entryHeight,
                    int mouseX, int mouseY, boolean hovered, float partialTicks) {

                // The passed left and width are replaced with the list's own values so that
                // drawing matches m_5747_ and m_5759_.
                left = QuestList.this.m_5747_();
                entryWidth = QuestList.this.m_5759_();

                boolean selected = QuestList.this.m_93511_() == this;
                // The sprite row depends on state: done rows use one row, selected or hovered rows
                // another, and the rest a third.
                int textureY = row.done() ? 46 : (selected || hovered) ? 86 : 66;

                guiGraphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.enableBlend();
                RenderSystem.enableDepthTest();
                // The sprite is drawn 2 pixels shorter than the row, which leaves a gap between
                // rows.
                guiGraphics.m_280027_(AbstractButton.f_93617_, left, top, entryWidth, entryHeight - 2, 20, 4, 200, 20, 0,
                        textureY);

                NobleQuest quest = row.quest();
                guiGraphics.m_280203_(quest.getIcon(), left + 3, top + 3);

                int color = COLOR_TEXT;
                // Running quests are coloured by completion, done offers grey, and open offers
                // keep COLOR_TEXT.
                if (row.isActive()) {
                    color = row.active().completed() ? -11141291 : -22016; // green / orange
                } else if (row.done()) {
                    color = -6250336; // grey
                }

                // The title, wrapped to at most two lines.
                int textX = left + 22;
                // Text starts 22 pixels in to clear the icon, which leaves entryWidth - 24, or 49
                // pixels at the width of 73.
                int textWidth = entryWidth - 24;
                List<FormattedCharSequence> lines = f_96547_.m_92923_(quest.getTitle(), textWidth);
                for (int i = 0; i < Math.min(2, lines.size()); i++) {
                    guiGraphics.m_280649_(f_96547_, lines.get(i), textX, top + 4 + i * 9, color, false);
                }

                // The corner mark is a check for finished quests, progress such as 2/5 for running
                // ones, "!" for urgent offers, and otherwise the formatted reputation reward.
                String mark;
                int markColor = color;
                if (row.isActive()) {
                    mark = row.active().completed() ? "\u2714"
                            : (row.active().progress() + "/" + quest.count);
                } else if (row.done()) {
                    mark = "\u2714";
                } else if (quest.urgent) {
                    mark = "!";
                    markColor = -43691; // red / urgent
                } else {
                    mark = NobleReputation.format(quest.rewardReputation);
                }
                guiGraphics.m_280056_(f_96547_, f_96547_.m_92834_(mark, 20), left + 4, top + 21, markColor, false);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                QuestList.this.m_6987_(this);
                return true;
            }

            @Override
            public Component m_142172_() {
                return row.quest().getTitle();
            }
        }
    }
}
