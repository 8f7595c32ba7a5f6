/*
 * Handles a client request to set a claim's daily budget, on the server side. After the access
 * check, the value is clamped into a fixed range, stored, and an update goes to the sender.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.GovernorPackets;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageGovernorSetBudget implements Message<MessageGovernorSetBudget> {

    private UUID claim;
    private int budget;

    public MessageGovernorSetBudget() {}

    public MessageGovernorSetBudget(UUID claim, int budget) {
        this.claim = claim;
        this.budget = budget;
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

        // Clamps to 0 through 100000. For example, -5 becomes 0, 250000 becomes 100000, and 300
        // stays 300.
        data.setBudgetPerDay(Math.max(0, Math.min(budget, 100_000)));
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorSetBudget fromBytes(FriendlyByteBuf buf) {
        claim = buf.m_130259_();
        // The budget is read as a plain int after the claim UUID, matching toBytes.
        budget = buf.readInt();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.writeInt(budget);
    }
}
