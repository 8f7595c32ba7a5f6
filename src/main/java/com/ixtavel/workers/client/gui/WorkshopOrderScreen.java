/*
 * Client screen that lists a workshop area's craft orders, tracks one selected order by UUID, and
 * turns button presses into network messages or a switch to the edit screen. Setup sizes the list
 * to the window height, fills it from the area's orders and places five buttons beneath it. Every
 * tick the area's synced orders tag is compared with a snapshot, and the entries are rebuilt only
 * when it has changed. Drawing stacks textured header, unit and footer slices, then the counted
 * title, the entries and the hovered entry's tooltip. Buttons enable or disable themselves from
 * the current selection and from whether the list is full.
 */
package com.ixtavel.workers.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.ixtavel.recruits.client.gui.RecruitsScreenBase;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.widgets.WorkersPanelList;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.network.MessageUpdateWorkshopOrder;
import com.ixtavel.workers.world.CraftOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * The workshop order list.
 *
 * Manages the <b>list only</b>: select an order to edit, toggle or remove it,
 * or add a new one.
 *
 * Layout:
 *  header  (top bar, 16 px)
 *    ... scrollable content (N units of 18 px) ...
 *  footer  (bottom bar, 32 px / buttons)
 */
@OnlyIn(Dist.CLIENT)
public class WorkshopOrderScreen extends RecruitsScreenBase {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("recruits", "textures/gui/select_player.png");

    private static final MutableComponent TITLE         = Component.m_237115_("gui.workers.workshop.orders");
    private static final MutableComponent BUTTON_ADD    = Component.m_237115_("gui.workers.button.add");
    private static final MutableComponent BUTTON_EDIT   = Component.m_237115_("gui.workers.button.edit");
    private static final MutableComponent BUTTON_REMOVE = Component.m_237115_("gui.workers.button.remove");
    private static final MutableComponent BUTTON_TOGGLE = Component.m_237115_("gui.workers.button.onOff");
    private static final MutableComponent BUTTON_BACK   = Component.m_237115_("gui.workers.button.back");

    private static final MutableComponent TOOLTIP_TOGGLE = Component.m_237115_("gui.workers.workshop.tooltip.onOff");
    private static final MutableComponent TOOLTIP_LOCKED = Component.m_237115_("gui.workers.workshop.tooltip.governorLocked");
    private static final MutableComponent TEXT_EMPTY     = Component.m_237115_("gui.workers.workshop.noOrders");
    /**
     * The 16 passed here is the same cap that renderForeground prints as the denominator of the
     * title count.
     */
    private static final MutableComponent TOOLTIP_FULL   = Component.m_237110_("gui.workers.workshop.tooltip.maxOrders", 16);

    protected static final int HEADER_SIZE = 16;
    protected static final int FOOTER_SIZE = 32;
    protected static final int UNIT_SIZE   = 18;
    /**
     * Each entry gets two text rows plus padding, so entries are taller than the 18 px background
     * units they scroll over.
     */
    protected static final int CELL_HEIGHT = 30;   // 2 rows of text per order

    private final WorkshopArea workshopArea;
    private final Player player;

    private WorkersPanelList<OrderEntry> orderList;
    /**
     * Snapshot of the synced orders tag taken at the last rebuild; the tick check compares against
     * it.
     */
    private CompoundTag lastOrdersTag;
    /**
     * Kept as a UUID rather than an entry, because entries are recreated on every reload while the
     * UUID still identifies the same order.
     */
    @Nullable
    private UUID selected;

    /**
     * Number of 18 px rows in the scroll area. It sets the list height, the button row position
     * and how many background slices are drawn.
     */
    private int units;

    private ExtendedButton addButton;
    private ExtendedButton editButton;
    private ExtendedButton removeButton;
    private ExtendedButton toggleButton;

    public WorkshopOrderScreen(WorkshopArea workshopArea, Player player) {
        super(TITLE, 236, 0);
        this.workshopArea = workshopArea;
        this.player = player;
    }

