/*
 * Lets a player trade their own experience for recruit experience. canBeTrained checks the recruit
 * and canAfford checks the player, and train runs both before taking the cost and granting the
 * gain. Both amounts are read from RecruitsServerConfig on every call, so they always follow the
 * current config values.
 */
package com.ixtavel.recruits.util;

import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

/**
 * Player training of recruits: the player spends XP points and the recruit gains XP.
 */
public final class RecruitTraining {
    private RecruitTraining() {}

    public static int getPlayerXpCost() {
        return RecruitsServerConfig.RecruitTrainingPlayerXpCost.get();
    }

    public static int getRecruitXpGain() {
        return RecruitsServerConfig.RecruitTrainingRecruitXp.get();
    }

    public static boolean canBeTrained(AbstractRecruitEntity recruit) {
        // Noble villagers are excluded, and a recruit already at RecruitsMaxXpLevel is refused, so
        // this path only trains recruits below the cap.
        return recruit != null
                && recruit.m_6084_()
                && !(recruit instanceof VillagerNobleEntity)
                && recruit.getXpLevel() < RecruitsServerConfig.RecruitsMaxXpLevel.get();
    }

    public static boolean canAfford(Player player) {
        // When m_150110_().f_35937_ is set, the point check is skipped; train checks the same flag
        // to skip the deduction.
        return player.m_150110_().f_35937_ || getTotalXpPoints(player) >= getPlayerXpCost();
    }

    /** Total XP points the player has banked (so the cost is an XP-point pool, not a level). */
    public static int getTotalXpPoints(Player player) {
        // The level is turned into the points needed to reach it, piecewise by range. For example,
        // level 10 gives 100 + 60 = 160, level 20 gives 1000 - 810 + 360 = 550, and level 40 gives
        // 7200 - 6500 + 2220 = 2920.
        int level = player.f_36078_;
        long total;
        if (level <= 16) total = (long) level * level + 6L * level;
        else if (level <= 31) total = Math.round(2.5 * level * level - 40.5 * level + 360.0);
        else total = Math.round(4.5 * level * level - 162.5 * level + 2220.0);
        // Adds the rounded product of f_36080_ and m_36323_(), the part earned toward the next
        // level.
        total += Math.round(player.f_36080_ * player.m_36323_());
        // The sum is clamped to 0..Integer.MAX_VALUE before narrowing, so a huge level can't wrap
        // to a negative int.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, total));
    }

    /** Spend the player's XP and give the recruit XP. Returns true on success. */
    public static boolean train(ServerPlayer player, AbstractRecruitEntity recruit) {
        if (!canBeTrained(recruit) || !canAfford(player)) return false;

        if (!player.m_150110_().f_35937_) {
            // The cost is subtracted as points through m_6756_, matching the point pool that
            // canAfford measured.
            player.m_6756_(-getPlayerXpCost());
        }
        recruit.addXp(getRecruitXpGain());
        // addXp runs first so checkLevel sees the new total.
        recruit.checkLevel();

        recruit.m_20193_().m_6263_(null, recruit.m_20185_(), recruit.m_20186_(), recruit.m_20189_(),
                SoundEvents.f_11871_, SoundSource.NEUTRAL, 0.6F, 0.9F + recruit.m_217043_().m_188501_() * 0.3F);
        return true;
    }
}
