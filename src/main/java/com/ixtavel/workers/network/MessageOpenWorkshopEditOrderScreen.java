/*
 * Client-to-server request to open the order editor for a workshop area. The constructor stores
 * the order as NBT. The server finds the area by UUID within 64 blocks of the sender, checks
 * canPlayerSee, and opens the editor with an order rebuilt through CraftOrder.fromNbt.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CraftOrder;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageOpenWorkshopEditOrderScreen implements Message<MessageOpenWorkshopEditOrderScreen> {

    private UUID workshopUuid;
    private CompoundTag nbt;

    /**
     * Empty instance for decoding; fromBytes fills both fields.
     */
    public MessageOpenWorkshopEditOrderScreen() {
    }

    public MessageOpenWorkshopEditOrderScreen(UUID workshopUuid, CraftOrder order) {
        this.workshopUuid = workshopUuid;
        nbt = order.toNbt();
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        // A missing sender or tag ends handling without a reply.
        if(player == null || nbt == null) return;

        player.m_20193_().m_6443_(WorkshopArea.class, player.m_20191_().m_82400_(64D), area -> area.m_20148_().equals(workshopUuid))
                .stream().findAny().ifPresent(workshop -> {
                    // Players the area does not let see it get no screen.
                    if(!workshop.canPlayerSee(player)) return;

                    workshop.openEditOrderGUI(player, CraftOrder.fromNbt(nbt));
                });
    }

    @Override
    public MessageOpenWorkshopEditOrderScreen fromBytes(FriendlyByteBuf buf) {
        workshopUuid = buf.m_130259_();
        // The tag is read right after the UUID, matching the order toBytes writes them.
        nbt = buf.m_130260_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(workshopUuid);
        buf.m_130079_(nbt);
    }
}