    /**
     * Builds the layout top-down: the list sits below the header, and the buttons sit 5 px below
     * the list's last unit.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();

        final int marginH = (int) (this.f_96544_ * 0.1);
        final int marginB = (int) (this.f_96544_ * 0.1);

        this.guiTop = marginH;
        // units starts from this lower bound and is raised to however many rows fit between the
        // header, the footer and two 10% margins. For example, a height of 240 gives margins of
        // 24, and (240-16-32-24-24)/18 = 8 units.
        this.units = Mth.m_14167_(3.3333333F);
        this.units = Math.max(units, (f_96544_ - HEADER_SIZE - FOOTER_SIZE - marginH - marginB) / UNIT_SIZE);

        this.orderList = new WorkersPanelList<>(
                this.guiLeft + 8,
                this.guiTop + HEADER_SIZE,
                210,
                units * UNIT_SIZE,
                CELL_HEIGHT
        );
        // loadOrders runs before any button exists, which works because it only touches the list
        // and the selection.
        this.m_7787_(orderList);
        loadOrders();

        final int y = this.guiTop + HEADER_SIZE + 5 + units * UNIT_SIZE;
        // Five 42 px buttons with 2 px gaps start at offsets 0, 44, 88, 132 and 176 from btnX, so
        // Back ends 218 px past btnX.
        final int btnW = 42;
        final int btnX = this.guiLeft + 8;

        // --- Add --- opens the edit screen with a fresh order
        this.addButton = new ExtendedButton(btnX, y, btnW, 20, BUTTON_ADD,
                b -> workshopArea.openEditOrderGUI(player, new CraftOrder()));
        this.m_142416_(addButton);

        // --- Edit --- opens the edit screen with the selected order
        this.editButton = new ExtendedButton(btnX + (btnW + 2), y, btnW, 20, BUTTON_EDIT, b -> {
            final CraftOrder order = getSelectedOrder();
            // The order is looked up again at click time, so a selection whose order has vanished
            // does nothing.
            if (order != null) workshopArea.openEditOrderGUI(player, order);
        });
        this.m_142416_(editButton);

        // --- Remove ---
        this.removeButton = new ExtendedButton(btnX + (btnW + 2) * 2, y, btnW, 20, BUTTON_REMOVE, b -> {
            final CraftOrder order = getSelectedOrder();
            if (order == null) return;
            // The area is identified by m_20148_ together with the order. The selection is cleared
            // at once, but the entry stays until the synced tag changes and the tick triggers a
            // reload.
            WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageUpdateWorkshopOrder(
                    workshopArea.m_20148_(), order, MessageUpdateWorkshopOrder.Action.REMOVE));
            selected = null;
            updateButtons();
        });
        this.m_142416_(removeButton);

        // --- On/Off --- click = toggle enabled, shift-click = reset progress
        this.toggleButton = new ExtendedButton(btnX + (btnW + 2) * 3, y, btnW, 20, BUTTON_TOGGLE, b -> {
            final CraftOrder order = getSelectedOrder();
            if (order == null) return;
            // Neither action changes the selection. The entry's new state appears only after the
            // server's change reaches the synced tag.
            final MessageUpdateWorkshopOrder.Action action = this.m_96638_()
                    ? MessageUpdateWorkshopOrder.Action.RESET_PROGRESS
                    : MessageUpdateWorkshopOrder.Action.TOGGLE_ENABLED;
            WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageUpdateWorkshopOrder(
                    workshopArea.m_20148_(), order, action));
        });
        toggleButton.m_257544_(Tooltip.m_257550_(TOOLTIP_TOGGLE));
        this.m_142416_(toggleButton);

        // --- Back ---
        this.m_142416_(new ExtendedButton(btnX + (btnW + 2) * 4, y, btnW, 20, BUTTON_BACK,
                b -> this.f_96541_.m_91152_(new WorkshopAreaScreen(workshopArea, player))));

        // Must come after all four buttons are assigned, since updateButtons dereferences each of
        // them.
        updateButtons();
    }

    /**
     * Rebuilds every entry from the area's current orders and records the tag snapshot that stops
     * the tick from reloading again until the next change.
     */
    private void loadOrders() {
        this.lastOrdersTag = workshopArea.getSyncedOrdersTag().m_6426_();
        final List<CraftOrder> orders = new ArrayList<>(workshopArea.getOrders());
        final List<OrderEntry> list = new ArrayList<>();
        for (CraftOrder order : orders) {
            list.add(new OrderEntry(this, order));
        }
        orderList.setEntries(list);
        // Drops a selection whose UUID is no longer among the orders, so Edit, Remove and On/Off
        // cannot target a removed order.
        if (selected != null && orders.stream().noneMatch(o -> o.uuid.equals(selected)))
            selected = null;
    }

    @Nullable
    private CraftOrder getSelectedOrder() {
        if (selected == null) return null;
        // Resolving through the area on each call returns the live order object rather than a copy
        // held by an entry.
        return workshopArea.getOrder(selected);
    }

