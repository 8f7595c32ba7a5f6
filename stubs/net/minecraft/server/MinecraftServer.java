// Stand-in for the host's net.minecraft.server.MinecraftServer: one overworld saved in a world folder,
// the player list and the tick loop, which posts the server and level tick events around each tick. As an
// Executor it runs tasks handed in from other threads on the server thread, before the next tick. A tick
// ends once the host's worker threads are done, or after the 50 ms a tick of the host lasts.
package net.minecraft.server;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.network.simple.SimpleChannel;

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

    private final net.minecraft.world.level.storage.loot.LootDataManager lootData = new net.minecraft.world.level.storage.loot.LootDataManager();

    /** getLootData() */
    public net.minecraft.world.level.storage.loot.LootDataManager m_278653_() {
        return lootData;
    }

    /** getRecipeManager: the overworld's */
    public net.minecraft.world.item.crafting.RecipeManager m_129894_() {
        return m_129783_().m_7465_();
    }

    public ServerLevel m_129783_() {
        return overworld;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public PlayerList getPlayerList() { return m_6846_(); }

    /** getAllLevels() */
    public Iterable<ServerLevel> m_129785_() {
        return java.util.List.of(overworld);
    }

    /** getLevel(dimension): null for a dimension this server does not have. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return overworld.m_46472_().equals(dimension) ? overworld : null;
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return m_129880_(dimension); }

    /** getProfileCache() */
    public GameProfileCache m_129927_() {
        return playerList.profileCache();
    }

    /** isRunning() */
    public boolean m_130010_() {
        return running;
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

    /** The host's side: one server tick. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        SimpleChannel.processServerBound();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, overworld));
        overworld.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, overworld));
        tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        // The integrated client ticks along with its server.
        if (Minecraft.getInstance().f_91074_ != null) Minecraft.getInstance().tick();
        try {
            Util.awaitBackground(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The host's side: saves every level and its data. */
    public void saveAll() {
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(overworld));
        overworld.m_8895_().m_78151_();
        overworld.saveLevelData();
    }

    /** The host's side: the server stops; the world is saved once more. */
    public void stop() {
        saveAll();
        running = false;
    }
}
