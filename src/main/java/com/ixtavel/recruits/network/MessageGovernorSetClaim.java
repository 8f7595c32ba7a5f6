/*
 * Handles a client request to appoint one of the sender's governors to a claim, or to remove it
 * from office when no claim is given, on the server side. It finds the governor by UUID among the
 * GovernorEntity instances near the sender and checks ownership. It then calls
 * GovernorOffice.removeFromOffice or GovernorOffice.appoint, and finally sends a governor snapshot
 * back.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorOffice;
import com.ixtavel.recruits.world.RecruitsClaim;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: appoint the governor to a claim, or remove it from office.
 */
public class MessageGovernorSetClaim implements Message<MessageGovernorSetClaim> {

    private UUID governor;
    /**
     * A null claim means removal from office. A non-null claim means an appointment.
     */
    @Nullable
    private UUID claim;

    public MessageGovernorSetClaim() {}

    public MessageGovernorSetClaim(UUID governor, @Nullable UUID claim) {
        this.governor = governor;
        this.claim = claim;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;

        // Find the governor by UUID in the area around the player.
        GovernorEntity entity = null;
        // The search covers only a box built from the sender's bounding box with 32, so a governor
        // outside it is not found and the message does nothing. If several entities match, the
        // last one is kept.
        for (GovernorEntity candidate : player.m_284548_().m_6443_(GovernorEntity.class,
                player.m_20191_().m_82400_(32), g -> g.m_20148_().equals(governor) && g.m_6084_()))
            entity = candidate;
        if (entity == null || !player.m_20148_().equals(entity.getOwnerUUID())) return; // not your governor

        if (claim == null) {
            GovernorOffice.removeFromOffice(entity, player);
        } else {
            RecruitsClaim recruitsClaim = GovernorManager.getClaim(claim);
            if (recruitsClaim == null) {
                // A claim id that cannot be resolved only produces a chat message, and the
                // governor is left unchanged.
                player.m_213846_(Component.m_237115_("chat.recruits.governor.promote_no_claim"));
            } else {
                GovernorOffice.appoint(entity, recruitsClaim, player);
            }
        }
        // Runs in every branch after the ownership check, including the unresolved-claim case, so
        // the client view is refreshed either way.
        GovernorManager.sendGovernorSnapshot(player, entity, false);
    }

    @Override
    public MessageGovernorSetClaim fromBytes(FriendlyByteBuf buf) {
        governor = buf.m_130259_();
        // A leading boolean flags whether a claim UUID follows, mirroring toBytes.
        claim = buf.readBoolean() ? buf.m_130259_() : null;
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(governor);
        // Writes false and no UUID for a removal, which keeps the nullable claim in step with
        // fromBytes.
        buf.writeBoolean(claim != null);
        if (claim != null) buf.m_130077_(claim);
    }
}
