/*
 * Drives the workers' screens through the client Minecraft instance attached to a test server that
 * Game starts fresh for each test. Each test gets a level, a joined owner, a workshop area owned
 * by that owner and a shapeless recipe registered under minecraft:oak_planks. The helpers work as
 * a player would: they render a screen into a recording GuiGraphics, find a widget by its message
 * text or an item by where it was drawn, click it, and tick the server once so the messages the
 * click sent are handled. Each test then checks both sides: the client's current screen and menu,
 * and the server's area orders, merchant trades and the owner's open menu.
 */
package com.ixtavel.workers;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtavel.example.Game;
import com.ixtavel.workers.client.gui.CourierScreen;
import com.ixtavel.workers.client.gui.MerchantAddEditVillagerTradeScreen;
import com.ixtavel.workers.client.gui.MerchantMemoryScreen;
import com.ixtavel.workers.client.gui.WorkshopAreaScreen;
import com.ixtavel.workers.client.gui.WorkshopEditOrderScreen;
import com.ixtavel.workers.client.gui.WorkshopOrderScreen;
import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.inventory.MerchantAddEditVillagerTradeContainer;
import com.ixtavel.workers.inventory.WorkshopEditOrderContainer;
import com.ixtavel.workers.network.MessageImportMerchantTrades;
import com.ixtavel.workers.network.MessageRequestMerchantMemory;
import com.ixtavel.workers.network.MessageUpdateWorkshopOrder;
import com.ixtavel.workers.world.CraftOrder;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkersMerchantTrade;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.network.NetworkHooks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The workers' screens and the messages around them (WRK-J1..J4, J11..J13, R1..R3), as the player uses them. */
class WorkersScreensTest {
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer owner;
    /**
     * The client instance. The helpers read and set its current screen through f_91080_ and
     * m_91152_, and use f_91074_ as the clicking player.
     */
    Minecraft mc = Minecraft.getInstance();
    WorkshopArea area;

    @BeforeEach
    void start() {
        server = Game.start();
        level = server.m_129783_();
        owner = Game.join(server, "Owner", 0, 0);
        // One ingredient, f_41837_, which the recipe turns into four f_42647_. planksOrder looks
        // the recipe up by its id, so it must be registered here before any order is built.
        NonNullList<Ingredient> log = NonNullList.m_122779_();
        log.add(Ingredient.m_43929_(Items.f_41837_));
        level.m_7465_().add(new ShapelessRecipe(new ResourceLocation("minecraft", "oak_planks"), new ItemStack(Items.f_42647_, 4), log));
        // The area at (4, 4) belongs to the owner. Tests that later give it a random UUID turn it
        // into a stranger's workshop.
        area = Game.spawn(level, ModEntityTypes.WORKSHOPAREA.get(), 4, 4);
        area.setPlayerUUID(owner.m_20148_());
    }

    @AfterEach
    void stop() {
        Game.stop(server);
    }

    CraftOrder planksOrder() {
        // Finds the recipe added in start by its id. The get() throws if that registration is
        // gone, failing the test at once.
        return CraftOrder.fromRecipe(level.m_7465_().m_44043_(new ResourceLocation("minecraft", "oak_planks")).get(), level.m_9598_());
    }

