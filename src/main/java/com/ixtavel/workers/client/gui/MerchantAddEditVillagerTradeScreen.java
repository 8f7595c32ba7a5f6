/*
 * Client screen that edits one merchant trade whose price comes from the villager price table.
 * init loads the trade's enabled flag, mode and storage amount into working fields, and setWidgets
 * rebuilds every widget from those fields whenever one of them changes. Save writes the working
 * values and the container's trade item back into the shared trade object, sends it to the server,
 * then reopens the merchant's trade GUI after a short delay. An item search list on the left fills
 * the container's non-player slot through a ghost-item message, and render draws the villager
 * price for that item in a box on the right.
 */
package com.ixtavel.workers.client.gui;

import com.ixtavel.recruits.client.gui.widgets.BlackShowingTextField;
import com.ixtavel.recruits.client.gui.widgets.RecruitsCheckBox;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.WorkersClientManager;
import com.ixtavel.workers.client.gui.widgets.ItemSearchWidget;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.inventory.MerchantAddEditVillagerTradeContainer;
import com.ixtavel.workers.network.MessageSetGhostItem;
import com.ixtavel.workers.network.MessageUpdateMerchantTrade;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import de.maxhenkel.workers.corelib.inventory.ScreenBase;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.widget.ExtendedButton;

/**
 * GUI for configuring a worker merchant trade priced by the villager trading table,
 * either in SELL mode (keep an amount in storage) or BUY mode (buy until an amount is in storage).
 */
public class MerchantAddEditVillagerTradeScreen extends ScreenBase<MerchantAddEditVillagerTradeContainer> {
    private static final ResourceLocation RESOURCE_LOCATION = new ResourceLocation("workers", "textures/gui/merchant_add_edit_villager_trade_screen.png");
    private static final MutableComponent BUTTON_CANCEL = Component.translatable("gui.workers.button.cancel");
    private static final MutableComponent BUTTON_SAVE = Component.translatable("gui.workers.button.save");
    private static final MutableComponent TEXT_ENABLED = Component.translatable("gui.workers.checkbox.enabled");
    private static final MutableComponent BUTTON_MODE_SELL = Component.translatable("gui.workers.button.villagerSell");
    private static final MutableComponent BUTTON_MODE_BUY = Component.translatable("gui.workers.button.villagerBuy");
    private static final MutableComponent TOOLTIP_MODE = Component.translatable("gui.workers.tooltip.villagerTradeMode");
    private static final MutableComponent TEXT_SELL_ITEM = Component.translatable("gui.workers.text.villagerSellItem");
    private static final MutableComponent TEXT_BUY_ITEM = Component.translatable("gui.workers.text.villagerBuyItem");
    private static final MutableComponent TEXT_KEEP = Component.translatable("gui.workers.text.storageKeep");
    private static final MutableComponent TEXT_BUY_UNTIL = Component.translatable("gui.workers.text.storageBuyUntil");
    private static final MutableComponent TOOLTIP_KEEP = Component.translatable("gui.workers.tooltip.villagerKeep");
    private static final MutableComponent TOOLTIP_BUY_UNTIL = Component.translatable("gui.workers.tooltip.storageBuyUntil");
    private static final MutableComponent TEXT_NO_VILLAGER_BUYS = Component.translatable("gui.workers.text.noVillagerBuys");
    private static final MutableComponent TEXT_NO_VILLAGER_SELLS = Component.translatable("gui.workers.text.noVillagerSells");
    private static final MutableComponent TOOLTIP_SEARCH_PICK = Component.translatable("gui.workers.search.tooltip.pick");

    private static final int fontColor = 0x404040;
    private static final int infoColor = 0xFFFFFF;
    /** Shown in the trade info box when the villager cannot trade with the item in the slot. */
    private static final int noRateColor = 0xFF5555;
    /**
     * Upper bound for the storage amount reachable with the +/- buttons; the lower bound is 0.
     */
    private static final int MAX_AMOUNT = 9999;
    /** Where the trade info box is drawn, relative to the screen origin. */
    private static final int RATE_X = 177;
    private static final int RATE_Y = 14;
    private static final int RATE_WIDTH = 140;
    private static final int RATE_HEIGHT = 38;

