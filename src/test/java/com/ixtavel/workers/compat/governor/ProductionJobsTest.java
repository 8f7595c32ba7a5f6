/*
 * Runs the governor production module of the workers layer end to end, one job per test. Each test
 * builds a fresh server world through world(), then drives a single job in one of three ways: by
 * calling the module directly, by sending a channel packet through act(), or by opening the client
 * screens. It then checks the module's data tag, the owner's chat, the client snapshot or the text
 * drawn on screen. The shared fields hold that world and are replaced by each test's world() call;
 * stop() shuts the server down after every test. Packet and screen steps tick the server once, so
 * the server has handled the message before any assertion reads back state.
 */
package com.ixtavel.workers.compat.governor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavel.example.Game;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.api.governor.GovernorReport;
import com.ixtavel.recruits.api.governor.IGovernorModule;
import com.ixtavel.recruits.client.api.governor.GovernorTabs;
import com.ixtavel.recruits.client.governor.GovernorClientHandler;
import com.ixtavel.recruits.client.gui.component.UnitIcons;
import com.ixtavel.recruits.client.gui.governor.GovernorScreen;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.network.MessageGovernorSetClaim;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.FarmerEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.network.MessageGovernorProduction;
import com.ixtavel.workers.network.MessageGovernorTemplate;
import com.ixtavel.workers.world.WorkersMerchantTrade;
import com.ixtavel.workers.world.template.TemplateIndex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The governor production module's jobs (PRD-S1..S12, PRD-P0..P11, PRD-C1..C9), each run from the program's start. */
class ProductionJobsTest {
    /**
     * Set by world() at the start of each test and null before that, which is why stop() checks
     * server before stopping it.
     */
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer owner;
    RecruitsClaim claim;
    GovernorEntity gov;

    /** The owner's faction, their 2x2-chunk claim at the origin and their appointed governor at (10, 10). */
    private void world() {
        server = Game.start();
        level = server.m_129783_();
        owner = Game.join(server, "Owner", 8, 8);
        claim = Game.claim(owner);
        gov = Game.spawn(level, com.ixtavel.recruits.init.ModEntityTypes.GOVERNOR.get(), 10, 10);
        gov.setOwnerUUID(owner.m_20148_());
        // Binds the governor to the claim with the same packet a client sends; the tick that
        // follows lets the server handle it before ctx() looks the governor up by claim.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetClaim(gov.m_20148_(), claim.getUUID()));
        Game.tick(server, 1);
    }

    private GovernorContext ctx() {
        // Resolved on every call from the claim's UUID and this module's ID rather than kept in a
        // field; S1 checks it is not null once the governor is bound.
        return GovernorAccess.forClaim(level, claim.getUUID(), WorkersGovernorModule.ID);
    }

    private CompoundTag md() {
        // The tests both read and write through this tag. S9, for example, stores "supply" into it
        // and then expects the module to see those lines, so the assertions rely on it being the
        // module's own data.
        return ctx().getModuleData();
    }

    private static IGovernorModule module() {
        // Fails the test through orElseThrow if no registered module carries the workers ID.
        return GovernorModules.getAll().stream().filter(m -> m.id().equals(WorkersGovernorModule.ID)).findFirst().orElseThrow();
    }

    /** The owner sends a production action through the channel. */
    private void act(int action, String arg) {
        // The sender is whichever client is connected at the time: the owner by default, or the
        // stranger once stranger() has run, which P4 and J15 rely on.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorProduction(claim.getUUID(), action, arg));
        // One tick lets the server handle the packet before the caller reads md(), the snapshot or
        // the chat.
        Game.tick(server, 1);
    }

    /** The module's part of the snapshot the owner's client last received. */
    private CompoundTag snapshot() {
        // Reads the sub-tag stored under the module ID's string in the client's cached data for
        // this claim; P0 and S12 read it after act(), so it reflects the latest server reply.
        return GovernorClientHandler.get(claim.getUUID()).modules.m_128469_(WorkersGovernorModule.ID.toString());
    }

