/*
 * Sends a deposit order from a client to the server for the recruits around the sender. The order
 * names a group and a target, given as an entity id or as a block position. With neither set the
 * order is dropped, and a position more than 128 blocks from the player is refused. Each recruit
 * within 100 blocks of the player's bounding box is handed to CommandEvents.onDepositCommand
 * together with the player's id, the group and both targets.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.CommandEvents;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageDepositInventory implements Message<MessageDepositInventory> {

    /** Squared distance from the player within which a target position is accepted. */
    private static final double MAX_TARGET_DISTANCE_SQR = 128D * 128D;

    /**
     * Group id passed unchanged to every onDepositCommand call.
     */
    private UUID group;
    @Nullable
    private UUID entity;
    @Nullable
    private BlockPos pos;

    public MessageDepositInventory() {
    }

    public MessageDepositInventory(UUID group, @Nullable UUID entity, @Nullable BlockPos pos) {
        this.group = group;
        this.entity = entity;
        this.pos = pos;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context contex) {
        ServerPlayer player = Objects.requireNonNull(contex.getSender());
        if (entity == null && pos == null) {
            return;
        }
        // Compares squared distances, so the limit is 128 × 128 = 16384. A position 130 blocks
        // away gives 16900 and is refused. An entity target is not checked here.
        if (pos != null && Vec3.m_82512_(pos).m_82557_(player.m_20182_()) > MAX_TARGET_DISTANCE_SQR) {
            return;
        }
        // The 100-block search is separate from the 128-block target limit, and every recruit
        // found is passed on with no filtering in this method.
        List<AbstractRecruitEntity> recruits = player.m_20193_().m_45976_(AbstractRecruitEntity.class, player.m_20191_().m_82400_(100D));
        recruits.forEach(recruit -> CommandEvents.onDepositCommand(player.m_20148_(), recruit, group, entity, pos));
    }

    @Override
    public MessageDepositInventory fromBytes(FriendlyByteBuf buf) {
        this.group = buf.m_130259_();
        // Each optional field follows its own presence flag, matching the writes in toBytes.
        this.entity = buf.readBoolean() ? buf.m_130259_() : null;
        this.pos = buf.readBoolean() ? buf.m_130135_() : null;
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(group);
        buf.writeBoolean(entity != null);
        if (entity != null) {
            buf.m_130077_(entity);
        }
        buf.writeBoolean(pos != null);
        if (pos != null) {
            buf.m_130064_(pos);
        }
    }
}
