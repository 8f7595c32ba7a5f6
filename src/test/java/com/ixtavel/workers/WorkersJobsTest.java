/*
 * Runs each worker job against a live server. Every test gets a fresh server and an owner player
 * from start() and is stopped by stop(). Helpers set up the scene a job needs: owned 8 by 8 work
 * areas, chests, a workshop, a field, a storage area and a worker holding a tool. Each test then
 * advances the server a fixed number of ticks and checks blocks, container counts and the job's
 * bookkeeping. Tests first register loot tables, recipes or items, so drops are fixed and counts
 * can be exact. The trade-trip tests share the instance fields that tradeMarkets fills and runTrip
 * then drives.
 */
package com.ixtavel.workers;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtavel.example.Game;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.client.gui.CourierScreen;
import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.CraftsmanEntity;
import com.ixtavel.workers.network.MessageRequestCourierTargets;
import com.ixtavel.workers.world.simulation.WorkersSimulation;
import com.ixtavel.workers.entities.FishermanEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.StorekeeperEntity;
import com.ixtavel.workers.entities.workarea.FishingArea;
import com.ixtavel.workers.world.simulation.SimulationData;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateIndex;
import com.ixtavel.workers.world.template.TemplateValidator;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.network.MessageSetFarTrader;
import com.ixtavel.workers.world.BuildBlock;
import com.ixtavel.workers.world.BuildingPrice;
import com.ixtavel.workers.world.Foundation;
import com.ixtavel.workers.world.MarketDirectory;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkAreaIndex;
import com.ixtavel.workers.world.WorkersMerchantTrade;
import com.ixtavel.workers.world.WorkersRemoteTravel;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.world.CraftOrder;
import com.ixtavel.workers.world.CourierAction;

import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.FarmerEntity;
import com.ixtavel.workers.entities.MinerEntity;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.entities.workarea.LumberArea;
import com.ixtavel.workers.entities.workarea.MiningArea;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import com.ixtavel.workers.entities.workarea.BuildArea;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The workers' server jobs (WRK-J5 to J24), each started through the example as the host and a player would. */
class WorkersJobsTest {
    /**
     * Set anew by start() for each test; owner is the player the area and worker helpers record as
     * owner, so areas and workers belong to the same player.
     */
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer owner;

    @BeforeEach
    void start() {
        // The level taken here is the one every helper and assertion in the class uses.
        server = Game.start();
        level = server.m_129783_();
        owner = Game.join(server, "Owner", 0, 0);
    }

    @AfterEach
    void stop() {
        // The template test stops the server itself and sets the field to null, so the check keeps
        // the server from being stopped a second time.
        if (server != null) Game.stop(server);
    }

    /** An owned area of the type at (x, 64, z), 8 wide, 4 high, 8 deep, facing south (so it reaches to -x and +z). */
    <T extends AbstractWorkAreaEntity> T area(net.minecraft.world.entity.EntityType<T> type, int x, int z) {
        T area = Game.spawn(level, type, x, z);
        // Sizes are set before createArea, which runs last so the area is built from its final
        // sizes; field and the mine test change sizes or offset afterwards and so call createArea
        // again.
        area.setWidthSize(8);
        area.setHeightSize(4);
        area.setDepthSize(8);
        // The owner is recorded before createArea, so the area already has its owner when it is
        // built.
        area.setPlayerUUID(owner.m_20148_());
        area.createArea();
        return area;
    }

    Container chest(BlockPos pos) {
        level.m_7731_(pos, Blocks.CHEST.m_49966_(), 3);
        // The object at pos is cast to Container, so slot writes and the count helper act directly
        // on that chest's contents.
        return (Container) level.m_7702_(pos);
    }

    /** A workshop at (0, 64, 0): crafting table, furnace and a chest holding the given stack. */
    WorkshopArea workshop(ItemStack stock) {
        // The three blocks sit at z 1, x -1 to -3, which is inside the area at (0, 0) that reaches
        // to -x and +z, so the area can find them.
        level.m_7731_(new BlockPos(-1, 64, 1), Blocks.f_50091_.m_49966_(), 3);
        level.m_7731_(new BlockPos(-2, 64, 1), Blocks.f_50094_.m_49966_(), 3);
        // The stock always goes into slot 0 of a chest that is otherwise empty.
        chest(new BlockPos(-3, 64, 1)).m_6836_(0, stock);
        return area(ModEntityTypes.WORKSHOPAREA.get(), 0, 0);
    }

    static NonNullList<Ingredient> nonNull(Ingredient... ingredients) {
        // The ingredients are copied into a new NonNullList, which is the list type the
        // ShapelessRecipe constructor in the crafting test takes.
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        for (Ingredient i : ingredients) list.add(i);
        return list;
    }

    @Test
    void WRK_J5_workshopUpkeep() {
        WorkshopArea area = workshop(new ItemStack(Items.f_41837_, 5));
        // Two ticks give the area time to see its blocks before the counts are read.
        Game.tick(server, 2);
        assertTrue(area.hasTable());
        assertEquals(1, area.getContainerCount());
        // One chest of 27 slots, one of them holding the stack of 5, leaves 26 free.
        assertEquals(27, area.getTotalSlots());
        assertEquals(26, area.getFreeSlots());
        assertEquals(5, area.countMatching(s -> s.m_150930_(Items.f_41837_)));
        // a chest used inside the area asks for a check, handed out once the cooldown is over
        area.consumeCheckRequest();
        Game.tick(server, WorkshopArea.CHECK_COOLDOWN);
        assertFalse(area.consumeCheckRequest());
        // A right click on the chest inside the area must raise a new request, which the next call
        // then hands out.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(owner, new BlockPos(-3, 64, 1)));
        assertTrue(area.consumeCheckRequest());
        CraftOrder order = new CraftOrder();
        order.amount = 12;
        area.addOrUpdateOrder(order);
        area.setUseStorage(false);
        // A new entity loaded from the area's saved tag must find the order by its uuid with
        // amount 12 and keep the storage flag off, so both survive a save and load.
        WorkshopArea loaded = ModEntityTypes.WORKSHOPAREA.get().m_20615_(level);
        loaded.m_20258_(area.m_20240_(new CompoundTag()));
        assertEquals(12, loaded.getOrder(order.uuid).amount);
        assertFalse(loaded.getUseStorage());
    }

