// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play
// connection on the server.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** connection */
    public final Connection f_9742_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9742_ = new Connection(player);
    }
}
