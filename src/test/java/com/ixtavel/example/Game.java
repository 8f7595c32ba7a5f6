package com.ixtavel.example;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.FactionEvents;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsFaction;
import com.ixtavel.recruits.world.RecruitsFactionManager;
import com.ixtavel.recruits.world.RecruitsPlayerInfo;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/** What tests do as the host and as a player: start the program, join, spawn, tick, stop. */
public final class Game {
    private Game() {
    }

    /** Starts the program through the example, in a fresh world folder. */
    public static MinecraftServer start() {
        try {
            return ExampleServer.start(Files.createTempDirectory("world").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A player joins at (x, 64, z) and this process's client connects as them. */
    public static ServerPlayer join(MinecraftServer server, String name, double x, double z) {
        ServerLevel level = server.m_129783_();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        player.m_6034_(x, 64, z);
        level.m_7967_(player);
        Minecraft.getInstance().connect(player); // connected first, as the host's login event comes after the connection
        server.m_6846_().add(player);
        return player;
    }

    /** The owner's faction "f" and their 2x2-chunk claim "Home" at the origin. */
    public static RecruitsClaim claim(ServerPlayer owner) {
        CompoundTag factions = new CompoundTag();
        ListTag list = new ListTag();
        list.add(new RecruitsFaction("f", "F", owner.m_20148_(), "Owner").toNBT());
        factions.m_128365_("factions", list);
        FactionEvents.recruitsFactionManager = RecruitsFactionManager.load(factions);
        RecruitsClaim claim = new RecruitsClaim(UUID.randomUUID(), "Home", new ChunkPos(0, 0), new RecruitsPlayerInfo(owner.m_20148_(), "Owner"),
                FactionEvents.recruitsFactionManager.getFactionByStringID("f"), 100);
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) claim.getClaimedChunks().add(new ChunkPos(x, z));
        ClaimEvents.recruitsClaimManager.addOrUpdateClaim(claim);
        return claim;
    }

    /** Makes an entity of the type and adds it to the level at (x, 64, z). */
    public static <T extends Entity> T spawn(ServerLevel level, EntityType<T> type, double x, double z) {
        T entity = type.m_20615_(level);
        entity.m_6034_(x, 64, z);
        level.m_7967_(entity);
        return entity;
    }

    public static void tick(MinecraftServer server, int ticks) {
        ExampleServer.run(server, ticks);
    }

    /**
     * Loads and links the class as the host's dedicated server does: the host's client classes are
     * not there, a class marked client-only is refused, and methods marked client-only are taken
     * out.
     */
    public static Class<?> loadOnDedicatedServer(Class<?> type) throws ClassNotFoundException {
        ClassLoader server = new ClassLoader(ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                if (name.startsWith("net.minecraft.client.")) throw new ClassNotFoundException(name);
                ClassNode node = new ClassNode();
                try (InputStream in = Game.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    if (in == null) throw new ClassNotFoundException(name);
                    new ClassReader(in).accept(node, 0);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (clientOnly(node.invisibleAnnotations)) throw new ClassNotFoundException(name + " is client-only");
                node.methods.removeIf(m -> clientOnly(m.invisibleAnnotations));
                ClassWriter writer = new ClassWriter(0);
                node.accept(writer);
                byte[] bytes = writer.toByteArray();
                return defineClass(name, bytes, 0, bytes.length);
            }
        };
        return Class.forName(type.getName(), true, server);
    }

    private static boolean clientOnly(List<AnnotationNode> annotations) {
        return annotations != null && annotations.stream().anyMatch(a -> a.desc.equals("Lnet/minecraftforge/api/distmarker/OnlyIn;")
                && a.values.get(1) instanceof String[] dist && dist[1].equals("CLIENT"));
    }

    /** The client leaves, then the server stops and saves. */
    public static void stop(MinecraftServer server) {
        if (Minecraft.getInstance().f_91074_ != null) Minecraft.getInstance().disconnect();
        ExampleServer.stop(server);
    }
}
