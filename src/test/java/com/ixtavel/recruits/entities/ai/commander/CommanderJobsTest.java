/*
 * Runs the commander's jobs and the rules under them against a live game server that start()
 * builds fresh for each test and stop() ends. start() puts an owner player near the origin, a
 * commander at the origin and six bowmen in a row, all set to follow the commander. Most tests
 * then tick the server in batches and check the owner's chat, positions, the brain's status tag or
 * inventories. factions(), claim() and order() set up blue, red and green factions, their claims
 * and missions through static managers and the same messages a client sends. Tests that wait for a
 * chat line cap their tick loops, so a missing behaviour fails an assertion rather than hanging.
 */
package com.ixtavel.recruits.entities.ai.commander;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavel.example.Game;
import com.ixtavel.recruits.entities.AbstractLeaderEntity;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.client.gui.PatrolLeaderScreen;
import com.ixtavel.recruits.pathfinding.ObstacleIndex;
import com.ixtavel.recruits.util.RecruitTraining;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.network.MessageCommanderSiege;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsFactionManager;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.commander.battle.TargetAssigner;
import com.ixtavel.recruits.network.MessageCommanderSetMission;
import com.ixtavel.recruits.network.MessageToClientOpenLeaderScreen;
import com.ixtavel.recruits.util.RecruitCommanderUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The commander's jobs (JOBS.md CMD-J*, CMD-C*), each run from the program's start. */
class CommanderJobsTest {

    /**
     * A new server per test, from Game.start(); everything spawned lives in its level.
     */
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer owner;
    CommanderEntity commander;
    /**
     * JUnit builds a new test instance per method by default, so this list starts empty in every
     * test and start() fills it.
     */
    List<AbstractRecruitEntity> army = new ArrayList<>();

    @BeforeEach
    void start() {
        server = Game.start();
        level = server.m_129783_();
        owner = Game.join(server, "Owner", 0, -10);
        commander = recruit(ModEntityTypes.PATROL_LEADER.get(), 0, 0);
        // Bowmen stand at z 3 with x from -3 to 2 (i - 3 for i 0..5), just ahead of the commander.
        for (int i = 0; i < 6; i++) army.add(recruit(ModEntityTypes.BOWMAN.get(), i - 3, 3));
        // Links the six to the commander by its UUID; tests that expect a count of 6 present rely
        // on this.
        RecruitCommanderUtil.setRecruitsFollow(army, commander.m_20148_());
    }

    @AfterEach
    void stop() {
        Game.stop(server);
    }

    <T extends AbstractRecruitEntity> T recruit(net.minecraft.world.entity.EntityType<T> type, double x, double z) {
        // Every recruit gets the owner player's UUID and a mainhand item; CMD_J4 replaces that
        // item afterwards.
        T recruit = Game.spawn(level, type, x, z);
        recruit.setOwnerUUID(owner.m_20148_());
        recruit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        return recruit;
    }

    String chat() {
        StringBuilder text = new StringBuilder();
        // Gathers every chat line the owner received, one per line, so tests can search all
        // messages so far with contains.
        owner.chat.forEach(line -> text.append(line.getString()).append('\n'));
        return text.toString();
    }

    @Test
    void CMD_J1_patrolWaypoints() {
        commander.WAYPOINTS.add(new BlockPos(40, 64, 0));
        commander.WAYPOINTS.add(new BlockPos(40, 64, 40));
        commander.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
        double farthest = 0;
        // 120 batches of 10 ticks give 1200 ticks; farthest keeps the largest value seen, which
        // the failure message labels as z.
        for (int i = 0; i < 120; i++) {
            Game.tick(server, 10);
            farthest = Math.max(farthest, commander.m_20189_());
        }
        assertTrue(chat().contains("patrol: At waypoint"), chat());
        assertTrue(farthest > 30, "walked to z " + farthest);
        // All six followers must still count as present with the commander after the patrol.
        assertEquals(6, commander.getCommanderBrain().army.presentCount());
    }

