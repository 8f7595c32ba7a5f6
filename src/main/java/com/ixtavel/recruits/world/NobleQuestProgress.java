package com.ixtavel.recruits.world;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * A quest a player has taken from a noble: the {@link NobleQuest} parameters
 * plus the running progress and the deadline.
 */
public class NobleQuestProgress {

    /** Standard deadline: one in-game day. */
    public static final long DURATION_TICKS = 24000L;
    /** Long deadline for the multi-day tasks (messenger trips, guard watches): two in-game days. */
    public static final long LONG_DURATION_TICKS = 48000L;

    public final NobleQuest quest;
    /** The village that issued the quest. */
    public final UUID villageId;
    /** The noble who issued the quest - null if there is none; the village then identifies the issuer. */
    @Nullable
    public final UUID nobleId;
    public int progress;
    public boolean completed;
    public long expiresAt;

    public NobleQuestProgress(NobleQuest quest, UUID villageId, @Nullable UUID nobleId, long expiresAt) {
        this.quest = quest;
        this.villageId = villageId;
        this.nobleId = nobleId;
        this.expiresAt = expiresAt;
    }

    /** Convenience for quests without an issuing noble. */
    public NobleQuestProgress(NobleQuest quest, UUID villageId, long expiresAt) {
        this(quest, villageId, null, expiresAt);
    }

    /** The deadline window of a quest - multi-day tasks get a longer window. */
    public static long durationOf(NobleQuest quest) {
        // Only messenger and guard quests get the two-day window; every other type gets one day.
        return quest.type == NobleQuest.Type.MESSENGER || quest.type == NobleQuest.Type.GUARD
                ? LONG_DURATION_TICKS : DURATION_TICKS;
    }

    public boolean isExpired(long gameTime) {
        // The deadline tick itself already counts as expired.
        return gameTime >= expiresAt;
    }

    /** Whether this quest was issued by the given noble - or, without a {@link #nobleId},
     *  by the given village. */
    public boolean isFrom(UUID noble, UUID village) {
        // With a noble set, the village argument is ignored, so a quest from one noble never
        // matches another noble of the same village.
        return nobleId != null ? nobleId.equals(noble) : villageId.equals(village);
    }

    public void addProgress(int amount) {
        // Completion latches: once set, further calls change nothing and progress stays at
        // quest.count.
        if (completed) return;
        // Progress is capped at the count. For example, count 10, progress 8 and amount 5 give 10,
        // not 13.
        progress = Math.min(quest.count, progress + amount);
        if (progress >= quest.count) completed = true;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.m_128365_("quest", quest.toNBT());
        nbt.m_128362_("village", villageId);
        // The noble key is written only when present, and fromNBT reads its absence back as null.
        if (nobleId != null) nbt.m_128362_("noble", nobleId);
        nbt.m_128405_("progress", progress);
        nbt.m_128379_("completed", completed);
        nbt.m_128356_("expiresAt", expiresAt);
        return nbt;
    }

    public static NobleQuestProgress fromNBT(CompoundTag nbt) {
        // An entry without a village id yields null instead of a progress.
        if (!nbt.m_128403_("village")) return null;
        NobleQuestProgress quest = new NobleQuestProgress(
                NobleQuest.fromNBT(nbt.m_128469_("quest")),
                nbt.m_128342_("village"),
                nbt.m_128403_("noble") ? nbt.m_128342_("noble") : null,
                nbt.m_128454_("expiresAt"));
        quest.progress = nbt.m_128451_("progress");
        quest.completed = nbt.m_128471_("completed");
        return quest;
    }
}
