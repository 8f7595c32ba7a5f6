/*
 * Sends one of four siege actions for a commander from the client to the server, where
 * CompanionOrders.handle hands the commander to applyTo. START asks SiegeMission.findTarget for a
 * claim and starts a siege on the CommanderBrain, telling the sender when no claim is found.
 * ATTACK, REEVALUATE and CANCEL each become a SiegeMission.Order passed to brain.siege.decide. The
 * wire form is the commander id followed by one action byte.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.CommanderEntity;
import com.ixtavel.recruits.entities.ai.commander.CommanderBrain;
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
 * Commander-side siege orders: start a siege against a claim of a faction at
 * war, or attack, reevaluate or cancel the current one.
 */
public class MessageCommanderSiege implements Message<MessageCommanderSiege>, CompanionOrder<CommanderEntity> {

    /**
     * Action codes are sent as a single byte; any other value is read without error and falls into
     * the empty default branch.
     */
    public static final byte START = 0;
    public static final byte ATTACK = 1;
    public static final byte REEVALUATE = 2;
    public static final byte CANCEL = 3;

    private UUID commander;
    private byte action;

    public MessageCommanderSiege() {
    }

    public MessageCommanderSiege(UUID commander, byte action) {
        this.commander = commander;
        this.action = action;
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
        CommanderBrain brain = commander.getCommanderBrain();
        // Without a brain the order is dropped, and the sender is not told.
        if (brain == null) return;
        switch (action) {
            case START -> {
                // The target is chosen from the commander alone, because START carries no claim
                // id.
                RecruitsClaim target = SiegeMission.findTarget(commander);
                if (target == null) {
                    // A null sender only suppresses the chat line; with no target, nothing else
                    // happens either way.
                    if (sender != null) {
                        sender.m_213846_(Component.m_264642_("chat.recruits.text.commander_siege_no_target", "%s: There is no claim of a faction at war with us.", commander.m_7755_().getString()));
                    }
                } else {
                    brain.startSiege(target);
                }
            }
            // These three go straight to brain.siege.decide, with no check here on whether a siege
            // was started.
            case ATTACK -> brain.siege.decide(SiegeMission.Order.ATTACK);
            case REEVALUATE -> brain.siege.decide(SiegeMission.Order.REEVALUATE);
            case CANCEL -> brain.siege.decide(SiegeMission.Order.CANCEL);
            default -> {
            }
        }
    }

    @Override
    public MessageCommanderSiege fromBytes(FriendlyByteBuf buf) {
        // Reads the id and then the action byte, the order in which toBytes writes them.
        this.commander = buf.m_130259_();
        this.action = buf.readByte();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(commander);
        buf.writeByte(action);
    }
}
