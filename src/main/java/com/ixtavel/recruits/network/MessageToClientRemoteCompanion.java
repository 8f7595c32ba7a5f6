/*
 * Replies to MessageOpenRemoteCompanion with what a CompanionListScreen needs to open orders for a
 * distant companion. It carries the companion UUID, a ResourceLocation for the companion's type,
 * synced bytes taken either from the loaded entity or from its record, and an optional governor
 * snapshot. The client acts only if a CompanionListScreen is open, passing all four values to
 * openOrders.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.client.gui.CompanionListScreen;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** S→C: what an open {@link CompanionListScreen} needs to open a companion's orders screen. */
public class MessageToClientRemoteCompanion implements Message<MessageToClientRemoteCompanion> {

    private UUID companion;
    private ResourceLocation type;
    /**
     * Produced by CompanionOrders.packSynced when the companion was loaded on the server,
     * otherwise taken from CompanionRecord.synced.
     */
    private byte[] synced;
    @Nullable
    private CompoundTag governor;

    public MessageToClientRemoteCompanion() {
    }

    public MessageToClientRemoteCompanion(UUID companion, ResourceLocation type, byte[] synced, @Nullable CompoundTag governor) {
        this.companion = companion;
        this.type = type;
        this.synced = synced;
        this.governor = governor;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // If a different screen is open when the reply arrives, the reply is ignored.
        if (Minecraft.m_91087_().f_91080_ instanceof CompanionListScreen screen) screen.openOrders(companion, type, synced, governor);
    }

    @Override
    public MessageToClientRemoteCompanion fromBytes(FriendlyByteBuf buf) {
        companion = buf.m_130259_();
        type = buf.m_130281_();
        synced = buf.m_130052_();
        // Fields are read in the order they are written: UUID, type, byte array, then governor
        // tag.
        governor = buf.m_130260_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(companion);
        buf.m_130085_(type);
        buf.m_130087_(synced);
        buf.m_130079_(governor);
    }
}
