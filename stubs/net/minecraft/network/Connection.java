// Stand-in for the host's net.minecraft.network.Connection: the link to one player's client, here only
// naming whose it is.
package net.minecraft.network;

import net.minecraft.server.level.ServerPlayer;

public class Connection {
    /** The host's side: the player this connection serves. */
    public final ServerPlayer player;

    public Connection(ServerPlayer player) {
        this.player = player;
    }
}