    private final MerchantEntity merchantEntity;
    private final Player player;
    private final MerchantAddEditVillagerTradeContainer tradeContainer;
    /**
     * The trade object taken from the container; Save mutates it in place before sending it.
     */
    public WorkersMerchantTrade trade;
    private ExtendedButton saveButton;
    /** Set once Save has sent the trade; keeps the Save button inactive afterwards. */
    private boolean saved;
    /**
     * Created on the first init and kept afterwards; later init calls only move it, so its state
     * survives.
     */
    @Nullable
    private ItemSearchWidget search;
    /**
     * Working copies of the trade's values; they reach the trade only when Save is pressed, so
     * Cancel simply drops them.
     */
    private boolean enabled;
    private WorkersMerchantTrade.VillagerTradeMode mode;
    private int amount;

    public MerchantAddEditVillagerTradeScreen(MerchantAddEditVillagerTradeContainer tradeContainer, Inventory playerInventory, Component title) {
        // A fixed literal title is passed here; the title argument is not used.
        super(RESOURCE_LOCATION, tradeContainer, playerInventory, Component.literal("Add or Edit Villager Trade"));
        this.tradeContainer = tradeContainer;
        this.merchantEntity = tradeContainer.getMerchantEntity();
        this.player = playerInventory.player;
        this.trade = tradeContainer.getTrade();
        // init computes leftPos and topPos from these panel sizes, so they must be set before the
        // screen is initialised.
        imageWidth = 176;
        imageHeight = 223;
    }

    @Override
    protected void init() {
        super.init();
        // Each init, including the one after a window resize, reloads the working values from
        // trade, so edits not yet saved are replaced by the stored ones.
        this.enabled = trade.enabled;
        this.mode = trade.villagerMode;
        this.amount = trade.storageAmount;
        // Places the search widget 6 px left of the panel plus its 108 px width, e.g. leftPos 200
        // gives x 86.
        int searchX = leftPos - 6 - 108;
        if (search == null) {
            // The trade-item slot may hold anything except the currency.
            search = new ItemSearchWidget(font, searchX, topPos + 5,
                    item -> item != VillagerPriceTable.getCurrency());
        } else {
            search.setPosition(searchX, topPos + 5);
        }
        setWidgets();
    }

