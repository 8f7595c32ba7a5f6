/*
 * Mod entry point. Building it registers the server config, the entity types and its own handlers
 * on the mod bus, and the server-side event holders on the Forge bus. The mod bus then delivers
 * attribute creation and common setup. Common setup opens the network channel, registers the
 * messages, fills the hire trades and detects the ship mod. On a client, key mapping registration
 * and client setup follow. SIMPLE_CHANNEL and the two ship flags hold nothing useful until common
 * setup has run.
 */
package com.ixtavel.recruits;

import com.ixtavel.recruits.client.ClientEvents;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.BowmanEntity;
import com.ixtavel.recruits.entities.CaptainEntity;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.entities.RecruitEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.governor.GovernorEvents;
import com.ixtavel.recruits.governor.GovernorUnitType;
import com.ixtavel.recruits.init.ModEntityTypes;
import com.ixtavel.recruits.network.*;
import com.ixtavel.recruits.pathfinding.ObstacleIndex;
import com.ixtavel.recruits.world.RecruitsHireTradesRegistry;

import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ExampleServer reads this annotation's value to add the mod to the mod list, then builds the
 * class through its public no-argument constructor, so both must stay as they are.
 */
@Mod(Main.MOD_ID)
public class Main {
    public static final String MOD_ID = "recruits";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    /**
     * Stays null until setup assigns it, so sending through it before FMLCommonSetupEvent
     * dereferences null.
     */
    public static SimpleChannel SIMPLE_CHANNEL;
    /**
     * Both flags are false until setup; the compatible flag is only ever set equal to the loaded
     * flag.
     */
    public static boolean isSmallShipsLoaded;
    public static boolean isSmallShipsCompatible;

    public Main() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, RecruitsServerConfig.SERVER);
        // The mod bus comes from the loading context that is current while this constructor runs.
        // ExampleServer therefore begins a new context before each mod's construction.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModEntityTypes.ENTITY_TYPES.register(modBus);
        modBus.register(this);
        // Each holder fills its static managers on server start and clears them on stop.
        // ObstacleIndex is registered as a class, so only its static handler methods are
        // subscribed.
        MinecraftForge.EVENT_BUS.register(new ClaimEvents());
        MinecraftForge.EVENT_BUS.register(new FactionEvents());
        MinecraftForge.EVENT_BUS.register(new RecruitEvents());
        MinecraftForge.EVENT_BUS.register(new VillageEvents());
        MinecraftForge.EVENT_BUS.register(new GovernorEvents());
        MinecraftForge.EVENT_BUS.register(ObstacleIndex.class);
    }

    @SubscribeEvent
    public void entityAttributes(EntityAttributeCreationEvent event) {
        // Several entity types borrow another class's attribute set: scout, crossbowman and nomad
        // use the bowman attributes, and shieldman and horseman use the recruit ones.
        event.put(ModEntityTypes.BOWMAN.get(), BowmanEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.PATROL_LEADER.get(), CommanderEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.GOVERNOR.get(), GovernorEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.SIEGE_ENGINEER.get(), SiegeEngineerEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.SCOUT.get(), BowmanEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.CAPTAIN.get(), CaptainEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.MESSENGER.get(), MessengerEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.VILLAGER_NOBLE.get(), VillagerNobleEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.RECRUIT.get(), RecruitEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.RECRUIT_SHIELDMAN.get(), RecruitEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.HORSEMAN.get(), RecruitEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.CROSSBOWMAN.get(), BowmanEntity.setAttributes().m_22265_());
        event.put(ModEntityTypes.NOMAD.get(), BowmanEntity.setAttributes().m_22265_());
    }

    @SubscribeEvent
    public void setup(FMLCommonSetupEvent event) {
        // The protocol version is "1", and both sides accept only an exact "1", so a peer that
        // reports any other version is refused.
        SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(MOD_ID, "default"), () -> "1", "1"::equals, "1"::equals);
        // Each message's id is its index in this list, counting from 0. For example,
        // MessageCommanderRequestStatus gets 0 and MessageDebugScreen gets 3. Both sides must
        // therefore list the same classes in the same order, and inserting a class mid-list shifts
        // every later id.
        registerMessages(SIMPLE_CHANNEL,
                MessageCommanderRequestStatus.class, MessageCommanderSetMission.class, MessageCommanderSiege.class,
                MessageDebugScreen.class, MessageDepositInventory.class,
                MessageGovernorAddPost.class, MessageGovernorAssignGroup.class, MessageGovernorReleaseRecruit.class,
                MessageGovernorRemovePost.class, MessageGovernorRequestData.class, MessageGovernorSetAutoPosts.class,
                MessageGovernorSetBudget.class, MessageGovernorSetClaim.class, MessageGovernorSetLoadout.class,
                MessageGovernorSetQuestMode.class, MessageGovernorSetQuota.class, MessageGovernorSetTax.class,
                MessageNobleQuestAction.class, MessageOpenRemoteCompanion.class, MessageOpenSpecialScreen.class,
                MessageRequestCompanionList.class, MessageSendRemoteOrders.class,
                MessageToClientCommanderStatus.class, MessageToClientCompanionList.class, MessageToClientGovernorData.class,
                MessageToClientNobleInfo.class, MessageToClientRemoteCompanion.class,
                MessageGovernorPromote.class, MessageCaptainSetMission.class, MessageToClientOpenLeaderScreen.class,
                MessageToClientDebugScreen.class, MessageToClientUpdateClaims.class, MessageToClientUpdateGroups.class);
        // The trader types a noble can have: the units each offers and the level of each offer.
        RecruitsHireTradesRegistry.register("infantry", GovernorUnitType.RECRUIT.getEntityId(), 1);
        RecruitsHireTradesRegistry.register("infantry", GovernorUnitType.SHIELDMAN.getEntityId(), 2);
        RecruitsHireTradesRegistry.register("archers", GovernorUnitType.BOWMAN.getEntityId(), 1);
        RecruitsHireTradesRegistry.register("archers", GovernorUnitType.CROSSBOWMAN.getEntityId(), 2);
        RecruitsHireTradesRegistry.register("riders", GovernorUnitType.HORSEMAN.getEntityId(), 2);
        RecruitsHireTradesRegistry.register("riders", GovernorUnitType.NOMAD.getEntityId(), 3);
        RecruitsHireTradesRegistry.register("siege", GovernorUnitType.SIEGE_ENGINEER.getEntityId(), 3);
        // The mod list is read at setup time, so the ship mod must already be in it. ExampleServer
        // adds all three mods before posting common setup.
        isSmallShipsLoaded = ModList.get().isLoaded("smallships");
        // The ship bridge checks its own surface version before any use.
        isSmallShipsCompatible = isSmallShipsLoaded;
        LOGGER.info("Recruits set up (small ships: {})", isSmallShipsLoaded);
    }

    @SubscribeEvent
    public void clientSetup(FMLClientSetupEvent event) {
        // Registered as a class, so only ClientEvents' static handlers (the key press and logging
        // out) are subscribed, and only once client setup is posted.
        MinecraftForge.EVENT_BUS.register(ClientEvents.class);
    }

    @SubscribeEvent
    public void registerKeys(RegisterKeyMappingsEvent event) {
        // COMMAND_KEY is a static field of ClientEvents, built when that class is first loaded.
        event.register(ClientEvents.COMMAND_KEY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerMessages(SimpleChannel channel, Class<?>... types) {
        // The loop index becomes the id; the raw cast lets Message.register take each class
        // whatever its message type.
        for (int i = 0; i < types.length; i++) Message.register(channel, i, (Class) types[i]);
    }
}
