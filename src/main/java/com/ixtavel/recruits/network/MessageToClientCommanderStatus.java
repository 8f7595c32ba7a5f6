/*
 * Delivers a commander's status to the client in reply to MessageCommanderRequestStatus. The tag
 * is shown only if a CommanderStatusScreen is open when the message arrives.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.gui.commander.CommanderStatusScreen;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: the commander's status, shown by an open {@link CommanderStatusScreen}.
 */
public class MessageToClientCommanderStatus implements Message<MessageToClientCommanderStatus> {

    private UUID commander;
    /**
     * CompoundTag built by the commander brain's status() on the server.
     */
    private CompoundTag status;

    public MessageToClientCommanderStatus() {
    }

    public MessageToClientCommanderStatus(UUID commander, CompoundTag status) {
        this.commander = commander;
        this.status = status;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // If the player has closed the screen or switched to another, the status is dropped;
        // update gets the commander UUID so it can match the status to a commander.
        if (Minecraft.m_91087_().f_91080_ instanceof CommanderStatusScreen screen) screen.update(commander, status);
    }

    @Override
    public MessageToClientCommanderStatus fromBytes(FriendlyByteBuf buf) {
        this.commander = buf.m_130259_();
        this.status = buf.m_130260_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(commander);
        buf.m_130079_(status);
    }
}
