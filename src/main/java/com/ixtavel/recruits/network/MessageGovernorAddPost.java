/*
 * Adds a governor post to a claim on request from a client. The handler runs a fixed chain of
 * checks, each returning early: the draft guard, GovernorPackets.access, the claim lookup, and an
 * optional entity that only an UPKEEP post may name and whose position replaces pos. A HARBOUR
 * post is then moved onto surface water, followed by the claim-bounds test, the container-block
 * test, the post limit and the duplicate scan. Only after every check passes does it add the post,
 * tell the player and send GovernorPackets.sendUpdate.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.governor.ClaimGovernorData;
import com.ixtavel.recruits.governor.ClaimHarbour;
import com.ixtavel.recruits.governor.GovernorGarrison;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.governor.GovernorPackets;
import com.ixtavel.recruits.governor.GovernorPost;
import com.ixtavel.recruits.world.RecruitsClaim;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * Adds a governor post to a claim. An upkeep post may target a container
 * entity, and a harbour is moved onto the water surface. The same spot never
 * gets two posts of the same type.
 */
public class MessageGovernorAddPost implements Message<MessageGovernorAddPost> {

    /**
     * Cap on posts per claim; at 256 existing posts, every further add is refused.
     */
    private static final int MAX_POSTS = 256;

    private UUID claim;
    /**
     * Holds the GovernorPost.Type index so it can travel as an int; executeServerSide turns it
     * back with fromIndex.
     */
    private int type;
    /**
     * Overwritten during executeServerSide by the entity position or the water surface, so later
     * checks use the adjusted spot.
     */
    private BlockPos pos;
    @Nullable
    private UUID entity;

    public MessageGovernorAddPost() {
    }

    public MessageGovernorAddPost(UUID claim, GovernorPost.Type type, BlockPos pos) {
        this(claim, type, pos, null);
    }

    public MessageGovernorAddPost(UUID claim, GovernorPost.Type type, BlockPos pos, @Nullable UUID entity) {
        this.claim = claim;
        this.type = type.getIndex();
        this.pos = pos;
        this.entity = entity;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null || GovernorPackets.refuseInDraft(player, claim)) {
            return;
        }
        // The true argument is passed to access; a null result ends the request without any
        // message.
        ClaimGovernorData data = GovernorPackets.access(player, claim, true);
        if (data == null) {
            return;
        }
        RecruitsClaim recruitsClaim = GovernorManager.getClaim(claim);
        if (recruitsClaim == null) {
            return;
        }
        GovernorPost.Type postType = GovernorPost.Type.fromIndex(type);
        UUID upkeepEntity = null;
        // A named entity is accepted only for UPKEEP and only when it is a Container that passes
        // m_6084_. Every other case, including an entity that is not found, gets the no-container
        // message.
        if (entity != null) {
            Entity target = player.m_284548_().m_8791_(entity);
            if (postType != GovernorPost.Type.UPKEEP || !(target instanceof Container) || !target.m_6084_()) {
                player.m_213846_(Component.m_237115_("chat.recruits.governor.post_no_container"));
                return;
            }
            upkeepEntity = entity;
            // The post takes the entity's current block, so the bounds test below checks where the
            // entity stands.
            pos = target.m_20183_();
        }
        if (postType == GovernorPost.Type.HARBOUR) {
            // Move the post onto the water surface.
            BlockPos water = ClaimHarbour.surfaceWater(player.m_284548_(), pos.m_123341_(), pos.m_123343_());
            if (water == null) {
                player.m_213846_(Component.m_264568_("chat.recruits.governor.post_no_water", "A harbour must lie on water that is at least 2 blocks deep."));
                return;
            }
            pos = water;
        }
        // Runs after both position rewrites, so entity and harbour posts are also refused when
        // they end up outside the claim.
        if (!GovernorManager.isInClaim(recruitsClaim, pos)) {
            player.m_213846_(Component.m_237115_("chat.recruits.governor.post_outside"));
            return;
        }
        // An entity-backed upkeep post skips the block test, because its container is the entity.
        if (postType.isContainer() && upkeepEntity == null && !GovernorGarrison.isContainer(player.m_284548_(), pos)) {
            player.m_213846_(Component.m_237115_("chat.recruits.governor.post_no_container"));
            return;
        }
        // The limit is checked before the duplicate scan, so a duplicate sent at 256 posts gets
        // the limit message rather than silence.
        if (data.getPosts().size() >= MAX_POSTS) {
            player.m_213846_(Component.m_237110_("chat.recruits.governor.post_limit", MAX_POSTS));
            return;
        }
        // Duplicates are matched per type. An entity post matches another post with the same
        // entity id, and a block post matches one with no entity at the same position. A match
        // returns with no message and no update.
        for (GovernorPost existing : data.getPosts()) {
            if (existing.getType() == postType) {
                boolean sameSpot = upkeepEntity != null
                        ? upkeepEntity.equals(existing.getEntity())
                        : existing.getEntity() == null && existing.getPos().equals(pos);
                if (sameSpot) {
                    return;
                }
            }
        }

        GovernorPost post = data.addPost(postType, pos, upkeepEntity);
        player.m_213846_(Component.m_237110_("chat.recruits.governor.post_added", post.getLabel(), post.getCoordinateString()));
        // The harbour is kept even with no dockyard nearby; the player only gets a warning, with
        // dockyardRange cast to int.
        if (postType == GovernorPost.Type.HARBOUR && ClaimHarbour.dockyardNear(player.m_284548_(), pos) == null) {
            player.m_213846_(Component.m_264642_("chat.recruits.governor.post_harbour_no_dockyard",
                    "No dockyard within %s blocks of this harbour: a hull can only be mended by hand here.", (int) ClaimHarbour.dockyardRange()));
        }
        // Sent only after a post was added, so refused or duplicate requests send no update.
        GovernorPackets.sendUpdate(player, claim);
    }

    @Override
    public MessageGovernorAddPost fromBytes(FriendlyByteBuf buf) {
        this.claim = buf.m_130259_();
        // Reads claim, type, pos and the optional entity in the order toBytes writes them.
        this.type = buf.readInt();
        this.pos = buf.m_130135_();
        this.entity = buf.readBoolean() ? buf.m_130259_() : null;
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(claim);
        buf.writeInt(type);
        buf.m_130064_(pos);
        buf.writeBoolean(entity != null);
        if (entity != null) {
            buf.m_130077_(entity);
        }
    }
}
