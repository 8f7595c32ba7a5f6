package com.ixtavel.recruits;

import com.ixtavel.recruits.config.RecruitsServerConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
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

@Mod(Main.MOD_ID)
public class Main {
    public static final String MOD_ID = "recruits";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);
    public static SimpleChannel SIMPLE_CHANNEL;
    public static boolean isSmallShipsLoaded;
    public static boolean isSmallShipsCompatible;

    public Main() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, RecruitsServerConfig.SERVER);
        FMLJavaModLoadingContext.get().getModEventBus().register(this);
        MinecraftForge.EVENT_BUS.register(new ClaimEvents());
        MinecraftForge.EVENT_BUS.register(new FactionEvents());
    }

    @SubscribeEvent
    public void setup(FMLCommonSetupEvent event) {
        SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation(MOD_ID, "default"), () -> "1", "1"::equals, "1"::equals);
        isSmallShipsLoaded = ModList.get().isLoaded("smallships");
        // The ship bridge checks its own surface version before any use.
        isSmallShipsCompatible = isSmallShipsLoaded;
        LOGGER.info("Recruits set up (small ships: {})", isSmallShipsLoaded);
    }
}
