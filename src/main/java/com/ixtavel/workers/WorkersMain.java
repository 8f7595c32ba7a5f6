/*
 * Forge mod entry point. The constructor registers the server config and the entity and menu
 * registers on the mod bus, subscribes this instance to mod-lifecycle events, and subscribes the
 * static handlers plus the template, simulation and remote-travel listeners to the game bus.
 * Common setup opens the network channel, registers the message types in a fixed order, and
 * records which optional mods are loaded. Client setup binds the menu screens and, when the
 * governor API is present, its tab and icons. After the server starts, the villager price table is
 * built, and each player who logs in is sent that table over the channel.
 */
package com.ixtavel.workers;

import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.client.gui.MerchantAddEditVillagerTradeScreen;
import com.ixtavel.workers.client.gui.WorkshopEditOrderScreen;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.init.ModMenuTypes;
import com.ixtavel.workers.network.*;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.WorkersRemoteTravel;
import com.ixtavel.workers.world.simulation.WorkersSimulation;
import com.ixtavel.workers.world.template.TemplateEvents;

import com.ixtavel.workers.compat.governor.GovernorCompat;
import com.ixtavel.workers.compat.governor.WorkersGovernorTab;
import com.ixtavel.workers.compat.governor.WorkersUnitIcons;
import de.maxhenkel.workers.corelib.net.Message;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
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
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(WorkersMain.MOD_ID)
public class WorkersMain {
    public static final String MOD_ID = "workers";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    /**
     * Null until common setup assigns it. The login handler and the screens' buttons send through
     * it, so they rely on setup having run first.
     */
    public static SimpleChannel SIMPLE_CHANNEL;
    /**
     * Both flags stay false until common setup reads the mod list.
     */
    public static boolean isDynamicTreesInstalled;
    public static boolean isFarmersDelightInstalled;

    public WorkersMain() {
        // Registered as a SERVER config, so its values are loaded when a world's server starts,
        // not at construction.
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, WorkersServerConfig.SERVER);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ModEntityTypes.ENTITY_TYPES.register(modBus);
        ModMenuTypes.MENU_TYPES.register(modBus);
        // Registering the instance subscribes its non-static handlers (entity attributes, common
        // setup, client setup) to mod-bus events.
        modBus.register(this);
        // Registering the class object subscribes only its static handlers, so onServerStarted,
        // onPlayerLoggedIn and onRightClickBlock run on the game bus.
        MinecraftForge.EVENT_BUS.register(WorkersMain.class);
        MinecraftForge.EVENT_BUS.register(new TemplateEvents());
        MinecraftForge.EVENT_BUS.register(new WorkersSimulation.Events());
        MinecraftForge.EVENT_BUS.register(new WorkersRemoteTravel.Events());
    }

    @SubscribeEvent
    public void entityAttributes(EntityAttributeCreationEvent event) {
        // Every worker type in this list gets the same attribute set. A worker entity type left
        // out of the list gets no attributes registered here.
        for (EntityType<? extends AbstractWorkerEntity> type : List.of(ModEntityTypes.FARMER.get(), ModEntityTypes.LUMBERJACK.get(),
                ModEntityTypes.MINER.get(), ModEntityTypes.FISHERMAN.get(), ModEntityTypes.ANIMAL_FARMER.get(),
                ModEntityTypes.BUILDER.get(), ModEntityTypes.COOK.get(), ModEntityTypes.COURIER.get(),
                ModEntityTypes.CRAFTSMAN.get(), ModEntityTypes.STOREKEEPER.get(), ModEntityTypes.MERCHANT.get())) {
            event.put(type, AbstractWorkerEntity.setAttributes().m_22265_());
        }
    }

    /** The villager price table is sampled once the server and its recipes are up. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        VillagerPriceTable.build(event.getServer().m_129783_());
    }

    /** A player who logs in gets the villager price table, which the merchant's trade editor shows. */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // The pattern both filters to a server-side player and binds the player the packet is
        // addressed to.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sends the table built at server start to this player alone, through PLAYER
            // distribution.
            SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    new MessageToClientVillagerPrices(VillagerPriceTable.getCurrency(), VillagerPriceTable.getPrices()));
        }
    }

    /** A container used inside a workshop area makes the workshop's craftsman look at it again. */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // A click on anything that is not a Container returns without touching the workshop.
        if (!event.getLevel().m_5776_() && event.getLevel().m_7702_(event.getPos()) instanceof Container) {
            WorkshopArea.onContainerInteraction(event.getLevel(), event.getPos());
        }
    }

    @SubscribeEvent
    public void setup(FMLCommonSetupEvent event) {
        // Protocol "1" is both the version offered and the only version that client and server
        // accept, so a peer with any other version string is refused.
        SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(MOD_ID, "default"), () -> "1", "1"::equals, "1"::equals);
        // Each message's id is its place in this list, so client and server must use the same
        // order. Inserting or moving an entry changes the id of every message after it.
        registerMessages(SIMPLE_CHANNEL,
                MessageImportMerchantTrades.class, MessageRequestCourierTargets.class, MessageRequestMerchantMemory.class,
                MessageRequestWorkshopOrders.class, MessageSetFarTrader.class,
                MessageOpenWorkshopEditOrderScreen.class, MessageSetGhostItem.class, MessageSetWorkshopRecipe.class,
                MessageToClientCourierTargets.class, MessageToClientMerchantMemory.class, MessageToClientOpenWorkshopOrders.class,
                MessageUpdateMerchantTrade.class, MessageUpdateWorkshopOrder.class,
                MessageGovernorProduction.class, MessageGovernorTemplate.class, MessageToClientTemplatePreview.class,
                MessageToClientVillagerPrices.class);
        GovernorCompat.init();
        isDynamicTreesInstalled = ModList.get().isLoaded("dynamictrees");
        isFarmersDelightInstalled = ModList.get().isLoaded("farmersdelight");
        LOGGER.info("Workers set up (dynamic trees: {}, farmer's delight: {})", isDynamicTreesInstalled, isFarmersDelightInstalled);
    }

    @SubscribeEvent
    public void clientSetup(FMLClientSetupEvent event) {
        // Pairs each menu type with its screen's constructor.
        MenuScreens.m_96206_(ModMenuTypes.WORKSHOP_EDIT_ORDER_CONTAINER_TYPE.get(), WorkshopEditOrderScreen::new);
        MenuScreens.m_96206_(ModMenuTypes.MERCHANT_ADD_EDIT_VILLAGER_TRADE_CONTAINER_TYPE.get(), MerchantAddEditVillagerTradeScreen::new);
        // The tab and the icons are both skipped when GovernorCompat reports the API absent.
        if (GovernorCompat.isApiPresent()) {
            WorkersGovernorTab.register();
            WorkersUnitIcons.register();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerMessages(SimpleChannel channel, Class<?>... types) {
        // Index i becomes the message id, so MessageImportMerchantTrades gets 0 and
        // MessageToClientVillagerPrices gets 16. The raw Class cast lets the mixed message types
        // pass to register's generic parameter.
        for (int i = 0; i < types.length; i++) Message.register(channel, i, (Class) types[i]);
    }
}
