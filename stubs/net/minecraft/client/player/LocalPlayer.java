// Stand-in for the host's net.minecraft.client.player.LocalPlayer: the player of this process's client; its
// messages show in the client's chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.simple.SimpleChannel;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** displayClientMessage(text, actionBar) */
    public void m_5661_(Component text, boolean actionBar) {
        Minecraft.m_91087_().chat.add(text);
    }

    /** closeContainer: the server player closes its menu, and the open screen closes */
    @Override
    public void m_6915_() {
        if (SimpleChannel.localPlayer != null) SimpleChannel.localPlayer.m_6915_();
        f_36096_ = null;
        Minecraft.m_91087_().m_91152_(null);
    }
}