    private String lastChat() {
        return owner.chat.get(owner.chat.size() - 1).getString();
    }

    /** A stranger joins and becomes the connected client. */
    private void stranger() {
        // The stranger stands at (40, 40), outside the owner's 2x2-chunk claim, which covers
        // blocks 0 to 31 on each axis from the origin.
        Game.join(server, "Stranger", 40, 40);
    }

    private FarmerEntity farmer() {
        // Spawned at (12, 12), inside the claim, and owned by the owner but not bound to the
        // governor. Tests that need it bound call setGovernorClaim themselves, and S11 relies on
        // it starting unbound.
        FarmerEntity farmer = Game.spawn(level, ModEntityTypes.FARMER.get(), 12, 12);
        farmer.setOwnerUUID(owner.m_20148_());
        return farmer;
    }

    /** A 2x2 road template, as the client would upload it. */
    private static CompoundTag road() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128405_("width", 2);
        nbt.m_128405_("height", 1);
        nbt.m_128405_("depth", 2);
        ListTag blocks = new ListTag();
        // Four entries for i = 0..3: x = i % 2 and z = i / 2 give (0,0), (1,0), (0,1) and (1,1),
        // filling the 2-wide, 2-deep, 1-high box with minecraft:dirt_path.
        for (int i = 0; i < 4; i++) {
            CompoundTag b = new CompoundTag();
            b.m_128405_("x", i % 2);
            b.m_128405_("z", i / 2);
            CompoundTag state = new CompoundTag();
            state.m_128359_("Name", "minecraft:dirt_path");
            b.m_128365_("state", state);
            blocks.add(b);
        }
        nbt.m_128365_("blocks", blocks);
        return nbt;
    }

    /** Opens the governor's sheet and the module page with the title key. */
    private Screen openTab(String titleKey) {
        // The owner uses the governor with the main hand; the tick lets the server answer before
        // the screen is checked.
        gov.m_6071_(owner, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        // Both asserts that the current screen is the governor sheet and returns it cast, so a
        // different or missing screen fails here.
        Screen screen = assertInstanceOf(GovernorScreen.class, Minecraft.getInstance().f_91080_);
        choose(screen, titleKey);
        return screen;
    }

    private static GuiGraphics draw(Screen screen) {
        // A new GuiGraphics is made for each render, so the strings() read from it come only from
        // this draw.
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        return g;
    }

    /** Presses the tab or page button unless its page is open already (its button inactive; pages are remembered). */
    private static void choose(Screen screen, String label) {
        // Presses only when a widget whose label equals the text is active. An inactive match
        // means that page is already open, and no match does nothing, unlike press, which fails.
        // In C5, openTab("Workers") is followed by choose(screen, "Workers"), and this check keeps
        // the already-pressed button from being pressed again.
        if (screen.m_6702_().stream().anyMatch(c -> c instanceof AbstractWidget w && w.m_6035_().getString().equals(label) && w.f_93623_)) press(screen, label);
    }

    /**
     * Matches by substring, not by equal label, and acts on the first active match only, returning
     * straight after it.
     */
    private static void press(Screen screen, String label) {
        for (GuiEventListener child : screen.m_6702_())
            if (child instanceof AbstractWidget w && w.m_6035_().getString().contains(label) && w.f_93623_) {
                w.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0);
                return;
            }
        // Reached only when no active widget's label contains the text, so a missing or disabled
        // button fails the test by name.
        throw new AssertionError("no active button " + label);
    }

    @AfterEach
    void stop() {
        // Guards against world() having thrown before the server was set.
        if (server != null) Game.stop(server);
    }

    // --- server jobs -----------------------------------------------------------------------------

    @Test
    void PRD_S1_moduleRegisteredAtStart() {
        world();
        // Registration must already hold at start; no test step registers the module.
        assertTrue(GovernorModules.has(WorkersGovernorModule.ID));
        assertNotNull(ctx());
    }

    /**
     * The daily check is expected to plan at least one step entry per step in the normal order,
     * set foodMin to 8 or more, and write both stock and center.
     */
    @Test
    void PRD_S2_dailyProductionPass() {
        world();
        module().onDailyCheck(ctx());
        CompoundTag md = md();
        // The whole tag is passed as the message, so a failure shows everything the pass wrote.
        assertTrue(md.m_128437_("steps", 10).size() >= ProductionStep.NORMAL_ORDER.length, md.toString());
        assertTrue(md.m_128451_("foodMin") >= 8);
        assertTrue(md.m_128441_("stock"));
        assertTrue(md.m_128441_("center"));
    }

    @Test
    void PRD_S3_regularProductionPass() {
        world();
        module().onUpdate(ctx());
        // The regular update also plans the steps but, unlike appendReport in S8, leaves no
        // lastReport behind.
        assertTrue(md().m_128437_("steps", 10).size() >= ProductionStep.NORMAL_ORDER.length);
        assertFalse(md().m_128441_("lastReport"));
    }

    @Test
    void PRD_S4_staffWorkAreas() {
        world();
        FarmerEntity farmer = farmer();
        farmer.setGovernorClaim(claim.getUUID());
        CropArea field = Game.spawn(level, ModEntityTypes.CROPAREA.get(), 20, 20);
        field.setPlayerUUID(owner.m_20148_());
        // Hiring uses a freshly collected claim inventory. The farmer is bound to the claim and
        // the crop area at (20, 20) is owned by the owner, so the area's UUID is expected among
        // the farmer's assignments.
        GovernorProduction.hireWorkers(ctx(), ClaimInventory.collect(level, claim, owner.m_20148_()));
        assertTrue(farmer.getAssignedWorkAreas().contains(field.m_20148_()), farmer.getAssignedWorkAreas().toString());
    }

    @Test
    void PRD_S5_merchantTradesDropStale() {
        world();
        MerchantEntity merchant = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 12, 12);
        merchant.setOwnerUUID(owner.m_20148_());
        merchant.setGovernorClaim(claim.getUUID());
        // Trade keys take the form "gov:" + claim UUID + ":buy:" + item id + "#"; this test's key
        // names minecraft:stick.
        String key = "gov:" + claim.getUUID() + ":buy:minecraft:stick#";
        merchant.upsertTrade(key, new WorkersMerchantTrade(new ItemStack(Items.f_42616_), new ItemStack(Items.f_42398_), -1, false));
        ClaimInventory inv = ClaimInventory.collect(level, claim, owner.m_20148_());
        // With empty maps and zero passed, updateTrades is expected to report a change and drop
        // the governor-keyed trade.
        assertTrue(GovernorMarket.updateTrades(inv, md(), Map.of(), Map.of(), 0, false));
        assertTrue(merchant.getTrades().stream().noneMatch(t -> key.equals(t.sourceKey)));
    }

    @Test
    void PRD_S6_autoSpecialityPromotion() {
        world();
        MerchantEntity merchant = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 12, 12);
        merchant.setOwnerUUID(owner.m_20148_());
        merchant.setGovernorClaim(claim.getUUID());
        WorkersMerchantTrade trade = new WorkersMerchantTrade(new ItemStack(Items.f_42616_), new ItemStack(Items.f_42406_), -1, false);
        merchant.upsertTrade("gov:" + claim.getUUID() + ":sell:minecraft:bread#", trade);
        CompoundTag md = md();
        ClaimInventory inv = ClaimInventory.collect(level, claim, owner.m_20148_());
        // Raises the trade's currentTrades to 1, 2, 3, 4 and then 5, running updateAuto after each
        // raise; after five rounds the sold item is expected in the speciality list read with
        // true.
        for (int day = 1; day <= 5; day++) {
            merchant.getTrades().get(0).currentTrades = day;
            Specialities.updateAuto(inv, md, merchant);
        }
        assertTrue(Specialities.items(md, true).contains(Items.f_42406_), md.toString());
    }

    @Test
    void PRD_S7_quickBuildPass() {
        world();
        GovernorProduction.updateBuilds(ctx());
        long tick = md().m_128454_("quickPlanTick");
        assertTrue(md().m_128441_("steps"));
        GovernorProduction.updateBuilds(ctx());
        // A second call in the same tick must leave quickPlanTick unchanged, as the message
        // states.
        assertEquals(tick, md().m_128454_("quickPlanTick"), "at most once per 100 ticks");
    }

    @Test
    void PRD_S8_reportLines() {
        world();
        // The event is added by translation key and found in the report lines by substring.
        GovernorProduction.addEvent(md(), Component.m_237115_("chat.workers.governor.test_line"));
        GovernorReport report = new GovernorReport();
        module().appendReport(ctx(), report);
        assertTrue(report.getLines().stream().anyMatch(c -> c.getString().contains("test_line")));
        // Exactly one entry is expected in lastReport after the report is appended.
        assertEquals(1, md().m_128437_("lastReport", 8).size());
    }

    @Test
    void PRD_S9_villageNeedsAndReserved() {
        world();
        ListTag supply = new ListTag();
        // Builds three supply lines of n = 5 with src 3, 4 and 1. The src 4 line names bread and
        // the others name stick.
        for (int src : new int[]{3, 4, 1}) {
            CompoundTag line = new CompoundTag();
            line.m_128405_("src", src);
            line.m_128359_("item", src == 4 ? "minecraft:bread" : "minecraft:stick");
            line.m_128405_("n", 5);
            supply.add(line);
        }
        md().m_128365_("supply", supply);
        Map<ResourceLocation, Integer> needs = new HashMap<>(), reserved = new HashMap<>();
        Set<ResourceLocation> urgent = new HashSet<>();
        module().collectVillageNeeds(ctx(), needs, urgent);
        module().collectReservedItems(ctx(), reserved);
        // The assertions expect needs to count 5 sticks, bread to be the only urgent item, and
        // reserved to hold 10 sticks, the sum of both stick lines.
        assertEquals(5, needs.get(new ResourceLocation("minecraft", "stick")));
        assertEquals(Set.of(new ResourceLocation("minecraft", "bread")), urgent);
        assertEquals(10, reserved.get(new ResourceLocation("minecraft", "stick")));
    }

    @Test
    void PRD_S10_busyCheck() {
        world();
        // A freshly made claim with no work queued is expected not to be busy.
        assertFalse(module().isBusy(ctx()));
    }

    @Test
    void PRD_S11_PLN_J24_handOverAndRelease() {
        world();
        FarmerEntity farmer = farmer();
        // Hand-over must both succeed and bind the farmer to this claim.
        assertTrue(module().onUnitHandedOver(ctx(), farmer));
        assertEquals(claim.getUUID(), farmer.getGovernorClaim());
        // The garrison claim is set by hand so releaseFromGarrison has a garrisoned unit to
        // release; releasing is expected to clear the governor binding too.
        farmer.setGarrisonClaim(claim.getUUID());
        assertTrue(GovernorGarrison.releaseFromGarrison(level, farmer, owner));
        assertNull(farmer.getGovernorClaim());
    }

    @Test
    void PRD_S12_PLN_J25_snapshotForScreen() {
        world();
        farmer().setGovernorClaim(claim.getUUID());
        module().onUpdate(ctx());
        // The packet round trip gives the owner's client a snapshot to read. Its "workers" list
        // must then hold exactly the one bound farmer.
        act(4, "farm|1");
        CompoundTag snap = snapshot();
        for (String key : new String[]{"build", "steps", "thresholds", "templates", "plan", "units"}) assertTrue(snap.m_128441_(key), key);
        assertEquals(1, snap.m_128437_("workers", 10).size(), "workers is the list of worker entries");
    }

    // --- packets -----------------------------------------------------------------------------------

    @Test
    void PRD_P0_toggleBuilding() {
        world();
        boolean before = GovernorProduction.isBuildingEnabled(md());
        // Action 0 takes an empty argument and must flip the flag both in the server data and in
        // the client's snapshot.
        act(0, "");
        assertEquals(!before, GovernorProduction.isBuildingEnabled(md()));
        assertEquals(!before, snapshot().m_128471_("build"));
    }

    @Test
    void PRD_P1_templateSlot() {
        world();
        // Arguments take the form "slot|value": a value of "-" is stored as given, and an empty
        // value removes the slot's key.
        act(1, "storage|-");
        assertEquals("-", md().m_128469_("templates").m_128461_("storage"));
        act(1, "storage|");
        assertFalse(md().m_128469_("templates").m_128441_("storage"));
    }

    @Test
    void PRD_P2_wallOnOff() {
        world();
        // "off" and "on" are expected to map to STYLE_OFF and STYLE_AUTO; turning it on also sets
        // replan.
        act(2, "off");
        assertEquals(WallPlanner.STYLE_OFF, WallPlanner.getStyle(md()));
        act(2, "on");
        assertEquals(WallPlanner.STYLE_AUTO, WallPlanner.getStyle(md()));
        assertTrue(md().m_128471_("replan"));
    }

    @Test
    void PRD_P3_releaseWorker() {
        world();
        FarmerEntity farmer = farmer();
        farmer.setGovernorClaim(claim.getUUID());
        // The argument is the farmer's UUID string; release clears the binding and tells the owner
        // in chat.
        act(3, farmer.m_20148_().toString());
        assertNull(farmer.getGovernorClaim());
        assertTrue(lastChat().contains("no longer works for the Governor"), lastChat());
    }

    @Test
    void PRD_P4_stepPriority() {
        world();
        // "farm|2" must set priority 2, read back both through getPriority and from the raw
        // priority tag.
        act(4, "farm|2");
        assertEquals(2, GovernorProduction.getPriority(md(), "farm"));
        assertEquals(2, md().m_128469_("priority").m_128451_("farm"));
        stranger();
        // Sent by the stranger, so the owner's priority of 2 must stand.
        act(4, "farm|3");
        assertEquals(2, GovernorProduction.getPriority(md(), "farm"), "not the stranger's claim");
    }

    @Test
    void PRD_P5_templatePreview() {
        world();
        // Stores the road template for the claim and takes its file time as the key for the
        // preview request.
        String path = TemplateIndex.get().storeClaimTemplate(claim.getUUID(), "road", "road", road());
        long time = TemplateIndex.get().get(path).lastModified();
        // The first request has no preview yet; after a tick and a bake, the answer must be filed
        // under the same time the request used, here time - 1000.
        assertNull(TemplatePreviews.get(claim.getUUID(), path, time - 1000));
        Game.tick(server, 1);
        TemplatePreviews.bake(new GuiGraphics());
        assertNotNull(TemplatePreviews.get(claim.getUUID(), path, time - 1000), "the answer is filed under the time asked with");
    }

    @Test
    void PRD_P6_playerPlots() {
        world();
        // "farm|4,4" adds one plot; "-40,4" is refused with a border message in chat.
        act(6, "farm|4,4");
        ListTag plots = md().m_128469_("layout").m_128437_("plots", 10);
        assertEquals(1, plots.size());
        assertTrue(VillageLayout.hasPlayerPlot(md(), "farm"));
        act(6, "farm|-40,4");
        assertTrue(lastChat().contains("too close to the claim border"), lastChat());
        // Removes the plot by its stored id, read from the list captured just after the first add.
        act(7, Integer.toString(plots.m_128728_(0).m_128451_("id")));
        assertFalse(VillageLayout.hasPlayerPlot(md(), "farm"));
    }

    @Test
    void PRD_P7_PLN_J13_playerRoads() {
        world();
        // Roads are given as "x,z" cells separated by ";" and stored as keys of playerRoads;
        // action 9 removes one cell, and a cell far outside the claim is refused in chat.
        act(8, "5,5;6,5");
        assertEquals(Set.of("5,5", "6,5"), md().m_128469_("playerRoads").m_128431_());
        act(9, "5,5");
        assertEquals(Set.of("6,5"), md().m_128469_("playerRoads").m_128431_());
        act(8, "-50,-50");
        assertTrue(lastChat().contains("No road can go there"), lastChat());
    }

    @Test
    void PRD_P8_PLN_J19_demolishAndUndo() {
        world();
        // Fills a 3x3 square at height 64, covering x and z from 20 to 22, so the demolish box has
        // blocks to cover.
        for (int x = 20; x <= 22; x++) for (int z = 20; z <= 22; z++) level.m_7731_(new BlockPos(x, 64, z), Blocks.f_50652_.m_49966_(), 3);
        // Action 10 with the corners "20,20,22,22" adds a demolish box, and action 12 with the
        // same corners is expected to clear it; on failure the chat explains why.
        act(10, "20,20,22,22");
        assertFalse(GovernorDemolish.boxes(md()).isEmpty(), lastChat());
        act(12, "20,20,22,22");
        assertTrue(GovernorDemolish.boxes(md()).isEmpty());
    }

    @Test
    void PRD_P9_PLN_J16_gates() {
        world();
        // The gate argument is chunk (1, 0) in its long form, followed by ":east"; with no wall
        // template chosen, the server refuses in chat.
        act(14, new ChunkPos(1, 0).m_45588_() + ":east");
        assertTrue(lastChat().contains("no wall template"), lastChat());
    }

    @Test
    void PRD_P10_specialities() {
        world();
        // Action 16 takes "slot|item" and adds the item to the list read with false; action 17
        // with the slot then puts it in the list read with true, and action 18 flips specialsAuto.
        act(16, "0|minecraft:bread");
        assertTrue(Specialities.items(md(), false).contains(Items.f_42406_));
        act(17, "0");
        assertTrue(Specialities.items(md(), true).contains(Items.f_42406_));
        boolean auto = md().m_128471_("specialsAuto");
        act(18, "");
        assertEquals(!auto, md().m_128471_("specialsAuto"));
    }

    @Test
    void PRD_P11_uploadTemplate() {
        world();
        // The upload gives the slot "road" and a client file name. The server announces the choice
        // in chat and stores a path under "governor/" + claim UUID that TemplateIndex can resolve.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorTemplate(claim.getUUID(), "road", "mine/road.nbt", road()));
        Game.tick(server, 1);
        assertTrue(lastChat().contains("template road chosen"), lastChat());
        String path = md().m_128469_("templates").m_128461_("road");
        assertTrue(path.startsWith("governor/" + claim.getUUID()), path);
        assertNotNull(TemplateIndex.get().get(path));
    }

    /** WRK-J15: both relay messages reach the module for the owner and are dropped for a player without access. */
    @Test
    void WRK_J15_governorGuiRelay() {
        world();
        boolean before = GovernorProduction.isBuildingEnabled(md());
        // From here the connected client is the stranger, so both messages come from a player
        // without access and neither may change the flag or the road slot.
        stranger();
        act(0, "");
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorTemplate(claim.getUUID(), "road", "mine/road.nbt", road()));
        Game.tick(server, 1);
        assertEquals(before, GovernorProduction.isBuildingEnabled(md()));
        assertFalse(md().m_128469_("templates").m_128441_("road"));
    }

    // --- client -------------------------------------------------------------------------------------

    @Test
    void PRD_C1_tabsAndIcons() {
        world();
        // Both the module tab and the plan tab must be registered, along with the farmer's unit
        // icon.
        assertNotNull(GovernorTabs.get(WorkersGovernorModule.ID));
        assertNotNull(GovernorTabs.get(WorkersPlanTab.ID));
        assertEquals(FarmerEntity.class, UnitIcons.ofEntityId(new ResourceLocation("workers", "farmer")).type(), "the workers' client setup registered the farmer's icon");
    }

    @Test
    void PRD_C2_buildPage() {
        world();
        // The server update runs before the screen opens, so the page has module data to show.
        module().onUpdate(ctx());
        Screen screen = openTab("Workers");
        choose(screen, "Build");
        List<String> drawn = draw(screen).strings();
        // Compares exact drawn strings, so any change to these labels' wording fails the test.
        assertTrue(drawn.contains("Building: on") && drawn.contains("Town hall"), drawn.toString());
    }

    @Test
    void PRD_C3_stockPage() {
        world();
        module().onUpdate(ctx());
        Screen screen = openTab("Workers");
        choose(screen, "Stock");
        List<String> drawn = draw(screen).strings();
        assertTrue(drawn.stream().anyMatch(s -> s.contains("storage")), drawn.toString());
    }

    @Test
    void PRD_C4_supplyPage() {
        world();
        module().onUpdate(ctx());
        Screen screen = openTab("Workers");
        choose(screen, "Supply");
        List<String> drawn = draw(screen).strings();
        assertTrue(drawn.contains("Speciality") && drawn.contains("Nothing to supply."), drawn.toString());
    }

    @Test
    void PRD_C5_workersPage() {
        world();
        FarmerEntity farmer = farmer();
        farmer.setGovernorClaim(claim.getUUID());
        module().onUpdate(ctx());
        Screen screen = openTab("Workers");
        choose(screen, "Workers");
        List<String> drawn = draw(screen).strings();
        // The worker row is expected to show the unit name "Farmer", its "Governor" state and an
        // "x" button.
        assertTrue(drawn.contains("Farmer") && drawn.contains("Governor") && drawn.contains("x"), drawn.toString());
    }

    @Test
    void PRD_C6_templateGuide() {
        world();
        module().onUpdate(ctx());
        Screen screen = openTab("Workers");
        choose(screen, "Build");
        // Pressing "Templates" on the build page must replace the sheet with the template guide
        // screen.
        press(screen, "Templates");
        Screen guide = assertInstanceOf(TemplateGuideScreen.class, Minecraft.getInstance().f_91080_);
        List<String> drawn = draw(guide).strings();
        assertTrue(drawn.contains("Keyword: worker_house"), drawn.toString());
    }

    @Test
    void PRD_C7_autoSelectTemplates() {
        world();
        module().onUpdate(ctx());
        Screen screen = openTab("Workers");
        choose(screen, "Build");
        // "Choose all" must open the automatic template selection screen.
        press(screen, "Choose all");
        assertInstanceOf(TemplateAutoSelectScreen.class, Minecraft.getInstance().f_91080_);
    }

    @Test
    void PRD_C8_pickSpeciality() {
        world();
        module().onUpdate(ctx());
        Screen parent = openTab("Workers");
        // Opens the pick screen for slot 0 over the sheet; after "Farming" is pressed, the tick
        // lets the server handle the resulting packet before md() is read.
        Minecraft.getInstance().m_91152_(new SpecialityPickScreen(parent, claim.getUUID(), 0));
        press(Minecraft.getInstance().f_91080_, "Farming");
        Game.tick(server, 1);
        assertTrue(Specialities.items(md(), false).contains(Items.f_42405_), md().toString());
    }

    @Test
    void PRD_C9_PLN_J26_planTab() {
        world();
        module().onUpdate(ctx());
        Screen screen = openTab("Plan");
        List<String> drawn = draw(screen).strings();
        // The plan tab must draw its tool labels, including the multiplication sign in "9×9".
        assertTrue(drawn.containsAll(List.of("Draw a road", "Place a gate", "Plot", "Water", "9\u00d79")), drawn.toString());
    }
}
