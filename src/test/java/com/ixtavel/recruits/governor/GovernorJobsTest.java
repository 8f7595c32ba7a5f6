/*
 * Drives the governor's jobs end to end through a running game and its client. Each test builds a
 * fresh world with world(...), then acts through client-to-server messages sent by send(...),
 * entity interaction or plain ticks. It checks the results in four places: the server record from
 * data(), the client copy in GovernorClientHandler, the players' chat, and entities or blocks in
 * the level. world must run first in every test, because the fields server, level, owner, claim
 * and gov are set there and every helper reads them. stop() ends the server after each test, and
 * the static MODULE collects the names of the module hooks the governor calls.
 */
package com.ixtavel.recruits.governor;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavel.example.ExampleServer;
import com.ixtavel.example.Game;
import com.ixtavel.recruits.ClaimEvent;
import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.api.governor.IGovernorModule;
import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.governor.GovernorClientHandler;
import com.ixtavel.recruits.client.gui.CommandScreen;
import com.ixtavel.recruits.client.gui.governor.GovernorScreen;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.recruits.network.*;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsFactionManager;
import com.ixtavel.recruits.world.RecruitsPlayerInfo;
import com.ixtavel.recruits.world.RecruitsVillage;
import com.ixtavel.recruits.world.RecruitsHireTradesRegistry;
import com.ixtavel.recruits.world.NobleReputation;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import net.minecraft.world.phys.AABB;
import java.util.Arrays;

import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.SiegeEvent;
import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.BowmanEntity;
import com.ixtavel.recruits.world.RecruitsGroup;
import com.ixtavel.recruits.world.RecruitsGroupsManager;

import de.maxhenkel.recruits.corelib.net.Message;

import com.ixtavel.recruits.world.NobleQuest;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;
import com.ixtavel.recruits.api.governor.GateHooks;
import com.ixtavel.recruits.client.gui.RecruitDebugScreen;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.AfterEach;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.world.ForgeChunkManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The governor's jobs (GOV-J1..J29, GOV-C1..C3), each run from the program's start. */
class GovernorJobsTest {
    /**
     * Set by world(...) in each test; stop() only stops it when set, so a test that throws before
     * world runs leaves nothing to stop.
     */
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer owner;
    RecruitsClaim claim;
    /**
     * Spawned at (10, 10) inside the claim and owned by the owner, but it only rules when
     * world(true) sends the appoint message.
     */
    GovernorEntity gov;

    /** A world with the owner's faction, their 2x2-chunk claim at the origin and their governor in it, appointed if asked. */
    private void world(boolean appoint) {
        // Game.start() gives a new server each time; the overload below does the rest, so GOV_J25
        // can pass a server started on its own folder instead.
        world(Game.start(), appoint);
    }

    /**
     * The governor's owner is set before the appoint message, so the governor already belongs to
     * the sending player when the server handles it.
     */
    private void world(MinecraftServer started, boolean appoint) {
        server = started;
        level = server.m_129783_();
        owner = Game.join(server, "Owner", 8, 8);
        claim = Game.claim(owner);
        gov = Game.spawn(level, ModEntityTypes.GOVERNOR.get(), 10, 10);
        gov.setOwnerUUID(owner.m_20148_());
        // Appointing goes through the same message a screen would send, so the server handler, the
        // chat notice and the client sync all run.
        if (appoint) send(new MessageGovernorSetClaim(gov.m_20148_(), claim.getUUID()));
    }

    /**
     * Each message is followed by exactly one server tick, and the tests assert its effects
     * directly after send. Every chat, data or client check that follows a send relies on that
     * single tick being enough.
     */
    private void send(Message<?> message) {
        Main.SIMPLE_CHANNEL.sendToServer(message);
        Game.tick(server, 1);
    }

    /**
     * Looks the record up again on every call, so checks always see current server state; it
     * returns null once the claim has been removed, as GOV_J23 asserts.
     */
    private ClaimGovernorData data() {
        return GovernorManager.get().getData(claim.getUUID());
    }

    /**
     * Only the newest chat line is read, and it throws on an empty chat; tests that need an
     * earlier message search the whole chat list instead.
     */
    private String lastChat(ServerPlayer player) {
        return player.chat.get(player.chat.size() - 1).getString();
    }

    @AfterEach
    void stop() {
        if (server != null) Game.stop(server);
    }

