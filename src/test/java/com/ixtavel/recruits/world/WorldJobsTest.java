/*
 * Runs the mod's travel, companion, village, noble and quest features end to end on a live game
 * server. Each test starts a server, joins a player, spawns entities, advances ticks and asserts
 * on manager state, chat, client info or screens, then stops the server; tests that check saving
 * use ExampleServer.start on a temporary folder and start it a second time on the same folder.
 * Shared helpers spawn owned recruits, tick until a condition holds, build a village that has
 * elected a noble, and find offers, items and chat lines. Every message sent on the mod's channel
 * is followed by at least one tick before its effect is checked.
 */
package com.ixtavel.recruits.world;

import static org.junit.jupiter.api.Assertions.*;

import com.ixtavel.example.ExampleServer;
import com.ixtavel.example.Game;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.recruits.network.MessageCommanderSetMission;
import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.gui.CompanionListScreen;
import com.ixtavel.recruits.client.gui.NobleQuestScreen;
import com.ixtavel.recruits.client.gui.NobleScreen;
import com.ixtavel.recruits.network.MessageNobleQuestAction;
import com.ixtavel.recruits.network.MessageOpenRemoteCompanion;
import com.ixtavel.recruits.network.MessageSendRemoteOrders;
import com.ixtavel.recruits.network.MessageToClientNobleInfo;

import java.io.File;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs SW-J11 to SW-J26: travel, companions, villages, nobles and quests, run from the program's start. */
class WorldJobsTest {

    /**
     * Spawns the given recruit type at (x, z) through Game.spawn and sets its owner to the
     * player's id, so owner-based lookups such as the companion list find it; the height is left
     * to Game.spawn.
     */
    private static <T extends com.ixtavel.recruits.entities.AbstractRecruitEntity> T owned(ServerLevel level, EntityType<T> type, ServerPlayer owner, double x, double z) {
        T recruit = Game.spawn(level, type, x, z);
        recruit.setOwnerUUID(owner.m_20148_());
        return recruit;
    }

    /** Ticks until the condition holds, at most maxTicks; paths and ways are searched on other threads, as on a real server. */
    private static void tickUntil(MinecraftServer server, int maxTicks, BooleanSupplier done) {
        // The condition is checked before every tick, so one that already holds costs no ticks.
        // The loop gives up after maxTicks whether or not the condition ever holds, so callers
        // must assert afterwards. The one-millisecond park after each tick gives the background
        // search threads time to finish between ticks.
        for (int i = 0; i < maxTicks && !done.getAsBoolean(); i++) {
            Game.tick(server, 1);
            LockSupport.parkNanos(1_000_000L);
        }
    }

