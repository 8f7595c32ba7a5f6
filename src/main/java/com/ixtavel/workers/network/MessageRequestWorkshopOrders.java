/*
 * Server handler that finds a WorkshopArea by UUID within the sender's box grown by 64. If the
 * sender may see it, it replies to that sender alone with a MessageToClientOpenWorkshopOrders that
 * carries the area's synced orders tag.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.workarea.WorkshopArea;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Requests the order screen of the {@link WorkshopArea} with the given UUID, if the sender may see it. */
public class MessageRequestWorkshopOrders implements Message<MessageRequestWorkshopOrders> {

    /**
     * UUID of the workshop area, null on an instance made by the no-arg constructor until
     * fromBytes runs.
     */
    private UUID uuid;

    public MessageRequestWorkshopOrders() {
    }

    public MessageRequestWorkshopOrders(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        // The range of 64 is twice that of the merchant messages and matches the client-side
        // lookup in MessageToClientOpenWorkshopOrders. An area farther away gets no reply.
        player.m_20193_().m_6443_(WorkshopArea.class, player.m_20191_().m_82400_(64),
                        v -> v.m_20148_().equals(uuid)).stream().findAny().ifPresent(workshop -> {
                    // A player who may not see the workshop gets no reply at all, so the client
                    // never opens the order screen.
                    if (!workshop.canPlayerSee(player)) {
                        return;
                    }
                    WorkersMain.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                            new MessageToClientOpenWorkshopOrders(workshop.m_20148_(), workshop.getSyncedOrdersTag()));
                });
    }

    @Override
    public MessageRequestWorkshopOrders fromBytes(FriendlyByteBuf buf) {
        // Reads the UUID in the form toBytes writes it.
        uuid = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
    }
}
