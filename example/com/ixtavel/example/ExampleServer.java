package com.ixtavel.example;

import com.ixtavel.recruits.Main;
import com.ixtavel.smallships.SmallShips;
import com.ixtavel.workers.WorkersMain;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Does the host's part: loads both mods (and the stand-in of the ship mod, installed beside them) as the loader would (once per process), starts a server
 * with an overworld saved in a world folder, ticks it, saves and stops.
 * Usage: ExampleServer <world folder> <ticks>
 */
public final class ExampleServer {
    private static boolean modsLoaded;

    public static void main(String[] args) {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        MinecraftServer server = start(new File(args[0]));
        run(server, Integer.parseInt(args[1]));
        stop(server);
    }

    /** Constructs the mods and runs their setup, the first time only. */
    public static synchronized void loadMods() {
        if (modsLoaded) return;
        modsLoaded = true;
        List<IEventBus> modBuses = new ArrayList<>();
        for (Class<?> mod : List.of(Main.class, WorkersMain.class, SmallShips.class)) {
            ModList.get().add(mod.getAnnotation(Mod.class).value());
            modBuses.add(FMLJavaModLoadingContext.begin().getModEventBus());
            try {
                mod.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct " + mod.getName(), e);
            }
        }
        modBuses.forEach(bus -> bus.post(new EntityAttributeCreationEvent()));
        modBuses.forEach(bus -> bus.post(new FMLCommonSetupEvent()));
        // the integrated client starts in the same process
        modBuses.forEach(bus -> bus.post(new RegisterKeyMappingsEvent()));
        modBuses.forEach(bus -> bus.post(new FMLClientSetupEvent()));
    }

    public static MinecraftServer start(File worldFolder) {
        loadMods();
        MinecraftServer server = new MinecraftServer(worldFolder);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return server;
    }

    public static void run(MinecraftServer server, int ticks) {
        for (int i = 0; i < ticks; i++) server.tickServer();
    }

    public static void stop(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stop();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }
}
