/*
 * Opens a RecruitDebugScreen on the client showing a list of strings sent by the server. Unlike
 * the other client messages here, it replaces whatever screen is currently open instead of first
 * checking for a matching one.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.gui.RecruitDebugScreen;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** S→C: opens a recruit's debug screen with its debug lines. */
public class MessageToClientDebugScreen implements Message<MessageToClientDebugScreen> {

    private List<String> lines;

    public MessageToClientDebugScreen() {
    }

    public MessageToClientDebugScreen(List<String> lines) {
        this.lines = lines;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // m_91152_ is called unconditionally, so this message always opens the debug screen.
        Minecraft.m_91087_().m_91152_(new RecruitDebugScreen(lines));
    }

    @Override
    public MessageToClientDebugScreen fromBytes(FriendlyByteBuf buf) {
        // The list is read with m_130277_ for each element, matching the m_130070_ writer used in
        // toBytes.
        lines = buf.m_236845_(FriendlyByteBuf::m_130277_);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_236828_(lines, FriendlyByteBuf::m_130070_);
    }
}
