/*
 * Starts remote order planning for a companion that is not nearby. The sender must own a living
 * messenger with the given UUID and must be the owner in the companion's CompanionRecord. The
 * server then begins a session through CompanionOrders.begin and builds a governor snapshot if
 * begin returned a draft. It replies with the companion's type, its synced bytes and that
 * snapshot. MessageSendRemoteOrders later ends the session that begins here.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.governor.GovernorRemoteOrders;
import com.ixtavel.recruits.world.CompanionRecord;
import com.ixtavel.recruits.world.RecruitsCompanionManager;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * C→S: the player plans orders for a distant companion through the messenger. A planning session
 * begins, and the companion's type, synced data and (for a governor) the draft snapshot go back in
 * {@link MessageToClientRemoteCompanion}.
 */
public class MessageOpenRemoteCompanion implements Message<MessageOpenRemoteCompanion> {

    private UUID messenger;
    private UUID companion;

    public MessageOpenRemoteCompanion() {
    }

    public MessageOpenRemoteCompanion(UUID messenger, UUID companion) {
        this.messenger = messenger;
        this.companion = companion;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        RecruitsCompanionManager companions = RecruitEvents.recruitsCompanionManager;
        // MessageRequestCompanionList.messenger performs the messenger ownership and liveness
        // check shared by the messenger messages.
        if (player == null || companions == null || MessageRequestCompanionList.messenger(player, messenger) == null) return;
        CompanionRecord record = companions.get(companion);
        // A companion with no record is refused, as is one whose recorded owner is someone else.
        if (record == null || !player.m_20148_().equals(record.owner)) return;
        // The session begins before the reply is built; when begin returns null, the governor tag
        // in the reply is null.
        GovernorRemoteOrders.Draft draft = CompanionOrders.begin(player, companion);
        CompoundTag governor = draft == null ? null : GovernorRemoteOrders.snapshot(player, draft);
        // A loaded companion is described as it is now, otherwise as last recorded.
        byte[] synced = player.m_284548_().m_8791_(companion) instanceof AbstractRecruitEntity live
                ? CompanionOrders.packSynced(live) : record.synced;
        // The reply goes only to the sender, and the client acts on it only if a
        // CompanionListScreen is open.
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientRemoteCompanion(companion, record.type, synced, governor));
    }

    @Override
    public MessageOpenRemoteCompanion fromBytes(FriendlyByteBuf buf) {
        messenger = buf.m_130259_();
        companion = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(messenger);
        buf.m_130077_(companion);
    }
}
