/*
 * Sends a noble's village info to the client and can open the noble screen. On arrival the info is
 * stored in ClientManager.nobleInfo, and a NobleScreen, whose constructor takes no arguments, is
 * opened only when openScreen is set. RecruitsVillageManager.sendInfo sends this message, and
 * MessageNobleQuestAction passes it false.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.ClientManager;
import com.ixtavel.recruits.client.gui.NobleScreen;
import com.ixtavel.recruits.world.NobleVillageInfo;

import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** S→C: what a noble's village shows the player, optionally opening the noble screen. */
public class MessageToClientNobleInfo implements Message<MessageToClientNobleInfo> {

    private NobleVillageInfo info;
    private boolean openScreen;

    public MessageToClientNobleInfo() {}

    public MessageToClientNobleInfo(NobleVillageInfo info, boolean openScreen) {
        this.info = info;
        this.openScreen = openScreen;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // Stored in every case before any screen is created, so a refresh with openScreen false
        // still replaces the client's copy.
        ClientManager.nobleInfo = info;
        if (openScreen) Minecraft.m_91087_().m_91152_(new NobleScreen());
    }

    @Override
    public MessageToClientNobleInfo fromBytes(FriendlyByteBuf buf) {
        info = NobleVillageInfo.fromBytes(buf);
        openScreen = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        // NobleVillageInfo writes itself; fromBytes reads it back with NobleVillageInfo.fromBytes
        // before reading the flag.
        info.toBytes(buf);
        buf.writeBoolean(openScreen);
    }
}