    public void setWidgets() {
        // clearWidgets also removes the search box, which is why it is added again at the end of
        // this method.
        clearWidgets();
        int x = leftPos + 7;
        int y = topPos + 40;
        // buy is fixed when the widgets are built; the mode button's handler uses this captured
        // value, so each click flips from the mode currently shown.
        boolean buy = mode == WorkersMerchantTrade.VillagerTradeMode.BUY;

        // Display only: the label plus the amount, e.g. the keep text followed by 64. The amount
        // is never read back from this field; only the +/- buttons change it.
        BlackShowingTextField amountField = new BlackShowingTextField(x, y + 15, 120, 20,
                Component.literal((buy ? TEXT_BUY_UNTIL : TEXT_KEEP).getString() + " " + amount));
        amountField.setTooltip(Tooltip.create(buy ? TOOLTIP_BUY_UNTIL : TOOLTIP_KEEP));
        addRenderableWidget(amountField);
        addRenderableWidget(new ExtendedButton(x + 120, y + 15, 20, 20, Component.literal("-"), button -> {
            // Shift steps by 16; the clamp keeps 0..9999, e.g. amount 5 with Shift held gives -11,
            // clamped to 0.
            amount = Mth.clamp((amount - (hasShiftDown() ? 16 : 1)), 0, MAX_AMOUNT);
            setWidgets();
        }));
        addRenderableWidget(new ExtendedButton(x + 140, y + 15, 20, 20, Component.literal("+"), button -> {
            amount = Mth.clamp((amount + (hasShiftDown() ? 16 : 1)), 0, MAX_AMOUNT);
            setWidgets();
        }));
        saveButton = new ExtendedButton(x, y + 40, 80, 20, BUTTON_SAVE, button -> {
            this.trade.isVillagerTrade = true;
            this.trade.currencyItem = VillagerPriceTable.getCurrencyStack();
            this.trade.allowDamagedCurrency = false;
            // Only one of the slot item is stored, whatever the stack size in the slot.
            this.trade.tradeItem = tradeContainer.getTradeItem().copyWithCount(1);
            this.trade.maxTrades = -1;
            this.trade.enabled = enabled;
            this.trade.villagerMode = mode;
            this.trade.useStorage = true;
            this.trade.storageAmount = amount;
            WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageUpdateMerchantTrade(merchantEntity.getUUID(), trade, false));
            // Waits 250 ms on a timer thread, then hands the reopen to Minecraft.execute so it
            // runs on the client's main thread rather than the timer thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Minecraft.getInstance().execute(() -> merchantEntity.openTradeGUI(player));
                }
            }, 250);
            // Deactivated right after sending so further clicks do not send the trade again during
            // the delay.
            saved = true;
            saveButton.active = false;
        });
        addRenderableWidget(saveButton);
        // Sets the new button's state from the slot at once instead of waiting for the next tick.
        updateSaveButton();
        // Cancel reopens the trade GUI without sending anything, discarding the working values.
        addRenderableWidget(new ExtendedButton(x + 80, y + 40, 80, 20, BUTTON_CANCEL, button -> merchantEntity.openTradeGUI(player)));
        ExtendedButton modeButton = new ExtendedButton(x + 170, y + 15, 100, 20,
                buy ? BUTTON_MODE_BUY : BUTTON_MODE_SELL, button -> {
            mode = buy ? WorkersMerchantTrade.VillagerTradeMode.SELL : WorkersMerchantTrade.VillagerTradeMode.BUY;
            // Swap the default limit along with the mode.
            if (buy && amount == 64) {
                amount = 0;
            } else if (!buy && amount == 0) {
                amount = 64;
            }
            setWidgets();
        });
        modeButton.setTooltip(Tooltip.create(TOOLTIP_MODE));
        addRenderableWidget(modeButton);
        // The checkbox writes straight to the working flag and does not rebuild the widgets.
        addRenderableWidget(new RecruitsCheckBox(x + 170, y + 40, 100, 20, TEXT_ENABLED, enabled, b -> enabled = b));
        if (search != null)
            addRenderableWidget(search.getBox());
    }

    /**
     * The ghost slot is the first container slot not backed by the player's inventory; -1 if every
     * slot belongs to the player.
     */
    private int getGhostSlotIndex() {
        for (Slot slot : this.tradeContainer.slots) {
            if (slot.container != this.player.getInventory()) {
                return slot.index;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Checked before super so a click on the search list never reaches the container slots.
        ItemStack picked = search != null ? search.getItemAt(mouseX, mouseY) : null;
        if (picked != null) {
            int index = getGhostSlotIndex();
            if (index >= 0) {
                // Only the server changes the slot, with a count of 1; the click is consumed even
                // when no ghost slot was found.
                WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageSetGhostItem(index, picked.getItem(), 1));
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // The search widget gets the scroll first; only when it declines does the container screen
        // handle it.
        if (search != null && search.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, delta);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys the search widget handles stop here, so they do not reach the container screen's
        // own key handling.
        if (search != null && search.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void updateSaveButton() {
        // saveButton is null until setWidgets has run.
        if (saveButton == null) {
            return;
        }
        ItemStack item = tradeContainer.getTradeItem();
        // Save is allowed only when the slot holds an item other than the villager currency,
        // matching the search filter set in init.
        saveButton.active = !saved && !item.isEmpty() && !item.is(VillagerPriceTable.getCurrency());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Polled every tick because the slot content changes through server updates, not through
        // events on this screen.
        updateSaveButton();
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Override renderLabels to prevent default text from rendering
        guiGraphics.drawString(font, this.title, 8, 5, fontColor, false);
        // Inventory label sits 94 px above the panel bottom, e.g. 223 - 96 + 2 = 129.
        guiGraphics.drawString(font, player.getInventory().getDisplayName().getVisualOrderText(), 8, imageHeight - 96 + 2, fontColor, false);
        guiGraphics.drawString(font, mode == WorkersMerchantTrade.VillagerTradeMode.BUY ? TEXT_BUY_ITEM : TEXT_SELL_ITEM, 20, 30, fontColor, false);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The rate box and the search list are drawn after super.render so they appear on top of
        // the panel.
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
        renderVillagerRate(guiGraphics, mouseX, mouseY);
        if (search != null) {
            search.render(guiGraphics, mouseX, mouseY);
            search.renderTooltip(guiGraphics, mouseX, mouseY, TOOLTIP_SEARCH_PICK);
        }
    }

    /**
     * Shows the villager's buy/sell price for the item in the trade slot: how much currency it
     * costs to buy or what it pays when selling, including an extra item in case that exists.
     */
    private void renderVillagerRate(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // A one-item copy is used for the price lookup and the icon, whatever the slot count.
        ItemStack item = tradeContainer.getTradeItem().copyWithCount(1);
        if (item.isEmpty()) {
            return;
        }
        int x = leftPos + RATE_X;
        int y = topPos + RATE_Y;

        guiGraphics.fill(x, y, x + RATE_WIDTH, y + RATE_HEIGHT, 0xAA000000);

        boolean buy = mode == WorkersMerchantTrade.VillagerTradeMode.BUY;
        VillagerPriceTable.Entry entry = WorkersClientManager.villagerPrices.get(item.getItem());
        VillagerPriceTable.Rate rate = VillagerPriceTable.getRate(entry, buy);
        // Without a rate for the chosen direction the box shows a red notice, wrapped to the box
        // width minus 8 px of padding, and nothing else.
        if (rate == null) {
            int lineY = y + 6;
            // In BUY mode the worker buys from the villager, so the notice and trader name come
            // from the villager's sell side; SELL mode uses the buy side.
            for (FormattedCharSequence line : font.split(buy ? TEXT_NO_VILLAGER_SELLS : TEXT_NO_VILLAGER_BUYS, RATE_WIDTH - 8)) {
                guiGraphics.drawString(font, line, x + 4, lineY, noRateColor, false);
                lineY += font.lineHeight + 1;
            }
            return;
        }

        Component trader = Component.translatable(buy ? "gui.workers.text.villagerAsks" : "gui.workers.text.villagerPays", Component.translatable(buy ? entry.sellTrader : entry.buyTrader));
        // The trader line is cut to the box width minus padding rather than wrapped.
        guiGraphics.drawString(font, Language.getInstance().getVisualOrder(font.substrByWidth(trader, RATE_WIDTH - 8)), x + 4, y + 4, infoColor, false);

        // BUY mode: currency -> item (plus the villager's extra item). SELL mode: item -> currency.
        ItemStack currency = VillagerPriceTable.getCurrencyStack();
        ItemStack given = buy ? currency : item;
        ItemStack received = buy ? item : currency;
        // Price and item counts are strings from the rate and are shown as the icons' count text.
        String givenText = buy ? rate.price() : rate.items();
        String receivedText = buy ? rate.items() : rate.price();

        int iconY = y + 17;
        int givenX = x + 8;
        int receivedX = x + 56;
        renderIcon(guiGraphics, given, givenX, iconY, givenText);
        guiGraphics.drawString(font, "→", x + 34, iconY + 4, infoColor, false);
        renderIcon(guiGraphics, received, receivedX, iconY, receivedText);

        // The extra item belongs only to the villager's sell side, so it appears only in BUY mode.
        ItemStack extra = buy && entry.sellExtra != null ? entry.sellExtra : ItemStack.EMPTY;
        int extraX = x + 92;
        if (!extra.isEmpty()) {
            guiGraphics.drawString(font, "+", x + 80, iconY + 4, infoColor, false);
            renderIcon(guiGraphics, extra.copyWithCount(1), extraX, iconY, String.valueOf(extra.getCount()));
        }

        ItemStack hovered = ItemStack.EMPTY;
        // Hover checks run in drawing order and only the first icon under the cursor gets a
        // tooltip.
        if (isOver(mouseX, mouseY, givenX, iconY)) {
            hovered = given;
        } else if (isOver(mouseX, mouseY, receivedX, iconY)) {
            hovered = received;
        } else if (!extra.isEmpty() && isOver(mouseX, mouseY, extraX, iconY)) {
            hovered = extra;
        }
        if (!hovered.isEmpty()) {
            guiGraphics.renderTooltip(font, hovered, mouseX, mouseY);
        }
    }

    private void renderIcon(GuiGraphics guiGraphics, ItemStack stack, int x, int y, @Nullable String count) {
        guiGraphics.renderFakeItem(stack, x, y);
        // A count of "1" is passed as null so single items show no number.
        guiGraphics.renderItemDecorations(font, stack, x, y, "1".equals(count) ? null : count);
    }

    private static boolean isOver(int mouseX, int mouseY, int x, int y) {
        // Icons cover 16×16 px; the right and bottom edges are exclusive, e.g. x 100 covers
        // 100..115.
        return mouseX >= x && mouseX < x + 16 && mouseY >= y && mouseY < y + 16;
    }
}