    /**
     * Governor orders can still be toggled but not edited or removed. A null tooltip clears any
     * tooltip left from an earlier state.
     */
    private void updateButtons() {
        final boolean full = workshopArea.isOrderListFull();
        addButton.f_93623_ = !full;
        addButton.m_257544_(full ? Tooltip.m_257550_(TOOLTIP_FULL) : null);

        final CraftOrder order = getSelectedOrder();
        final boolean governor = order != null && order.isGovernorOrder();
        editButton.f_93623_ = order != null && !governor;
        removeButton.f_93623_ = order != null && !governor;
        toggleButton.f_93623_ = order != null;

        final Tooltip lockedTooltip = governor ? Tooltip.m_257550_(TOOLTIP_LOCKED) : null;
        editButton.m_257544_(lockedTooltip);
        removeButton.m_257544_(lockedTooltip);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (workshopArea.m_213877_()) {
            this.m_7379_();
            return;
        }
        // Rebuilding only on a tag change avoids recreating every entry each tick.
        if (!workshopArea.getSyncedOrdersTag().equals(lastOrdersTag)) {
            loadOrders();
            updateButtons();
        }
    }

    @Override
    public void renderBackground(GuiGraphics gui, int mouseX, int mouseY, float partialTicks) {
        RenderSystem.setShaderTexture(0, TEXTURE);

        // The texture is cut into three vertical bands: rows 0–16 for the header, rows 16–34 for
        // the unit slice repeated units times, and rows 34–66 for the footer.
        gui.m_280218_(TEXTURE, this.guiLeft, this.guiTop, 0, 0, this.xSize, HEADER_SIZE);

        for (int i = 0; i < units; i++) {
            gui.m_280218_(TEXTURE, this.guiLeft, this.guiTop + HEADER_SIZE + UNIT_SIZE * i, 0, HEADER_SIZE, this.xSize, UNIT_SIZE);
        }

        // With 8 units the footer starts 16 + 144 = 160 px below guiTop, which lines up with the
        // button row.
        gui.m_280218_(TEXTURE, this.guiLeft, this.guiTop + HEADER_SIZE + UNIT_SIZE * units, 0, HEADER_SIZE + 18, this.xSize, FOOTER_SIZE);
    }

    public void renderForeground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The count comes from the list's entries, so it follows the last reload rather than the
        // area directly.
        final Component titleWithCount = Component.m_237113_(TITLE.getString() + " (" + orderList.m_6702_().size() + "/16)");
        guiGraphics.m_280614_(this.f_96547_, titleWithCount,
                this.f_96543_ / 2 - this.f_96547_.m_92852_(titleWithCount) / 2,
                this.guiTop + 5, 0x404040, false);

        if (orderList.isEmpty()) {
            // The empty-list text is centred on the middle of the scroll area. The early return
            // skips drawing the list and any tooltip.
            guiGraphics.m_280653_(this.f_96547_, TEXT_EMPTY,
                    this.f_96543_ / 2, this.guiTop + HEADER_SIZE + units * UNIT_SIZE / 2 - this.f_96547_.f_92710_ / 2, 0xFFFFFFFF);
            return;
        }

