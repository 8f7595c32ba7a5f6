/*
 * Lets the messenger's companion list fetch the player's companions. The server requires a living
 * messenger with the given UUID that the sender owns, plus a loaded RecruitsCompanionManager. It
 * then sends back every record that getCompanions returns for the player's UUID. The static
 * messenger helper is the same check that MessageOpenRemoteCompanion and MessageSendRemoteOrders
 * use.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.entities.MessengerEntity;
import com.ixtavel.recruits.world.RecruitsCompanionManager;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** C→S: the messenger's companion list asks for the player's companions; answered with {@link MessageToClientCompanionList}. */
public class MessageRequestCompanionList implements Message<MessageRequestCompanionList> {

    private UUID messenger;

    public MessageRequestCompanionList() {
    }

    public MessageRequestCompanionList(UUID messenger) {
        this.messenger = messenger;
    }

    /** The player's own living messenger with this UUID in the player's level, or null. */
    @Nullable
    static MessengerEntity messenger(ServerPlayer player, UUID id) {
        // All three conditions must hold: the entity is a MessengerEntity, it is alive, and its
        // owner UUID equals the player's. If any one fails, the result is null.
        return player.m_284548_().m_8791_(id) instanceof MessengerEntity messenger && messenger.m_6084_()
                && player.m_20148_().equals(messenger.getOwnerUUID()) ? messenger : null;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        RecruitsCompanionManager companions = RecruitEvents.recruitsCompanionManager;
        // The request fails silently if the sender is missing, there is no manager, or the
        // messenger check fails.
        if (player == null || companions == null || messenger(player, messenger) == null) return;
        // The list is built from the sender's own UUID, so a request can only ever return the
        // sender's companions.
        Main.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientCompanionList(companions.getCompanions(player.m_20148_())));
    }

    @Override
    public MessageRequestCompanionList fromBytes(FriendlyByteBuf buf) {
        messenger = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(messenger);
    }
}
