// Stand-in for the host's net.minecraft.server.level.ServerPlayer: a player on the server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    /** connection */
    public final net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_ = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** The system messages sent to this player, oldest first (the client's chat). */
    public final java.util.List<net.minecraft.network.chat.Component> chat = new java.util.ArrayList<>();

    /** sendSystemMessage(message) */
    @Override
    public void m_213846_(net.minecraft.network.chat.Component message) {
        chat.add(message);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }
}
