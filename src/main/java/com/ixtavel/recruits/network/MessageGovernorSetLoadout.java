/*
 * Handles a client request to set one equipment slot of a troop type's loadout for a claim, on the
 * server side. After the access check, the slot index must fall in 0 to 5. A non-empty item id
 * must resolve through GovernorGarrison.getItem. The entry is then stored and an update goes to
 * the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorPackets;
import com.ixtavel.recruits.governor.GovernorUnitType;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageGovernorSetLoadout implements Message<MessageGovernorSetLoadout> {

    private UUID claim;
    /**
     * Holds the unit type's index, converted back with GovernorUnitType.fromIndex on the server.
     */
    private int type;
    private int slot;
    private String item;

    public MessageGovernorSetLoadout() {}

    public MessageGovernorSetLoadout(UUID claim, GovernorUnitType type, int slot, String item) {
        this.claim = claim;
        this.type = type.getIndex();
        this.slot = slot;
        this.item = item;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;

        ClaimGovernorData data = GovernorPackets.access(player, claim, true);
        if (data == null) return;

        // Out-of-range slots, including negative values, are dropped with no reply.
        if (slot < 0 || slot >= 6) return;
        // An empty item string skips the lookup and is stored as received.
        if (!item.isEmpty() && GovernorGarrison.getItem(item) == null) return; // unknown id — ignore
        data.setLoadout(GovernorUnitType.fromIndex(type), slot, item);
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorSetLoadout fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        type = buf.readInt();
        slot = buf.readInt();
        // Reads the item with a 256 limit, the same limit toBytes writes with.
        item = buf.m_130136_(256);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.writeInt(type);
        buf.writeInt(slot);
        buf.m_130072_(item, 256);
    }
}
