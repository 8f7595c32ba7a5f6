/*
 * Checks the governor's planning jobs against a running test server. Each test first calls
 * world(), which sets up the owner, a claim and a governor bound to it. It then places chests,
 * work areas, builders, templates or village structures and runs GovernorProduction.update or one
 * planner directly, ticking the server in between. Results are read from the module data compound
 * under keys such as steps, builds, walls, supply, mines and settlements, and from block states in
 * the level. buildAway alternates loaded and unloaded stretches of the claim, so builds advance
 * both through the builder and through the simulation.
 */
package com.ixtavel.workers.compat.governor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavel.example.Game;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.network.MessageGovernorSetClaim;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.workers.BuildEvent;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.BuilderEntity;
import com.ixtavel.workers.entities.MinerEntity;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.entities.workarea.MiningArea;
import com.ixtavel.workers.network.MessageGovernorProduction;
import com.ixtavel.workers.network.MessageGovernorTemplate;
import com.ixtavel.workers.init.ModEntityTypes;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.entities.workarea.StorageArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.tags.StructureTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The governor planners' jobs (PLN-J1..J26; those shared with a production job are tested there). */
class PlanningJobsTest {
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
        // Binds the governor to the claim. The tick lets the server handle the message before
        // ctx() is used.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageGovernorSetClaim(gov.m_20148_(), claim.getUUID()));
        Game.tick(server, 1);
    }

    private GovernorContext ctx() {
        // A new context is fetched on every call. Its module data is the compound that all the
        // planners write and the tests read.
        return GovernorAccess.forClaim(level, claim.getUUID(), WorkersGovernorModule.ID);
    }

    private ClaimInventory inv() {
        // Collected again on every call, so it sees chests and areas added after the previous
        // call.
        return ClaimInventory.collect(level, claim, owner.m_20148_());
    }

    private void set(int x0, int y, int z0, int x1, int z1, net.minecraft.world.level.block.Block block) {
        // Fills an inclusive rectangle at one height with default block states. For example, (0,
        // 63, 0, 3, 3) covers 4x4 = 16 blocks.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) level.m_7731_(new BlockPos(x, y, z), block.m_49966_(), 3);
    }

    /** A chest at (x, 64, z) holding the stacks, inside the owner's 3x3x3 storage area. */
    private StorageArea storage(int x, int z, ItemStack... stacks) {
        level.m_7731_(new BlockPos(x, 64, z), Blocks.CHEST.m_49966_(), 3);
        Container chest = (Container) level.m_7702_(new BlockPos(x, 64, z));
        // The stacks fill slots 0 to n-1 in order. The storage area is spawned at the chest's x
        // and z so that its 3x3x3 box holds the chest.
        for (int i = 0; i < stacks.length; i++) chest.m_6836_(i, stacks[i]);
        return area(Game.spawn(level, ModEntityTypes.STORAGEAREA.get(), x, z), 3, 3, 3);
    }

    /** The statuses the builds post, in order. */
    public static class Statuses {
        /**
         * Statuses in the order the event bus delivered them. J4 looks for a consecutive pair in
         * this list.
         */
        final List<BuildArea.BuildStatus> posted = new ArrayList<>();

        @SubscribeEvent
        public void on(BuildEvent.StatusChanged event) {
            posted.add(event.getNewStatus());
        }
    }

    private <T extends AbstractWorkAreaEntity> T area(T area, int width, int height, int depth) {
        area.setPlayerUUID(owner.m_20148_());
        area.setFacing(Direction.SOUTH);
        area.setWidthSize(width);
        area.setHeightSize(height);
        area.setDepthSize(depth);
        // createArea runs last, so the box is built from the owner, facing and sizes set just
        // before it.
        area.createArea();
        return area;
    }

    /** A template of the blocks at {x, y, z[, index into the ","-joined block ids, each with one optional [property=value]]}, uploaded by the owner into the claim's slot, as the template screen does. */
    private void template(String slot, String name, int w, int h, int d, String block, int[]... at) {
        template(slot, name, new ListTag(), w, h, d, block, at);
    }

    /** The same with the given work areas in the template's entity list. */
    private void template(String slot, String name, ListTag entities, int w, int h, int d, String block, int[]... at) {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("entities", entities);
        nbt.m_128405_("width", w);
        nbt.m_128405_("height", h);
        nbt.m_128405_("depth", d);
        ListTag blocks = new ListTag();
        for (int[] p : at) {
            CompoundTag b = new CompoundTag();
            b.m_128405_("x", p[0]);
            b.m_128405_("y", p[1]);
            b.m_128405_("z", p[2]);
            CompoundTag state = new CompoundTag();
            // Example: block "minecraft:chest,minecraft:oak_door[half=lower]" with p = {1, 0, 0,
            // 1} picks index 1. Splitting on [, = and ] gives {minecraft:oak_door, half, lower},
            // so a half=lower property is added. A three-number p uses index 0, and a bare id
            // splits to one part with no properties.
            String[] id = block.split(",")[p.length > 3 ? p[3] : 0].split("[\\[=\\]]");
            state.m_128359_("Name", id[0]);
            if (id.length > 2) {
                CompoundTag properties = new CompoundTag();
                properties.m_128359_(id[1], id[2]);
                state.m_128365_("Properties", properties);
            }
            b.m_128365_("state", state);
            blocks.add(b);
        }
        nbt.m_128365_("blocks", blocks);
        // The template is filed under mine/<name>.nbt in the given slot; the tick lets the server
        // store it.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorTemplate(claim.getUUID(), slot, "mine/" + name + ".nbt", nbt));
        Game.tick(server, 1);
    }

    /** The blocks of a row along x, w long and h high. */
    private static int[][] row(int w, int h) {
        int[][] at = new int[w * h][];
        // Ordered x first, then y. For example, row(4, 2) gives (0..3, 0, 0) followed by (0..3, 1,
        // 0).
        for (int i = 0; i < at.length; i++) at[i] = new int[]{i % w, i / w, 0};
        return at;
    }

    /** The owner's builder, working for the governor. */
    private BuilderEntity builder() {
        BuilderEntity builder = Game.spawn(level, ModEntityTypes.BUILDER.get(), 12, 12);
        builder.setOwnerUUID(owner.m_20148_());
        // Without the claim the builder would not take the governor's builds.
        builder.setGovernorClaim(claim.getUUID());
        return builder;
    }

    private static ItemStack[] cobble(int stacks) {
        // n separate full stacks of 64 f_42594_.
        return java.util.stream.Stream.generate(() -> new ItemStack(Items.f_42594_, 64)).limit(stacks).toArray(ItemStack[]::new);
    }

    private void act(int action, String arg) {
        // The action number picks the planner action: 10 is a demolition box, 11 cancels a build
        // and 14 plans a gate, as used below.
        WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorProduction(claim.getUUID(), action, arg));
        Game.tick(server, 1);
    }

    private String lastChat() {
        return owner.chat.get(owner.chat.size() - 1).getString();
    }

    /**
     * The builder, given cobblestone, works the governor's open builds while the claim is loaded and
     * while it is unloaded (the simulation builds for him), a simulation step a round; then the claim loads again.
     */
    private void buildAway(BuilderEntity builder, int rounds) {
        // Nine stacks of 64 f_42594_ go into slots 6 to 14 of the builder's inventory.
        for (int i = 6; i < 15; i++) builder.getInventory().m_6836_(i, new ItemStack(Items.f_42594_, 64));
        for (int round = 0; round < rounds; round++) {
            // Each round is 2 loaded ticks, 3800 ticks with every claimed chunk unloaded, then 60
            // loaded ticks after reloading: 3862 ticks a round.
            Game.tick(server, 2);
            for (ChunkPos c : claim.getClaimedChunks()) level.unloadChunk(c.f_45578_, c.f_45579_);
            Game.tick(server, 3800);
            for (ChunkPos c : claim.getClaimedChunks()) level.loadChunk(c.f_45578_, c.f_45579_);
            Game.tick(server, 60);
        }
    }

    private CompoundTag status(String type) {
        ListTag steps = ctx().getModuleData().m_128437_("steps", 10);
        // Returns the first step of the given type, or an empty tag, so reading a reason from a
        // missing step gives an empty string instead of throwing.
        for (int i = 0; i < steps.size(); i++) if (steps.m_128728_(i).m_128461_("type").equals(type)) return steps.m_128728_(i);
        return new CompoundTag();
    }

    /** A generated village: its bell at (16, 64, 16) in the meeting point, and one house piece. */
    private void village(BoundingBox house, String name) {
        level.m_7731_(new BlockPos(16, 64, 16), Blocks.BELL.m_49966_(), 3);
        // The structure start holds a meeting-point piece around the bell, 14..18 on x and z, and
        // the house piece the caller passes.
        level.m_215010_().starts.add(new StructureStart(new Structure(Set.of(StructureTags.f_215889_)), List.of(
                new PoolElementStructurePiece(new BoundingBox(14, 63, 14, 18, 66, 18), "minecraft:village/plains/town_centers/plains_meeting_point_1"),
                new PoolElementStructurePiece(house, "minecraft:village/plains/houses/" + name))));
    }

    @AfterEach
    void stop() {
        // Guards against a failure that happens before world() has set the server.
        if (server != null) Game.stop(server);
    }

    @Test
    void PLN_J1_periodicBuilderCheck() {
        world();
        // The first ready() for a site returns false and stores a visit request.
        assertFalse(GovernorWalk.ready(ctx(), new BlockPos(28, 64, 28)));
        Game.tick(server, 1400);
        // 1400 ticks pass with no further ready() call for the requested visit.
        assertFalse(ctx().getModuleData().m_128441_("visit"), "the periodic check dropped the visit nobody asks for");
    }

    @Test
    void PLN_J2_governorWalksToSite() {
        world();
        BlockPos site = new BlockPos(28, 64, 28);
        assertFalse(GovernorWalk.ready(ctx(), site));
        // The visit stores the site as the long that m_121878_ gives.
        assertEquals(site.m_121878_(), ctx().getModuleData().m_128469_("visit").m_128454_("pos"));
        assertFalse(GovernorWalk.ready(ctx(), new BlockPos(2, 64, 28)), "another site waits for the first visit");
        Game.tick(server, 400);
        // After 400 ticks the governor must be within 100 of the site, as m_123331_ measures it.
        assertTrue(gov.m_20183_().m_123331_(new BlockPos(28, 64, 28)) <= 100, gov.m_20183_().toString());
        assertTrue(GovernorWalk.ready(ctx(), site));
    }

    @Test
    void PLN_J7_terrainSurvey() {
        world();
        set(0, 63, 0, 3, 3, Blocks.WATER);
        set(0, 62, 0, 1, 1, Blocks.WATER);
        set(0, 61, 0, 1, 1, Blocks.WATER);
        set(20, 66, 20, 21, 21, Blocks.f_50050_);
        CompoundTag md = ctx().getModuleData();
        GovernorTerrain.update(level, claim, md, true);
        int[] totals = GovernorTerrain.totals(md);
        // Water fills 16 blocks at y 63 and 4 blocks each at y 62 and 61. Over the claim's 32x32 =
        // 1024 columns, the fourth total is 1024 - 16 = 1008, the columns without water on top.
        assertEquals(16, totals[0]);
        assertEquals(4, totals[1]);
        assertEquals(4, totals[2]);
        assertEquals(32 * 32 - 16, totals[3]);
        assertTrue(GovernorTerrain.canFarm(totals));
    }

    @Test
    void PLN_J8_claimSurfaceScan() {
        world();
        set(2, 63, 5, 20, 6, Blocks.f_152481_);
        set(24, 63, 24, 27, 27, Blocks.WATER);
        CompoundTag md = ctx().getModuleData();
        // The scan runs twice over a strip of f_152481_ 19 blocks long and 2 wide, and a 4x4 pool.
        for (int i = 0; i < 2; i++) ClaimScan.update(level, claim, md, true);
        assertTrue(ClaimScan.roadTiles(md).size() >= 5, ClaimScan.roadTiles(md).toString());
        assertFalse(ClaimScan.waterBoxes(md).isEmpty());
    }

    @Test
    void PLN_J9_placeField() {
        world();
        ClaimInventory inv = inv();
        gov.m_6034_(16, 64, 16);
        // null means the field was placed. The governor is moved to the site first.
        String result = GovernorFields.place(ctx(), ctx().getModuleData(), inv, ProductionStep.FARM, new BlockPos(16, 64, 16));
        assertNull(result);
        CropArea field = level.m_6443_(CropArea.class, new AABB(0, 0, 0, 32, 100, 32), e -> true).get(0);
        // The new crop area measures 9 on both checked axes and belongs to the owner.
        assertEquals(9, field.getArea().m_82362_(), 0.01);
        assertEquals(9, field.getArea().m_82385_(), 0.01);
        assertEquals(owner.m_20148_(), field.getPlayerUUID());
    }

    @Test
    void PLN_J10_chooseFieldSeed() {
        world();
        storage(4, 4, new ItemStack(Items.f_42404_, 10), new ItemStack(Items.f_42733_, 10));
        CropArea field = area(Game.spawn(level, ModEntityTypes.CROPAREA.get(), 12, 20), 9, 2, 9);
        CompoundTag md = ctx().getModuleData();
        // Speciality slot 0 names beetroot, so of the two seeds in stock, f_42733_ goes into the
        // field.
        Specialities.set(md, 0, "minecraft:beetroot");
        GovernorFields.updateSeeds(inv(), md, false, true);
        assertEquals(Items.f_42733_, field.getSeedStack().m_41720_(), "the speciality's seed is planted");
    }

    @Test
    void PLN_J23_villagesNeedPeople() {
        world();
        BlockPos bell = new BlockPos(16, 64, 16);
        level.m_7731_(bell, Blocks.BELL.m_49966_(), 3);
        Villager villager = Game.spawn(level, EntityType.VILLAGER, 18, 18);
        // The villager is given two brain memories: its own position and the bell's position.
        villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), villager.m_20183_()));
        villager.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), bell));
        Game.tick(server, 200);
        assertTrue(GovernorVillagers.needsGrowth(ctx(), ctx().getModuleData()));
    }

    @Test
    void PLN_J3_wanderingWorkerArrives() {
        world();
        WorkersServerConfig.WanderingWorkerChance.set(100);
        RecruitsServerConfig.NobleMinInhabitants.set(0);
        // Adds every chunk from -1 to 2 on both axes that the claim lacks, so it spans 4x4 chunks
        // around the bell.
        for (int x = -1; x < 3; x++) for (int z = -1; z < 3; z++) if (!claim.containsChunk(new ChunkPos(x, z))) claim.getClaimedChunks().add(new ChunkPos(x, z));
        level.m_7731_(new BlockPos(16, 64, 16), Blocks.BELL.m_49966_(), 3);
        VillageEvents.villageManager.foundVillage(level, new BlockPos(16, 64, 16));
        Game.tick(server, 1200);
        WorkersServerConfig.WanderingWorkerChance.set(10);
        RecruitsServerConfig.NobleMinInhabitants.set(20);
        // Exactly one unowned worker with a despawnTimer above 70000 must stand in the box.
        assertEquals(1, level.m_6443_(AbstractWorkerEntity.class, new AABB(-16, 0, -16, 48, 100, 48), w -> !w.isOwned() && w.despawnTimer > 70000).size());
        assertTrue(lastChat().contains("looks for work"), lastChat());
    }

    /** A storage with cobblestone, a builder and the daily pass; the governor walks to the first site. */
    private BuilderEntity wallStarted() {
        // Twenty stacks of 64 are enough stock, the builder is bound to the claim, the daily pass
        // runs, and 600 ticks give the walk time.
        storage(14, 14, cobble(20));
        BuilderEntity builder = builder();
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        return builder;
    }

    @Test
    void PLN_J6_supplyPlanning() {
        world();
        template("wall_base", "wall", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        wallStarted();
        SupplyPlanner.run(ctx(), inv(), null);
        CompoundTag line = ctx().getModuleData().m_128437_("supply", 10).m_128728_(0);
        assertEquals("minecraft:cobblestone", line.m_128461_("item"));
        // src 0 marks the line as taken from stock, and the first entry of its f list names the
        // wall.
        assertEquals(0, line.m_128451_("src"), "taken from stock");
        assertEquals("s:wall", line.m_128437_("f", 8).m_128778_(0));
    }

    @Test
    void PLN_J12_roadNetwork() {
        world();
        storage(14, 14, cobble(1));
        builder();
        // The crop area at (26, 26) gives the road network a second place to reach.
        area(Game.spawn(level, ModEntityTypes.CROPAREA.get(), 26, 26), 5, 2, 5);
        template("road", "road", 2, 1, 2, "minecraft:cobblestone", new int[]{0, 0, 0}, new int[]{1, 0, 0}, new int[]{0, 0, 1}, new int[]{1, 0, 1});
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        // The full step is the failure message, so a wrong reason shows what the planner decided.
        assertEquals("road_building", status("road_net").m_128461_("reason"), status("road_net").toString());
        CompoundTag builds = ctx().getModuleData().m_128469_("builds");
        assertTrue(builds.m_128431_().stream().anyMatch(k -> builds.m_128469_(k).m_128461_("type").equals("road")), builds.toString());
        assertTrue(ctx().getModuleData().m_128469_("roads").m_128431_().size() >= 5);
    }

    @Test
    void PLN_J20_demolition() {
        world();
        storage(14, 14, cobble(1));
        BuilderEntity builder = builder();
        set(20, 64, 20, 22, 22, Blocks.f_50652_);
        // The argument lists x0, z0, x1, z1 of the 3x3 box of f_50652_ placed at y 64.
        act(10, "20,20,22,22");
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        assertEquals("demolishing", status("demolish").m_128461_("reason"));
        buildAway(builder, 3);
        // Three rounds clear every block of the box. The planner then drops the box and keeps no
        // governor build.
        for (int x = 20; x <= 22; x++) for (int z = 20; z <= 22; z++) assertTrue(level.m_8055_(new BlockPos(x, 64, z)).m_60795_());
        assertTrue(GovernorDemolish.boxes(ctx().getModuleData()).isEmpty());
        assertTrue(inv().governorBuilds().isEmpty());
    }

    @Test
    void PLN_J21_villagerWorkplace() {
        world();
        storage(14, 14, new ItemStack(Items.f_42413_, 64), new ItemStack(Blocks.BARREL.m_5456_(), 4));
        builder();
        level.m_7731_(new BlockPos(16, 64, 16), Blocks.BELL.m_49966_(), 3);
        VillageEvents.villageManager.foundVillage(level, new BlockPos(16, 64, 16));
        // The slot after @ names the job, which the step reports on 727. The template is one
        // barrel at (1, 0, 1).
        template("villager_work@minecraft:fisherman", "villager_work_fisher", 3, 1, 3, "minecraft:barrel", new int[]{1, 0, 1});
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        CompoundTag work = status("villager_work");
        assertEquals("minecraft:fisherman", work.m_128461_("job"));
        assertEquals("job_waiting", work.m_128461_("reason"), "built by the builder while the claim is loaded: " + work);
        assertTrue(BlockPos.m_121921_(new AABB(0, 63, 0, 31, 64, 31)).anyMatch(p -> level.m_8055_(p).m_60713_(Blocks.BARREL)), "the barrel stands");
    }

    @Test
    void PLN_J14_wallAlongBorder() {
        world();
        // copyOf keeps the first six entries of row(16, 2): a ground row (0..5, 0, 0).
        template("gate", "gate", 16, 2, 1, "minecraft:cobblestone", java.util.Arrays.copyOf(row(16, 2), 6));
        template("wall_base", "wall", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        act(14, new ChunkPos(1, 0).m_45588_() + ":west");
        assertEquals("A gate goes on the border of the claim, where the wall stands", lastChat());
        BuilderEntity builder = wallStarted();
        assertEquals("wall_building", status("wall").m_128461_("reason"));
        buildAway(builder, 8);
        assertEquals(2, ctx().getModuleData().m_128469_("walls").m_128469_("4294967297:8:g@own_0").m_128451_("state"), "the east gate (side bit 8) far from the storage is built after the first days");
        // Six gate blocks at x 31, z 16 to 21, y 63, one for each block of the gate template.
        for (int z = 16; z < 22; z++) assertTrue(level.m_8055_(new BlockPos(31, 63, z)).m_60713_(Blocks.f_50652_), "gate block at z " + z);
        // the player's gate on the other outer side of that corner chunk: the wall there is taken
        // down to a ground row of the dirt stored for it, and the gate goes up
        ((Container) level.m_7702_(new BlockPos(14, 64, 14))).m_6836_(20, new ItemStack(Items.f_42329_, 64));
        act(14, new ChunkPos(1, 1).m_45588_() + ":south");
        assertTrue(lastChat().startsWith("Gate planned"), lastChat());
        buildAway(builder, 12);
        assertEquals(2, ctx().getModuleData().m_128469_("walls").m_128469_("4294967297:1:g@own_0").m_128451_("state"), "the player's south gate (side bit 1) is built");
        // The south gate's six blocks lie at z 31, x 26 to 31.
        for (int x = 26; x < 32; x++) assertTrue(level.m_8055_(new BlockPos(x, 63, 31)).m_60713_(Blocks.f_50652_), "gate block at x " + x);
    }

    /** PLN-J14: a piece whose build was cancelled before it stood is planned again, not taken for built once a higher level there is cancelled too. */
    @Test
    void PLN_J14_cancelledPieceIsNotTakenForBuilt() {
        world();
        template("wall_base", "wall_1", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        storage(14, 14, cobble(20));
        builder();
        GovernorProduction.update(ctx(), true);
        // The piece of the first template is cancelled. A second template is then uploaded, and
        // its own piece is cancelled too.
        cancelWall("0:2:1@wooden_1");
        template("wall_base", "wall_2", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        cancelWall("0:2:1@wooden_2");
        GovernorProduction.update(ctx(), true);
        // A state of 0 means the first piece is planned again rather than counted as built.
        assertEquals(0, ctx().getModuleData().m_128469_("walls").m_128469_("0:2:1@wooden_1").m_128451_("state"), "the lower piece never stood");
    }

    /** Cancels the wall build of the piece from the governor's screen once it has started and the planner has seen it run. */
    private void cancelWall(String piece) {
        CompoundTag builds = ctx().getModuleData().m_128469_("builds");
        // Ticks ten at a time, up to 1200 ticks, until a build whose piece contains the key shows
        // up.
        for (int t = 0; t < 1200 && builds.m_128431_().stream().noneMatch(k -> builds.m_128469_(k).m_128461_("piece").contains(piece)); t += 10) Game.tick(server, 10);
        // A non-daily pass lets the planner see the running build before it is cancelled.
        GovernorProduction.update(ctx(), false);
        // Action 11 cancels by the build's key. orElseThrow fails if that piece never started.
        act(11, builds.m_128431_().stream().filter(k -> builds.m_128469_(k).m_128461_("piece").contains(piece)).findFirst().orElseThrow());
    }

    /** The builder places a governor's build from the storage's materials while the claim stays loaded. */
    @Test
    void builderBuildsLoaded() {
        world();
        template("wall_base", "wall", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        wallStarted();
        Game.tick(server, 1200);
        CompoundTag walls = ctx().getModuleData().m_128469_("walls");
        // The first wall piece in state 2. Its origin, facing and the next direction give the 4x2
        // block row checked below.
        CompoundTag piece = walls.m_128469_(walls.m_128431_().stream().filter(k -> walls.m_128469_(k).m_128451_("state") == 2).findFirst().orElseThrow());
        BlockPos origin = BlockPos.m_122022_(piece.m_128454_("origin"));
        Direction right = Direction.m_122407_(piece.m_128451_("facing")).m_122427_();
        for (int i = 0; i < 4; i++) for (int y = 0; y < 2; y++) assertTrue(level.m_8055_(origin.m_5484_(right, i).m_6630_(y)).m_60713_(Blocks.f_50652_));
        // The storage started with 20 * 64 = 1280 of these, so any placed block lowers the count.
        assertTrue(inv().count(Items.f_42594_) < 20 * 64, "the stones came from the storage");
    }

    @Test
    void PLN_J4_townHallBecomesTreasury() {
        world();
        storage(14, 14, new ItemStack(Blocks.CHEST.m_5456_(), 4));
        // the doors lie in a storage closed to builders: the builder stands at the hall one door short
        storage(20, 14, new ItemStack(Items.f_42342_, 4)).getStorageTypes().remove(StorageArea.StorageType.BUILDER);
        builder();
        // A chest at (1, 0, 1) and, by index 1, the lower half of a door at (1, 0, 0).
        template("town_hall", "town_hall", 3, 1, 3, "minecraft:chest,minecraft:oak_door[half=lower]", new int[]{1, 0, 1}, new int[]{1, 0, 0, 1});
        Statuses statuses = new Statuses();
        // Registered before the pass so the status changes after it are all recorded.
        MinecraftForge.EVENT_BUS.register(statuses);
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        assertEquals(BuildArea.BuildStatus.WAITING_FOR_MATERIALS, inv().governorBuilds().get(0).getBuildStatus());
        ListTag supply = ctx().getModuleData().m_128437_("supply", 10);
        assertTrue(supply.stream().anyMatch(line -> ((CompoundTag) line).m_128461_("item").equals("minecraft:oak_door")), "the planner asks for the door: " + supply);
        // the doors come into the builder's storage: the hall builds on
        ((Container) level.m_7702_(new BlockPos(14, 64, 14))).m_6836_(1, new ItemStack(Items.f_42342_, 4));
        Game.tick(server, 600);
        assertTrue(Collections.indexOfSubList(statuses.posted, List.of(BuildArea.BuildStatus.WAITING_FOR_MATERIALS, BuildArea.BuildStatus.BUILDING)) >= 0, statuses.posted.toString());
        BlockPos hall = BlockPos.m_122022_(ctx().getModuleData().m_128454_("townHall"));
        assertTrue(level.m_8055_(hall).m_60713_(Blocks.CHEST), hall.toString());
        // The chest at the town hall's position also becomes the treasury position.
        assertEquals(hall, ctx().getTreasuryPos());
        assertTrue(ctx().getModuleData().m_128469_("builds").m_128456_());
    }

    @Test
    void PLN_J5_wallEarnsVillageReputation() {
        world();
        level.m_7731_(new BlockPos(16, 64, 16), Blocks.BELL.m_49966_(), 3);
        VillageEvents.villageManager.foundVillage(level, new BlockPos(16, 64, 16));
        template("wall_base", "wall", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        buildAway(wallStarted(), 2);
        CompoundTag md = ctx().getModuleData();
        // Reputation places whose keys start with w: are wall pieces.
        int pieces = (int) md.m_128469_("repPlaces").m_128431_().stream().filter(k -> k.startsWith("w:")).count();
        assertTrue(pieces > 0, md.m_128469_("repPlaces").toString());
        // Reputation equals the piece count, capped at 10. For example, 3 pieces give 3 and 14
        // give 10.
        assertEquals(Math.min(pieces, 10), ctx().getReputation(ctx().getVillages().get(0)));
    }

    @Test
    void PLN_J15_wallRepair() {
        world();
        template("wall_base", "wall", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        BuilderEntity builder = wallStarted();
        buildAway(builder, 1);
        CompoundTag walls = ctx().getModuleData().m_128469_("walls");
        String key = walls.m_128431_().stream().filter(k -> walls.m_128469_(k).m_128451_("state") == 2).sorted().findFirst().orElseThrow();
        CompoundTag piece = walls.m_128469_(key);
        Direction facing = Direction.m_122407_(piece.m_128451_("facing"));
        // Three steps along the next direction from the origin is the last block of the row's
        // bottom level.
        BlockPos hole = BlockPos.m_122022_(piece.m_128454_("origin")).m_5484_(facing.m_122427_(), 3);
        level.m_7731_(hole, Blocks.f_50016_.m_49966_(), 3);
        // no repair starts while a piece builds; the daily pass then checks one built piece a day, in turn
        for (int day = 0; day < 20 && !ctx().getModuleData().m_128469_("walls").m_128469_(key).m_128471_("wasBuilt"); day++) {
            GovernorProduction.update(ctx(), true);
            buildAway(builder, 1);
        }
        assertTrue(ctx().getModuleData().m_128469_("walls").m_128469_(key).m_128471_("wasBuilt"), "the repair started");
        buildAway(builder, 2);
        assertTrue(level.m_8055_(hole).m_60713_(Blocks.f_50652_), "the piece is repaired");
    }

    @Test
    void PLN_J17_villageHouseMakesWayForWall() {
        world();
        set(0, 64, 4, 4, 8, Blocks.f_50652_);
        village(new BoundingBox(0, 64, 4, 4, 68, 8), "plains_small_house_1");
        template("wall_base", "wall", 4, 2, 4, "minecraft:cobblestone", row(4, 2));
        BuilderEntity builder = wallStarted();
        // The house key is x0, z0, x1, z1 of the house box.
        assertTrue(ctx().getModuleData().m_128469_("houseClear").m_128441_("0,4,4,8"), ctx().getModuleData().m_128469_("houseClear").toString());
        buildAway(builder, 4);
        assertTrue(ctx().getModuleData().m_128469_("housesCleared").m_128471_("0,4,4,8"));
        assertTrue(level.m_8055_(new BlockPos(2, 64, 6)).m_60795_());
        assertTrue(level.m_8055_(new BlockPos(2, 63, 6)).m_60713_(Blocks.f_50440_), "the ground under the house is kept");
        buildAway(builder, 4);
        CompoundTag walls = ctx().getModuleData().m_128469_("walls");
        // The full wall step is the failure message when too few pieces are built.
        assertTrue(walls.m_128431_().stream().filter(k -> walls.m_128469_(k).m_128451_("state") == 2).count() > 12, "the wall goes on after the house: " + status("wall"));
        for (String piece : List.of("0:2:1@own_0", "0:2:2@own_0")) assertEquals(2, walls.m_128469_(piece).m_128451_("state"), "built where the house stood: " + piece);
    }

    @Test
    void PLN_J18_levelVillageFarm() {
        world();
        // 25 is one for each of the farm's 5x5 columns.
        storage(14, 14, new ItemStack(Items.f_42329_, 25)); // the dirt the slab lays over the farm
        BuilderEntity builder = builder();
        set(20, 63, 20, 24, 24, Blocks.f_50093_);
        // A single water block in the middle of the f_50093_ square.
        level.m_7731_(new BlockPos(22, 63, 22), Blocks.WATER.m_49966_(), 3);
        village(new BoundingBox(20, 63, 20, 24, 64, 24), "plains_small_farm_1");
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        assertEquals("clearing", status("clear_farms").m_128461_("reason"), status("clear_farms").toString());
        buildAway(builder, 3);
        assertTrue(ctx().getModuleData().m_128469_("farmsCleared").m_128471_("20,20,24,24"));
        for (int x = 20; x <= 24; x++) for (int z = 20; z <= 24; z++) {
            // Every column ends up with dirt at y 63 and air at y 64.
            assertTrue(level.m_8055_(new BlockPos(x, 63, z)).m_60713_(Blocks.f_50493_), "levelled with dirt at " + x + "," + z);
            assertTrue(level.m_8055_(new BlockPos(x, 64, z)).m_60795_());
        }
    }

    @Test
    void PLN_J22_foundNewVillage() {
        world();
        // Adds ten chunks, x 2..6 and z 0..1, to the claim for the new village.
        for (int x = 2; x < 7; x++) for (int z = 0; z < 2; z++) claim.getClaimedChunks().add(new ChunkPos(x, z));
        storage(14, 14, new ItemStack(Items.f_42594_, 64), new ItemStack(Items.f_42777_, 1));
        BuilderEntity builder = builder();
        BlockPos bell = new BlockPos(16, 64, 16);
        level.m_7731_(bell, Blocks.BELL.m_49966_(), 3);
        java.util.UUID source = VillageEvents.villageManager.foundVillage(level, bell).getId();
        for (int i = 0; i < 4; i++) {
            Villager villager = Game.spawn(level, EntityType.VILLAGER, 18 + i, 18);
            villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), villager.m_20183_()));
        }
        // NobleMaxPerVillage is 0 while planning and goes back to 2 before the asserts.
        RecruitsServerConfig.NobleMaxPerVillage.set(0);
        Game.tick(server, 200);
        for (int day = 0; day < 2; day++) GovernorProduction.update(ctx(), true); // the first lists the wanted workers
        Game.tick(server, 600);
        RecruitsServerConfig.NobleMaxPerVillage.set(2);
        assertEquals("building", status("settlement").m_128461_("reason"), status("settlement") + " " + ctx().getModuleData().m_128437_("wanted", 8));
        buildAway(builder, 2);
        CompoundTag settlement = ctx().getModuleData().m_128437_("settlements", 10).m_128728_(0);
        assertEquals(1, settlement.m_128451_("phase"), settlement.toString());
        assertEquals(settlement.m_128342_("village"), VillageEvents.villageManager.findVillage(level.m_46472_(), BlockPos.m_122022_(settlement.m_128454_("bell"))).getId());
        assertNotEquals(source, settlement.m_128342_("village"), "a new village stands at the new bell");
        assertEquals(source, VillageEvents.villageManager.findVillage(level.m_46472_(), bell).getId(), "the source village keeps its own bell");
        // A bed head three blocks east of the new bell and one block lower gives a settler a bed.
        level.m_7731_(BlockPos.m_122022_(settlement.m_128454_("bell")).m_7918_(3, -1, 0), BuiltInRegistries.f_256975_
                .m_7745_(new ResourceLocation("minecraft", "red_bed")).m_49966_().m_61124_(BlockStateProperties.f_61391_, BedPart.HEAD), 3);
        GovernorProduction.update(ctx(), true);
        // One settler moves in after the next daily pass.
        assertEquals(1, VillageEvents.villageManager.getVillage(settlement.m_128342_("village")).residents.size(), "a settler moved into the bed");
    }

    @Test
    void PLN_J11_staircaseMine() {
        world();
        storage(14, 14, cobble(1));
        BuilderEntity builder = builder();
        MinerEntity miner = Game.spawn(level, ModEntityTypes.MINER.get(), 12, 14);
        miner.setOwnerUUID(owner.m_20148_());
        miner.setGovernorClaim(claim.getUUID());
        Specialities.set(ctx().getModuleData(), 0, "minecraft:iron_ingot");
        CompoundTag area = new CompoundTag();
        area.m_128359_("entity_type", "workers:miningarea");
        area.m_128405_("x", 1);
        area.m_128405_("z", 1);
        ListTag entities = new ListTag();
        entities.add(area);
        // The entity list puts a mining area at (1, 1). The two blocks mark opposite corners of
        // the 3x3 template.
        template("mine", "mine", entities, 3, 1, 3, "minecraft:cobblestone", new int[]{0, 0, 0}, new int[]{2, 0, 2});
        GovernorProduction.update(ctx(), true);
        Game.tick(server, 600);
        buildAway(builder, 1);
        CompoundTag mines = ctx().getModuleData().m_128469_("mines");
        CompoundTag mine = mines.m_128469_(mines.m_128431_().iterator().next());
        // The first mine's area UUID must resolve to a mining area with stairs, and that area is
        // the miner's assigned work area.
        MiningArea stairs = (MiningArea) level.m_8791_(mine.m_128342_("area"));
        assertTrue(stairs.isStairs(), mine.toString());
        assertEquals(miner.getAssignedWorkArea(), stairs.m_20148_(), "the miner digs the stairs");
    }

    /** PLN-J11: stairs whose bottom stays stone are retried at most MAX_RETRIES times; the finished mine stays done. */
    @Test
    void PLN_J11_undugStairsStopRetrying() {
        world();
        GovernorProduction.update(ctx(), true); // the first plan lays out the village, then a mine plot joins it
        CompoundTag plot = new CompoundTag();
        plot.m_128359_("step", ProductionStep.MINE.getKey());
        plot.m_128405_("state", 2);
        plot.m_128385_("box", new int[]{0, 0, 15, 15});
        // A plot in state 2 covering 0..15 on both axes is added to the layout as the mine plot.
        ctx().getModuleData().m_128469_("layout").m_128437_("plots", 10).add(plot);
        area(Game.spawn(level, ModEntityTypes.MININGAREA.get(), 2.5, 8.5), 3, 3, 3).setFacing(Direction.NORTH);
        int finished = 0, reopened = 0;
        for (int round = 0; round < 300; round++) {
            GovernorProduction.update(ctx(), false);
            // Every mining area is marked done each round, so every dig ends unfinished.
            inv().areas(MiningArea.class).forEach(a -> a.setDone(true)); // each dig ends with the bottom still stone
            boolean done = ctx().getModuleData().m_128469_("mines").m_128469_("0").m_128451_("stage") == 2;
            if (done) finished++;
            else if (finished > 0) reopened++;
        }
        assertTrue(finished > 0 && reopened == 0, "finished " + finished + ", reopened " + reopened);
    }
}
