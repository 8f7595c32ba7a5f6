package com.ixtavel.recruits.entities.ai.commander.battle;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * Rough strength of two forces. A unit counts by its role, health and armour; a force by the
 * square of its count (each man fights and is fought by the whole other side), so twice the men
 * are four times as strong.
 */
public final class ForceEstimator {

    /** Full health of a plain soldier; one such unit counts 1.0. */
    private static final double FULL_HEALTH = 20.0;
    /** Full armour doubles a unit. */
    private static final double FULL_ARMOR = 20.0;
    /** Each experience level of an own recruit beyond the first adds this share. */
    private static final double PER_XP_LEVEL = 0.05;
    /** The ratio when no enemy strength is seen. */
    private static final double NO_ENEMY_RATIO = 100.0;

    private ForceEstimator() {
    }

    /** Own strength divided by enemy strength; above 1 favours the own side. */
    public static double ratio(List<? extends LivingEntity> own, List<? extends LivingEntity> enemy) {
        double enemyStrength = strength(enemy, false, 1.0);
        return enemyStrength <= 0.0 ? NO_ENEMY_RATIO : strength(own, true, 1.0) / enemyStrength;
    }

    /**
     * Strength of a force: the mean unit strength times the square of the living count, times the
     * factor. Own units also count their experience, which is not seen on enemies.
     */
    public static double strength(List<? extends LivingEntity> units, boolean own, double factor) {
        double sum = 0.0;
        int count = 0;
        for (LivingEntity unit : units) {
            if (unit == null || !unit.m_6084_()) continue;
            double value = enemyUnit(unit, ArmyRole.of(unit));
            if (own && unit instanceof AbstractRecruitEntity recruit) value *= 1.0 + Math.max(0, recruit.getXpLevel() - 1) * PER_XP_LEVEL;
            sum += value;
            count++;
        }
        // mean × count² = sum × count
        return sum * count * factor;
    }

    /** Strength of one enemy from what can be seen of him: role, health and armour. */
    public static double enemyUnit(LivingEntity entity, ArmyRole role) {
        double weight = switch (role) {
            case SHIELD -> 1.2;
            case INFANTRY, RANGED -> 1.0;
            case CAVALRY, HORSE_ARCHER -> 1.5;
            case SIEGE -> 0.5;
            case SUPPORT -> 0.2;
        };
        return weight * entity.m_21223_() / FULL_HEALTH * (1.0 + entity.m_21230_() / FULL_ARMOR);
    }
}