    @Test
    void CMD_J2_escortWhileIdle() {
        // The first 20 ticks let the followers settle before the commander is moved.
        Game.tick(server, 20);
        commander.m_6034_(30, 64, 0);
        Game.tick(server, 400);
        // Each follower must be in follow state 3, behind the commander along x and within 10
        // blocks; the squared distance is compared with 10 * 10 so no root is taken.
        assertTrue(army.stream().allMatch(u -> u.getFollowState() == 3 && u.m_20185_() < commander.m_20185_() && u.m_20280_(commander) < 10 * 10),
                commander.m_20182_() + " " + army.stream().map(u -> u.getFollowState() + " " + u.getHoldPos() + " " + u.m_20182_()).toList());
    }

    @Test
    void CMD_J3_fieldBattle() {
        factions();
        commander.setAggroState(1);
        // Both foes are on red, which factions() sets at war with blue.
        List<AbstractRecruitEntity> foes = List.of(soldier("red", 20, 0), soldier("red", 20, 2));
        // The green ally stands behind the commander, on the side away from the foes.
        AbstractRecruitEntity ally = soldier("green", -12, 0);
        // Up to 150 batches (1500 ticks), ending early once no foe passes m_6084_; the further 200
        // ticks let the fight wind down.
        for (int i = 0; i < 150 && foes.stream().anyMatch(LivingEntity::m_6084_); i++) Game.tick(server, 10);
        Game.tick(server, 200);
        assertTrue(chat().contains("enemies in sight"), chat());
        assertTrue(foes.stream().noneMatch(LivingEntity::m_6084_), foes.toString());
        // The ally must pass m_6084_ and have a null m_21188_, so the battle left it alone.
        assertTrue(ally.m_6084_() && ally.m_21188_() == null);
    }

