/*
 * Starts both mods through the example server in a temporary folder, checks that each has its own
 * default channel registered, records one worker in SimulationData, runs 20 ticks and stops. It
 * then starts a second server on the same folder, so the checks on it can only pass if the worker
 * entry and the level's value from the first run were kept in that folder.
 */
package com.ixtavel.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtavel.recruits.Main;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.world.simulation.SimulationData;

import java.io.File;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {

    @Test
    void bothModsComeUpTickSaveAndStop(@TempDir File world) {
        MinecraftServer server = ExampleServer.start(world);
        assertTrue(ModList.get().isLoaded("recruits") && ModList.get().isLoaded("workers"));
        assertSame(Main.SIMPLE_CHANNEL, NetworkRegistry.findChannel(new ResourceLocation("recruits", "default")));
        assertSame(WorkersMain.SIMPLE_CHANNEL, NetworkRegistry.findChannel(new ResourceLocation("workers", "default")));

        // A random id, so the reload check can only pass through the entry saved by this run.
        UUID worker = UUID.randomUUID();
        SimulationData data = SimulationData.get(server);
        data.workers.put(worker, new SimulationData.WorkerEntry(worker));
        data.m_77762_();
        ExampleServer.run(server, 20);
        // After running 20 ticks from a fresh start the server's count must equal exactly 20.
        assertEquals(20, server.m_129921_());
        ExampleServer.stop(server);
        assertFalse(server.m_129918_());

        // Same folder as the first server, which has already stopped, so this start reads what the
        // first one left.
        MinecraftServer again = ExampleServer.start(world);
        assertTrue(SimulationData.get(again).workers.containsKey(worker));
        // The value m_46467_ reports for the reloaded level must be 20, the number of ticks the
        // first server ran.
        assertEquals(20, again.m_129783_().m_46467_());
        ExampleServer.stop(again);
    }
}
