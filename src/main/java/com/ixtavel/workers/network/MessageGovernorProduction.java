/*
 * Client-to-server request that hands a claim UUID, an integer action code and a text argument to
 * GovernorCompat.handlePacket on the server.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.compat.governor.GovernorCompat;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageGovernorProduction implements Message<MessageGovernorProduction> {

    private UUID claim;
    private int action;
    private String arg;

    /**
     * Empty instance used for decoding; fromBytes fills the fields.
     */
    public MessageGovernorProduction() {
    }

    public MessageGovernorProduction(UUID claim, int action, String arg) {
        this.claim = claim;
        this.action = action;
        // A null argument becomes an empty string so toBytes always has text to write.
        this.arg = arg == null ? "" : arg;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        // Packets without a sending player or claim are dropped before reaching the handler.
        if (player == null || claim == null) {
            return;
        }
        GovernorCompat.handlePacket(player, claim, action, arg);
    }

    @Override
    public MessageGovernorProduction fromBytes(FriendlyByteBuf buf) {
        this.claim = buf.m_130259_();
        this.action = buf.m_130242_();
        // The read order and the 4096 length cap must match toBytes.
        this.arg = buf.m_130136_(4096);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(this.claim);
        buf.m_130130_(this.action);
        buf.m_130072_(this.arg, 4096);
    }
}