    @Test
    void WRK_J6_craftsmanCraftsOrder() {
        // The recipe yields 4 outputs for each single input, which fixes the numbers below.
        level.m_7465_().add(new ShapelessRecipe(new ResourceLocation("minecraft", "oak_planks"), new ItemStack(Items.f_42647_, 4),
                nonNull(Ingredient.m_43929_(Items.f_41837_))));
        // Two inputs at 4 outputs each make exactly 8, the order's amount, so both inputs are used
        // and none remain.
        WorkshopArea area = workshop(new ItemStack(Items.f_41837_, 2));
        CraftOrder planks = CraftOrder.fromRecipe(level.m_7465_().m_44043_(new ResourceLocation("minecraft", "oak_planks")).get(), level.m_9598_());
        planks.amount = 8;
        // A second order from the same recipe, created now but added only after the stock is used
        // up, so it cannot be met and must list its input as missing.
        CraftOrder missing = CraftOrder.fromRecipe(level.m_7465_().m_44043_(new ResourceLocation("minecraft", "oak_planks")).get(), level.m_9598_());
        area.addOrUpdateOrder(planks);
        CraftsmanEntity craftsman = Game.spawn(level, ModEntityTypes.CRAFTSMAN.get(), 2, 2);
        craftsman.setOwnerUUID(owner.m_20148_());
        // 1200 ticks leave the craftsman time to find the workshop, take the inputs and craft both
        // batches.
        Game.tick(server, 1200);
        assertEquals(8, area.countMatching(s -> s.m_150930_(Items.f_42647_)));
        assertEquals(0, area.countMatching(s -> s.m_150930_(Items.f_41837_)));
        assertEquals(8, area.getOrder(planks.uuid).produced);
        // 20 more outputs would need 5 inputs, and the chest has none left after the first order.
        missing.amount = 20;
        area.addOrUpdateOrder(missing);
        Game.tick(server, 400);
        assertTrue(area.getOrder(missing.uuid).missing.stream().anyMatch(s -> s.m_150930_(Items.f_41837_)));
        // A smelting order: raw iron and coal from the chest into the furnace, the ingots back.
        level.m_7465_().add(new SmeltingRecipe(new ResourceLocation("minecraft", "iron_ingot"), Ingredient.m_43929_(Items.f_151050_), new ItemStack(Items.f_42416_), 200));
        Container chest = (Container) level.m_7702_(new BlockPos(-3, 64, 1));
        // The ore and the fuel go into slots 20 and 21 of the workshop's chest at (-3, 64, 1).
        chest.m_6836_(20, new ItemStack(Items.f_151050_, 3));
        chest.m_6836_(21, new ItemStack(Items.f_42413_, 1));
        CraftOrder iron = CraftOrder.fromRecipe(level.m_7465_().m_44043_(new ResourceLocation("minecraft", "iron_ingot")).get(), level.m_9598_());
        iron.amount = 3;
        area.addOrUpdateOrder(iron);
        Game.tick(server, 1600);
        // Three outputs counted in the area show that the smelted items came back from the furnace
        // into the chest.
        assertEquals(3, area.countMatching(s -> s.m_150930_(Items.f_42416_)));
    }