    @Test
    void GOV_J1_openGovernorSheet() {
        // No appointment is needed to open the sheet. After one tick the client screen must be a
        // GovernorScreen whose snapshot names this governor and lists the claim among the owner's
        // own claims.
        world(false);
        gov.m_6071_(owner, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        // assertInstanceOf both checks the type and returns the cast screen, so the next lines can
        // read its snapshot.
        GovernorScreen screen = assertInstanceOf(GovernorScreen.class, Minecraft.getInstance().f_91080_);
        assertEquals(gov.m_20148_(), screen.getSnapshot().self);
        assertTrue(screen.getSnapshot().ownClaims.containsKey(claim.getUUID()));
    }

    @Test
    void GOV_J2_appointGovernor() {
        // Appointment is checked in four places: the server data, the entity's governed claim, the
        // owner's chat naming the claim Home, and the client's cached copy.
        world(true);
        assertEquals(gov.m_20148_(), data().getGovernorId());
        assertEquals(claim.getUUID(), gov.getGovernedClaim());
        assertTrue(lastChat(owner).contains("is now the Governor of Home"), lastChat(owner));
        assertEquals(gov.m_20148_(), GovernorClientHandler.get(claim.getUUID()).governor);
    }

    @Test
    void GOV_J3_removeFromOffice() {
        world(true);
        // A null claim id removes the governor from office. The entity then reports follow state
        // 2, and the owner is told it no longer rules Home.
        send(new MessageGovernorSetClaim(gov.m_20148_(), null));
        assertFalse(data().hasGovernor());
        assertNull(gov.getGovernedClaim());
        assertEquals(2, gov.getFollowState());
        assertTrue(lastChat(owner).contains("no longer rules Home"));
    }

    @Test
    void GOV_J14_setTaxLevel() {
        world(true);
        // Tax level 2 must reach both the server data and the client copy within the one tick
        // after send.
        send(new MessageGovernorSetTax(claim.getUUID(), 2));
        assertEquals(2, data().getTaxLevel());
        assertEquals(2, GovernorClientHandler.get(claim.getUUID()).taxLevel);
    }

    @Test
    void GOV_J5_refreshGovernorData() {
        world(false);
        // Without any appointment the client still receives the claim name after a request, so
        // data requests do not depend on a governor being in office.
        send(new MessageGovernorRequestData(claim.getUUID()));
        assertEquals("Home", GovernorClientHandler.get(claim.getUUID()).claimName);
    }

    @Test
    void GOV_J6_placePost() {
        world(true);
        // The first attempt is refused because (4, 64, 4) holds no container yet. After the chest
        // is placed, the same message succeeds. A melee post at x 100 lies outside the 2x2-chunk
        // claim (x 0 to 31) and is refused, so the client ends with only the treasury post.
        send(new MessageGovernorAddPost(claim.getUUID(), GovernorPost.Type.TREASURY, new BlockPos(4, 64, 4)));
        assertTrue(lastChat(owner).contains("That is no container"));
        level.m_7731_(new BlockPos(4, 64, 4), Blocks.CHEST.m_49966_(), 3);
        send(new MessageGovernorAddPost(claim.getUUID(), GovernorPost.Type.TREASURY, new BlockPos(4, 64, 4)));
        assertEquals(new BlockPos(4, 64, 4), data().getTreasury().getPos());
        assertTrue(lastChat(owner).contains("Post added: "));
        send(new MessageGovernorAddPost(claim.getUUID(), GovernorPost.Type.MELEE, new BlockPos(100, 64, 4)));
        assertTrue(lastChat(owner).contains("The post must lie in the claim"));
        assertEquals(1, GovernorClientHandler.get(claim.getUUID()).posts.size());
    }

    @Test
    void GOV_J7_removePost() {
        world(true);
        // The post is added directly on the server data, so only the removal goes through the
        // network; the empty client list shows that removal is synced.
        GovernorPost post = data().addPost(GovernorPost.Type.MELEE, new BlockPos(5, 64, 5));
        send(new MessageGovernorRemovePost(claim.getUUID(), post.getId()));
        assertTrue(data().getPosts().isEmpty());
        assertTrue(GovernorClientHandler.get(claim.getUUID()).posts.isEmpty());
    }

    @Test
    void GOV_J8_automaticPosts() {
        world(true);
        // A row of blocks at y 63 runs along z 12 from x 1 to 31, and eastWallWithGate puts a
        // gated wall on the east border, before two garrison recruits are spawned.
        for (int x = 1; x < 32; x++) level.m_7731_(new BlockPos(x, 63, 12), Blocks.f_152481_.m_49966_(), 3);
        eastWallWithGate();
        List<AbstractRecruitEntity> melee = List.of(garrison(ModEntityTypes.RECRUIT.get(), 6, 6), garrison(ModEntityTypes.RECRUIT.get(), 8, 6));
        send(new MessageGovernorSetAutoPosts(claim.getUUID(), true));
        // After 400 ticks with automatic posts on, there must be a patrol post and a melee post
        // whose assigned unit is one of the two recruits, standing near the post's stand position.
        // Turning automatic posts off must clear every post.
        Game.tick(server, 400);
        assertFalse(data().getPosts(GovernorPost.Type.PATROL).isEmpty());
        GovernorPost gate = data().getPosts(GovernorPost.Type.MELEE).get(0);
        assertTrue(melee.stream().anyMatch(r -> r.m_20148_().equals(gate.getAssigned()) && r.m_20238_(gate.getStandPos()) < 4), gate.getPos().toString());
        send(new MessageGovernorSetAutoPosts(claim.getUUID(), false));
        assertTrue(data().getPosts().isEmpty());
    }

    @Test
    void GOV_J9_setBudget() {
        world(true);
        send(new MessageGovernorSetBudget(claim.getUUID(), 250));
        assertEquals(250, data().getBudgetPerDay());
        assertEquals(250, GovernorClientHandler.get(claim.getUUID()).budget);
    }

    @Test
    void GOV_J10_setQuota() {
        world(true);
        // The quota of 5 must reach the client array at the index the unit type reports for
        // itself.
        send(new MessageGovernorSetQuota(claim.getUUID(), GovernorUnitType.NOMAD, 5));
        assertEquals(5, data().getQuota(GovernorUnitType.NOMAD));
        assertEquals(5, GovernorClientHandler.get(claim.getUUID()).quota[GovernorUnitType.NOMAD.getIndex()]);
        // every type a quota is kept for is a unit that can be hired
        for (GovernorUnitType type : GovernorUnitType.values())
            assertEquals(type, GovernorUnitType.of((AbstractRecruitEntity) type.getEntityType().m_20615_(level)));
    }

    @Test
    void GOV_J11_setLoadout() {
        world(true);
        // The upkeep chest holds one item, and the recruit is already in the garrison when the
        // loadout is set.
        Container upkeep = upkeep(new ItemStack(Items.f_42383_));
        AbstractRecruitEntity unit = garrison(ModEntityTypes.RECRUIT.get(), 6, 6);
        send(new MessageGovernorSetLoadout(claim.getUUID(), GovernorUnitType.RECRUIT, 0, "minecraft:iron_sword"));
        // An item id the registry does not know is stored as an empty string rather than kept.
        send(new MessageGovernorSetLoadout(claim.getUUID(), GovernorUnitType.RECRUIT, 1, "minecraft:no_such_item"));
        assertEquals("", data().getLoadout(GovernorUnitType.RECRUIT, 1));
        // Waits in steps of 20 ticks, at most 100 steps (2000 ticks), until the unit holds the
        // chest's item. Then the chest's slot 0 must be empty and the unit's forcedUpkeep flag
        // cleared again.
        for (int i = 0; i < 100 && !unit.m_21205_().m_150930_(Items.f_42383_); i++) Game.tick(server, 20);
        assertTrue(unit.m_21205_().m_150930_(Items.f_42383_), unit.m_21205_().toString());
        assertTrue(upkeep.m_8020_(0).m_41619_());
        assertFalse(unit.forcedUpkeep);
    }

    @Test
    void GOV_J12_assignGroup() throws Exception {
        // group() puts a group straight into the manager. Assigning it to the claim must move its
        // member into the garrison, clear the member's group and send the owner a "join the
        // garrison" line.
        world(true);
        UUID group = group("Guards");
        BowmanEntity bowman = recruit(6, 6);
        bowman.setGroupUUID(group);
        send(new MessageGovernorAssignGroup(claim.getUUID(), group));
        assertEquals(claim.getUUID(), bowman.getGarrisonClaim());
        assertNull(bowman.getGroup());
        assertTrue(owner.chat.stream().anyMatch(c -> c.getString().contains("join the garrison")));
    }

    @Test
    void GOV_J13_releaseRecruit() {
        // The bowman joins the garrison directly. The release message must take it out, leave
        // getListen true and tell the owner.
        world(true);
        BowmanEntity bowman = recruit(6, 6);
        GovernorGarrison.joinGarrison(level, bowman, claim.getUUID());
        send(new MessageGovernorReleaseRecruit(bowman.m_20148_()));
        assertFalse(bowman.isGarrison());
        assertTrue(bowman.getListen());
        assertTrue(lastChat(owner).contains("leaves the garrison"));
    }

    @Test
    void GOV_J15_setQuestMode() {
        // Quest mode 2 must reach the server data and the client copy.
        world(true);
        send(new MessageGovernorSetQuestMode(claim.getUUID(), 2));
        assertEquals(2, data().getQuestMode());
        assertEquals(2, GovernorClientHandler.get(claim.getUUID()).questMode);
    }


    @Test
    void GOV_J4_promoteRecruit() {
        // The spawned governor is never appointed here, and gov.m_146870_ runs before the
        // promotion. Promoting the bowman at (20, 20) inside the claim must end the bowman, since
        // m_6084_ reads false afterwards.
        world(false);
        gov.m_146870_();
        BowmanEntity bowman = recruit(20, 20);
        send(new MessageGovernorPromote(bowman.m_20148_()));
        assertFalse(bowman.m_6084_());
        // getClaimAt finds the claim at the bowman's position, and the governor id stored in the
        // claim's data then fetches the new entity. That entity must be owned by the owner and
        // govern Home.
        GovernorEntity promoted = GovernorManager.getClaimAt(level, bowman.m_20183_()) == null ? null
                : (GovernorEntity) level.m_8791_(data().getGovernorId());
        assertEquals(owner.m_20148_(), promoted.getOwnerUUID());
        assertEquals(claim.getUUID(), promoted.getGovernedClaim());
        assertTrue(lastChat(owner).contains("is now the Governor of Home"), lastChat(owner));
    }

    @Test
    void GOV_J16_planningMode() {
        // Orders given through a messenger's remote view are only planned. The tax message leaves
        // the server at 0 while the client shows 3. The server takes level 3 only after the
        // messenger is sent off with the orders and 400 ticks pass.
        world(true);
        MessengerEntity messenger = Game.spawn(level, ModEntityTypes.MESSENGER.get(), 9, 9);
        messenger.setOwnerUUID(owner.m_20148_());
        Game.tick(server, 20);
        send(new MessageOpenRemoteCompanion(messenger.m_20148_(), gov.m_20148_()));
        send(new MessageGovernorSetTax(claim.getUUID(), 3));
        assertEquals(0, data().getTaxLevel());
        assertEquals(3, GovernorClientHandler.get(claim.getUUID()).taxLevel);
        send(new MessageSendRemoteOrders(messenger.m_20148_(), true));
        Game.tick(server, 400);
        assertEquals(3, data().getTaxLevel());
    }

    @Test
    void GOV_J17_ruleLoop() {
        // After 40 ticks the governor rules. The claim is then replaced by a copy that keeps its
        // id, name and owning faction but names another player. Within 40 more ticks the governor
        // must stop ruling, leave the data and tell the owner.
        world(true);
        Game.tick(server, 40);
        assertTrue(gov.isRuling());
        ServerPlayer other = Game.join(server, "Other", 200, 200);
        RecruitsClaim taken = new RecruitsClaim(claim.getUUID(), "Home", new ChunkPos(0, 0),
                new RecruitsPlayerInfo(other.m_20148_(), "Other"), claim.getOwnerFaction(), 100);
        // The copy is built with chunk (0, 0) only; adding the original chunks keeps it covering
        // the same land as before.
        taken.getClaimedChunks().addAll(claim.getClaimedChunks());
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(taken);
        Game.tick(server, 40);
        assertFalse(gov.isRuling());
        assertFalse(data().hasGovernor());
        assertTrue(owner.chat.stream().anyMatch(c -> c.getString().contains("stopped ruling")));
    }

    @Test
    void GOV_J23_conquestRemovalAndDeath() {
        // Three stages run in order: a successful siege removes the governor, reappointing and
        // then removing the claim drops the whole record, and finally the governor is killed.
        world(true);
        MinecraftForge.EVENT_BUS.post(new SiegeEvent.Success(claim, level));
        assertFalse(data().hasGovernor());
        assertTrue(lastChat(owner).contains("stopped ruling"));
        send(new MessageGovernorSetClaim(gov.m_20148_(), claim.getUUID()));
        MinecraftForge.EVENT_BUS.post(new ClaimEvent.Removed(claim, level));
        assertNull(data());
        gov.setPurse(70);
        // Damage of 1000 kills the governor. The owner's chat must report where it died, and the
        // dropped item stacks found near it must add up to its purse of 70.
        gov.m_6469_(level.m_269111_().m_269264_(), 1000);
        assertTrue(lastChat(owner).contains(" died at "));
        assertEquals(70, level.m_45976_(ItemEntity.class, gov.m_20191_().m_82400_(4)).stream().mapToInt(i -> i.m_32055_().m_41613_()).sum());
    }

    @Test
    void GOV_J25_persistenceAndMail(@TempDir File world) {
        // The server runs on a temporary folder so it can be stopped and started again on the same
        // saved data.
        world(ExampleServer.start(world), true);
        send(new MessageGovernorSetTax(claim.getUUID(), 2));
        // The owner leaves before the siege, so the "stopped ruling" notice cannot reach chat at
        // that moment.
        Minecraft.getInstance().disconnect();
        server.m_6846_().remove(owner);
        MinecraftForge.EVENT_BUS.post(new SiegeEvent.Success(claim, level));
        Game.stop(server);
        // The fields level and claim still hold the old server's objects. data() only uses the
        // claim's UUID, which stays the same across the restart, so the saved tax level 2 can be
        // read back.
        server = ExampleServer.start(world);
        assertEquals(2, data().getTaxLevel());
        // Rejoining must deliver the notice that was held while the owner was away and leave no
        // pending notices behind.
        ServerPlayer back = Game.join(server, "Owner", 8, 8);
        assertTrue(back.chat.stream().anyMatch(c -> c.getString().contains("stopped ruling")));
        assertTrue(data().getPendingNotices().isEmpty());
    }

    @Test
    void GOV_J26_depositOrder() throws Exception {
        // The bowman carries 5 of an item in slot 6, and the group's deposit order points at the
        // chest that upkeep() placed at (4, 64, 4).
        world(true);
        UUID group = group("Carriers");
        BowmanEntity bowman = recruit(6, 6);
        bowman.setGroupUUID(group);
        bowman.getInventory().m_6836_(6, new ItemStack(Items.f_42594_, 5));
        Container chest = upkeep(ItemStack.f_41583_);
        send(new MessageDepositInventory(group, null, new BlockPos(4, 64, 4)));
        // Waits, at most 100 steps of 20 ticks, while forcedUpkeep is set. Afterwards the chest's
        // slot 0 must hold all 5 items, the bowman's slot 6 must be empty and the flag cleared.
        for (int i = 0; i < 100 && bowman.forcedUpkeep; i++) Game.tick(server, 20);
        assertEquals(5, chest.m_8020_(0).m_41613_());
        assertTrue(bowman.getInventory().m_8020_(6).m_41619_());
        assertFalse(bowman.forcedUpkeep);
    }

    @Test
    void GOV_C1_governorScreenPages() {
        // The open screen is drawn once into a GuiGraphics whose strings() records the text drawn;
        // the claim name Home must be among it.
        world(true);
        gov.m_6071_(owner, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        GovernorScreen screen = (GovernorScreen) Minecraft.getInstance().f_91080_;
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0);
        assertTrue(graphics.strings().stream().anyMatch(t -> t.contains("Home")), graphics.strings().toString());
    }

    @Test
    void GOV_J18_garrisonDuty() {
        // A ranged post stands at (20, 64, 20) and the upkeep chest holds 64 of an item. After 60
        // ticks the garrison bowman must hold the post in follow state 3.
        world(true);
        GovernorPost post = data().addPost(GovernorPost.Type.RANGED, new BlockPos(20, 64, 20));
        Container upkeep = upkeep(new ItemStack(Items.f_42406_, 64));
        AbstractRecruitEntity bowman = garrison(ModEntityTypes.BOWMAN.get(), 6, 6);
        Game.tick(server, 60);
        assertEquals(bowman.m_20148_(), post.getAssigned());
        assertEquals(3, bowman.getFollowState());
        bowman.catchUpAwayTime(100 * 1200); // starving, no food carried: it takes a break at the upkeep
        // Waits until the bowman neither needs to eat nor is away from its post. By then it must
        // have taken 3 items from the chest (64 - 3 = 61 left) and still hold the same post.
        for (int i = 0; i < 100 && (bowman.needsToEat() || bowman.m_20238_(post.getStandPos()) > 4); i++) Game.tick(server, 20);
        assertEquals(64 - 3, upkeep.m_8020_(0).m_41613_());
        assertFalse(bowman.needsToEat());
        assertEquals(bowman.m_20148_(), post.getAssigned());
        assertTrue(bowman.m_20238_(post.getStandPos()) < 4, bowman.m_20182_().toString());
    }

    @Test
    void GOV_J24_dayLoader() {
        world(true);
        // Every claimed chunk is unloaded first, so the claim has to be brought back by the day
        // loader rather than by players.
        for (ChunkPos chunk : claim.getClaimedChunks()) level.unloadChunk(chunk.f_45578_, chunk.f_45579_);
        Game.tick(server, 1260); // while the governor ticked anyway, the loader waited 1200 ticks
        // Chunk (0, 0) must be forced, the claim must be in its day term, and MODULE must have
        // seen the loaded and day hooks. After 600 more ticks the force must be released and the
        // unloaded hook called.
        assertTrue(ForgeChunkManager.isForced(level, 0, 0));
        assertTrue(GovernorDayLoader.isDayTerm(claim.getUUID()));
        assertTrue(MODULE.calls.contains("loaded") && MODULE.calls.contains("day"));
        Game.tick(server, 600);
        assertFalse(ForgeChunkManager.isForced(level, 0, 0));
        assertTrue(MODULE.calls.contains("unloaded"));
    }

    @Test
    void GOV_J28_moduleApi() {
        // The context is opened for this claim under MODULE's id. Setting the chest as treasury
        // must succeed, deposit(30) must return 0, and the treasury must then count 30.
        world(true);
        level.m_7731_(new BlockPos(4, 64, 4), Blocks.CHEST.m_49966_(), 3);
        GovernorContext ctx = GovernorAccess.forClaim(level, claim.getUUID(), MODULE.id());
        assertTrue(ctx.setTreasury(new BlockPos(4, 64, 4)));
        assertEquals(0, ctx.deposit(30));
        assertEquals(30, ctx.getTreasuryCoins());
        // Ticking, a data request and a garrison release must in turn reach the interval, update
        // and snapshot, and released hooks of the registered module.
        Game.tick(server, 200);
        assertTrue(MODULE.calls.contains("interval"));
        send(new MessageGovernorRequestData(claim.getUUID()));
        assertTrue(MODULE.calls.contains("update") && MODULE.calls.contains("snapshot"));
        BowmanEntity bowman = recruit(6, 6);
        GovernorGarrison.joinGarrison(level, bowman, claim.getUUID());
        send(new MessageGovernorReleaseRecruit(bowman.m_20148_()));
        assertTrue(MODULE.calls.contains("released"));
    }

    @Test
    void GOV_C2_commandScreenCategory() {
        world(true);
        Minecraft mc = Minecraft.getInstance();
        // The owner logs in again, so the client holds no governor data until the screen asks for it.
        mc.disconnect();
        // Reconnecting leaves the client without governor data. The command key then opens a
        // CommandScreen, and one tick later the client must hold the claim's name.
        mc.connect(owner);
        mc.f_91074_.m_7678_(8.5, 64, 8.5, 0, 90);
        mc.pressKey(82); // the command key (R)
        CommandScreen screen = assertInstanceOf(CommandScreen.class, mc.f_91080_);
        Game.tick(server, 1);
        assertEquals("Home", GovernorClientHandler.get(claim.getUUID()).claimName);
        // Presses the button whose label is the melee post type's display name. After m_7678_
        // placed the player at 8.5, 64, 8.5, the new melee post must sit at the block (8, 64, 8).
        press(screen, GovernorPost.Type.MELEE.getDisplayName().getString());
        Game.tick(server, 1);
        assertEquals(new BlockPos(8, 64, 8), data().getPosts(GovernorPost.Type.MELEE).get(0).getPos());
    }

    /** The client kept its copy of a claim the server had removed, so the command screen still offered its governor. */
    @Test
    void removedClaimLeavesTheClient() {
        // The claim is flagged removed and the Removed event is posted. After one tick, opening
        // the command screen must leave ClientManager.currentClaim null, showing the client
        // dropped its copy.
        world(true);
        claim.isRemoved = true;
        MinecraftForge.EVENT_BUS.post(new ClaimEvent.Removed(claim, level));
        Game.tick(server, 1);
        Minecraft.getInstance().pressKey(82);
        assertNull(ClientManager.currentClaim);
    }

    @Test
    void GOV_C3_snapshotRouting() {
        // While GovernorScreen is open, a budget change must reach both the open screen's snapshot
        // and the client handler's cache.
        world(true);
        gov.m_6071_(owner, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        GovernorScreen screen = (GovernorScreen) Minecraft.getInstance().f_91080_;
        send(new MessageGovernorSetBudget(claim.getUUID(), 40));
        assertEquals(40, screen.getSnapshot().budget);
        assertEquals(40, GovernorClientHandler.get(claim.getUUID()).budget);
    }

    @Test
    void GOV_J19_recruitTowardQuotas() {
        // Treasury of 64 coins, a melee post, budget 100 and a quota of one recruit. The recruit
        // at (20, 20) is spawned without an owner for the governor to take on.
        world(true);
        Container treasury = treasury(64);
        GovernorPost post = data().addPost(GovernorPost.Type.MELEE, new BlockPos(20, 64, 4));
        send(new MessageGovernorSetBudget(claim.getUUID(), 100));
        send(new MessageGovernorSetQuota(claim.getUUID(), GovernorUnitType.RECRUIT, 1));
        AbstractRecruitEntity free = Game.spawn(level, ModEntityTypes.RECRUIT.get(), 20, 20);
        Game.tick(server, 2400);
        // Within 2400 ticks that recruit must belong to the owner, serve in the garrison and hold
        // the post, and the treasury must have fallen below 64. data().recruitStatus is shown if
        // the owner check does not hold.
        assertEquals(owner.m_20148_(), free.getOwnerUUID(), data().recruitStatus);
        assertEquals(claim.getUUID(), free.getGarrisonClaim());
        assertTrue(GovernorGarrison.countCurrency(treasury) < 64);
        assertEquals(free.m_20148_(), post.getAssigned());
    }

    /** No free unit is near the claim: the governor buys one from a noble whose trade offers it, at the owner's price, and not while the owner is hostile. */
    @Test
    void GOV_J19_hireFromNoble() {
        world(true);
        Container treasury = treasury(64);
        BlockPos bell = new BlockPos(24, 64, 24);
        Villager first = null;
        // Five villagers two blocks apart each get two memories, one at their own position and one
        // at the bell at (24, 64, 24). 200 ticks let a village form, and the first villager is
        // then made its noble.
        for (int i = 0; i < 5; i++) {
            Villager v = Game.spawn(level, EntityType.VILLAGER, 20 + i * 2, 20);
            v.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), v.m_20183_()));
            v.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), bell));
            if (first == null) first = v;
        }
        Game.tick(server, 200);
        RecruitsVillage village = VillageEvents.villageManager.findVillage(Level.f_46428_, bell);
        VillagerNobleEntity noble = VillageEvents.villageManager.convertToNoble(level, village, first);
        // Picks the first unit type the noble's trader type offers at a level above 0; orElseThrow
        // ends the test if the noble offers none.
        GovernorUnitType unit = Arrays.stream(GovernorUnitType.values())
                .filter(t -> RecruitsHireTradesRegistry.getOfferLevel(noble.getTraderType(), t.getEntityId()) > 0).findFirst().orElseThrow();
        send(new MessageGovernorSetBudget(claim.getUUID(), 100));
        // With reputation at -60, the governor must report "locked" after 1200 ticks. Adding 110
        // makes the total 50, after which exactly one unit of that type owned by the owner must
        // appear around the bell.
        village.addPlayerReputation(owner.m_20148_(), -60);
        send(new MessageGovernorSetQuota(claim.getUUID(), unit, 1));
        Game.tick(server, 1200);
        assertEquals("locked", data().recruitStatus);
        village.addPlayerReputation(owner.m_20148_(), 110);
        Game.tick(server, 2400);
        List<AbstractRecruitEntity> hired = level.m_6443_(AbstractRecruitEntity.class, new AABB(bell).m_82400_(64),
                r -> GovernorUnitType.of(r) == unit && owner.m_20148_().equals(r.getOwnerUUID()));
        assertEquals(1, hired.size(), data().recruitStatus);
        // The coins left in the treasury plus the governor's purse must equal 64 minus the noble's
        // price for that unit's cost at reputation 50.
        assertEquals(64 - NobleReputation.getPrice(hired.get(0).getCost(), 50), GovernorGarrison.countCurrency(treasury) + gov.getPurse());
    }

    @Test
    void GOV_J20_taxCollection() {
        world(true);
        // The treasury starts with no coins, so everything counted afterwards is tax. The 20
        // residents are random ids placed straight into the village founded at (20, 64, 20) inside
        // the claim.
        Container treasury = treasury(0);
        RecruitsVillage village = VillageEvents.villageManager.foundVillage(level, new BlockPos(20, 64, 20));
        for (int i = 0; i < 20; i++) village.residents.put(UUID.randomUUID(), 0L);
        send(new MessageGovernorSetTax(claim.getUUID(), 2));
        Game.tick(server, 12000); // through the meeting window (9000 to 12000)
        assertEquals(12, data().getTaxToday(0)); // 20 inhabitants: 2 x level 2 x 3
        assertEquals(12, GovernorGarrison.countCurrency(treasury));
    }

    @Test
    void GOV_J21_villageQuests() {
        world(true);
        BlockPos bell = new BlockPos(0, 64, 0);
        // 21 villagers stand on a grid five wide, spaced 3 blocks from (4, 4). For example, i = 7
        // gives x = 4 + 2 * 3 = 10 and z = 4 + 1 * 3 = 7, so the grid spans x and z from 4 to 16.
        // 10100 ticks let the village meet.
        for (int i = 0; i < 21; i++) { // a village round a bell at the origin; its meeting elects a noble
            Villager v = Game.spawn(level, EntityType.VILLAGER, 4 + i % 5 * 3, 4 + i / 5 * 3);
            v.m_6274_().m_21879_(MemoryModuleType.f_26359_, GlobalPos.m_122643_(level.m_46472_(), v.m_20183_()));
            v.m_6274_().m_21879_(MemoryModuleType.f_26362_, GlobalPos.m_122643_(level.m_46472_(), bell));
        }
        Game.tick(server, 10100);
        RecruitsVillage village = VillageEvents.villageManager.findVillage(Level.f_46428_, bell);
        UUID noble = village.nobles.keySet().iterator().next();
        NobleQuest offer = null;
        // Checks the first noble's offers day by day, ticking 24000 between checks, until one is a
        // delivery or a tribute. It gives up after 8 days.
        for (int day = 0; offer == null; day++) {
            assertTrue(day < 8, "no delivery or tribute offered in 8 days");
            if (day > 0) Game.tick(server, 24000);
            offer = VillageEvents.villageManager.getOffers(level, village, noble).stream()
                    .filter(q -> q.type == NobleQuest.Type.DELIVERY || q.type == NobleQuest.Type.TRIBUTE).findFirst().orElse(null);
        }
        boolean tribute = offer.type == NobleQuest.Type.TRIBUTE;
        send(new MessageGovernorSetQuestMode(claim.getUUID(), 2));
        // A tribute is paid in coins from the budget, so the budget equals the count. A delivery
        // needs none, so the budget is 0, and the chest also gets the target items.
        send(new MessageGovernorSetBudget(claim.getUUID(), tribute ? offer.count : 0)); // spare coins: above a day's budget, within it
        Container chest = treasury(2 * offer.count);
        if (!tribute) GovernorGarrison.insert(chest, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(offer.target)), offer.count));
        Game.tick(server, 1800);
        assertTrue(owner.chat.stream().anyMatch(c -> c.getString().contains("finished the quest")), owner.chat.toString());
        assertEquals(offer.rewardReputation, village.getPlayerReputation(owner.m_20148_()));
        // The chest starts with 2 * count coins. A tribute spends count of them, while a delivery
        // spends none. With count 5 and reward 3, tribute leaves 5 + 3 = 8 and delivery leaves 10
        // + 3 = 13, counting both the chest and the purse.
        assertEquals((tribute ? 1 : 2) * offer.count + offer.rewardCurrency, GovernorGarrison.countCurrency(chest) + gov.getPurse());
    }

    @Test
    void GOV_J22_siegeDefence() {
        world(true);
        // The faction manager is rebuilt from NBT, holding the owner's faction and a faction "e".
        // A diplomacy record then sets "e" and "f" to ENEMY.
        CompoundTag factions = new CompoundTag();
        ListTag list = new ListTag();
        list.add(claim.getOwnerFaction().toNBT());
        list.add(new RecruitsFaction("e", "E", null, "").toNBT());
        factions.m_128365_("factions", list);
        FactionEvents.recruitsFactionManager = RecruitsFactionManager.load(factions);
        CompoundTag war = new CompoundTag();
        war.m_128359_("team", "e");
        war.m_128359_("other", "f");
        war.m_128359_("status", "ENEMY");
        CompoundTag relations = new CompoundTag();
        ListTag wars = new ListTag();
        wars.add(war);
        relations.m_128365_("relations", wars);
        FactionEvents.recruitsDiplomacyManager = RecruitsDiplomacyManager.load(relations);
        ServerPlayer enemy = Game.join(server, "Enemy", 20, 20);
        // The enemy player, and below it the bowman at (24, 24), are tied to "e" through the
        // level's m_6188_ before the siege flag is set.
        level.m_6188_().m_6546_("Enemy", level.m_6188_().m_83492_("e"));
        for (int i = 0; i < 4; i++) // three of them guard the governor
            garrison(ModEntityTypes.RECRUIT.get(), 10 + i, 10).m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        AbstractRecruitEntity soldier = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 24, 24);
        level.m_6188_().m_6546_(soldier.m_6302_(), level.m_6188_().m_83492_("e"));
        claim.isUnderSiege = true;
        // Within 60 ticks of the siege flag the owner must be warned. The enemy bowman must then
        // die within 2000 more ticks.
        Game.tick(server, 60);
        assertTrue(owner.chat.stream().anyMatch(c -> c.getString().contains("enemies are coming close")), owner.chat.toString());
        for (int i = 0; i < 100 && soldier.m_6084_(); i++) Game.tick(server, 20);
        assertFalse(soldier.m_6084_());
        claim.isUnderSiege = false;
        // With the siege flag cleared and the enemy player moved to 2000, 64, 2000, the owner must
        // be told within 700 ticks that the attack is repulsed.
        enemy.m_6034_(2000, 64, 2000);
        Game.tick(server, 700);
        assertTrue(owner.chat.stream().anyMatch(c -> c.getString().contains("is repulsed")), owner.chat.toString());
    }

    @Test
    void GOV_J29_harbourPost() {
        world(true);
        // Water fills (24, 24) from y 61 to 63. A harbour post asked for at y 70 must be placed on
        // the top water block, y 63, and the owner told there is no dockyard.
        for (int y = 61; y <= 63; y++) level.m_7731_(new BlockPos(24, y, 24), Blocks.WATER.m_49966_(), 3);
        send(new MessageGovernorAddPost(claim.getUUID(), GovernorPost.Type.HARBOUR, new BlockPos(24, 70, 24)));
        assertEquals(new BlockPos(24, 63, 24), data().getPosts(GovernorPost.Type.HARBOUR).get(0).getPos());
        assertTrue(lastChat(owner).contains("No dockyard"), lastChat(owner));
    }

    @Test
    void GOV_J27_recruitDebugScreen() {
        world(false);
        // The bowman belongs to the owner, who opens its debug screen. Drawing that screen must
        // show "Owner: " followed by the owner's UUID.
        BowmanEntity bowman = recruit(9, 9);
        owner.m_150110_().f_35937_ = true; // creative
        send(new MessageDebugScreen(owner, bowman.m_20148_()));
        GuiGraphics graphics = new GuiGraphics();
        assertInstanceOf(RecruitDebugScreen.class, Minecraft.getInstance().f_91080_).m_88315_(graphics, 0, 0, 0);
        assertTrue(graphics.strings().contains("Owner: " + owner.m_20148_()), graphics.strings().toString());
        // Loading MessageToClientDebugScreen on a dedicated server must not throw.
        assertDoesNotThrow(() -> Game.loadOnDedicatedServer(MessageToClientDebugScreen.class), "a dedicated server loads the message");
    }

    @Test
    void GOV_J29_gateHooks() {
        world(true);
        eastWallWithGate();
        Set<BlockPos> gateways = ConcurrentHashMap.newKeySet();
        // The hook records each gateway centre it is given for this claim and returns 1 only the
        // first time a centre is added. It returns 0 for repeats and for any other claim.
        GateHooks.register((l, c, center, radius) -> c == claim && gateways.add(center) ? 1 : 0);
        claim.isUnderSiege = true;
        Game.tick(server, 60);
        // Within 60 ticks of the siege, a centre must be reported near the gate at (31, 64, 16).
        // The gate's f_53341_ property, which eastWallWithGate set true, must now read false.
        assertTrue(gateways.stream().anyMatch(p -> p.m_123331_(new BlockPos(31, 64, 16)) < 16), gateways.toString());
        assertFalse(level.m_8055_(new BlockPos(31, 64, 16)).m_61143_(FenceGateBlock.f_53341_));
    }

    @Test
    void editsAreClampedAndRefusedForOthers() {
        world(true);
        // Out-of-range edits are clamped: budget 250000 becomes 100000, tax 9 becomes 3 and quest
        // mode -4 becomes 0. The bowman quota becomes the garrison cap minus the 10 already given
        // to recruits.
        send(new MessageGovernorSetBudget(claim.getUUID(), 250_000));
        send(new MessageGovernorSetTax(claim.getUUID(), 9));
        send(new MessageGovernorSetQuestMode(claim.getUUID(), -4));
        send(new MessageGovernorSetQuota(claim.getUUID(), GovernorUnitType.RECRUIT, 10));
        send(new MessageGovernorSetQuota(claim.getUUID(), GovernorUnitType.BOWMAN, 1000));
        assertEquals(100_000, data().getBudgetPerDay());
        assertEquals(3, data().getTaxLevel());
        assertEquals(0, data().getQuestMode());
        assertEquals(GovernorManager.getGarrisonCap(claim) - 10, data().getQuota(GovernorUnitType.BOWMAN));

        // After Other joins, the test expects messages to be handled as Other's. Both edits are
        // refused: tax stays 3, the governor stays in office, and Other is told it has no access.
        ServerPlayer other = Game.join(server, "Other", 9, 9);
        send(new MessageGovernorSetTax(claim.getUUID(), 1));
        send(new MessageGovernorSetClaim(gov.m_20148_(), null));
        assertEquals(3, data().getTaxLevel());
        assertEquals(gov.m_20148_(), data().getGovernorId());
        assertTrue(lastChat(other).contains("no access to this claim"));
    }

    /** A chest at (4, 64, 4) with the stack, made the claim's upkeep post. */
    private Container upkeep(ItemStack stack) {
        level.m_7731_(new BlockPos(4, 64, 4), Blocks.CHEST.m_49966_(), 3);
        Container chest = GovernorGarrison.getContainer(level, new BlockPos(4, 64, 4));
        // Slot 0 is filled before the post is added, so the post starts with the stack in place.
        // The post is added on the server data directly, so no message or client sync runs.
        chest.m_6836_(0, stack);
        data().addPost(GovernorPost.Type.UPKEEP, new BlockPos(4, 64, 4));
        return chest;
    }

    /** An owned unit of the type in the claim's garrison. */
    private <T extends AbstractRecruitEntity> T garrison(EntityType<T> type, double x, double z) {
        // Ownership is set before joining the garrison, and the unit is returned so callers can
        // equip it or check its post.
        T unit = Game.spawn(level, type, x, z);
        unit.setOwnerUUID(owner.m_20148_());
        GovernorGarrison.joinGarrison(level, unit, claim.getUUID());
        return unit;
    }

    /** A wall on the claim's east border, a fence gate in its gap at z 16. */
    private void eastWallWithGate() {
        // x 31 is the claim's easternmost block column. For z 0 to 31 and y 64 to 66 each block is
        // a wall block, except at z 16: there y 64 gets the gate with f_53341_ set true, and y 65
        // and 66 get f_50016_.
        BlockState gate = ForgeRegistries.BLOCKS.getValue(new ResourceLocation("oak_fence_gate")).m_49966_().m_61124_(FenceGateBlock.f_53341_, true);
        for (int z = 0; z < 32; z++) for (int y = 64; y < 67; y++)
            level.m_7731_(new BlockPos(31, y, z), z != 16 ? Blocks.f_50069_.m_49966_() : y == 64 ? gate : Blocks.f_50016_.m_49966_(), 3);
    }

    /** A chest at (4, 64, 4) with the coins, made the claim's treasury. */
    private Container treasury(int coins) {
        // Coins are added before the post is made. The post is added through the message, so the
        // server's container check and the client sync both run.
        level.m_7731_(new BlockPos(4, 64, 4), Blocks.CHEST.m_49966_(), 3);
        Container chest = GovernorGarrison.getContainer(level, new BlockPos(4, 64, 4));
        GovernorGarrison.addCurrency(chest, coins);
        send(new MessageGovernorAddPost(claim.getUUID(), GovernorPost.Type.TREASURY, new BlockPos(4, 64, 4)));
        return chest;
    }

    private BowmanEntity recruit(double x, double z) {
        // Owned by the owner but in no garrison or group; each test joins or groups it itself.
        BowmanEntity bowman = Game.spawn(level, ModEntityTypes.BOWMAN.get(), x, z);
        bowman.setOwnerUUID(owner.m_20148_());
        return bowman;
    }

    /** No code in the tree makes groups (their messages are missing), so one is put into the manager as that code would. */
    @SuppressWarnings("unchecked")
    private UUID group(String name) throws Exception {
        // Reflection opens the manager's groups field and adds a RecruitsGroup owned by the owner
        // under a fresh random id. That id is returned for setGroupUUID and the group messages.
        Field groups = RecruitsGroupsManager.class.getDeclaredField("groups");
        groups.setAccessible(true);
        UUID id = UUID.randomUUID();
        ((Map<UUID, RecruitsGroup>) groups.get(RecruitEvents.recruitsGroupsManager)).put(id, new RecruitsGroup(id, owner.m_20148_(), name));
        return id;
    }

    private static void press(Screen screen, String label) {
        // Clicks the first child widget whose m_6035_ text equals the label exactly and whose
        // f_93623_ flag is set. It clicks at one past m_252754_ and m_252907_ with button 0, and
        // throws AssertionError when no widget matches.
        for (GuiEventListener child : screen.m_6702_())
            if (child instanceof AbstractWidget w && w.m_6035_().getString().equals(label) && w.f_93623_) {
                w.m_6375_(w.m_252754_() + 1, w.m_252907_() + 1, 0);
                return;
            }
        throw new AssertionError("no active button " + label);
    }

    /** A module of another mod that records which hooks the governor calls. */
    static final class RecordingModule implements IGovernorModule {
        /**
         * A set, so each hook name is kept once however often it is called; tests check membership
         * only, never counts or order.
         */
        final Set<String> calls = ConcurrentHashMap.newKeySet();

        /**
         * This id is the one GOV_J28 passes to GovernorAccess.forClaim; each call builds a new
         * ResourceLocation that is equal by value.
         */
        public ResourceLocation id() { return new ResourceLocation("test", "recording"); }
        public void onInterval(GovernorContext ctx) { calls.add("interval"); }
        public void onUpdate(GovernorContext ctx) { calls.add("update"); }
        public void writeSnapshot(GovernorContext ctx, CompoundTag tag) { calls.add("snapshot"); }
        public void onClaimLoaded(GovernorContext ctx) { calls.add("loaded"); }
        public void onSimulatedDay(GovernorContext ctx) { calls.add("day"); }
        public void onClaimUnloaded(GovernorContext ctx) { calls.add("unloaded"); }
        public void onUnitReleased(GovernorContext ctx, AbstractRecruitEntity unit) { calls.add("released"); }
    }

    /**
     * Static, so one module and one calls set serve every test in the class, and no shown code
     * clears it between tests.
     */
    static final RecordingModule MODULE = new RecordingModule();

    static {
        // Registered when the class is initialised, before any test starts a game, and only once
        // per class load.
        GovernorModules.register(MODULE);
    }
}
