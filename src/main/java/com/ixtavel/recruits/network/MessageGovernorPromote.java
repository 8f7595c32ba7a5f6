/*
 * Turns one of the sender's recruits into a governor on the server. executeServerSide checks that
 * the target is a living AbstractRecruitEntity, is not already a GovernorEntity, and passes
 * GovernorOffice.canPromote for this player. It then creates a GovernorEntity in the player's
 * level, prepares it from the recruit and its owner, and hands both entities to
 * GovernorOffice.setupPromoted. Any failed check returns silently.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.governor.GovernorOffice;
import com.ixtavel.recruits.init.ModEntityTypes;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * C→S: promote one of your recruits to Governor; the governor takes its place.
 */
public class MessageGovernorPromote implements Message<MessageGovernorPromote> {

    private UUID recruit;

    public MessageGovernorPromote() {}

    public MessageGovernorPromote(UUID recruit) {
        this.recruit = recruit;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) return;
        // Refusing a GovernorEntity stops a governor from being promoted again; canPromote is
        // consulted last, only once the cheaper checks have passed.
        if (!(player.m_284548_().m_8791_(recruit) instanceof AbstractRecruitEntity entity) || !entity.m_6084_()
                || entity instanceof GovernorEntity || !GovernorOffice.canPromote(entity, player)) return;

        GovernorEntity governor = ModEntityTypes.GOVERNOR.get().m_20615_(player.m_284548_());
        // If the entity type yields no entity, nothing has been changed yet, so returning here
        // leaves the recruit as it was.
        if (governor == null) return;
        // The order is fixed: m_20359_ with the recruit, then the owner UUID, then initSpawn, then
        // setupPromoted. This method never removes the old recruit itself.
        governor.m_20359_(entity);
        governor.setOwnerUUID(entity.getOwnerUUID());
        governor.initSpawn();
        GovernorOffice.setupPromoted(governor, entity, player);
    }

    @Override
    public MessageGovernorPromote fromBytes(FriendlyByteBuf buf) {
        recruit = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(recruit);
    }
}
