/*
 * Client-to-server change to one order of a workshop area: add or update it, remove it, switch it
 * on or off, or reset its progress. The server finds the area by UUID within 64 blocks of the
 * sender and acts only if the sender may see it. Governor orders are neither edited nor removed.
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

public class MessageUpdateWorkshopOrder implements Message<MessageUpdateWorkshopOrder> {

    public enum Action { ADD_OR_UPDATE, REMOVE, TOGGLE_ENABLED, RESET_PROGRESS }

    private UUID workshopUuid;
    private CompoundTag order;
    private Action action;

    /**
     * Message.register builds every incoming message through this constructor and then fills it
     * with fromBytes.
     */
    public MessageUpdateWorkshopOrder() {
    }

    public MessageUpdateWorkshopOrder(UUID workshopUuid, CraftOrder order, Action action) {
        this.workshopUuid = workshopUuid;
        // Turned to NBT at once so only the tag crosses the network; the server rebuilds a
        // CraftOrder from it.
        this.order = order.toNbt();
        this.action = action;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        // Messages without a sending player are ignored.
        if (player == null) return;
        player.m_20193_().m_6443_(WorkshopArea.class, player.m_20191_().m_82400_(64D), area -> area.m_20148_().equals(workshopUuid))
                .stream().findAny().ifPresent(workshop -> {
                    // The order is rebuilt only after the visibility check passes; with no area of
                    // that UUID nearby nothing happens.
                    if (workshop.canPlayerSee(player)) apply(workshop, CraftOrder.fromNbt(order));
                });
    }

    private void apply(WorkshopArea workshop, CraftOrder sent) {
        // Only the sent order's uuid is used to find the server's own copy; null when the area has
        // no such order.
        CraftOrder existing = workshop.getOrder(sent.uuid);
        switch (action) {
            case ADD_OR_UPDATE -> {
                if (existing != null && existing.isGovernorOrder()) return;
                // Forced to a player order with no key, so a client cannot mark its order as a
                // governor one.
                sent.source = CraftOrder.Source.PLAYER;
                sent.sourceKey = null;
                sent.clampValues();
                // An order whose recipe does not resolve in the area's level is dropped without
                // notice.
                if (sent.resolveRecipe(workshop.m_9236_())) workshop.addOrUpdateOrder(sent);
            }
            case REMOVE -> {
                if (existing != null && !existing.isGovernorOrder()) workshop.removeOrder(sent.uuid);
            }
            case TOGGLE_ENABLED -> {
                if (existing == null) return;
                // Toggles the server's copy; the sent order's own flag is ignored.
                existing.enabled = !existing.enabled;
                workshop.onOrdersChanged(true);
            }
            case RESET_PROGRESS -> {
                if (existing == null) return;
                existing.produced = 0;
                existing.status = CraftOrder.Status.OK;
                workshop.onOrdersChanged(true);
            }
        }
    }

    @Override
    public MessageUpdateWorkshopOrder fromBytes(FriendlyByteBuf buf) {
        // Read in the same order toBytes writes: UUID, tag, action.
        workshopUuid = buf.m_130259_();
        order = buf.m_130260_();
        action = buf.m_130066_(Action.class);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(workshopUuid);
        buf.m_130079_(order);
        buf.m_130068_(action);
    }
}
