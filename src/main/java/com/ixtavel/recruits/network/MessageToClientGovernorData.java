/*
 * Carries a governor snapshot tag to the client, together with a flag saying whether to open the
 * governor screen. All handling happens in GovernorClientHandler.onData, which receives both
 * values as they arrived.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.governor.GovernorClientHandler;

import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** S→C: a governor snapshot for the GUI, optionally opening the governor screen. */
public class MessageToClientGovernorData implements Message<MessageToClientGovernorData> {

    private CompoundTag snapshot;
    /**
     * Passed through to onData without any change; this message never opens a screen itself.
     */
    private boolean openScreen;

    public MessageToClientGovernorData() {}

    public MessageToClientGovernorData(CompoundTag snapshot, boolean openScreen) {
        this.snapshot = snapshot;
        this.openScreen = openScreen;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        GovernorClientHandler.onData(snapshot, openScreen);
    }

    @Override
    public MessageToClientGovernorData fromBytes(FriendlyByteBuf buf) {
        // Read in the same order toBytes writes: snapshot tag first, then the flag.
        snapshot = buf.m_130260_();
        openScreen = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130079_(snapshot);
        buf.writeBoolean(openScreen);
    }
}
