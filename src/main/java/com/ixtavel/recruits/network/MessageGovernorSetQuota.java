/*
 * Handles a client request to set the garrison quota for one troop type, on the server side. The
 * new quota is limited so that the quotas of all types together never exceed the claim's garrison
 * cap. The value is stored and an update goes to the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPackets;
import com.ixtavel.recruits.governor.GovernorUnitType;
import com.ixtavel.recruits.world.RecruitsClaim;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** Per-troop-type garrison quota; capped by the garrison cap minus the other types' quotas. */
public class MessageGovernorSetQuota implements Message<MessageGovernorSetQuota> {

    private UUID claim;
    private int type;
    private int amount;

    public MessageGovernorSetQuota() {}

    public MessageGovernorSetQuota(UUID claim, GovernorUnitType type, int amount) {
        this.claim = claim;
        this.type = type.getIndex();
        this.amount = amount;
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
        RecruitsClaim recruitsClaim = GovernorManager.getClaim(claim);
        if (data == null || recruitsClaim == null) return;

        GovernorUnitType unitType = GovernorUnitType.fromIndex(type);
        // Other types' share is the total minus this type's current quota, so the old value of
        // this type is not counted against the new one.
        int others = data.getTotalQuota() - data.getQuota(unitType);
        // The room left for this type is the cap minus the others. It floors at 0 when the others
        // already exceed the cap.
        int max = Math.max(0, GovernorManager.getGarrisonCap(recruitsClaim) - others);
        // Example: with a cap of 20, a total of 15 and this type at 5, others is 10 and max is 10.
        // A request for 12 stores 10, and a request for -3 stores 0.
        data.setQuota(unitType, Math.max(0, Math.min(amount, max)));
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorSetQuota fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        // Type and amount are read as ints in the same order toBytes writes them.
        type = buf.readInt();
        amount = buf.readInt();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.writeInt(type);
        buf.writeInt(amount);
    }
}
