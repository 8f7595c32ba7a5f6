/*
 * Returns the sender's companion records to the client in reply to MessageRequestCompanionList. An
 * open CompanionListScreen receives them through setCompanions.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.gui.CompanionListScreen;
import com.ixtavel.recruits.world.CompanionRecord;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** S→C: the player's companions, shown by an open {@link CompanionListScreen}. */
public class MessageToClientCompanionList implements Message<MessageToClientCompanionList> {

    private List<CompanionRecord> companions;

    public MessageToClientCompanionList() {
    }

    public MessageToClientCompanionList(List<CompanionRecord> companions) {
        this.companions = companions;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // Nothing is stored when a different screen is open; the list only reaches the screen that
        // asked for it.
        if (Minecraft.m_91087_().f_91080_ instanceof CompanionListScreen screen) screen.setCompanions(companions);
    }

    @Override
    public MessageToClientCompanionList fromBytes(FriendlyByteBuf buf) {
        // Reads the list with CompanionRecord.fromBytes for each element, mirroring the per-record
        // toBytes that toBytes uses.
        companions = buf.m_236845_(CompanionRecord::fromBytes);
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_236828_(companions, (b, record) -> record.toBytes(b));
    }
}
