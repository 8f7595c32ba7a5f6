/*
 * Applies a player's choice on a noble's quest on the server, then refreshes the noble's info for
 * that player. The noble is looked up by UUID within RANGE of the player. Abandoning needs no
 * noble, while accepting or turning in requires a noble close enough to the player. When a noble
 * is found, RecruitsVillageManager.sendInfo sends the player updated data whatever the action was.
 */
package com.ixtavel.recruits.network;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.entities.VillagerNobleEntity;
import com.ixtavel.recruits.world.RecruitsVillageManager;

import de.maxhenkel.recruits.corelib.net.Message;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

/** C→S: the player accepts, turns in or abandons a noble's quest; the noble's info is sent back. */
public class MessageNobleQuestAction implements Message<MessageNobleQuestAction> {

    /**
     * Codes sent as a plain int. executeServerSide checks only for ABANDON and ACCEPT, so any
     * other value, including numbers outside 0 to 2, reaches turnInQuest.
     */
    private static final int ACCEPT = 0, TURN_IN = 1, ABANDON = 2;
    /** How far the noble may stand from the player. */
    private static final double RANGE = 16.0;

    private int action;
    private UUID noble;
    private UUID quest;

    public MessageNobleQuestAction() {}

    /**
     * Private, so a message can only be built through accept, turnIn or abandon, each of which
     * sets a valid code.
     */
    private MessageNobleQuestAction(int action, UUID noble, UUID quest) {
        this.action = action;
        this.noble = noble;
        this.quest = quest;
    }

    public static MessageNobleQuestAction accept(UUID noble, UUID quest) {
        return new MessageNobleQuestAction(ACCEPT, noble, quest);
    }

    public static MessageNobleQuestAction turnIn(UUID noble, UUID quest) {
        return new MessageNobleQuestAction(TURN_IN, noble, quest);
    }

    public static MessageNobleQuestAction abandon(UUID noble, UUID quest) {
        return new MessageNobleQuestAction(ABANDON, noble, quest);
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        RecruitsVillageManager manager = VillageEvents.villageManager;
        if (player == null || manager == null) return;
        // The lookup runs before branching, so every action, abandon included, can use its result
        // for the refresh at the end.
        VillagerNobleEntity found = RecruitsVillageManager.findNoble(player, noble, RANGE);
        // Worked example: abandon with the noble 20 blocks away still abandons the quest, but
        // found is null, so no info is sent; accept at the same distance returns without doing
        // anything.
        if (action == ABANDON) manager.abandonQuest(player, quest);
        else if (found == null) return;
        else if (action == ACCEPT) manager.acceptQuest(player, found, quest);
        else manager.turnInQuest(player, found, quest);
        // sendInfo is called with false, so a refresh never opens a new noble screen.
        if (found != null) manager.sendInfo(player, found, false);
    }

    @Override
    public MessageNobleQuestAction fromBytes(FriendlyByteBuf buf) {
        action = buf.readInt();
        noble = buf.m_130259_();
        quest = buf.m_130259_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(action);
        buf.m_130077_(noble);
        buf.m_130077_(quest);
    }
}
