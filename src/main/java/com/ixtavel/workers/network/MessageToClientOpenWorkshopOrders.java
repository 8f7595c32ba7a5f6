/*
 * Client-bound message that opens the order screen of a workshop, optionally with its orders.
 * toBytes writes the UUID, then a presence flag and, if set, the orders tag. On the client the
 * WorkshopArea is looked up within the player's box grown by 64. It gets the orders if any were
 * sent, and then the WorkshopOrderScreen opens for it.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.client.gui.WorkshopOrderScreen;
import com.ixtavel.workers.entities.workarea.WorkshopArea;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Tells the client to open the order screen of the given workshop, optionally with a synced copy of
 * its orders. */
public class MessageToClientOpenWorkshopOrders implements Message<MessageToClientOpenWorkshopOrders> {

    private UUID uuid;
    /**
     * Null when no orders were sent; the area then keeps whatever client orders it already holds.
     */
    @Nullable
    private CompoundTag orders;

    public MessageToClientOpenWorkshopOrders() {
    }

    /**
     * Opens the screen without syncing any orders.
     */
    public MessageToClientOpenWorkshopOrders(UUID uuid) {
        this(uuid, null);
    }

    public MessageToClientOpenWorkshopOrders(UUID uuid, @Nullable CompoundTag orders) {
        this.uuid = uuid;
        this.orders = orders;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        // The range of 64 matches the server-side lookup in MessageRequestWorkshopOrders. An area
        // not present near the client opens no screen.
        player.m_20193_().m_6443_(WorkshopArea.class, player.m_20191_().m_82400_(64),
                        v -> v.m_20148_().equals(uuid)).stream().findAny().ifPresent(area -> {
                    // Client orders are overwritten only when a tag arrived, so an empty message
                    // never clears them.
                    if (orders != null) {
                        area.setClientOrders(orders);
                    }
                    Minecraft.m_91087_().m_91152_(new WorkshopOrderScreen(area, player));
                });
    }

    @Override
    public MessageToClientOpenWorkshopOrders fromBytes(FriendlyByteBuf buf) {
        uuid = buf.m_130259_();
        // The boolean tells whether a tag follows, mirroring toBytes, so an absent tag reads back
        // as null.
        orders = buf.readBoolean() ? buf.m_130260_() : null;
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(uuid);
        // The presence flag goes first so fromBytes can tell an absent tag from a present one
        // before reading further.
        buf.writeBoolean(orders != null);
        if (orders != null) {
            buf.m_130079_(orders);
        }
    }
}
