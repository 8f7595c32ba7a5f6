/*
 * Carries a captain's sea mission order from client to server, where executeServerSide passes the
 * sender and this message to CompanionOrders.handle. The CompanionOrder methods supply what that
 * handler works with: the captain's UUID, the CaptainEntity class, a flag saying a world is
 * needed, and applyTo, which does the work on the captain. applyTo always sets risk and hand-over
 * first, then either stops the mission or starts one of the CaptainMission.Type values against a
 * claim looked up through ClaimEvents. fromBytes reads the fields in exactly the order toBytes
 * writes them, with a presence flag written before the optional claim.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.entities.CaptainEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.controller.ship.CaptainMission;
import com.ixtavel.recruits.world.RecruitsClaim;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/**
 * Points a captain at a claim mission by sea: its risk, whether soldiers may be handed over, and
 * defending or besieging a claim (type {@link CaptainMission.Type} ordinal; NONE ends the mission).
 */
public class MessageCaptainSetMission implements Message<MessageCaptainSetMission>, CompanionOrder<CaptainEntity> {

    private UUID captain;
    /**
     * Byte ordinal of CaptainMission.Type; applyTo treats zero, negatives and values past the last
     * constant as a stop order.
     */
    private byte type;
    @Nullable
    private UUID claim;
    private int risk;
    private boolean handOver;

    public MessageCaptainSetMission() {
    }

    public MessageCaptainSetMission(UUID captain, byte type, @Nullable UUID claim, int risk, boolean handOver) {
        this.captain = captain;
        this.type = type;
        this.claim = claim;
        this.risk = risk;
        this.handOver = handOver;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        CompanionOrders.handle(context.getSender(), this);
    }

    @Override
    public UUID getCompanion() {
        return captain;
    }

    @Override
    public Class<CaptainEntity> getCompanionType() {
        return CaptainEntity.class;
    }

    @Override
    public boolean needsWorld() {
        return true;
    }

    @Override
    public void applyTo(CaptainEntity captain, @Nullable ServerPlayer sender) {
        // Risk and hand-over are set before the type check, so a stop order still updates them.
        captain.mission.setRisk(CommanderRisk.fromIndex(risk));
        captain.mission.setHandOver(handOver);
        // Worked example: if Type had three constants, type 1 or 2 would start a mission, while 0,
        // 3 or a negative byte would call stop() and return.
        if (type <= 0 || type >= CaptainMission.Type.values().length) {
            captain.mission.stop();
            return;
        }
        // A null claim UUID, a null claim manager or an unknown claim all leave recruitsClaim
        // null.
        RecruitsClaim recruitsClaim = claim != null && ClaimEvents.recruitsClaimManager != null
                ? ClaimEvents.recruitsClaimManager.getClaim(claim) : null;
        // With no claim found, nothing starts, and the captain's current mission is not stopped
        // either.
        if (recruitsClaim != null) captain.mission.start(CaptainMission.Type.values()[type], recruitsClaim, sender);
    }

    @Override
    public MessageCaptainSetMission fromBytes(FriendlyByteBuf buf) {
        this.captain = buf.m_130259_();
        this.type = buf.readByte();
        // The boolean written by toBytes says whether a claim UUID follows, so a null claim takes
        // up only that one flag.
        this.claim = buf.readBoolean() ? buf.m_130259_() : null;
        this.risk = buf.m_130242_();
        this.handOver = buf.readBoolean();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(captain);
        buf.writeByte(type);
        buf.writeBoolean(claim != null);
        if (claim != null) buf.m_130077_(claim);
        buf.m_130130_(risk);
        buf.writeBoolean(handOver);
    }
}