    /**
     * Draws at partial tick 0 into a fresh recorder whose drawn list and strings() keep everything
     * the screen drew. The mouse coordinates decide which tooltip shows.
     */
    static GuiGraphics render(Screen screen, int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, mouseX, mouseY, 0);
        return g;
    }

    static AbstractWidget widget(Screen screen, String key) {
        // Takes the first AbstractWidget among the screen's m_6702_ children whose message equals
        // the key exactly. orElseThrow fails the test when no widget carries that label.
        return (AbstractWidget) screen.m_6702_().stream()
                .filter(w -> w instanceof AbstractWidget a && a.m_6035_().getString().equals(key)).findFirst().orElseThrow();
    }

    /** A click on the widget whose message is the key, then one tick for the messages it sent. */
    void press(String key) {
        AbstractWidget w = widget(mc.f_91080_, key);
        // Clicks one pixel inside the widget's top-left corner with button 0 and asserts that the
        // screen handled the click; the key is the failure message.
        assertTrue(mc.f_91080_.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0), key);
        Game.tick(server, 1);
    }

    /** A click where the screen drew the item, then one tick. */
    void clickItem(Item item) {
        // Renders with the mouse at (0, 0) and takes the first ITEM draw of the given item.
        // orElseThrow fails if the screen never drew it.
        GuiGraphics.Drawn d = render(mc.f_91080_, 0, 0).drawn.stream()
                .filter(x -> x.kind() == GuiGraphics.Kind.ITEM && x.item().m_150930_(item)).findFirst().orElseThrow();
        // Clicks two pixels into the item's square. Unlike press, whether the screen handled the
        // click is not asserted.
        mc.f_91080_.m_6375_(d.x() + 2, d.y() + 2, 0);
        Game.tick(server, 1);
    }

    /** The order list as the player opens it: the workshop area screen's Orders button. */
    WorkshopOrderScreen openOrders() {
        // Opens the area's own screen for the client player before pressing Orders. If the server
        // refuses, the cast on the next line throws, so the stranger case in J1 checks with
        // instanceof instead.
        mc.m_91152_(area.getScreen(mc.f_91074_));
        press("Orders");
        return (WorkshopOrderScreen) mc.f_91080_;
    }

    @Test
    void WRK_J1_R1_orderListOpensAndShowsOrders() {
        CraftOrder order = planksOrder();
        // The order is marked as missing two f_41837_, so the card's tooltip gains a "Missing
        // items" line and a "2x <name>" line.
        order.status = CraftOrder.Status.MISSING_ITEMS;
        order.missing.add(new ItemStack(Items.f_41837_, 2));
        area.addOrUpdateOrder(order);
        WorkshopOrderScreen screen = openOrders();
        // the first card sits at the list's top (guiTop 36 + header 16); its tooltip lists what is missing
        List<String> shown = render(screen, 260, 60).strings();
        // The count is shown over 16; J2 fills the list to 16 orders and expects Add to be
        // disabled.
        assertTrue(shown.contains("Orders (1/16)"), shown.toString());
        // A new order shows 0 produced over its starting amount of 64.
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("0 / 64")), shown.toString());
        assertTrue(shown.contains("Missing items"), shown.toString());
        assertTrue(shown.contains("2x " + new ItemStack(Items.f_41837_).m_41786_().getString()), shown.toString());

        // a player who may not see the workshop gets no list
        area.setPlayerUUID(UUID.randomUUID());
        // The screen is closed and reopened so the area screen is built again after the change of
        // owner.
        mc.m_91152_(null);
        mc.m_91152_(area.getScreen(mc.f_91074_));
        press("Orders");
        assertFalse(mc.f_91080_ instanceof WorkshopOrderScreen);
    }

    @Test
    void WRK_J1_J14_rightClickOpensAreaAndCourierScreens() {
        // Right-clicking the area with the client player's main hand opens the area screen
        // directly.
        area.m_6096_(mc.f_91074_, InteractionHand.MAIN_HAND);
        assertInstanceOf(WorkshopAreaScreen.class, mc.f_91080_);
        CourierEntity courier = Game.spawn(level, ModEntityTypes.COURIER.get(), 2, 0);
        courier.setOwnerUUID(owner.m_20148_());
        courier.m_6071_(mc.f_91074_, InteractionHand.MAIN_HAND);
        assertInstanceOf(CourierScreen.class, mc.f_91080_);
        // After Scan, the courier screen must list at least one entry starting with WORKSHOP,
        // which the area spawned in start supplies.
        press("Scan");
        List<String> shown = render(mc.f_91080_, 0, 0).strings();
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("WORKSHOP")), shown.toString());

        mc.m_91152_(null);
        area.setPlayerUUID(UUID.randomUUID());
        // With a stranger as owner, the right-click opens nothing, so the screen closed just
        // before stays null.
        area.m_6096_(mc.f_91074_, InteractionHand.MAIN_HAND);
        assertNull(mc.f_91080_);
    }

    @Test
    void WRK_J2_addOpensTheEditorUnlessFull() {
        openOrders();
        press("Add");
        assertInstanceOf(WorkshopEditOrderScreen.class, mc.f_91080_);
        // Add opened a real menu: the server-side owner holds the edit container too, not just the
        // client screen.
        assertInstanceOf(WorkshopEditOrderContainer.class, owner.f_36096_);

        // Sixteen orders fill the list. The reopened screen's Add widget then returns false from
        // m_142518_.
        for (int i = 0; i < 16; i++) area.addOrUpdateOrder(planksOrder());
        openOrders();
        assertFalse(widget(mc.f_91080_, "Add").m_142518_());
    }

    @Test
    void WRK_J3_R2_pickRecipeAndMode() {
        openOrders();
        press("Add");
        WorkshopEditOrderScreen screen = (WorkshopEditOrderScreen) mc.f_91080_;
        // Clicking the drawn f_42647_ picks the recipe that makes it, so slot 0 of the client grid
        // holds its single ingredient, f_41837_.
        clickItem(Items.f_42647_);
        WorkshopEditOrderContainer clientMenu = (WorkshopEditOrderContainer) mc.f_91074_.f_36096_;
        assertTrue(clientMenu.getGrid()[0].m_150930_(Items.f_41837_));
        screen.m_86600_();
        // the preview result is drawn on the crafting table's result slot
        GuiGraphics g = render(screen, 0, 0);
        // Worked layout for a 640x360 window: the panels are 114+176+6+110 = 406 wide, so left =
        // (640-406)/2 + 114 = 231 and top = (360-166)/2 = 97. The preview item must therefore be
        // drawn at (355, 132).
        int left = (640 - (114 + 176 + 6 + 110)) / 2 + 114, top = (360 - 166) / 2;
        assertTrue(g.drawn.stream().anyMatch(d -> d.kind() == GuiGraphics.Kind.ITEM && d.item().m_150930_(Items.f_42647_)
                && d.x() == left + 124 && d.y() == top + 35));

        // The mode button labelled Crafting switches the server menu's smeltMode on.
        press("Crafting");
        assertTrue(((WorkshopEditOrderContainer) owner.f_36096_).smeltMode);
        // Hovering at left+60, top+57, which is (291, 154) here, brings up the smelting mode's
        // tooltip.
        List<String> shown = render(screen, left + 60, top + 57).strings();
        assertTrue(shown.contains("The craftsman fuels the furnaces himself"), shown.toString());
    }

    @Test
    void WRK_J4_saveToggleResetRemove() {
        openOrders();
        press("Add");
        clickItem(Items.f_42647_);
        mc.f_91080_.m_86600_();
        // Raises the amount from the starting 64 to 65. The resize on the next line rebuilds the
        // screen, and the assert on 204 shows the edit survived it.
        press("+");
        mc.f_91080_.m_6575_(mc, 640, 360); // the window is resized before saving
        press("Save");
        assertEquals(1, area.getOrders().size());
        CraftOrder saved = area.getOrders().get(0);
        assertTrue(saved.result.m_150930_(Items.f_42647_));
        assertEquals(65, saved.amount, "one more than the 64 a new order starts with, set before the resize");
        // After Save the client is back on the order list. It is ticked once, and the click at
        // (260, 60) selects the first card, where J1 found it.
        WorkshopOrderScreen screen = (WorkshopOrderScreen) mc.f_91080_;
        screen.m_86600_();
        screen.m_6375_(260, 60, 0);

        press("On/Off");
        assertFalse(area.getOrders().get(0).enabled);
        // The server copy is set to 5 produced. A shift-click on On/Off must bring that back to 0.
        area.getOrders().get(0).produced = 5;
        mc.shiftDown = true;
        press("On/Off");
        mc.shiftDown = false;
        assertEquals(0, area.getOrders().get(0).produced);
        // Remove deletes the selected order, leaving the area with no orders.
        press("Remove");
        assertTrue(area.getOrders().isEmpty());
    }

    @Test
    void WRK_J4_governorOrdersStayAndStrangersChangeNothing() {
        CraftOrder governor = planksOrder();
        governor.source = CraftOrder.Source.GOVERNOR;
        area.addOrUpdateOrder(governor);
        // Both a REMOVE and an ADD_OR_UPDATE that would set the amount to 3 are sent for a
        // governor order. After the tick the order is still there at 64; getOrder would return no
        // order to read if it had been removed.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageUpdateWorkshopOrder(area.m_20148_(), governor, MessageUpdateWorkshopOrder.Action.REMOVE));
        CraftOrder edited = governor.copy();
        edited.amount = 3;
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageUpdateWorkshopOrder(area.m_20148_(), edited, MessageUpdateWorkshopOrder.Action.ADD_OR_UPDATE));
        Game.tick(server, 1);
        assertEquals(64, area.getOrder(governor.uuid).amount);

        area.setPlayerUUID(UUID.randomUUID());
        // A brand-new order sent for a stranger's area is refused, so only the governor order
        // stays.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageUpdateWorkshopOrder(area.m_20148_(), planksOrder(), MessageUpdateWorkshopOrder.Action.ADD_OR_UPDATE));
        Game.tick(server, 1);
        assertEquals(1, area.getOrders().size());
    }

    MerchantEntity merchant(boolean creative) {
        MerchantEntity merchant = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 3, 0);
        merchant.setOwnerUUID(owner.m_20148_());
        CompoundTag tag = new CompoundTag();
        // Creative is not set directly: it goes into the tag that m_7380_ fills and comes back
        // through m_7378_.
        merchant.m_7380_(tag);
        tag.m_128379_("Creative", creative);
        merchant.m_7378_(tag);
        return merchant;
    }

    @Test
    void WRK_J11_marketMemoryOpensForTheOwnerOnly() {
        MerchantEntity merchant = merchant(false);
        // One remembered place with a name, a position and a dimension. The screen line on 256
        // joins the place name, the second string in brackets and the coordinates.
        merchant.getMemory().learn(UUID.randomUUID(), "Riverside", new BlockPos(100, 64, 5), "minecraft:overworld", "Anna",
                List.of("minecraft:wheat"), List.of(), 0);
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageRequestMerchantMemory(merchant.m_20148_()));
        Game.tick(server, 1);
        List<String> shown = render(assertInstanceOf(MerchantMemoryScreen.class, mc.f_91080_), 0, 0).strings();
        assertTrue(shown.contains("Riverside (Anna) 100, 64, 5"), shown.toString());

        mc.m_91152_(null);
        // Once the merchant has another owner, the same request opens no screen.
        merchant.setOwnerUUID(UUID.randomUUID());
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageRequestMerchantMemory(merchant.m_20148_()));
        Game.tick(server, 1);
        assertNull(mc.f_91080_);
    }

    @Test
    void WRK_J12_importTradesIntoCreativeMerchant() {
        MerchantEntity merchant = merchant(true);
        // A trade of two f_42616_ for eight f_42647_. It goes over the wire as the NBT list built
        // on the next line.
        WorkersMerchantTrade trade = new WorkersMerchantTrade(new ItemStack(Items.f_42616_, 2), new ItemStack(Items.f_42647_, 8), 5, false);
        CompoundTag list = WorkersMerchantTrade.listToNbt(List.of(trade));
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageImportMerchantTrades(merchant.m_20148_(), list, true));
        Game.tick(server, 1);
        assertEquals(1, merchant.getTrades().size());
        // The imported copy gets its own uuid rather than the one in the list.
        assertNotEquals(trade.uuid, merchant.getTrades().get(0).uuid);
        assertEquals("1 trades imported, 0 skipped", owner.chat.get(owner.chat.size() - 1).getString());

        // The same list sent to a non-creative merchant adds no trades.
        MerchantEntity plain = merchant(false);
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageImportMerchantTrades(plain.m_20148_(), list, true));
        Game.tick(server, 1);
        assertTrue(plain.getTrades().isEmpty());
    }

    /** The trade list screen that opens the villager trade editor is not part of the mod, so the server opens it here. */
    MerchantAddEditVillagerTradeScreen openTradeEditor(MerchantEntity merchant, WorkersMerchantTrade trade) {
        NetworkHooks.openScreen(owner, new MenuProvider() {
            public Component m_5446_() {
                return Component.m_237113_("trade");
            }

            public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
                return new MerchantAddEditVillagerTradeContainer(id, merchant, trade, inventory);
            }
        }, buf -> {
            // The open-screen buffer carries the merchant's UUID first and then the trade's NBT.
            buf.m_130077_(merchant.m_20148_());
            buf.m_130079_(trade.toNbt());
        });
        // One tick lets the server's open-screen packet reach the client before the screen is
        // checked.
        Game.tick(server, 1);
        return assertInstanceOf(MerchantAddEditVillagerTradeScreen.class, mc.f_91080_);
    }

    @Test
    void WRK_J13_R3_editVillagerTrade() throws InterruptedException {
        MerchantEntity merchant = merchant(false);
        // A blank trade: empty trade and currency items and -1, the same starting value the
        // ghost-item test uses.
        WorkersMerchantTrade trade = new WorkersMerchantTrade(ItemStack.f_41583_, ItemStack.f_41583_, -1, false);
        MerchantAddEditVillagerTradeScreen screen = openTradeEditor(merchant, trade);
        // Clicking the drawn f_42405_ puts it into the client menu's trade item.
        clickItem(Items.f_42405_);
        MerchantAddEditVillagerTradeContainer clientMenu = (MerchantAddEditVillagerTradeContainer) mc.f_91074_.f_36096_;
        assertTrue(clientMenu.getTradeItem().m_150930_(Items.f_42405_));

        // no villager buys wheat: the box says so in red; coal, which the table sent at login prices, shows item -> currency
        assertTrue(render(screen, 0, 0).drawn.stream().anyMatch(d -> d.kind() == GuiGraphics.Kind.STRING
                && d.text().startsWith("No villager ") && d.color() == 0xFF5555));
        // Picking f_42413_ instead changes the notice to the price range 10-15, with no red
        // 0xFF5555 text left.
        clickItem(Items.f_42413_);
        GuiGraphics shown = render(screen, 0, 0);
        assertTrue(shown.strings().contains("10-15"), shown.strings().toString());
        assertFalse(shown.drawn.stream().anyMatch(d -> d.color() == 0xFF5555), "no notice that no villager buys it");

        // One + raises storageAmount to the 1 checked on 321.
        press("+");
        press("Save");
        WorkersMerchantTrade saved = merchant.getTrades().get(0);
        assertTrue(saved.isVillagerTrade && saved.tradeItem.m_150930_(Items.f_42413_));
        assertEquals(1, saved.storageAmount);
        // The saved currency is the price table's currency item, not one the player picked.
        assertEquals(VillagerPriceTable.getCurrency(), saved.currencyItem.m_41720_());
        // Save closes the screen later than the tick, so this polls up to 40 times at 50 ms, about
        // two seconds, before asserting.
        for (int i = 0; i < 40 && mc.f_91080_ == screen; i++) Thread.sleep(50);
        assertNull(mc.f_91080_, "Save closes the editor");
        openTradeEditor(merchant, saved);
        press("Cancel");
        assertNull(mc.f_91080_, "Cancel closes the editor");
    }

    @Test
    void WRK_J13_ghostItemRefusesTheCurrency() {
        MerchantEntity merchant = merchant(false);
        openTradeEditor(merchant, new WorkersMerchantTrade(ItemStack.f_41583_, ItemStack.f_41583_, -1, false));
        // Asks the server to put the price table's currency into ghost slot 0 with count 1. The
        // server's container keeps its trade item empty.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new com.ixtavel.workers.network.MessageSetGhostItem(0, VillagerPriceTable.getCurrency(), 1));
        Game.tick(server, 1);
        assertTrue(((MerchantAddEditVillagerTradeContainer) owner.f_36096_).getTradeItem().m_41619_());
    }
}