        orderList.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);

        // A tooltip appears only when the cursor is inside the list bounds and over an entry.
        final OrderEntry hovered = orderList.m_5953_(mouseX, mouseY) ? orderList.getEntryAt(mouseX, mouseY) : null;
        if (hovered != null) {
            final List<FormattedCharSequence> tooltip = hovered.getTooltip();
            if (!tooltip.isEmpty()) {
                guiGraphics.m_280245_(this.f_96547_, tooltip, mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // orderList is checked for null because this handler can be reached before the list is
        // built. A click on blank list space keeps the current selection.
        if (orderList != null && orderList.m_5953_(mouseX, mouseY)) {
            final OrderEntry entry = orderList.getEntryAt(mouseX, mouseY);
            if (entry != null) {
                this.selected = entry.order.uuid;
                updateButtons();
            }
        }
        // The click is always passed on afterwards so buttons and the list still receive it.
        return super.m_6375_(mouseX, mouseY, button);
    }


    /**
     * One order in the list — 2-row card with status text.
     */
    @OnlyIn(Dist.CLIENT)
    public static class OrderEntry extends WorkersPanelList.Entry<OrderEntry> {

        private static final int PAD = 4;
        private final WorkshopOrderScreen screen;
        private final CraftOrder order;

        public OrderEntry(WorkshopOrderScreen screen, CraftOrder order) {
            this.screen = screen;
            this.order = order;
        }

        @Override
        protected WorkersPanelList<OrderEntry> getList() {
            return screen.orderList;
        }

        @Override
        protected boolean isSelected() {
            // Comparing UUIDs keeps the highlight on the same order after a reload replaces every
            // entry.
            return order.uuid.equals(screen.selected);
        }

        @Override
        protected void renderContent(GuiGraphics g, int index, int top, int left, int width, int height,
                                     int mouseX, int mouseY, boolean hovered, float partialTick) {
            final Font font = Minecraft.m_91087_().f_91062_;
            // Vertically centres the 16 px item icon in the cell, giving (30-16)/2 = 7 px from the
            // top at the default cell height.
            final int midY = top + (height - 16) / 2;

            // ── item icon ──
            final int iconX = left + PAD;
            g.m_280480_(order.result, iconX, midY);
            g.m_280370_(font, order.result, iconX, midY);

            // ── text column ──
            final int textX = iconX + 16 + PAD;
            // The text column starts after the padding, the 16 px icon and more padding. At a
            // width of 210 that offset is 24, which leaves 210-24-4 = 182 px.
            final int textW = width - (textX - left) - PAD;

            // row 0: item name + type tag
            final String typeTag = Component.m_237115_(order.type == CraftOrder.OrderType.SMELTING
                    ? "gui.workers.workshop.smelting" : "gui.workers.workshop.crafting").getString();
            final String nameLine = order.result.m_41786_().getString() + " (" + typeTag + ")";
            // Disabled orders show their name in gray; the status tag uses its own color.
            final int nameColor = order.enabled ? WorkersPanelList.TEXT_COLOR : WorkersPanelList.TEXT_GRAY;
            g.m_280056_(font, font.m_92834_(nameLine, textW), textX, top + 3, nameColor, false);

            // row 1: quantity + mode
            final boolean stockMode = order.mode == CraftOrder.Mode.STOCK;
            final String modeTag = Component.m_237115_(
                    stockMode ? "gui.workers.workshop.stock" : "gui.workers.workshop.once").getString();
            // Stock mode shows the current stock, and once mode shows the produced count. For
            // example, a once order with 3 produced out of 10 reads "3 / 10" followed by the mode
            // tag.
            final String qtyLine = (stockMode ? order.stock : order.produced) + " / " + order.amount + "  " + modeTag;
            g.m_280056_(font, font.m_92834_(qtyLine, textW), textX, top + 3 + font.f_92710_ + 1, WorkersPanelList.TEXT_GRAY, false);

            // ── status tag (right-aligned, row 1) ──
            final Component statusText = getStatusText(order);
            final int statusColor = getStatusColor(order);
            // Right-aligned against the cell's padded edge on the same row as the quantity.
            final int statusX = left + width - PAD - font.m_92852_(statusText);
            g.m_280614_(font, statusText, statusX, top + 3 + font.f_92710_ + 1, statusColor, false);

            // governor flag (top-right)
            if (order.isGovernorOrder()) {
                final String flag = "⚑";
                // The flag sits at the right end of row 0, above the status tag.
                final int flagX = left + width - PAD - font.m_92895_(flag);
                g.m_280056_(font, flag, flagX, top + 3, 0xFFFFAA00, false);
            }
        }

        public List<FormattedCharSequence> getTooltip() {
            final List<FormattedCharSequence> lines = new ArrayList<>();
            // Missing items are listed only when the status is MISSING_ITEMS and the list has
            // stacks. An empty result means no tooltip is drawn.
            if (order.status == CraftOrder.Status.MISSING_ITEMS && !order.missing.isEmpty()) {
                lines.add(Component.m_237115_("gui.workers.workshop.missing").m_130940_(ChatFormatting.RED).m_7532_());
                for (ItemStack stack : order.missing) {
                    lines.add(Component.m_237113_(stack.m_41613_() + "x " + stack.m_41786_().getString()).m_7532_());
                }
            }
            if (order.isGovernorOrder()) {
                lines.add(Component.m_237115_("gui.workers.workshop.governorOrder").m_130940_(ChatFormatting.GOLD).m_7532_());
            }
            return lines;
        }

        private static Component getStatusText(CraftOrder o) {
            // The translation key is built from the enum name in lower case, so STOCK_FULL becomes
            // "gui.workers.workshop.status.stock_full".
            return Component.m_237115_("gui.workers.workshop.status." + o.status.name().toLowerCase(Locale.ROOT));
        }

        private static int getStatusColor(CraftOrder o) {
            return switch (o.status) {
                case OK -> WorkersPanelList.TEXT_GREEN;
                case DONE -> 0xFF55FFFF;
                case STOCK_FULL, FETCHING -> 0xFFFFFF55;
                case DISABLED -> WorkersPanelList.TEXT_GRAY;
                // Any status not named above, including MISSING_ITEMS, falls through to red.
                default -> WorkersPanelList.TEXT_RED;
            };
        }
    }
}
