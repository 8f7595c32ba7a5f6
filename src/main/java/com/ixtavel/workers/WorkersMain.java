package com.ixtavel.workers;

import com.ixtavel.workers.config.WorkersServerConfig;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(WorkersMain.MOD_ID)
public class WorkersMain {
    public static final String MOD_ID = "workers";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    public static SimpleChannel SIMPLE_CHANNEL;
    public static boolean isDynamicTreesInstalled;
    public static boolean isFarmersDelightInstalled;

    public WorkersMain() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, WorkersServerConfig.SERVER);
        FMLJavaModLoadingContext.get().getModEventBus().register(this);
    }

    @SubscribeEvent
    public void setup(FMLCommonSetupEvent event) {
        SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(MOD_ID, "default"), () -> "1", "1"::equals, "1"::equals);
        isDynamicTreesInstalled = ModList.get().isLoaded("dynamictrees");
        isFarmersDelightInstalled = ModList.get().isLoaded("farmersdelight");
        LOGGER.info("Workers set up (dynamic trees: {}, farmer's delight: {})", isDynamicTreesInstalled, isFarmersDelightInstalled);
    }
}
