/*
 * Carries a commander order from a client to the server, where CompanionOrders.handle is given
 * this object as the CompanionOrder and applyTo later receives the commander and the sender. Once
 * the commander has a brain, applyTo sets the risk first. For other types it looks the claim up in
 * ClaimEvents.recruitsClaimManager and then either starts a defence or siege on the CommanderBrain
 * or reports the refusal through tell. toBytes and fromBytes carry the commander, the type, an
 * optional claim behind a presence flag, and the risk, in that order.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.ClaimEvents;
import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.CommanderBrain;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.commander.claim.ClaimScout;
import com.ixtavel.recruits.entities.ai.commander.claim.SiegeMission;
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
 * Points a commander at a mission: sets its risk, and optionally defends or
 * besieges a claim. Refusals are reported to the sending player.
 */
public class MessageCommanderSetMission implements Message<MessageCommanderSetMission>, CompanionOrder<CommanderEntity> {

    /** Only sets the risk. */
    public static final byte RISK = 0;
    /** Defend {@link #claim}. */
    public static final byte DEFEND = 1;
    /** Besiege {@link #claim}. */
    public static final byte SIEGE = 2;

    /**
     * Id returned by getCompanion, which identifies the commander this order is applied to.
     */
    private UUID commander;
    private byte type;
    @Nullable
    private UUID claim;
    /**
     * Index handed to CommanderRisk.fromIndex on every applied order, even a DEFEND or SIEGE
     * order.
     */
    private int risk;

    /**
     * Leaves every field unset until fromBytes fills them from the buffer.
     */
    public MessageCommanderSetMission() {
    }

    public MessageCommanderSetMission(UUID commander, byte type, @Nullable UUID claim, int risk) {
        this.commander = commander;
        this.type = type;
        this.claim = claim;
        this.risk = risk;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        // Passes the sender and this order on; getCompanion, getCompanionType and needsWorld
        // describe the target that applyTo then receives.
        CompanionOrders.handle(context.getSender(), this);
    }

    @Override
    public UUID getCompanion() {
        return commander;
    }

    @Override
    public Class<CommanderEntity> getCompanionType() {
        return CommanderEntity.class;
    }

    @Override
    public boolean needsWorld() {
        return true;
    }

    @Override
    public void applyTo(CommanderEntity commander, @Nullable ServerPlayer sender) {
        // A commander without a brain ignores the whole order, risk included, and the sender gets
        // no message.
        CommanderBrain brain = commander.getCommanderBrain();
        if (brain == null) return;
        // The risk always moves with the order.
        brain.setRisk(CommanderRisk.fromIndex(risk));

        if (type == RISK) return; // the risk is all this order was about

        // The claim is null when no claim id was sent or when the manager is not set, and both
        // cases end in the refusal below.
        RecruitsClaim recruitsClaim = claim != null && ClaimEvents.recruitsClaimManager != null
                ? ClaimEvents.recruitsClaimManager.getClaim(claim) : null;
        // DEFEND, SIEGE and any unknown type byte all reach this check; a defence is refused in its
        // own words, anything else in the siege's.
        if (recruitsClaim == null || recruitsClaim.isRemoved) {
            tell(sender, commander, type == DEFEND
                    ? Component.m_264568_("chat.recruits.text.commander_defend_rule", "it is not a claim of my faction or of an ally")
                    : Component.m_264568_("chat.recruits.text.commander_siege_rule_claim", "this claim cannot be besieged"));
            return;
        }
        if (type == DEFEND) {
            // Admin claims are refused even when ClaimScout.mayDefend would accept the claim for
            // this commander.
            if (!recruitsClaim.isAdmin && ClaimScout.mayDefend(commander.m_5647_(), recruitsClaim)) {
                brain.startDefend(recruitsClaim);
            } else {
                tell(sender, commander, Component.m_264568_("chat.recruits.text.commander_defend_rule", "it is not a claim of my faction or of an ally"));
            }
        } else if (type == SIEGE) {
            // checkRules returns the refusal text, or null when the siege may start.
            Component reason = SiegeMission.checkRules(commander, recruitsClaim);
            if (reason != null) {
                tell(sender, commander, reason);
            } else {
                brain.startSiege(recruitsClaim);
            }
        }
    }

    /**
     * Wraps the reason in the order_refused message, with the commander.m_7755_() text as its
     * first argument. With a null sender, nothing is sent.
     */
    private void tell(@Nullable ServerPlayer sender, CommanderEntity commander, Component reason) {
        if (sender == null) return;
        sender.m_213846_(Component.m_264642_("chat.recruits.text.commander_order_refused",
                "%s: I cannot do that: %s.", commander.m_7755_().getString(), reason));
    }

    @Override
    public MessageCommanderSetMission fromBytes(FriendlyByteBuf buf) {
        // The read order must match toBytes exactly: commander, type, claim flag with an optional
        // claim, then risk.
        this.commander = buf.m_130259_();
        this.type = buf.readByte();
        this.claim = buf.readBoolean() ? buf.m_130259_() : null;
        this.risk = buf.m_130242_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(commander);
        buf.writeByte(type);
        buf.writeBoolean(claim != null);
        // The claim id follows only a true flag, which is the only case in which fromBytes reads
        // it.
        if (claim != null) buf.m_130077_(claim);
        buf.m_130130_(risk);
    }
}
