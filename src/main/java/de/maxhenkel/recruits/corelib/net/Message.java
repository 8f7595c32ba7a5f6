package de.maxhenkel.recruits.corelib.net;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * A network message: written with toBytes, read back with fromBytes on a fresh instance, and run on
 * the side getExecutingSide names.
 */
public interface Message<T extends Message<T>> {

    Dist getExecutingSide();

    default void executeServerSide(NetworkEvent.Context context) {
    }

    default void executeClientSide(NetworkEvent.Context context) {
    }

    T fromBytes(FriendlyByteBuf buf);

    void toBytes(FriendlyByteBuf buf);

    /** Registers a message class on a channel; it needs a public no-argument constructor. */
    static <T extends Message<T>> void register(SimpleChannel channel, int id, Class<T> type) {
        channel.registerMessage(id, type, Message::toBytes, buf -> {
            try {
                return type.getDeclaredConstructor().newInstance().fromBytes(buf);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + type.getName(), e);
            }
        }, (T message, Supplier<NetworkEvent.Context> context) -> {
            NetworkEvent.Context ctx = context.get();
            // A message runs only on the side it names; one that arrives on the other side is dropped.
            if (message.getExecutingSide().isClient() == (ctx.getSender() == null)) {
                ctx.enqueueWork(() -> {
                    if (ctx.getSender() == null) message.executeClientSide(ctx);
                    else message.executeServerSide(ctx);
                });
            }
            ctx.setPacketHandled(true);
        });
    }
}