    @Test
    void WRK_J9_remoteGroupTravel() {
        MerchantEntity merchant = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 5, 5);
        CraftsmanEntity escort = Game.spawn(level, ModEntityTypes.CRAFTSMAN.get(), 6, 5);
        // The owner rides the merchant, so departure has to deal with a passenger.
        owner.m_20329_(merchant);
        BlockPos target = new BlockPos(200, 64, 0);
        // 195 blocks at 7 a second take 27.86 seconds, which is 557.14 ticks at 20 a tick; the
        // expected 558 shows that the result is rounded up.
        assertEquals(558, WorkersRemoteTravel.getTravelTicks(195)); // 7 blocks a second
        assertTrue(WorkersRemoteTravel.depart(level, merchant, List.of(escort), target, 0, 40));
        Game.tick(server, 1);
        // One tick after departure, the merchant and its escort are both gone from the level while
        // the journey lasts.
        assertTrue(level.m_8791_(merchant.m_20148_()) == null && level.m_8791_(escort.m_20148_()) == null);
        assertTrue(owner.m_6084_() && owner.m_20202_() == null, "the player riding along gets off and stays");
        assertTrue(WorkersRemoteTravel.isTravelling(server, merchant.m_20148_()));
        // After 60 more ticks the journey is over and both are back in the level.
        Game.tick(server, 60);
        Entity back = level.m_8791_(merchant.m_20148_());
        // The merchant comes back at the centre of the target block, x 200 + 0.5 and z 0 + 0.5.
        assertEquals(200.5, back.m_20185_());
        assertEquals(0.5, back.m_20189_());
        // The escort arrives within 6 blocks of the merchant instead of at the same spot.
        assertTrue(level.m_8791_(escort.m_20148_()).m_20182_().m_82554_(back.m_20182_()) <= 6);
        assertFalse(WorkersRemoteTravel.isTravelling(server, merchant.m_20148_()));
    }

    @Test
    void WRK_J10_setFarTrader() {
        MerchantEntity merchant = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 3, 3);
        // Only this merchant gets an owner; the second one has none, so the same request sent for
        // it must change nothing.
        merchant.setOwnerUUID(owner.m_20148_());
        MerchantEntity foreign = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 4, 3);
        // Both requests go through the network channel the same way a client would send them, and
        // one tick lets the server handle them.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageSetFarTrader(merchant.m_20148_(), true));
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageSetFarTrader(foreign.m_20148_(), true));
        Game.tick(server, 1);
        assertTrue(merchant.isFarTrader());
        assertFalse(foreign.isFarTrader());
    }

    @Test
    void WRK_J19_villagerPriceTable() {
        // The price table uses a fixed currency item, and the item used for trading later in the
        // tests has a positive value in it.
        assertEquals(Items.f_42616_, VillagerPriceTable.getCurrency());
        assertNotNull(VillagerPriceTable.get(Items.f_42413_));
        assertTrue(VillagerPriceTable.getValue(Items.f_42413_) > 0);
    }

    @Test
    void WRK_J20_buildingPrice() {
        // An empty bill of materials costs 0, so the base price is charged only when there is
        // something to build.
        assertEquals(0, BuildingPrice.calculate(Map.of()));
        // 128 items are two stacks of 64, so the expected price is the base plus ceil(2 * size
        // price + 2 * price per stack).
        int price = BuildingPrice.calculate(Map.of(Items.f_42594_, 128));
        assertEquals(WorkersServerConfig.BuildingBasePrice.get()
                + (int) Math.ceil(128 * WorkersServerConfig.BuildingSizePrice.get() / 64.0 + 128 * BuildingPrice.getPricePerStack(Items.f_42594_) / 64.0), price);
    }

    @Test
    void WRK_J22_marketDirectory() {
        MarketArea market = area(ModEntityTypes.MARKETAREA.get(), 30, 30);
        // Two ticks let the directory register the new market before it is looked up by uuid.
        Game.tick(server, 2);
        MarketDirectory.Entry entry = MarketDirectory.getMarket(server, market.m_20148_());
        assertNotNull(entry);
        assertEquals(owner.m_20148_(), entry.owner());
        // After the market is removed and two ticks pass, the directory must no longer return an
        // entry for it.
        market.m_142687_(Entity.RemovalReason.DISCARDED);
        Game.tick(server, 2);
        assertNull(MarketDirectory.getMarket(server, market.m_20148_()));
    }

    @Test
    void WRK_J23_workAreaIndex() {
        StorageArea storage = area(ModEntityTypes.STORAGEAREA.get(), 40, 40);
        WorkAreaIndex index = WorkAreaIndex.get(level);
        // The index returns the same instance by uuid and type, and a search within 16 blocks of
        // its centre finds only it.
        assertSame(storage, index.get(storage.m_20148_(), StorageArea.class));
        assertEquals(List.of(storage), index.inRange(StorageArea.class, new BlockPos(40, 64, 40), 16));
        // After a move, one tick must file the area under the chunk of its new position and drop
        // it from the old one.
        storage.m_6034_(100, 64, 100);
        Game.tick(server, 1);
        assertEquals(List.of(storage), index.inChunks(StorageArea.class, List.of(new ChunkPos(new BlockPos(100, 64, 100)))));
        assertTrue(index.inChunks(StorageArea.class, List.of(new ChunkPos(new BlockPos(40, 64, 40)))).isEmpty());
        // Removal takes effect in the index at once, with no tick in between, unlike the move
        // above.
        storage.m_142687_(Entity.RemovalReason.DISCARDED);
        assertNull(index.get(storage.m_20148_()));
    }

    @Test
    void WRK_J24_foundationPlanning() {
        // One house block at y 66 with a different block right above it at y 67.
        Map<BlockPos, BlockState> house = Map.of(new BlockPos(0, 66, 0), Blocks.f_50069_.m_49966_());
        level.m_7731_(new BlockPos(0, 67, 0), Blocks.f_50493_.m_49966_(), 3);
        // The fill under the block at y 66 is exactly the two cells at y 64 and 65.
        List<BuildBlock> fill = Foundation.computeFill(level, house, null, 8);
        assertEquals(Set.of(new BlockPos(0, 64, 0), new BlockPos(0, 65, 0)), fill.stream().map(BuildBlock::getPos).collect(Collectors.toSet()));
        // computeClear lists the block above the house for clearing, but the check that follows
        // shows it only plans: the block is still there.
        assertTrue(Foundation.computeClear(level, house, 3).contains(new BlockPos(0, 67, 0)));
        assertEquals(Blocks.f_50493_, level.m_8055_(new BlockPos(0, 67, 0)).m_60734_());
    }

    /**
     * Items are registered once when the class loads, under fixed ids, so loot tables and checks
     * in every test can refer to them.
     */
    static final Item COD = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "cod"), new Item());
    static final Item SALMON = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "salmon"), new Item());
    static final Item ROD = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "fishing_rod"), new FishingRodItem());

    /**
     * A fisherman with the rod at a fishing area over water 9 deep, far from the player; their chunk
     * is unloaded for the given ticks and loaded again. Returns the fisherman.
     */
    FishermanEntity fishAway(ItemStack rod, int ticks) {
        // The same as below, with nothing run while the chunk is unloaded.
        return fishAway(rod, ticks, () -> { });
    }

    FishermanEntity fishAway(ItemStack rod, int ticks, Runnable whileAway) {
        // A column of water 9 cells deep, y 57 to 65, at (297, 304), inside the area at (300, 300)
        // that reaches to -x and +z.
        for (int y = 57; y <= 65; y++) level.m_7731_(new BlockPos(297, y, 304), Blocks.WATER.m_49966_(), 3);
        FishingArea area = area(ModEntityTypes.FISHINGAREA.get(), 300, 300);
        // The fisherman at (298, 302) is in chunk (18, 18), since 298 / 16 and 302 / 16 both round
        // down to 18; that is the chunk unloaded below.
        FishermanEntity fisherman = Game.spawn(level, ModEntityTypes.FISHERMAN.get(), 298, 302);
        fisherman.setOwnerUUID(owner.m_20148_());
        fisherman.setAssignedWorkAreas(List.of(area.m_20148_()));
        fisherman.m_21008_(InteractionHand.MAIN_HAND, rod);
        // Two ticks let the fisherman take up the area before its chunk is unloaded.
        Game.tick(server, 2);
        level.unloadChunk(18, 18);
        Game.tick(server, ticks);
        // whileAway runs while the chunk is still unloaded, so it can inspect the simulation state
        // before loading books the results.
        whileAway.run();
        level.loadChunk(18, 18);
        // Two ticks after loading let the fisherman book what was simulated while it was away.
        Game.tick(server, 2);
        return fisherman;
    }

    /**
     * Tools registered under fixed ids with durability 250, so the miner test can see wear.
     */
    static final Item AXE = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "iron_axe"), new AxeItem(6.0F, 250));
    static final Item PICKAXE = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "iron_pickaxe"), new PickaxeItem(6.0F, 250));

    /** The owner's storage area at (x, 64, z) with a chest in it; returns the chest. */
    Container storage(int x, int z) {
        // The chest is placed first, at (x - 2, z + 2) inside the area, so it is already there
        // when the area is created.
        Container chest = chest(new BlockPos(x - 2, 64, z + 2));
        area(ModEntityTypes.STORAGEAREA.get(), x, z);
        return chest;
    }

    /** The owner's worker of the type at (x, 64, z), next to its area, holding the tool; it finds the area itself. */
    <T extends AbstractWorkerEntity> T worker(net.minecraft.world.entity.EntityType<T> type, int x, int z, ItemStack tool) {
        T worker = Game.spawn(level, type, x, z);
        worker.setOwnerUUID(owner.m_20148_());
        // No area is assigned here, unlike the fisherman in fishAway, so the test also covers the
        // worker finding an area on its own.
        worker.m_21008_(InteractionHand.MAIN_HAND, tool);
        return worker;
    }

    /** The owner's 6 by 6 field of the seed at (20, 64, 20), reaching to x 15 and z 25, on moist farmland. */
    CropArea field(Item seed) {
        // The area is first built at 8 by 8 and then resized to 6 by 6, so x 20 - 5 = 15 and z 20
        // + 5 = 25 bound the cells.
        CropArea field = area(ModEntityTypes.CROPAREA.get(), 20, 20);
        field.setWidthSize(6);
        field.setDepthSize(6);
        field.createArea();
        // The seed stack is set before updateType, so the type is decided by that seed.
        field.setSeedStack(new ItemStack(seed));
        field.updateType();
        for (int x = 15; x <= 20; x++) for (int z = 20; z <= 25; z++)
            level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50093_.m_49966_().m_61124_(BlockStateProperties.MOISTURE, 7), 3);
        return field;
    }

    @Test
    void farmerHarvestsLoadedField() {
        // Each broken crop drops exactly one of the harvest item and no seeds, so the seed count
        // below depends only on sowing.
        server.m_278653_().put(new ResourceLocation("minecraft", "blocks/wheat"), new LootTable(1, List.of(new LootTable.Entry(new ItemStack(Items.f_42405_), 1, 0))));
        CropArea field = field(Items.f_42404_);
        // Two rows of six each: 12 ripe plants (z 20, 21), 12 young (z 22, 23), 12 bare farmland cells (z 24, 25).
        for (int x = 15; x <= 20; x++) for (int z = 20; z <= 25; z++) {
            // Age 7 marks the ripe rows z 20 and 21 and age 2 the young rows z 22 and 23; z 24 and
            // 25 are left bare.
            if (z < 24) level.m_7731_(new BlockPos(x, 64, z), ((CropBlock) Blocks.WHEAT).m_52289_(z < 22 ? 7 : 2), 3);
        }
        Container chest = storage(40, 20);
        // Seeds exist in two places: 5 in the chest and 20 carried by the farmer.
        chest.m_6836_(0, new ItemStack(Items.f_42404_, 5));
        FarmerEntity farmer = worker(ModEntityTypes.FARMER.get(), 22, 24, ItemStack.f_41583_);
        farmer.addItem(new ItemStack(Items.f_42404_, 20));
        Game.tick(server, 2440);
        assertSame(field, farmer.getCurrentWorkArea());
        for (int x = 15; x <= 20; x++) for (int z = 20; z <= 25; z++) {
            BlockState crop = level.m_8055_(new BlockPos(x, 64, z));
            assertTrue(crop.m_60713_(Blocks.WHEAT), "sown or standing at " + x + ", " + z);
            // An age below 7 in the ripe rows shows the plant there was harvested and a new one
            // sown.
            if (z < 22) assertTrue(crop.m_61143_(BlockStateProperties.AGE_7) < 7, "harvested and replanted at " + x + ", " + z);
        }
        // The 12 ripe plants drop one item each, so at least 12 reach the chest.
        assertTrue(count(chest, Items.f_42405_) >= 12, "the harvest is stored");
        // 25 seeds in total minus 12 for the bare cells and 12 for replanting leaves exactly 1 in
        // the chest and the farmer together.
        assertEquals(1, count(chest, Items.f_42404_) + farmer.countMatchingItems(s -> s.m_150930_(Items.f_42404_)), "12 seeds sown, 12 put back");
    }

    @Test
    void farmerPicksLoadedPumpkins() {
        // The field's seed is the pumpkin seed item, so the farmer treats the area as a pumpkin
        // field.
        field(Items.f_42577_);
        // Grown stems in rows z 20 and 23, six pumpkins beside the first row (z 21) on stone, where no new one
        // grows, and farmland free for more.
        for (int x = 15; x <= 20; x++) {
            level.m_7731_(new BlockPos(x, 64, 20), Blocks.PUMPKIN_STEM.m_49966_().m_61124_(BlockStateProperties.AGE_7, 7), 3);
            level.m_7731_(new BlockPos(x, 64, 23), Blocks.PUMPKIN_STEM.m_49966_().m_61124_(BlockStateProperties.AGE_7, 7), 3);
            level.m_7731_(new BlockPos(x, 63, 21), Blocks.f_50069_.m_49966_(), 3);
            level.m_7731_(new BlockPos(x, 64, 21), Blocks.PUMPKIN.m_49966_(), 3);
        }
        Container chest = storage(40, 20);
        worker(ModEntityTypes.FARMER.get(), 22, 24, ItemStack.f_41583_);
        Game.tick(server, 1200);
        for (int x = 15; x <= 20; x++) {
            // Each pumpkin cell in row z 21 must be empty, while the stems in both rows stay where
            // they are.
            assertTrue(level.m_8055_(new BlockPos(x, 64, 21)).m_60795_(), "picked at " + x);
            assertTrue(level.m_8055_(new BlockPos(x, 64, 20)).m_60713_(Blocks.PUMPKIN_STEM), "the stem stays at " + x);
            assertTrue(level.m_8055_(new BlockPos(x, 64, 23)).m_60713_(Blocks.PUMPKIN_STEM), "the stem stays at " + x);
        }
        int picked = count(chest, Items.f_42046_);
        assertTrue(picked >= 6, "the six pumpkins are stored: " + picked);
        // The stems set more fruit, quickly with the rule up, and that is picked as well.
        level.m_46469_().set(net.minecraft.world.level.GameRules.f_46143_, 200);
        Game.tick(server, 1200);
        assertTrue(count(chest, Items.f_42046_) > picked, "the pumpkins grown later are picked");
    }

    @Test
    void lumberjackFellsLoadedTree() {
        LumberArea forest = area(ModEntityTypes.LUMBERAREA.get(), 40, 40);
        // The sapling is taken from the registry by id and set as the area's replanting stock.
        forest.setSaplingStack(new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "oak_sapling"))));
        // Two oaks, of 3 and 4 logs, each under a leaf.
        for (int y = 64; y <= 66; y++) level.m_7731_(new BlockPos(37, y, 44), Blocks.f_49999_.m_49966_(), 3);
        for (int y = 64; y <= 67; y++) level.m_7731_(new BlockPos(34, y, 41), Blocks.f_49999_.m_49966_(), 3);
        level.m_7731_(new BlockPos(37, 67, 44), Blocks.f_50050_.m_49966_(), 3);
        level.m_7731_(new BlockPos(34, 68, 41), Blocks.f_50050_.m_49966_(), 3);
        // Stone high above keeps the replanted saplings in the dark, so no new tree grows in the run.
        level.m_7731_(new BlockPos(37, 80, 44), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(new BlockPos(34, 80, 41), Blocks.f_50069_.m_49966_(), 3);
        Container chest = storage(50, 40);
        worker(ModEntityTypes.LUMBERJACK.get(), 42, 44, new ItemStack(AXE));
        // 4000 ticks allow both trees to be felled, the logs stored and saplings planted.
        Game.tick(server, 4000);
        for (int y = 65; y <= 67; y++) assertTrue(level.m_8055_(new BlockPos(37, y, 44)).m_60795_(), "felled at y " + y);
        // Both trunks are felled down to y 64, where a sapling now stands.
        assertTrue(level.m_8055_(new BlockPos(37, 64, 44)).m_60734_() instanceof SaplingBlock, "replanted");
        assertTrue(level.m_8055_(new BlockPos(34, 64, 41)).m_60734_() instanceof SaplingBlock, "replanted");
        // Exactly 7 logs: leaves yield none, and no sapling grew into a tree that would add more.
        assertEquals(7, count(chest, Items.f_41837_), "the logs of the two trees, no more");
    }

    /** A builder with no area of its own passes a finished build that waited longer and builds the open one. */
    @Test
    void builderTakesNoFinishedBuild() {
        BuildArea finished = area(ModEntityTypes.BUILDAREA.get(), 60, 40);
        // This area has no structure; with the build not started, it is already done and only
        // waits.
        finished.setStartBuild(false);
        Game.tick(server, 200);
        BuildArea open = area(ModEntityTypes.BUILDAREA.get(), 60, 60);
        // The structure is one entry in the blocks list, holding the block's state and nothing
        // more.
        CompoundTag block = new CompoundTag();
        block.m_128365_("state", NbtUtils.m_129202_(Blocks.f_50652_.m_49966_()));
        ListTag blocks = new ListTag();
        blocks.add(block);
        CompoundTag structure = new CompoundTag();
        structure.m_128365_("blocks", blocks);
        open.setStructureNBT(structure);
        open.setStartBuild(false);
        // The single target position is taken from the area's own state map, so the assertion
        // checks the spot the area itself computed.
        BlockPos site = open.collectStructureStates().keySet().iterator().next();
        // The builder gets 4 of the item that can serve as material, more than the single block
        // needs.
        worker(ModEntityTypes.BUILDER.get(), 60, 50, ItemStack.f_41583_).addItem(new ItemStack(Items.f_42594_, 4));
        Game.tick(server, 1200);
        assertTrue(finished.isDone());
        // The first area waited 200 ticks and then 1200 more, 1400 in all, so its timer was never
        // reset by a builder taking it.
        assertTrue(finished.getTime() >= 1400, "the finished build was never taken");
        assertTrue(level.m_8055_(site).m_60713_(Blocks.f_50652_), site.toString());
    }

    @Test
    void minerDigsLoadedMine() {
        // Each broken block of that kind drops exactly one item, so any count above zero in the
        // chest came from the miner.
        server.m_278653_().put(new ResourceLocation("minecraft", "blocks/stone"), new LootTable(1, List.of(new LootTable.Entry(new ItemStack(Items.f_42594_), 1, 0))));
        MiningArea mine = area(ModEntityTypes.MININGAREA.get(), 60, 60);
        // The offset -3 is applied by calling createArea again, which shifts the dig below the
        // surface.
        mine.setHeightOffset(-3);
        mine.createArea();
        Container chest = storage(70, 60);
        MinerEntity miner = worker(ModEntityTypes.MINER.get(), 61, 62, new ItemStack(PICKAXE));
        Game.tick(server, 400);
        // After 400 ticks the top layer at y 62 is open, the layer above it at y 63 stands, and y
        // 60 is untouched, so digging goes down a layer at a time.
        assertTrue(level.m_8055_(new BlockPos(60, 62, 60)).m_60795_(), "the top layer, nearest first");
        assertTrue(level.m_8055_(new BlockPos(60, 63, 60)).m_60713_(Blocks.f_50440_), "the roof stays");
        assertTrue(level.m_8055_(new BlockPos(60, 60, 60)).m_60713_(Blocks.f_50069_), "the lower layers come later");
        assertTrue(count(chest, Items.f_42594_) > 0, "the stone is stored");
        // Damage above zero on the held pickaxe shows that the miner wears its tool while digging.
        assertTrue(miner.m_21205_().m_41773_() > 0, "the pickaxe wears");
    }

    @Test
    void WRK_J16_simulationBookkeeping() {
        // The fishing loot table yields one of the registered item per catch.
        server.m_278653_().put(BuiltInLootTables.f_78720_, new LootTable(1, List.of(new LootTable.Entry(new ItemStack(COD), 1, 0))));
        FishermanEntity fisherman = fishAway(new ItemStack(ROD), 3000);
        SimulationData data = SimulationData.get(server);
        assertEquals("fisherman", data.workers.get(fisherman.m_20148_()).kind);
        assertTrue(data.areas.values().stream().anyMatch(a -> "fishing".equals(a.kind) && a.pending.m_128456_()));
        // Four catches at 750 ticks each take exactly 3000 ticks, the time away.
        assertEquals(4, fisherman.countMatchingItems(s -> s.m_150930_(COD))); // 3000 ticks at 750 a catch, booked on return
        assertEquals(2, fisherman.m_21205_().m_41773_());
        // Pending catches merged past a byte's range come back whole from the saved data.
        SimulationData.WorkerEntry entry = data.workers.get(fisherman.m_20148_());
        // The entry is cleared first so the two merges below start from an empty list.
        entry.clearPending();
        // 100 + 30 = 130 merge into one stack at index 0, beyond the 127 a signed byte can hold.
        SimulationData.mergeInto(entry.added, new ItemStack(COD, 100));
        SimulationData.mergeInto(entry.added, new ItemStack(COD, 30));
        // The data is saved to a tag and loaded back, and the count of 130 must come back
        // unchanged.
        SimulationData loaded = SimulationData.load(data.m_7176_(new CompoundTag()));
        assertEquals(130, loaded.workers.get(fisherman.m_20148_()).added.get(0).m_41613_());
    }

    @Test
    void WRK_J17_offlineDailyWork() {
        server.m_278653_().put(BuiltInLootTables.f_78720_, new LootTable(1, List.of(new LootTable.Entry(new ItemStack(COD), 1, 0))));
        // The server's own steps, one every 3600 ticks while away, give 5 catches each; loading books them.
        FishermanEntity fisherman = fishAway(new ItemStack(ROD), 7300, () -> assertTrue(SimulationData.get(server).workers.values().stream()
                .anyMatch(w -> w.hasPending())));
        int cod = fisherman.countMatchingItems(s -> s.m_150930_(COD));
        assertTrue(cod >= 8 && cod <= 11, "catches " + cod); // a part catch counts as one by chance: 4.8 a step, 0.13 for the last 100 ticks
    }

    /** FishingSimulator passed luck plus the enchantment, so the rod's enchantment counted twice. */
    @Test
    void fishingLuckCountsEnchantmentOnce() {
        // Luck of the sea III over water 9 deep: luck 0.1 + 3 + 0.9 = 4, so cod keeps weight 10 - 2 * 4 = 2 of 3.
        server.m_278653_().put(BuiltInLootTables.f_78720_, new LootTable(1, List.of(
                new LootTable.Entry(new ItemStack(COD), 10, -2), new LootTable.Entry(new ItemStack(SALMON), 1, 0))));
        // The enchantment is written straight into the rod's tag as an Enchantments list with one
        // entry: id luck_of_the_sea, lvl 3.
        ItemStack rod = new ItemStack(ROD);
        CompoundTag luck = new CompoundTag();
        luck.m_128359_("id", "minecraft:luck_of_the_sea");
        luck.m_128405_("lvl", 3);
        ListTag enchantments = new ListTag();
        enchantments.add(luck);
        rod.m_41784_().m_128365_("Enchantments", enchantments);
        // 24000 ticks away is 32 catches at 750 ticks each, so cod is sure to show up at weight 2
        // of 3.
        FishermanEntity fisherman = fishAway(rod, 24000);
        // Counted twice, the luck would be 7 and cod's weight 10 - 14 would fall below zero, so
        // any cod at all shows the level counted once.
        assertTrue(fisherman.countMatchingItems(s -> s.m_150930_(COD)) > 0);
    }

    @Test
    void WRK_J14_courierTargetScan() {
        StorageArea storage = area(ModEntityTypes.STORAGEAREA.get(), 10, 10);
        // The chest at (8, 12) lies inside the storage area at (10, 10) that reaches to -x and +z.
        chest(new BlockPos(8, 64, 12));
        CourierEntity courier = Game.spawn(level, ModEntityTypes.COURIER.get(), 2, 2);
        courier.setOwnerUUID(owner.m_20148_());
        // The courier's screen is opened on the client before the request, so the reply has a
        // screen to fill.
        CourierScreen screen = new CourierScreen(courier, Minecraft.getInstance().f_91074_);
        Minecraft.getInstance().m_91152_(screen);
        // The scan is asked for around the storage area's position, and one tick lets the reply
        // reach the screen.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageRequestCourierTargets(courier.m_20148_(), new BlockPos(10, 64, 10)));
        Game.tick(server, 1);
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0);
        // The rendered line names the type, the position and 27, the slot count of the one chest.
        assertTrue(g.strings().contains("STORAGE  10, 64, 10 (27)"), g.strings().toString());
        // Loading the courier class on a dedicated server must not throw, even though its screen
        // is client code.
        assertDoesNotThrow(() -> Game.loadOnDedicatedServer(CourierEntity.class), "a dedicated server loads the courier");
    }

    @Test
    void WRK_J14_courierCarriesGoods() {
        area(ModEntityTypes.STORAGEAREA.get(), 10, 10);
        Container from = chest(new BlockPos(8, 64, 12));
        from.m_6836_(0, new ItemStack(Items.f_42405_, 30));
        from.m_6836_(1, new ItemStack(Items.f_42594_, 5));
        area(ModEntityTypes.STORAGEAREA.get(), 40, 10);
        Container to = chest(new BlockPos(38, 64, 12));
        CourierEntity courier = Game.spawn(level, ModEntityTypes.COURIER.get(), 2, 2);
        courier.setOwnerUUID(owner.m_20148_());
        // The first action takes 20 from the storage at (10, 10) and the second leaves 20 at (40,
        // 10); the boolean tells them apart.
        courier.route.add(new CourierAction(new BlockPos(10, 64, 10), CourierAction.SourceType.STORAGE, true, new ItemStack(Items.f_42405_, 20)));
        courier.route.add(new CourierAction(new BlockPos(40, 64, 10), CourierAction.SourceType.STORAGE, false, new ItemStack(Items.f_42405_, 20)));
        // two rounds of the route carry the 30 wheat in lots of 20; the cobblestone no action names stays
        Game.tick(server, 800);
        // All 30 reach the target, none are left at the source or on the courier, and the 5 other
        // items stay where they were.
        assertEquals(30, count(to, Items.f_42405_));
        assertEquals(0, count(from, Items.f_42405_));
        assertEquals(5, count(from, Items.f_42594_));
        assertEquals(0, courier.countMatchingItems(s -> s.m_150930_(Items.f_42405_)));
    }

    @Test
    void WRK_J18_flushAndBusyCheck() {
        server.m_278653_().put(BuiltInLootTables.f_78720_, new LootTable(1, List.of(new LootTable.Entry(new ItemStack(COD), 1, 0))));
        // The claim covers chunk (18, 18), the same chunk fishAway unloads.
        List<ChunkPos> claim = List.of(new ChunkPos(18, 18));
        // The area counts as busy while its chunk is away and not busy once it is loaded and
        // booked.
        fishAway(new ItemStack(ROD), 3700, () -> assertTrue(WorkersSimulation.isBusy(level, claim)));
        assertFalse(WorkersSimulation.isBusy(level, claim));
        // Away once more and loaded again: busy until the flush has the area catch up and the fisherman books.
        level.unloadChunk(18, 18);
        Game.tick(server, 3700);
        level.loadChunk(18, 18);
        // Right after loading, with no tick in between, the claim is busy again.
        assertTrue(WorkersSimulation.isBusy(level, claim));
        // The flush brings every area's last tick up to the current game time.
        WorkersSimulation.flushLoaded(level);
        assertTrue(SimulationData.get(server).areas.values().stream().allMatch(a -> a.lastTick == level.m_46467_()));
        // One tick lets the fisherman book, after which the claim is no longer busy.
        Game.tick(server, 1);
        assertFalse(WorkersSimulation.isBusy(level, claim));
    }

    static CompoundTag block(int x, net.minecraft.world.level.block.Block block) {
        // Only x and the state are written, so y and z are whatever the reader assumes when they
        // are missing.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("x", x);
        tag.m_128365_("state", NbtUtils.m_129202_(block.m_49966_()));
        return tag;
    }

    @Test
    void WRK_J21_templateLifecycleAndValidation() {
        assertNotNull(TemplateIndex.get());
        CompoundTag workshop = new CompoundTag();
        // A 3 by 1 by 1 template holding two blocks at x 0 and 1 but no entities.
        workshop.m_128405_("width", 3);
        workshop.m_128405_("height", 1);
        workshop.m_128405_("depth", 1);
        ListTag blocks = new ListTag();
        blocks.add(block(0, Blocks.f_50091_));
        blocks.add(block(1, Blocks.f_50094_));
        workshop.m_128365_("blocks", blocks);
        // Without a work area entity the check fails and returns the translation key of that
        // reason; once the entity is added it returns null.
        assertEquals("gui.workers.template.invalid.no_work_area", TemplateValidator.validate(BuildingType.WORKSHOP, TemplateValidator.read(workshop)));
        CompoundTag area = new CompoundTag();
        area.m_128359_("entity_type", "workers:workshoparea");
        ListTag entities = new ListTag();
        entities.add(area);
        workshop.m_128365_("entities", entities);
        TemplateValidator.Content content = TemplateValidator.read(workshop);
        // The name passed does not mention a workshop, so the workshop area in the content is what
        // yields WORKSHOP.
        assertEquals(BuildingType.WORKSHOP, TemplateValidator.detectType("house_a", content));
        assertNull(TemplateValidator.validate(BuildingType.WORKSHOP, content));
        // A storage area is created before the server stops, so the assertions that follow show
        // the index being cleared on shutdown.
        StorageArea storage = area(ModEntityTypes.STORAGEAREA.get(), 40, 40);
        Game.stop(server);
        // The field is cleared so that stop() after the test skips the server already stopped
        // here.
        server = null;
        assertNull(TemplateIndex.get());
        assertNull(WorkAreaIndex.get(level).get(storage.m_20148_()));
    }

    @Test
    void WRK_J7_storekeeperPutsAway() {
        // The storekeeper has no area assigned and must find this one; the chest at (8, 12) is
        // inside it.
        StorageArea storage = area(ModEntityTypes.STORAGEAREA.get(), 10, 10);
        Container chest = chest(new BlockPos(8, 64, 12));
        StorekeeperEntity keeper = Game.spawn(level, ModEntityTypes.STOREKEEPER.get(), 6, 6);
        keeper.setOwnerUUID(owner.m_20148_());
        keeper.addItem(new ItemStack(Items.f_42594_, 20));
        Game.tick(server, 400);
        assertSame(storage, keeper.currentStorageArea);
        int stored = 0;
        // The loop sums the sizes of all stacks in the chest, whatever the item, so 20 means
        // nothing else came in.
        for (int i = 0; i < chest.m_6643_(); i++) stored += chest.m_8020_(i).m_41613_();
        assertEquals(20, stored);
        assertEquals(0, keeper.countMatchingItems(s -> s.m_150930_(Items.f_42594_)));
    }

    static WorkersMerchantTrade villagerTrade(Item item, WorkersMerchantTrade.VillagerTradeMode mode, int keep) {
        // Currency and goods are single items; the mode and the amount to keep decide how the
        // trade is used.
        WorkersMerchantTrade trade = new WorkersMerchantTrade(new ItemStack(Items.f_42616_), new ItemStack(item), -1, false);
        trade.isVillagerTrade = true;
        trade.villagerMode = mode;
        trade.storageAmount = keep;
        return trade;
    }

    static int count(Container chest, Item item) {
        int n = 0;
        // The sum covers every slot, so goods split across several stacks are all counted.
        for (int i = 0; i < chest.m_6643_(); i++) if (chest.m_8020_(i).m_150930_(item)) n += chest.m_8020_(i).m_41613_();
        return n;
    }

    /**
     * Shared by tradeMarkets and runTrip; coal holds the amount stocked at home, so tests can
     * compare against it.
     */
    MarketArea home, far;
    Container homeChest, farChest;
    MerchantEntity host, merchant;
    int coal;

    /**
     * The owner's far trader at its market at (0, 0), selling 2 lots of coal and buying 4 seeds; a
     * stranger's market at (40, 0) whose merchant buys coal and sells seeds, with 10 emeralds and 10 seeds.
     */
    void tradeMarkets() {
        // Exactly two of the table's lots, so selling whole lots can empty the home chest.
        coal = 2 * VillagerPriceTable.getLot(Items.f_42413_).items();
        home = area(ModEntityTypes.MARKETAREA.get(), 0, 0);
        homeChest = chest(new BlockPos(-3, 64, 3));
        homeChest.m_6836_(0, new ItemStack(Items.f_42413_, coal));
        homeChest.m_6836_(1, new ItemStack(Items.f_42616_, 10));
        far = area(ModEntityTypes.MARKETAREA.get(), 40, 0);
        // A random owner for the far market and its merchant, so neither belongs to the test's
        // player.
        UUID stranger = UUID.randomUUID();
        far.setPlayerUUID(stranger);
        farChest = chest(new BlockPos(37, 64, 3));
        farChest.m_6836_(0, new ItemStack(Items.f_42616_, 10));
        // The seeds go into slot 2, which leaves slot 1 free for the stack the next test places
        // there.
        farChest.m_6836_(2, new ItemStack(Items.f_42404_, 10));
        host = Game.spawn(level, ModEntityTypes.MERCHANT.get(), 38, 2);
        host.setOwnerUUID(stranger);
        // The host buys coal, keeping up to 64, and sells seeds, keeping none.
        host.setTrades(List.of(villagerTrade(Items.f_42413_, WorkersMerchantTrade.VillagerTradeMode.BUY, 64),
                villagerTrade(Items.f_42404_, WorkersMerchantTrade.VillagerTradeMode.SELL, 0)));
        merchant = Game.spawn(level, ModEntityTypes.MERCHANT.get(), -2, 2);
        merchant.setOwnerUUID(owner.m_20148_());
        // The trader is tied to the home market and marked as a far trader, so it starts trips
        // from there.
        merchant.marketAreaUUID = home.m_20148_();
        merchant.setFarTrader(true);
        merchant.setTrades(List.of(villagerTrade(Items.f_42413_, WorkersMerchantTrade.VillagerTradeMode.SELL, 0),
                villagerTrade(Items.f_42404_, WorkersMerchantTrade.VillagerTradeMode.BUY, 4)));
    }

    void runTrip() {
        // 600 goal updates at one every other tick come to 1200 ticks, so 1300 ticks reach the
        // first start check with 100 ticks to spare.
        Game.tick(server, 1300); // the start check runs on every 600th goal update, every other tick
        assertNotNull(merchant.getTrip());
        // At most 60 steps of 100 ticks, or 6000 ticks, stopping as soon as the trip is over.
        for (int i = 0; i < 60 && merchant.getTrip() != null; i++) Game.tick(server, 100);
        assertNull(merchant.getTrip());
        // The merchant's bounding box must touch the home area, which shows it came back.
        assertTrue(home.getArea().m_82381_(merchant.m_20191_()));
    }

    @Test
    void WRK_J8_merchantFarTradeTrip() {
        tradeMarkets();
        runTrip();
        // All the coal leaves home, 4 seeds arrive, and the home chest ends 2 currency items down.
        assertEquals(List.of(0, 4, 8), List.of(count(homeChest, Items.f_42413_), count(homeChest, Items.f_42404_), count(homeChest, Items.f_42616_)));
        // The far chest mirrors this: it gains all the coal and 2 currency items and gives up 4
        // seeds.
        assertEquals(List.of(coal, 6, 12), List.of(count(farChest, Items.f_42413_), count(farChest, Items.f_42404_), count(farChest, Items.f_42616_)));
        // Six trades are remembered for the far market: the 2 coal lots and the 4 seeds.
        assertEquals(6, merchant.getMemory().get(far.m_20148_()).trades);
        assertNotNull(host.getMemory().get(home.m_20148_()));
        // The owner is told in chat when the trader returns.
        assertTrue(owner.chat.stream().anyMatch(c -> c.getString().contains(" is back from ")));
    }

    /** Buying from a host's own offer counted and took the goods by the offer's damaged-currency flag, so other stacks went. */
    @Test
    void tripBuysOnlyTheOfferedGoods() {
        tradeMarkets();
        ItemStack marked = new ItemStack(Items.f_42404_, 4);
        // The marked stack differs from plain seeds only by its tag, so it is not a match for the
        // offer's goods.
        marked.m_41784_().m_128379_("marked", true);
        farChest.m_6836_(1, marked);
        // An offer of 2 seeds for one currency item, its last flag set, takes the place of the
        // host's villager seed sale.
        WorkersMerchantTrade offer = new WorkersMerchantTrade(new ItemStack(Items.f_42616_), new ItemStack(Items.f_42404_, 2), -1, true);
        host.setTrades(List.of(host.getTrades().get(0), offer));
        runTrip();
        // The marked stack in slot 1 is left whole, so the 4 seeds bought came from the plain
        // stack in slot 2.
        assertEquals(4, farChest.m_8020_(1).m_41613_());
        // Four seeds at 2 per currency item cost 2, and the coal brings 2 back, so home ends with
        // 10 again; this is consistent with the 8 in the previous test.
        assertEquals(List.of(4, 10), List.of(count(homeChest, Items.f_42404_), count(homeChest, Items.f_42616_)));
    }
}