    @Test
    void CMD_J4_orderedAttack() {
        for (AbstractRecruitEntity unit : army) { // crossbowmen, with 16 arrows each
            unit.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42425_));
            // Slot 6 holds 16 arrows; the last assertion needs at least one unit below 16 there,
            // so some unit shot.
            unit.getInventory().m_6836_(6, new ItemStack(Items.f_42412_, 16));
        }
        // The foe has no owner and no team; only the order makes it a target.
        AbstractRecruitEntity foe = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 20, 0);
        Game.tick(server, 20);
        // Calls the brain directly, not through aggro settings.
        commander.getCommanderBrain().orderAttack(foe);
        Game.tick(server, 200);
        assertFalse(foe.m_6084_());
        assertTrue(army.stream().anyMatch(u -> u.getInventory().m_8020_(6).m_41613_() < 16));
    }

    @Test
    void CMD_J5_woundedCommanderRetreats() {
        // The first waypoint is where the commander already stands.
        commander.WAYPOINTS.add(new BlockPos(0, 64, 0));
        commander.WAYPOINTS.add(new BlockPos(40, 64, 0));
        commander.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
        Game.tick(server, 200);
        // Deals 80% of the m_21233_ value at once; for 20 that is 16, leaving 4.
        commander.m_6469_(level.m_269111_().m_269264_(), commander.m_21233_() * 0.8F);
        Game.tick(server, 20);
        // After 20 more ticks the retreating flag must be set and the retreat announced.
        assertTrue(commander.retreating);
        assertTrue(chat().contains("We retreat"), chat());
    }

    @Test
    void CMD_J6_fieldLooting() {
        commander.setAggroState(2);
        AbstractRecruitEntity foe = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 20, 0);
        // 60 ticks pass before the foe takes 100 damage.
        Game.tick(server, 60);
        foe.m_6469_(level.m_269111_().m_269264_(), 100);
        // The loot lies at (10, 64, 10), between the army and the foe.
        ItemEntity loot = new ItemEntity(level, 10, 64, 10, new ItemStack(Items.f_42616_));
        level.m_7967_(loot);
        // Two capped waits: up to 800 ticks for the looting report, then up to 600 for the return
        // to idle.
        for (int i = 0; i < 80 && !chat().contains("patrol: Loot"); i++) Game.tick(server, 10);
        for (int i = 0; i < 60 && !chat().contains("patrol: Idle"); i++) Game.tick(server, 10);
        assertTrue(chat().contains("patrol: Idle"), chat()); // nothing left to take, the looting is over
        // The looted item may end up with any follower or the commander.
        assertTrue(Stream.concat(army.stream(), Stream.of(commander))
                .anyMatch(u -> u.getInventory().f_19147_.stream().anyMatch(stack -> stack.m_150930_(Items.f_42616_))));
    }

    @Test
    void CMD_J14_setRisk() {
        // The entity reports risk as the index of the brain's CommanderRisk.
        assertEquals(commander.getCommanderBrain().getRisk().ordinal(), commander.getRisk());
        // A RISK message carries no claim (null) and the index 2 as its value.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), MessageCommanderSetMission.RISK, null, 2));
        Game.tick(server, 10);
        // Index 2 maps to RISKY, and the entity reports the same index.
        assertEquals(CommanderRisk.RISKY, commander.getCommanderBrain().getRisk());
        assertEquals(2, commander.getRisk());
    }

    @Test
    void CMD_J15_statusSnapshot() {
        commander.WAYPOINTS.add(new BlockPos(40, 64, 0));
        commander.setPatrolState(AbstractLeaderEntity.State.PATROLLING);
        Game.tick(server, 20);
        // status() gives a tag with Mission, Size and Waypoints, read here after 20 ticks of
        // patrol.
        CompoundTag status = commander.getCommanderBrain().status();
        assertEquals("patrol", status.m_128461_("Mission"));
        assertEquals(6, status.m_128451_("Size"));
        // Only one waypoint was added in this test.
        assertEquals(1, status.m_128451_("Waypoints"));
    }

    @Test
    void CMD_J16_saveAndLoadBrain() {
        factions();
        order(MessageCommanderSetMission.DEFEND, claim("Home", "blue", 0, 0));
        commander.getCommanderBrain().setRisk(CommanderRisk.CAUTIOUS);
        CompoundTag nbt = new CompoundTag();
        // Saves the commander and loads the tag into a new entity that is never added to the
        // level.
        commander.m_7380_(nbt);
        CommanderEntity copy = ModEntityTypes.PATROL_LEADER.get().m_20615_(level);
        copy.m_7378_(nbt);
        assertEquals(CommanderRisk.CAUTIOUS, copy.getCommanderBrain().getRisk());
        // Both the defending flag and the brain's defend job must survive the round trip.
        assertTrue(copy.isDefending() && copy.getCommanderBrain().defend.isActive());
    }

    // ---- rules the jobs rest on

    @Test
    void raidersSpareAlliesButAttackStrangers() {
        factions();
        AbstractRecruitEntity ally = soldier("green", -5, 0), stranger = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 5, 0);
        // Only this unit's aggro is raised; shouldAttack is called without ticking.
        army.get(0).setAggroState(2);
        assertFalse(army.get(0).shouldAttack(ally));
        // The stranger has no team, so no alliance spares it.
        assertTrue(army.get(0).shouldAttack(stranger));
    }

    @Test
    void riskFallsBackToConfigAndBadIndexToNormal() {
        CommanderBrain brain = commander.getCommanderBrain();
        // With no risk set, the brain uses the server config's default.
        assertEquals(RecruitsServerConfig.CommanderDefaultRisk.get(), brain.getRisk());
        // An index outside the risk values, here 7, gives NORMAL.
        assertEquals(CommanderRisk.NORMAL, CommanderRisk.fromIndex(7));
        CompoundTag nbt = new CompoundTag();
        // Saving before the change and loading afterwards must restore the default, so save writes
        // the risk and load reads it back.
        brain.save(nbt);
        brain.setRisk(CommanderRisk.RISKY);
        brain.load(nbt);
        assertEquals(RecruitsServerConfig.CommanderDefaultRisk.get(), brain.getRisk());
    }

    @Test
    void targetsAreSpreadByFairShareButMonstersDrawEveryone() {
        // Foes at x 10 and x 30.
        List<LivingEntity> foes = List.of(Game.spawn(level, ModEntityTypes.BOWMAN.get(), 10, 0), Game.spawn(level, ModEntityTypes.BOWMAN.get(), 30, 0));
        // With the flag false, six units are split 3 and 3 between the two foes.
        TargetAssigner.assign(army, foes, false);
        assertEquals(3, army.stream().filter(u -> u.m_5448_() == foes.get(0)).count());
        assertEquals(3, army.stream().filter(u -> u.m_5448_() == foes.get(1)).count());
        TargetAssigner.assign(army, foes, true);
        // With the flag true, every unit takes the first foe.
        assertTrue(army.stream().allMatch(u -> u.m_5448_() == foes.get(0)));
    }

    // ---- claims: our faction "blue", at war with "red", allied with "green"

    void factions() {
        // Builds the "factions" list that RecruitsFactionManager.load reads; only blue has an
        // owner, the owner player.
        CompoundTag factions = new CompoundTag();
        ListTag list = new ListTag();
        list.add(new RecruitsFaction("blue", "Blue", owner.m_20148_(), "Owner").toNBT());
        list.add(new RecruitsFaction("red", "Red", null, "").toNBT());
        list.add(new RecruitsFaction("green", "Green", null, "").toNBT());
        factions.m_128365_("factions", list);
        // Replaces the static manager, so each test that calls factions() overwrites what an
        // earlier one left.
        FactionEvents.recruitsFactionManager = RecruitsFactionManager.load(factions);
        CompoundTag diplomacy = new CompoundTag();
        ListTag relations = new ListTag();
        // Each triple is team, other, status; blue and red are enemies in both directions, but
        // blue to green is ALLY in one direction only.
        for (String[] pair : new String[][]{{"blue", "red", "ENEMY"}, {"red", "blue", "ENEMY"}, {"blue", "green", "ALLY"}}) {
            CompoundTag relation = new CompoundTag();
            relation.m_128359_("team", pair[0]);
            relation.m_128359_("other", pair[1]);
            relation.m_128359_("status", pair[2]);
            relations.add(relation);
        }
        diplomacy.m_128365_("relations", relations);
        FactionEvents.recruitsDiplomacyManager = RecruitsDiplomacyManager.load(diplomacy);
        // The commander and the army join blue; soldiers and the owner join teams separately.
        team(commander, "blue");
        army.forEach(unit -> team(unit, "blue"));
    }

    void team(Entity entity, String team) {
        // Joins the entity, keyed by m_6302_, to the team that m_83492_ finds by this string, so a
        // faction id also serves as the team name.
        level.m_6188_().m_6546_(entity.m_6302_(), level.m_6188_().m_83492_(team));
    }

    /** A soldier of the faction, owned by nobody here. */
    AbstractRecruitEntity soldier(String faction, double x, double z) {
        // A bowman with no owner, made hostile or friendly only by its team.
        AbstractRecruitEntity soldier = Game.spawn(level, ModEntityTypes.BOWMAN.get(), x, z);
        team(soldier, faction);
        return soldier;
    }

    /** A 3x3-chunk claim of the faction around chunk (cx, cz). */
    RecruitsClaim claim(String name, String faction, int cx, int cz) {
        // The claim is centred on chunk (cx, cz) with null as the fourth argument and 100 as the
        // last, its faction looked up by string id.
        RecruitsClaim claim = new RecruitsClaim(UUID.randomUUID(), name, new ChunkPos(cx, cz), null,
                FactionEvents.recruitsFactionManager.getFactionByStringID(faction), 100);
        // Adds nine chunks from cx-1..cx+1 by cz-1..cz+1; for (5, 0) that is chunks 4..6, blocks x
        // 64 to 111, which the tests check with x > 60.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) claim.getClaimedChunks().add(new ChunkPos(cx + dx, cz + dz));
        // Registers the claim in the static claim manager, where missions find it by UUID.
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(claim);
        return claim;
    }

    void order(byte type, RecruitsClaim claim) {
        // Sends the mission with the claim's UUID and value 1, then ticks once so the server
        // handles it.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), type, claim.getUUID(), 1));
        Game.tick(server, 1);
    }

    @Test
    void CMD_J7_claimUpkeep() {
        factions();
        RecruitsClaim home = claim("Home", "blue", 0, 0);
        // The chest at (5, 64, 5) lies in chunk (0, 0), inside Home.
        level.m_7731_(new BlockPos(5, 64, 5), Blocks.CHEST.m_49966_(), 3);
        Container chest = GovernorGarrison.getContainer(level, new BlockPos(5, 64, 5));
        chest.m_6836_(0, new ItemStack(Items.f_42406_, 64));
        // Makes the chest an UPKEEP post of Home's governor, the source the starving soldiers draw
        // on.
        GovernorManager.get().getOrCreate(home.getUUID()).addPost(GovernorPost.Type.UPKEEP, new BlockPos(5, 64, 5));
        army.forEach(unit -> unit.catchUpAwayTime(100 * 1200)); // starving, no food carried
        Game.tick(server, 400);
        assertTrue(chat().contains("We take our supplies from the upkeep of Home"), chat());
        assertTrue(army.stream().noneMatch(unit -> unit.needsToEat() || unit.forcedUpkeep));
        // Six soldiers taking 3 each leave 64 - 18 = 46.
        assertEquals(64 - 6 * 3, chest.m_8020_(0).m_41613_());
    }

    @Test
    void CMD_J8_defendClaim() {
        factions();
        RecruitsClaim home = claim("Home", "blue", 5, 0);
        RecruitsClaim foreign = claim("Castle", "red", -5, 0);
        // Castle belongs to red, so the commander must refuse to defend it.
        order(MessageCommanderSetMission.DEFEND, foreign);
        assertTrue(chat().contains("I cannot do that"), chat());
        // A random UUID names no claim; the commander must not speak of a siege.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSetMission(commander.m_20148_(), MessageCommanderSetMission.DEFEND, UUID.randomUUID(), 1));
        Game.tick(server, 1);
        assertFalse(chat().contains("besieged"), chat());
        order(MessageCommanderSetMission.DEFEND, home);
        // Waits up to 3000 ticks for the guard report.
        for (int i = 0; i < 300 && !chat().contains("defend: Guard"); i++) Game.tick(server, 10);
        assertTrue(commander.isDefending());
        assertTrue(chat().contains("We defend Home"), chat());
        // Home at chunk 5 starts at block x 64, so x > 60 means the commander has reached it.
        assertTrue(commander.m_20185_() > 60, commander.m_20182_().toString());
    }

    @Test
    void CMD_J9_defendOnContact() {
        factions();
        // Home spans chunks -1..1, blocks -16 to 31 on both axes.
        claim("Home", "blue", 0, 0);
        commander.setAggroState(1);
        commander.setFollowState(0);
        // The intruder at (12, 12) stands inside Home and joins red only after spawning.
        AbstractRecruitEntity intruder = Game.spawn(level, ModEntityTypes.BOWMAN.get(), 12, 12);
        team(intruder, "red");
        Game.tick(server, 40);
        assertTrue(chat().contains("Enemies in Home - we defend it"), chat());
        assertTrue(commander.isDefending());
    }

    @Test
    void CMD_J10_answerGovernorCall() {
        factions();
        RecruitsClaim home = claim("Home", "blue", 5, 0);
        // Marks Home besieged directly, without an attacker.
        home.isUnderSiege = true;
        Game.tick(server, 10);
        // helpDefend must accept the call before the march is checked.
        assertTrue(commander.getCommanderBrain().helpDefend(home));
        // Walks up to 3000 ticks, ending as soon as the commander passes x 60.
        for (int i = 0; i < 300 && commander.m_20185_() < 60; i++) Game.tick(server, 10);
        assertTrue(chat().contains("The governor of Home calls for help"), chat());
        assertTrue(commander.m_20185_() > 60, commander.m_20182_().toString());
    }

    @Test
    void CMD_J11_besiegeEnemyClaim() {
        factions();
        // Castle spans chunks 7..9, blocks x 112 to 159.
        claim("Castle", "red", 8, 0);
        // The START message names no claim; Castle is the only claim in this test.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSiege(commander.m_20148_(), MessageCommanderSiege.START));
        for (int i = 0; i < 300 && !chat().contains("We wait before Castle"); i++) Game.tick(server, 10);
        assertTrue(chat().contains("We march on Castle"), chat());
        assertEquals("AWAIT_ORDER", commander.getCommanderBrain().status().m_128461_("Phase"));
        assertTrue(commander.m_20185_() > 50, commander.m_20182_().toString());
        // Seven is the commander plus six bowmen, below the 15 the message asks for.
        assertTrue(chat().contains("too few soldiers: 7, at least 15 are needed"), chat());
    }

    @Test
    void CMD_J12_callOffSiege() {
        factions();
        RecruitsClaim castle = claim("Castle", "red", 8, 0);
        // The siege runs for 100 ticks before the CANCEL message.
        order(MessageCommanderSetMission.SIEGE, castle);
        Game.tick(server, 100);
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSiege(commander.m_20148_(), MessageCommanderSiege.CANCEL));
        Game.tick(server, 20);
        assertTrue(chat().contains("The siege is called off."), chat());
    }

    @Test
    void CMD_J13_retakeLostClaim() {
        // Four more bowmen make ten followers; the follow call is repeated so all ten are linked.
        for (int i = 0; i < 4; i++) army.add(recruit(ModEntityTypes.BOWMAN.get(), i, 5));
        RecruitCommanderUtil.setRecruitsFollow(army, commander.m_20148_());
        factions();
        RecruitsClaim home = claim("Home", "blue", 0, 0);
        order(MessageCommanderSetMission.DEFEND, home);
        Game.tick(server, 200);
        // Same UUID, red faction: addOrUpdateClaim puts this in Home's place, so Home falls while
        // the army stands inside.
        RecruitsClaim taken = new RecruitsClaim(home.getUUID(), "Home", home.getCenter(), null,
                FactionEvents.recruitsFactionManager.getFactionByStringID("red"), 100);
        taken.getClaimedChunks().addAll(home.getClaimedChunks());
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(taken);
        Game.tick(server, 400);
        assertTrue(chat().contains("Home has fallen - we are still inside and take it back."), chat());
        // Retaking Home turns the mission into a siege.
        assertEquals("siege", commander.getCommanderBrain().status().m_128461_("Mission"));
    }

    @Test
    void CMD_J17_trainRecruit() {
        // The owner gets 10 in f_36078_ before training.
        owner.f_36078_ = 10;
        AbstractRecruitEntity recruit = army.get(0);
        assertTrue(RecruitTraining.train(owner, recruit));
        CompoundTag saved = new CompoundTag();
        recruit.m_7380_(saved);
        // Training shows either as a positive saved Xp or as a level above zero.
        assertTrue(saved.m_128451_("Xp") > 0 || recruit.getXpLevel() > 0);
        // Training must leave the owner's total below 160 points.
        assertTrue(RecruitTraining.getTotalXpPoints(owner) < 160);
    }

    @Test
    void CMD_J18_climbLadder() {
        // Ladders fill y 64 to 69 at (10, 10); the trapdoor caps the shaft at y 70.
        for (int y = 64; y < 70; y++) level.m_7731_(new BlockPos(10, y, 10), Blocks.LADDER.m_49966_(), 3);
        BlockPos hatch = new BlockPos(10, 70, 10);
        level.m_7731_(hatch, Blocks.OAK_TRAPDOOR.m_49966_(), 3);
        // Two blocks at y 69, x 11 and 12, form the ledge the climber steps onto.
        level.m_7731_(new BlockPos(11, 69, 10), Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(new BlockPos(12, 69, 10), Blocks.f_50069_.m_49966_(), 3);
        AbstractRecruitEntity climber = recruit(ModEntityTypes.BOWMAN.get(), 10.5, 10.5);
        // the path the host's pathfinder finds: up the ladder, through the shut trapdoor, onto the ledge
        List<Node> nodes = new ArrayList<>();
        // Seven nodes up the shaft from y 64 to 70, then two along the ledge at y 70.
        for (int y = 64; y <= 70; y++) nodes.add(new Node(10, y, 10));
        nodes.add(new Node(11, 70, 10));
        nodes.add(new Node(12, 70, 10));
        climber.m_21573_().m_26536_(new Path(nodes, new BlockPos(12, 70, 10), true), 1.0);
        boolean opened = false;
        double highest = 0;
        for (int i = 0; i < 60; i++) {
            Game.tick(server, 1);
            // The |= keeps a record that the hatch was open at any tick, since it shuts again
            // before the end.
            opened |= level.m_8055_(hatch).m_61143_(TrapDoorBlock.f_57514_);
            highest = Math.max(highest, climber.m_20186_());
        }
        assertTrue(opened);
        // The peak height must stay within 0.3 of 70, and the final height equal 70 almost
        // exactly.
        assertEquals(70, highest, 0.3);
        assertEquals(70, climber.m_20186_(), 1e-9, climber.m_20182_().toString());
        assertTrue(climber.m_20185_() > 12, climber.m_20182_().toString());
        // The climber must leave the hatch shut after passing.
        assertFalse(level.m_8055_(hatch).m_61143_(TrapDoorBlock.f_57514_));
    }

    @Test
    void CMD_J19_obstacleSnapshot() {
        // The other bowman stands at (20.5, 20.5); 40 ticks let the index see it.
        AbstractRecruitEntity other = recruit(ModEntityTypes.BOWMAN.get(), 20.5, 20.5);
        Game.tick(server, 40);
        assertTrue(ObstacleIndex.query(commander).isCrowded(20, 64, 20));
        // Five blocks away on both axes the area counts as free.
        assertFalse(ObstacleIndex.query(commander).isCrowded(25, 64, 25));
        // Putting the commander in the other's group must stop it counting as an obstacle.
        other.setGroupUUID(UUID.randomUUID());
        commander.setGroupUUID(other.getGroup());
        Game.tick(server, 20);
        assertFalse(ObstacleIndex.query(commander).isCrowded(20, 64, 20));
    }

    // ---- client: the owner right-clicks the commander and orders through his screens

    Screen openOrders() {
        // Interacts with the main hand, ticks once so the screen can open, and returns the
        // client's current screen.
        commander.m_6071_(owner, InteractionHand.MAIN_HAND);
        Game.tick(server, 1);
        return Minecraft.getInstance().f_91080_;
    }

    static void press(Screen screen, String label) {
        // Presses the first Button whose label starts with the given text; orElseThrow fails the
        // test when none matches.
        screen.m_6702_().stream().filter(w -> w instanceof Button b && b.m_6035_().getString().startsWith(label))
                .map(w -> (Button) w).findFirst().orElseThrow().m_5691_();
    }

    static String drawn(Screen screen) {
        // Draws the screen with the mouse at (0, 0) and returns each string the graphics recorded,
        // one per line.
        GuiGraphics graphics = new GuiGraphics();
        screen.m_88315_(graphics, 0, 0, 0);
        return String.join("\n", graphics.strings());
    }

    @Test
    void CMD_C1_chooseClaimToDefend() {
        factions();
        // The owner joins blue, the faction whose claims the list must show.
        team(owner, "blue");
        RecruitsClaim home = claim("Home", "blue", 5, 0);
        claim("Castle", "red", -5, 0);
        Screen orders = openOrders();
        assertTrue(orders instanceof PatrolLeaderScreen);
        // The open-screen message class must also load on a dedicated server without throwing.
        assertDoesNotThrow(() -> Game.loadOnDedicatedServer(MessageToClientOpenLeaderScreen.class), "a dedicated server loads the message");
        press(orders, "Defend");
        Screen list = Minecraft.getInstance().f_91080_;
        // Clicks at the list's horizontal centre, 40 pixels (16 + 16 + 8) below 10% of its height;
        // for a height of 240 that is y 64.
        list.m_6375_(list.f_96543_ / 2.0, list.f_96544_ * 0.1 + 16 + 16 + 8, 0);
        press(list, "Start defence");
        Game.tick(server, 20);
        assertTrue(commander.isDefending(), drawn(list));
        assertTrue(chat().contains("We defend Home"), chat());
        // The list must show blue's Home but not red's Castle.
        assertTrue(drawn(list).contains("Home") && !drawn(list).contains("Castle"));
    }

    @Test
    void CMD_C2_liveStatus() {
        Screen orders = openOrders();
        press(orders, "Status");
        // 25 ticks let the status reply reach the screen.
        Game.tick(server, 25);
        String text = drawn(Minecraft.getInstance().f_91080_);
        assertTrue(text.contains("Army: 6 of 6 here"), text);
    }

    @Test
    void CMD_C2_siegeOrdersAndRiskFromTheScreen() {
        factions();
        claim("Castle", "red", 8, 0);
        Main.SIMPLE_CHANNEL.sendToServer(new MessageCommanderSiege(commander.m_20148_(), MessageCommanderSiege.START));
        Game.tick(server, 100);
        Screen orders = openOrders();
        // One press of the button labelled Normal must leave the risk at RISKY.
        press(orders, "Normal");
        press(orders, "Call off");
        Game.tick(server, 20);
        assertEquals(CommanderRisk.RISKY, commander.getCommanderBrain().getRisk());
        assertTrue(chat().contains("The siege is called off."), chat());
    }

    @Test
    void CMD_C3_boatLerpMixinIsConfigured() throws Exception {
        // Reads the mixin config as text and checks it names the boat mixin class.
        String config = new String(Main.class.getResourceAsStream("/recruits.mixins.json").readAllBytes());
        assertTrue(config.contains("\"client.BoatLerpMixin\""));
        // the stand-in applies no mixins: the class is built, and the config names it
        assertEquals(Object.class, Class.forName("com.ixtavel.recruits.mixin.client.BoatLerpMixin").getSuperclass());
    }
}