    /**
     * A messenger sent to (60, 64, 10) must stop travelling within 1200 ticks and end close to the
     * block centre (60.5, 10.5). The compared point takes the messenger's own height, so only the
     * horizontal offset decides the result, and the failure message prints where it stopped.
     */
    @Test
    void SW_J11_recruitTravelsAlongPlan() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 0, 0);
        MessengerEntity messenger = owned(server.m_129783_(), ModEntityTypes.MESSENGER.get(), ann, 0, 0);
        messenger.startTravel(TravelPlan.toPoint(new BlockPos(60, 64, 10)));
        tickUntil(server, 1200, () -> !messenger.isTravelling());
        assertFalse(messenger.isTravelling());
        assertTrue(messenger.m_20182_().m_82531_(60.5, messenger.m_20186_(), 10.5) < 9, "at " + messenger.m_20182_());
        Game.stop(server);
    }

    /**
     * The player joins at x = -1000, far from the messenger, so within 40 ticks its travel leaves
     * the world and the level no longer finds the entity by id. A restart on the same folder must
     * keep it packed. A player then joining at x = 200, near the target, brings it back within
     * 2000 ticks at some x beyond 100.
     */
    @Test
    void SW_J12_groupTravelsOutOfTheWorldAndBack(@TempDir File world) {
        MinecraftServer server = ExampleServer.start(world);
        ServerPlayer ann = Game.join(server, "Ann", -1000, 0);
        MessengerEntity messenger = owned(server.m_129783_(), ModEntityTypes.MESSENGER.get(), ann, 0, 0);
        UUID id = messenger.m_20148_();
        messenger.startTravel(TravelPlan.toPoint(new BlockPos(200, 64, 0)));
        Game.tick(server, 40);
        assertNotNull(SimulatedTravelManager.get());
        assertTrue(SimulatedTravelManager.get().isOutOfWorld(id));
        assertNull(server.m_129783_().m_8791_(id));
        Game.stop(server);

        // The manager is fetched again after the restart, so the assertion reads the state the new
        // server loaded rather than the old instance.
        server = ExampleServer.start(world);
        assertTrue(SimulatedTravelManager.get().isOutOfWorld(id), "the packed group survives a restart");
        Game.join(server, "Ann", 200, 0);
        Game.tick(server, 2000);
        assertFalse(SimulatedTravelManager.get().isOutOfWorld(id));
        assertTrue(server.m_129783_().m_8791_(id).m_20185_() > 100, "back in the world near the watching player");
        Game.stop(server);
    }

    /**
     * An order sent while the commander is out of the world must change its stored copy. The
     * mission message sets RISK with value 2, which the test expects to become
     * CommanderRisk.RISKY. The check rebuilds an entity from the first saved record in
     * travel.entities only to read its brain.
     */
    @Test
    void SW_J13_orderReachesGroupOutOfTheWorld() {
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        ServerPlayer ann = Game.join(server, "Ann", -1000, 0);
        CommanderEntity commander = owned(level, ModEntityTypes.PATROL_LEADER.get(), ann, 0, 0);
        commander.startTravel(TravelPlan.toPoint(new BlockPos(3000, 64, 0)));
        Game.tick(server, 40);
        assertTrue(SimulatedTravelManager.get().isOutOfWorld(commander.m_20148_()));
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), MessageCommanderSetMission.RISK, null, 2));
        Game.tick(server, 1);
        SimulatedTravel travel = SimulatedTravelManager.get().getTravel(commander.m_20148_());
        // The lambda hands back the built entity unchanged; it exists only to read the saved
        // state.
        CommanderEntity copy = (CommanderEntity) EntityType.m_20645_(travel.entities.get(0), level, e -> e);
        assertEquals(CommanderRisk.RISKY, copy.getCommanderBrain().getRisk());
        Game.stop(server);
    }

    /**
     * A stone block 16 wide (x 44 to 59), 81 long (z -40 to 40) and 12 high (y 64 to 75) stands
     * between the start at x = 0 and the target at x = 100. The test waits up to 500 ticks for the
     * plan's sea field to be filled, then requires the first leg to be complete and to turn at
     * least one corner where |z| > 40, which means the way bends round an end of the wall.
     */
    @Test
    void SW_J14_landWayLeadsRoundAWall() {
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        for (int x = 44; x < 60; x++) for (int z = -40; z <= 40; z++) for (int y = 64; y < 76; y++) level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer ann = Game.join(server, "Ann", 0, 0);
        MessengerEntity messenger = owned(level, ModEntityTypes.MESSENGER.get(), ann, 0, 0);
        messenger.startTravel(TravelPlan.toPoint(new BlockPos(100, 64, 0)));
        tickUntil(server, 500, () -> messenger.getTravelPlan().sea != null);
        // leg(0) is read as a flat array of coordinate pairs; the check looks at the second value
        // of each pair, index 2 * i + 1.
        int[] corners = messenger.getTravelPlan().sea.leg(0);
        assertFalse(messenger.getTravelPlan().sea.isPartial(0));
        assertTrue(IntStream.range(0, corners.length / 2).anyMatch(i -> Math.abs(corners[2 * i + 1]) > 40), Arrays.toString(corners));
        Game.stop(server);
    }

    /**
     * The admin overview is turned into plain text and must report one traveller out of the world
     * with its owner's name in parentheses.
     */
    @Test
    void SW_J15_adminOverviewListsTravellers() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", -1000, 0);
        MessengerEntity messenger = owned(server.m_129783_(), ModEntityTypes.MESSENGER.get(), ann, 0, 0);
        messenger.startTravel(TravelPlan.toPoint(new BlockPos(3000, 64, 0)));
        Game.tick(server, 40);
        // Joins the text of each line with a trailing newline, so a failure prints the whole
        // overview.
        String text = SimulatedTravelManager.get().describe(server).stream().map(c -> c.getString()).reduce("", (a, b) -> a + b + "\n");
        assertTrue(text.contains("Out of the world: 1") && text.contains("(Ann)"), text);
        Game.stop(server);
    }

    /**
     * A commander owned by the player at x = 30 must be the player's only recorded companion after
     * 40 ticks. After a restart on the same folder the first record still holds the commander's id
     * and x = 30.
     */
    @Test
    void SW_J16_companionsAreRecorded(@TempDir File world) {
        MinecraftServer server = ExampleServer.start(world);
        ServerPlayer ann = Game.join(server, "Ann", 0, 0);
        CommanderEntity commander = owned(server.m_129783_(), ModEntityTypes.PATROL_LEADER.get(), ann, 30, 0);
        Game.tick(server, 40);
        assertEquals(1, RecruitEvents.recruitsCompanionManager.getCompanions(ann.m_20148_()).size());
        Game.stop(server);
        server = ExampleServer.start(world);
        CompanionRecord record = RecruitEvents.recruitsCompanionManager.getCompanions(ann.m_20148_()).get(0);
        assertEquals(commander.m_20148_(), record.uuid);
        assertEquals(30, record.pos.m_123341_());
        Game.stop(server);
    }

    /** Leaders that leave the world on their first travel step are recorded all the same; two, so that one leaves before its first update whatever the entity ids. */
    @Test
    void SW_J16_companionLeavingAtOnceIsRecorded() {
        // The player at x = -1000 is far from both leaders, so both may leave the world on their
        // first step. tickUntil stops as soon as both are out, after at most 40 ticks, and the
        // recorded companion ids must then equal exactly the two leader ids.
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", -1000, 0);
        List<CommanderEntity> leaders = List.of(owned(server.m_129783_(), ModEntityTypes.PATROL_LEADER.get(), ann, 0, 0),
                owned(server.m_129783_(), ModEntityTypes.PATROL_LEADER.get(), ann, 0, 4));
        leaders.forEach(leader -> leader.startTravel(TravelPlan.toPoint(new BlockPos(3000, 64, 0))));
        tickUntil(server, 40, () -> leaders.stream().allMatch(leader -> SimulatedTravelManager.get().isOutOfWorld(leader.m_20148_())));
        assertEquals(Set.of(leaders.get(0).m_20148_(), leaders.get(1).m_20148_()),
                RecruitEvents.recruitsCompanionManager.getCompanions(ann.m_20148_()).stream().map(record -> record.uuid).collect(Collectors.toSet()));
        Game.stop(server);
    }

    /**
     * The messenger at x = 2 is sent to the commander at x = 60 with a RISK order. One tick later
     * the commander must not yet hold RISKY and the messenger must be travelling; within 1200
     * ticks the messenger arrives and the commander holds RISKY. The last check loads the
     * messenger class in a dedicated-server setting and expects no exception.
     */
    @Test
    void SW_J17_messengerCarriesOrdersToRemoteCompanion() {
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        ServerPlayer ann = Game.join(server, "Ann", 0, 0);
        MessengerEntity messenger = owned(level, ModEntityTypes.MESSENGER.get(), ann, 2, 0);
        CommanderEntity commander = owned(level, ModEntityTypes.PATROL_LEADER.get(), ann, 60, 0);
        Game.tick(server, 40);
        // The order matters: the open message names the target companion, the mission message is
        // sent between the open and the send, and the send starts the trip; the test expects that
        // mission to be carried, not applied at once.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageOpenRemoteCompanion(messenger.m_20148_(), commander.m_20148_()));
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), MessageCommanderSetMission.RISK, null, 2));
        Main.SIMPLE_CHANNEL.sendToServer(new MessageSendRemoteOrders(messenger.m_20148_(), true));
        Game.tick(server, 1);
        assertNotEquals(CommanderRisk.RISKY, commander.getCommanderBrain().getRisk(), "not yet delivered");
        assertTrue(messenger.isTravelling());
        tickUntil(server, 1200, () -> !messenger.isTravelling());
        assertEquals(CommanderRisk.RISKY, commander.getCommanderBrain().getRisk());
        assertDoesNotThrow(() -> Game.loadOnDedicatedServer(MessengerEntity.class), "a dedicated server loads the messenger");
        Game.stop(server);
    }

    /** Both out of the world, the messenger catches the leader at its destination, delivers and stays there. */
    @Test
    void SW_J17_messengerDeliversOutOfTheWorldAndStays() {
        // The commander leaves for x = 300 while the player waits at x = -1000, and after the
        // orders are sent the messenger must also be out of the world within 40 ticks. Delivery
        // counts as done when the messenger's plan has no targetCompanion left, waited for up to
        // 3000 ticks. A further 1200 ticks show the messenger staying at the destination.
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        ServerPlayer ann = Game.join(server, "Ann", -1000, 0);
        MessengerEntity messenger = owned(level, ModEntityTypes.MESSENGER.get(), ann, -100, 0);
        CommanderEntity commander = owned(level, ModEntityTypes.PATROL_LEADER.get(), ann, 0, 0);
        commander.startTravel(TravelPlan.toPoint(new BlockPos(300, 64, 0)));
        Game.tick(server, 40);
        Main.SIMPLE_CHANNEL.sendToServer(new MessageOpenRemoteCompanion(messenger.m_20148_(), commander.m_20148_()));
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), MessageCommanderSetMission.RISK, null, 2));
        Main.SIMPLE_CHANNEL.sendToServer(new MessageSendRemoteOrders(messenger.m_20148_(), true));
        Game.tick(server, 40);
        SimulatedTravelManager travels = SimulatedTravelManager.get();
        assertTrue(travels.isOutOfWorld(messenger.m_20148_()));
        tickUntil(server, 3000, () -> travels.getTravel(messenger.m_20148_()).plan.targetCompanion == null);
        SimulatedTravel leader = travels.getTravel(commander.m_20148_());
        // As in SW_J13, the leader's first saved record is rebuilt only to read the risk it now
        // holds.
        assertEquals(CommanderRisk.RISKY, ((CommanderEntity) EntityType.m_20645_(leader.entities.get(0), level, e -> e)).getCommanderBrain().getRisk());
        Game.tick(server, 1200);
        // The delta of 10 accepts any x from 290 to 310.
        assertEquals(300, travels.getTravel(messenger.m_20148_()).x, 10);
        Game.stop(server);
    }

    /**
     * The meeting point of every test village; villageAt(BELL) finds the village built around it.
     */
    private static final BlockPos BELL = new BlockPos(0, 64, 0);

    /** 21 villagers (one more than a noble needs) whose beds lie round the bell at (0, 64, 0); the day runs on to the meeting at 10000. */
    private static VillagerNobleEntity village(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        for (int i = 0; i < 21; i++) {
            // Puts the villagers on a grid with 3-block spacing: i % 5 gives columns x = 4, 7, 10,
            // 13, 16 and i / 5 gives rows z = 4 to 16, so villager 20 stands alone at (4, 16).
            Villager villager = Game.spawn(level, EntityType.VILLAGER, 4 + i % 5 * 3, 4 + i / 5 * 3);
            // Stores two brain memories as global positions in the villager's own dimension: one
            // at the villager's own block and one at BELL. These give each villager the bed and
            // the meeting point named in the comment above.
            villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), villager.m_20183_()));
            villager.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), BELL));
        }
        // 10100 ticks run the day past the meeting at 10000. The noble is then searched within 64
        // blocks of BELL and the first found is returned; if no noble was elected, get(0) throws
        // IndexOutOfBoundsException.
        Game.tick(server, 10100);
        return level.m_6443_(VillagerNobleEntity.class, new AABB(BELL).m_82400_(64), e -> true).get(0);
    }

    /**
     * Looks the village up by position through the shared village manager; callers use the result
     * without a null check, so a missing village fails the test with an exception.
     */
    private static RecruitsVillage villageAt(BlockPos pos) {
        return VillageEvents.villageManager.findVillage(Level.f_46428_, pos);
    }

    /**
     * One villager with both memories set is enough for a village to be tracked within 200 ticks.
     * Its centre must be BELL when it is looked up from (5, 64, 5), and BELL must find one
     * resident. After a restart on the same folder that villager's id is still among the
     * residents.
     */
    @Test
    void SW_J18_villagesAreTrackedAndSaved(@TempDir File world) {
        MinecraftServer server = ExampleServer.start(world);
        ServerLevel level = server.m_129783_();
        Villager villager = Game.spawn(level, EntityType.VILLAGER, 5, 5);
        villager.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), villager.m_20183_()));
        villager.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), BELL));
        Game.tick(server, 200);
        assertEquals(BELL, villageAt(new BlockPos(5, 64, 5)).getCenter());
        assertEquals(1, villageAt(BELL).residents.size());
        Game.stop(server);
        server = ExampleServer.start(world);
        assertTrue(villageAt(BELL).residents.containsKey(villager.m_20148_()), "the village survives a restart");
        Game.stop(server);
    }

    /**
     * Of the 21 villagers the helper spawns, 20 must still count as villagers after the election,
     * so exactly one became the noble. The player at (10, 10) must be told of the election, and
     * the noble's trader type must be a registered hire type. A second resident converted by hand
     * must get a type different from the first.
     */
    @Test
    void SW_J19_meetingElectsNoble() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 10, 10);
        VillagerNobleEntity noble = village(server);
        RecruitsVillage village = villageAt(BELL);
        assertEquals(Set.of(noble.m_20148_()), village.nobles.keySet());
        // 20 is 21 spawned minus the one converted; the noble itself is expected not to appear in
        // this villager count.
        assertEquals(20, server.m_129783_().m_6443_(Villager.class, new AABB(BELL).m_82400_(64), Villager::m_6084_).size());
        assertTrue(ann.chat.stream().anyMatch(c -> c.getString().contains("elected a new noble")), ann.chat.toString());
        assertTrue(RecruitsHireTradesRegistry.getAllTraderTypes().contains(noble.getTraderType()), noble.getTraderType());
        Villager resident = server.m_129783_().m_6443_(Villager.class, new AABB(BELL).m_82400_(64), Villager::m_6084_).get(0);
        VillagerNobleEntity second = VillageEvents.villageManager.convertToNoble(server.m_129783_(), village, resident);
        assertTrue(RecruitsHireTradesRegistry.getAllTraderTypes().contains(second.getTraderType()), second.getTraderType());
        assertNotEquals(noble.getTraderType(), second.getTraderType(), "an unused type comes first");
        Game.stop(server);
    }

    /** A claim grows over a village beside its own: the two merge, and the noble of the one merged away then carries the survivor's id. */
    @Test
    void SW_J18_nobleFollowsMergedVillage() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 10, 10);
        RecruitsClaim claim = Game.claim(ann);
        List<ChunkPos> home = new ArrayList<>(claim.getClaimedChunks());
        claim.getClaimedChunks().clear();
        claim.getClaimedChunks().add(new ChunkPos(-2, 0));
        RecruitsVillage first = VillageEvents.villageManager.foundVillage(server.m_129783_(), new BlockPos(-20, 64, 0));
        VillagerNobleEntity noble = village(server);
        claim.getClaimedChunks().addAll(home);
        Game.tick(server, 400);
        assertEquals(first.getId(), noble.getVillageId());
        assertEquals(Set.of(noble.m_20148_()), villageAt(BELL).nobles.keySet());
        Game.stop(server);
    }

    /** A dead noble leaves its village; after two days without an election the meeting elects another. */
    @Test
    void SW_J19_deadNobleIsReplaced() {
        // A hit of 1000 kills the noble. The first day of 24000 ticks must leave the village with
        // no noble. After a second day exactly one living noble stands within 64 blocks of BELL,
        // and it is the village's only noble.
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        VillagerNobleEntity noble = village(server);
        noble.m_6469_(new DamageSource(new DamageType("generic", Set.of())), 1000F);
        Villager newcomer = Game.spawn(level, EntityType.VILLAGER, 20, 20); // the village is again one over the minimum
        newcomer.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), newcomer.m_20183_()));
        Game.tick(server, 24000);
        assertTrue(villageAt(BELL).nobles.isEmpty(), "no election on the day after the death");
        Game.tick(server, 24000);
        List<VillagerNobleEntity> nobles = level.m_6443_(VillagerNobleEntity.class, new AABB(BELL).m_82400_(64), VillagerNobleEntity::m_6084_);
        assertEquals(1, nobles.size());
        assertEquals(Set.of(nobles.get(0).m_20148_()), villageAt(BELL).nobles.keySet());
        Game.stop(server);
    }

    /**
     * Two hits in the same tick cost only 3 in all, because hits count once per 20 ticks. After 20
     * ticks a killing blow costs another 3 for the hit and 15 for the kill: -3 - 3 - 15 = -21.
     */
    @Test
    void SW_J20_hurtingAndKillingVillagersCostsReputation() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 10, 10);
        village(server);
        Villager victim = server.m_129783_().m_6443_(Villager.class, new AABB(BELL).m_82400_(64), Villager::m_6084_).get(0);
        DamageSource byAnn = new DamageSource(new DamageType("player", Set.of()), ann);
        victim.m_6469_(byAnn, 1F);
        victim.m_6469_(byAnn, 1F);
        assertEquals(-3, villageAt(BELL).getPlayerReputation(ann.m_20148_()), "one hit counted per 20 ticks");
        Game.tick(server, 20);
        victim.m_6469_(byAnn, 1000F);
        assertEquals(-3 - 3 - 15, villageAt(BELL).getPlayerReputation(ann.m_20148_()));
        Game.stop(server);
    }

    /**
     * After another day the noble's stored offers number 1 to 3 and no two share a key.
     */
    @Test
    void SW_J21_meetingRefreshesOffers() {
        MinecraftServer server = Game.start();
        VillagerNobleEntity noble = village(server);
        Game.tick(server, 24000);
        List<NobleQuest> offers = villageAt(BELL).nobles.get(noble.m_20148_()).offers;
        assertTrue(offers.size() >= 1 && offers.size() <= 3, offers.toString());
        // A duplicate key would make the distinct count smaller than the list size.
        assertEquals(offers.size(), offers.stream().map(NobleQuest::getKey).distinct().count());
        Game.stop(server);
    }

    /** A delivery or tribute offer the noble shows the player; a day passes until one is offered. */
    private static NobleQuest deliverableOffer(MinecraftServer server, VillagerNobleEntity noble, ServerPlayer player) {
        // The update part of the loop ticks a day only after a look found nothing, so the first
        // look happens at once and the eighth is the last before the AssertionError. Calling the
        // noble's method with the player and the main hand, then ticking once, fills
        // ClientManager.nobleInfo, which SW_J24 also relies on.
        for (int day = 0; day < 8; day++, Game.tick(server, 24000)) {
            noble.m_6071_(player, InteractionHand.MAIN_HAND);
            Game.tick(server, 1);
            for (NobleQuest offer : ClientManager.nobleInfo.offers)
                if (offer.type == NobleQuest.Type.DELIVERY || offer.type == NobleQuest.Type.TRIBUTE) return offer;
        }
        throw new AssertionError("no delivery or tribute offered in 8 days");
    }

    /**
     * Adds up the stack sizes of every stack of the given item in the player's inventory list.
     */
    private static int count(ServerPlayer player, Item item) {
        return player.m_150109_().f_35974_.stream().filter(stack -> stack.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Chat lines build up over a test, so a match can come from any earlier message, not only the
     * latest.
     */
    private static boolean told(ServerPlayer player, String key) {
        return player.chat.stream().anyMatch(c -> c.getString().contains(key));
    }

    /**
     * Abandoning a quest the player does not hold must not report it abandoned. Accepting and then
     * turning in without the goods gives the "You need" reply and leaves one active quest. After
     * receiving exactly offer.count of the wanted item, a second turn-in completes the quest: no
     * active quests, reputation equal to rewardReputation, currency equal to rewardCurrency, and
     * none of a non-currency item left.
     */
    @Test
    void SW_J22_playerTakesAndTurnsInQuest() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 4, 4);
        VillagerNobleEntity noble = village(server);
        // Puts the player at the noble's x and z, at height 64, right beside the noble.
        ann.m_6034_(noble.m_20185_(), 64, noble.m_20189_());
        NobleQuest offer = deliverableOffer(server, noble, ann);
        RecruitsVillageManager manager = VillageEvents.villageManager;

        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.abandon(noble.m_20148_(), offer.id));
        Game.tick(server, 1);
        assertFalse(told(ann, "Quest abandoned"), "a quest he does not hold is not abandoned");

        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.accept(noble.m_20148_(), offer.id));
        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.turnIn(noble.m_20148_(), offer.id));
        Game.tick(server, 1);
        assertTrue(told(ann, "Quest accepted: ") && told(ann, "You need "), ann.chat.toString());
        assertEquals(1, manager.getActiveQuests(ann.m_20148_()).size());

        // A tribute asks for the currency item Items.f_42616_; a delivery names its item by the
        // registry id in offer.target.
        Item wanted = offer.type == NobleQuest.Type.TRIBUTE ? Items.f_42616_ : ForgeRegistries.ITEMS.getValue(new ResourceLocation(offer.target));
        ann.m_150109_().m_36054_(new ItemStack(wanted, offer.count));
        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.turnIn(noble.m_20148_(), offer.id));
        Game.tick(server, 1);
        assertTrue(told(ann, "Quest done. Reputation "), ann.chat.toString());
        assertEquals(0, manager.getActiveQuests(ann.m_20148_()).size());
        assertEquals(offer.rewardReputation, villageAt(BELL).getPlayerReputation(ann.m_20148_()));
        assertEquals(offer.rewardCurrency, count(ann, Items.f_42616_), "paid");
        // Skipped for a tribute, because the reward is paid in the same item and the count was
        // already checked against rewardCurrency.
        if (wanted != Items.f_42616_) assertEquals(0, count(ann, wanted), "the items were taken");
        Game.stop(server);
    }

    /**
     * The governor path calls the manager directly with a random owner id and no player. Up to 8
     * days are searched for a delivery or tribute offer. The first accept must return a value and
     * a repeat must return null. A turn-in with false returns -1 and leaves the quest held; the
     * next turn-in with true returns the reward currency and credits the reward reputation to the
     * owner. Bounty quests must be refused for a governor.
     */
    @Test
    void SW_J23_governorTakesAndTurnsInQuest() {
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        VillagerNobleEntity noble = village(server);
        RecruitsVillageManager manager = VillageEvents.villageManager;
        UUID owner = UUID.randomUUID();
        NobleQuest offer = null;
        for (int day = 0; offer == null && day < 8; day++) {
            // The first day looks without ticking; each later day ticks 24000 first.
            if (day > 0) Game.tick(server, 24000);
            offer = manager.getOffers(level, villageAt(BELL), noble.m_20148_()).stream()
                    .filter(q -> q.type == NobleQuest.Type.DELIVERY || q.type == NobleQuest.Type.TRIBUTE).findFirst().orElse(null);
        }
        assertNotNull(manager.acceptQuestFor(level, owner, null, villageAt(BELL), noble.m_20148_(), offer.id));
        assertNull(manager.acceptQuestFor(level, owner, null, villageAt(BELL), noble.m_20148_(), offer.id), "taken once");
        assertEquals(-1, manager.turnInQuestFor(level, owner, null, villageAt(BELL), offer.id, false));
        assertEquals(offer.rewardCurrency, manager.turnInQuestFor(level, owner, null, villageAt(BELL), offer.id, true));
        assertEquals(offer.rewardReputation, villageAt(BELL).getPlayerReputation(owner));
        assertFalse(RecruitsVillageManager.canGovernorDo(NobleQuest.Type.BOUNTY));
        Game.stop(server);
    }

    /**
     * One tick after the player deals with the noble, the client's info names this noble, counts
     * 21 inhabitants (20 villagers and the noble) and carries offers, and the open screen is a
     * NobleScreen. Loading the info message in a dedicated-server setting must not throw.
     */
    @Test
    void SW_J24_nobleInfoReachesClient() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 4, 4);
        VillagerNobleEntity noble = village(server);
        noble.m_6071_(ann, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        NobleVillageInfo info = ClientManager.nobleInfo;
        assertEquals(noble.m_20148_(), info.nobleId);
        assertEquals(21, info.inhabitants, "20 villagers and the noble");
        assertFalse(info.offers.isEmpty());
        assertInstanceOf(NobleScreen.class, Minecraft.m_91087_().f_91080_);
        assertDoesNotThrow(() -> Game.loadOnDedicatedServer(MessageToClientNobleInfo.class), "a dedicated server loads the message");
        Game.stop(server);
    }

    /**
     * Draws the screen at (0, 0) with partial tick 0 into a fresh GuiGraphics and joins the
     * strings it collected with newlines, so tests can search the shown text.
     */
    private static String render(Screen screen) {
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0F);
        return String.join("\n", graphics.strings());
    }

    /**
     * Presses the first widget that is a Button whose message text contains key; if none matches,
     * an AssertionError names the missing key.
     */
    private static void press(Screen screen, String key) {
        screen.m_6702_().stream().filter(w -> w instanceof Button b && b.m_6035_().getString().contains(key))
                .map(w -> (Button) w).findFirst().orElseThrow(() -> new AssertionError("no button " + key)).m_5691_();
    }

    /**
     * The client's own player uses the messenger, and the Companions button on the screen that
     * opens switches to the companion list. After one tick the screen must be a
     * CompanionListScreen, and its drawn text must include the name given to the commander 38
     * blocks away.
     */
    @Test
    void SW_J25_messengerListsCompanions() {
        MinecraftServer server = Game.start();
        ServerLevel level = server.m_129783_();
        ServerPlayer ann = Game.join(server, "Ann", 0, 0);
        MessengerEntity messenger = owned(level, ModEntityTypes.MESSENGER.get(), ann, 2, 0);
        CommanderEntity commander = owned(level, ModEntityTypes.PATROL_LEADER.get(), ann, 40, 0);
        commander.m_6593_(Component.m_237113_("Sir Rowan"));
        Game.tick(server, 20);
        Minecraft client = Minecraft.m_91087_();
        messenger.m_6071_(client.f_91074_, InteractionHand.MAIN_HAND);
        press(client.f_91080_, "Companions");
        Game.tick(server, 1);
        assertInstanceOf(CompanionListScreen.class, client.f_91080_);
        assertTrue(render(client.f_91080_).contains("Sir Rowan"), render(client.f_91080_));
        Game.stop(server);
    }

    /**
     * From the noble's screen the Quests button opens NobleQuestScreen. It must show 0 of 5 active
     * quests and each offer's reputation reward as NobleReputation.format writes it. Pressing the
     * first Accept button and ticking once gives the player one active quest.
     */
    @Test
    void SW_J26_questBoardShowsAndAcceptsOffers() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 4, 4);
        VillagerNobleEntity noble = village(server);
        ann.m_6034_(noble.m_20185_(), 64, noble.m_20189_());
        noble.m_6071_(ann, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        Minecraft client = Minecraft.m_91087_();
        press(client.f_91080_, "Quests");
        assertInstanceOf(NobleQuestScreen.class, client.f_91080_);
        String shown = render(client.f_91080_);
        assertTrue(shown.contains("Active: 0/5"), shown);
        // Each offer's reward must appear in the drawn text in the same form the screen uses.
        for (NobleQuest offer : ClientManager.nobleInfo.offers) assertTrue(shown.contains(NobleReputation.format(offer.rewardReputation)), shown);
        press(client.f_91080_, "Accept");
        Game.tick(server, 1);
        assertEquals(1, VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).size());
        Game.stop(server);
    }

    // --- the rules the jobs rest on ---

    @Test
    void reputationIsBoundedHostileIsRefusedAndQuestsExpire() {
        // One quest is accepted while reputation is still neutral. Killing seven villagers costs
        // at least 7 × 15 = 105 in kill penalties, yet reputation stops at NobleReputation.MIN. At
        // that level a second accept is refused with the "will not speak with you" reply and the
        // count stays at one. The held quest is then ticked to one tick before expiresAt and still
        // held, then removed within 100 more ticks with a "run out of time" message.
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 4, 4);
        VillagerNobleEntity noble = village(server);
        ann.m_6034_(noble.m_20185_(), 64, noble.m_20189_());
        noble.m_6071_(ann, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        List<NobleQuest> offers = List.copyOf(ClientManager.nobleInfo.offers);
        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.accept(noble.m_20148_(), offers.get(0).id));
        Game.tick(server, 1);
        assertEquals(1, VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).size());

        DamageSource byAnn = new DamageSource(new DamageType("player", Set.of()), ann);
        for (Villager villager : server.m_129783_().m_6443_(Villager.class, new AABB(BELL).m_82400_(64), Villager::m_6084_).subList(0, 7))
            villager.m_6469_(byAnn, 1000F);
        assertEquals(NobleReputation.MIN, villageAt(BELL).getPlayerReputation(ann.m_20148_()), "bounded at -100");
        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.accept(noble.m_20148_(), offers.get(1).id));
        Game.tick(server, 1);
        assertTrue(told(ann, "will not speak with you"));
        assertEquals(1, VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).size());

        NobleQuestProgress held = VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).get(0);
        // expiresAt minus the current game time, minus one, stops one tick short of the deadline;
        // the gap is cast to int for Game.tick.
        Game.tick(server, (int) (held.expiresAt - server.m_129783_().m_46467_()) - 1);
        assertFalse(VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).isEmpty());
        Game.tick(server, 100);
        assertTrue(told(ann, "run out of time"));
        assertTrue(VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).isEmpty());
        Game.stop(server);
    }

    /**
     * Before the stop, one quest is accepted and one hit costs 3 reputation. After a restart on
     * the same folder, the active quest keeps its id, count and noble id, reputation is still -3,
     * and the noble's offer still lists the player in takenBy.
     */
    @Test
    void questsAndReputationSurviveRestart(@TempDir File world) {
        MinecraftServer server = ExampleServer.start(world);
        ServerPlayer ann = Game.join(server, "Ann", 4, 4);
        VillagerNobleEntity noble = village(server);
        ann.m_6034_(noble.m_20185_(), 64, noble.m_20189_());
        noble.m_6071_(ann, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        // The first offer is taken whatever its type, since only saving is checked here.
        NobleQuest offer = ClientManager.nobleInfo.offers.get(0);
        Main.SIMPLE_CHANNEL.sendToServer(MessageNobleQuestAction.accept(noble.m_20148_(), offer.id));
        Game.tick(server, 1);
        server.m_129783_().m_6443_(Villager.class, new AABB(BELL).m_82400_(64), Villager::m_6084_).get(0)
                .m_6469_(new DamageSource(new DamageType("player", Set.of()), ann), 1F);
        Game.stop(server);

        server = ExampleServer.start(world);
        NobleQuestProgress kept = VillageEvents.villageManager.getActiveQuests(ann.m_20148_()).get(0);
        assertEquals(offer.id, kept.quest.id);
        assertEquals(offer.count, kept.quest.count);
        assertEquals(noble.m_20148_(), kept.nobleId);
        assertEquals(-3, villageAt(BELL).getPlayerReputation(ann.m_20148_()));
        assertTrue(villageAt(BELL).nobles.get(noble.m_20148_()).getOffer(offer.id).takenBy.contains(ann.m_20148_()));
        Game.stop(server);
    }

    /**
     * A messenger at (40, 40) stays in the world while the player at the origin is near. Unloading
     * chunk (2, 2), which covers x and z from 32 to 47 and so holds the messenger, must move it
     * out of the world at once, with no tick in between.
     */
    @Test
    void travellerLeavesTheWorldWhenTheHostUnloadsItsChunk() {
        MinecraftServer server = Game.start();
        ServerPlayer ann = Game.join(server, "Ann", 0, 0);
        MessengerEntity messenger = owned(server.m_129783_(), ModEntityTypes.MESSENGER.get(), ann, 40, 40);
        messenger.startTravel(TravelPlan.toPoint(new BlockPos(500, 64, 40)));
        Game.tick(server, 20);
        assertFalse(SimulatedTravelManager.get().isOutOfWorld(messenger.m_20148_()), "a player watches");
        server.m_129783_().unloadChunk(2, 2);
        assertTrue(SimulatedTravelManager.get().isOutOfWorld(messenger.m_20148_()));
        Game.stop(server);
    }
}
