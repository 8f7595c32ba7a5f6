package com.ixtavel.recruits.world;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Snapshot of a noble's village and the player's standing with it, with the quest offers
 * and the player's active quests - written to and read from a {@link FriendlyByteBuf}.
 */
public class NobleVillageInfo {

    public UUID nobleId;
    public boolean hasVillage;
    public int inhabitants;
    public int joblessVillagers;

    /** Whether reputation is active - otherwise the neutral tier and base prices apply. */
    public boolean reputationActive;
    /** Whether quests are active. */
    public boolean questsActive;
    public int playerReputation;
    public int factionReputation;
    public boolean hasFaction;
    public boolean isLeader;
    /** Effective reputation as computed by the server (see {@link NobleReputation#getEffective}). */
    public int effectiveReputation;

    public final List<NobleQuest> offers = new ArrayList<>();
    /** Parallel to offers - whether this player has taken the offer. */
    public final List<Boolean> offerTaken = new ArrayList<>();
    public final List<Active> active = new ArrayList<>();
    /** Total number of active quests, as sent. */
    public int activeTotal;

    public record Active(NobleQuest quest, int progress, boolean completed, boolean turnInHere, long ticksLeft) {}

    /**
     * Add offers through this method rather than to offers directly, so offerTaken stays
     * index-aligned with offers.
     */
    public void addOffer(NobleQuest quest, boolean taken) {
        offers.add(quest);
        offerTaken.add(taken);
    }

    public void addActive(NobleQuest quest, int progress, boolean completed, boolean turnInHere, long ticksLeft) {
        active.add(new Active(quest, progress, completed, turnInHere, ticksLeft));
    }

    @Nullable
    public Active getActive(UUID questId) {
        for (Active entry : active) {
            // This is a linear scan that returns the first quest with this id, or null when no
            // active quest has it.
            if (entry.quest().id.equals(questId)) return entry;
        }
        return null;
    }

    public NobleReputation.Tier getTier() {
        // With reputation off the tier is always neutral, whatever effectiveReputation holds.
        return reputationActive ? NobleReputation.getTier(effectiveReputation) : NobleReputation.Tier.NEUTRAL;
    }

    /** Whether reputation is active and the tier is hostile. */
    public boolean isHostile() {
        return reputationActive && getTier() == NobleReputation.Tier.HOSTILE;
    }

    /** The price this player sees with the noble - without reputation unchanged. */
    public int getPrice(int basePrice) {
        return reputationActive ? NobleReputation.getPrice(basePrice, effectiveReputation) : basePrice;
    }

    /** Whether this trade level is offered - always without reputation. */
    public boolean isTradeLevelUnlocked(int tradeLevel) {
        return !reputationActive || NobleReputation.isTradeLevelUnlocked(effectiveReputation, tradeLevel);
    }

    /** The minimum of jobless villagers in force for this noble. */
    public int getMinJobless() {
        // Both reputation and a village are required; otherwise the default minimum of 3 applies.
        return reputationActive && hasVillage ? NobleReputation.getMinJobless(effectiveReputation)
                : NobleReputation.DEFAULT_MIN_JOBLESS;
    }

    /**
     * The field order here must match fromBytes exactly, so any change has to be made on both
     * sides.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(nobleId);
        buf.writeBoolean(hasVillage);
        buf.m_130130_(inhabitants);
        buf.m_130130_(joblessVillagers);
        buf.writeBoolean(reputationActive);
        buf.writeInt(playerReputation);
        buf.writeInt(factionReputation);
        buf.writeBoolean(hasFaction);
        buf.writeBoolean(isLeader);
        buf.writeInt(effectiveReputation);
        buf.writeBoolean(questsActive);
        buf.m_130130_(offers.size());
        for (int i = 0; i < offers.size(); i++) {
            offers.get(i).toBytes(buf);
            // A missing taken flag is sent as false, so the reader always finds exactly one flag
            // after each offer.
            buf.writeBoolean(i < offerTaken.size() && offerTaken.get(i));
        }
        buf.m_130130_(active.size());
        for (Active entry : active) {
            entry.quest().toBytes(buf);
            buf.m_130130_(entry.progress());
            buf.writeBoolean(entry.completed());
            buf.writeBoolean(entry.turnInHere());
            buf.writeLong(entry.ticksLeft());
        }
        // This is written separately from active.size(), so the two values may differ.
        buf.m_130130_(activeTotal);
    }


    /**
     * Fields are read in the order toBytes writes them, and each list's count is read before its
     * entries to drive the loop.
     */
    public static NobleVillageInfo fromBytes(FriendlyByteBuf buf) {
        NobleVillageInfo info = new NobleVillageInfo();
        info.nobleId = buf.m_130259_();
        info.hasVillage = buf.readBoolean();
        info.inhabitants = buf.m_130242_();
        info.joblessVillagers = buf.m_130242_();
        info.reputationActive = buf.readBoolean();
        info.playerReputation = buf.readInt();
        info.factionReputation = buf.readInt();
        info.hasFaction = buf.readBoolean();
        info.isLeader = buf.readBoolean();
        info.effectiveReputation = buf.readInt();
        info.questsActive = buf.readBoolean();
        int offerCount = buf.m_130242_();
        for (int i = 0; i < offerCount; i++) {
            info.offers.add(NobleQuest.fromBytes(buf));
            info.offerTaken.add(buf.readBoolean());
        }
        int activeCount = buf.m_130242_();
        for (int i = 0; i < activeCount; i++) {
            NobleQuest quest = NobleQuest.fromBytes(buf);
            int progress = buf.m_130242_();
            boolean completed = buf.readBoolean();
            boolean turnInHere = buf.readBoolean();
            long ticksLeft = buf.readLong();
            info.addActive(quest, progress, completed, turnInHere, ticksLeft);
        }
        info.activeTotal = buf.m_130242_();
        return info;
    }
}
