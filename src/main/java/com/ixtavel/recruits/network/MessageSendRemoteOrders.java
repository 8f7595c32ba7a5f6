/*
 * Closes the sender's remote planning session and, when send is true, hands the planned orders to
 * a messenger to carry. The companion being planned is read from CompanionOrders before the
 * session ends. CompanionOrders.end then returns the orders as a ListTag. The orders are carried
 * only if there was a companion, the list is not empty, and the named messenger passes the
 * ownership and liveness check.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.world.CompanionRecord;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: ends the player's planning session. With send, the messenger carries the planned orders to
 * the companion; otherwise they are dropped.
 */
public class MessageSendRemoteOrders implements Message<MessageSendRemoteOrders> {

    private UUID messenger;
    private boolean send;

    public MessageSendRemoteOrders() {
    }

    public MessageSendRemoteOrders(UUID messenger, boolean send) {
        this.messenger = messenger;
        this.send = send;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;
        // Read before end is called, while the session still identifies its companion.
        UUID companion = CompanionOrders.planning(player);
        // end runs before the messenger is checked, so the session closes even if the messenger is
        // gone or belongs to someone else.
        ListTag orders = CompanionOrders.end(player, send);
        MessengerEntity carrier = MessageRequestCompanionList.messenger(player, messenger);
        // Any failed check here simply discards the orders that end returned.
        if (companion == null || orders.isEmpty() || carrier == null) return;
        CompanionRecord record = RecruitEvents.recruitsCompanionManager == null ? null : RecruitEvents.recruitsCompanionManager.get(companion);
        // The companion's last recorded position is passed along, or null if there is no manager
        // or no record; the orders go to the messenger either way.
        carrier.carryOrders(companion, record == null ? null : record.pos, orders);
    }

    @Override
    public MessageSendRemoteOrders fromBytes(FriendlyByteBuf buf) {
        messenger = buf.m_130259_();
        send = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(messenger);
        buf.writeBoolean(send);
    }
}
