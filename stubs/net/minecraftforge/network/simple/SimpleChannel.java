// Stand-in for the host's net.minecraftforge.network.simple.SimpleChannel, in one process: a message is
// encoded to bytes when sent, then decoded by its registered decoder and handled on the other side when
// that side next ticks (the server at the start of its tick, the client in Minecraft.tick). A server-bound
// message comes from the player of this process's client (localPlayer); a client-bound message reaches
// this process's client when it is sent to that player.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Queue;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The server player of the client running in this process, or null while none has joined. */
    public static ServerPlayer localPlayer;
    private static final Queue<Runnable> TO_SERVER = new ArrayDeque<>();
    private static final Queue<Runnable> TO_CLIENT = new ArrayDeque<>();

    private final ResourceLocation name;
    private final Map<Class<?>, Codec<?>> codecs = new HashMap<>();
    private final Map<Integer, Class<?>> ids = new HashMap<>();

    private record Codec<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                            BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (ids.putIfAbsent(index, type) != null || codecs.putIfAbsent(type, new Codec<>(encoder, decoder, handler)) != null)
            throw new IllegalArgumentException("message registered twice: " + index + " " + type.getName());
    }

    public <M> void sendToServer(M message) {
        if (localPlayer == null) throw new IllegalStateException("no client player connected");
        TO_SERVER.add(deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, localPlayer)));
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            if (player == localPlayer) TO_CLIENT.add(deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
        }
    }

    /** sendTo(message, connection, direction): a client-bound message to the player of the connection. */
    public <M> void sendTo(M message, net.minecraft.network.Connection connection, NetworkDirection direction) {
        if (direction == NetworkDirection.PLAY_TO_CLIENT && connection.player == localPlayer)
            TO_CLIENT.add(deliver(message, new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null)));
    }

    /** The host's side: a packet of the host's own (a menu opening, slot contents) the client handles with the channel's. */
    public static void toClient(Runnable handling) {
        TO_CLIENT.add(handling);
    }

    /** The host's side: handles the server-bound messages sent since the last call. */
    public static void processServerBound() {
        for (Runnable r; (r = TO_SERVER.poll()) != null; ) r.run();
    }

    /** The host's side: handles the client-bound messages sent since the last call. */
    public static void processClientBound() {
        for (Runnable r; (r = TO_CLIENT.poll()) != null; ) r.run();
    }

    /** Encodes the message now; the returned task decodes and handles it. */
    @SuppressWarnings("unchecked")
    private <M> Runnable deliver(M message, NetworkEvent.Context context) {
        Codec<M> codec = (Codec<M>) codecs.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("unregistered message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encoder().accept(message, buf);
        return () -> codec.handler().accept(codec.decoder().apply(buf), () -> context);
    }
}
