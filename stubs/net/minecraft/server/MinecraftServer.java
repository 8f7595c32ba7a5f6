// Stand-in for the host's net.minecraft.server.MinecraftServer: one overworld saved in a world folder,
// the player list and the tick loop, which posts the server and level tick events around each tick. As an
// Executor it runs tasks handed in from other threads on the server thread, before the next tick.
package net.minecraft.server;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;

public class MinecraftServer implements Executor {
    private final File worldFolder;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private int tickCount;
    private boolean running = true;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The thread that ticks the server: the one that made it, until another one ticks it. */
    private volatile Thread serverThread = Thread.currentThread();

    public MinecraftServer(File worldFolder) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this, worldFolder);
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public int m_129921_() {
        return tickCount;
    }

    public boolean m_129918_() {
        return running;
    }

    /** isSameThread(): whether the caller runs on the server thread. */
    public boolean m_18695_() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs the task now on the server thread, otherwise queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (m_18695_()) task.run();
        else tasks.add(task);
    }

    public File getWorldFolder() {
        return worldFolder;
    }

    /** The host's side: one server tick. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, overworld));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, overworld));
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    /** The host's side: saves every level and its data. */
    public void saveAll() {
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(overworld));
        overworld.m_8895_().m_78151_();
    }

    /** The host's side: the server stops; the world is saved once more. */
    public void stop() {
        saveAll();
        running = false;
    }
}
