/*
 * Rates how likely a siege of a claim is to succeed and records why. compute first applies hard
 * checks in order: soldier count, wall access, catapult and ammunition for a breach, then food.
 * The first check that fails returns a blocked estimate with chance 0 and level LOW. Otherwise it
 * compares own strength with defender strength and turns the ratio into a chance. It may cap that
 * chance for expected losses, then maps it to a level through thresholds set by the commander's
 * risk.
 */
package com.ixtavel.recruits.entities.ai.commander.claim;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.ArmyRole;
import com.ixtavel.recruits.entities.ai.commander.battle.CommanderRisk;
import com.ixtavel.recruits.entities.ai.commander.battle.ForceEstimator;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class SiegeEstimate {

    /*
     Defender strength is multiplied by this; it also scales the minimum
     number of own soldiers needed for a siege.
    */
    private static final double DEFENDER_BONUS = 1.5;

    public enum Level {
        HIGH,
        MEDIUM,
        LOW
    }

    /*
     chance in [0..1]; reason explains the estimate with the numbers that
     decided it.
    */
    public final double chance;
    public final Level level;
    /**
     * True only for estimates built by blocked, which always carry chance 0.
     */
    public final boolean blocked;
    public final Component reason;

    private SiegeEstimate(double chance, Level level, boolean blocked, Component reason) {
        this.chance = chance;
        this.level = level;
        this.blocked = blocked;
        this.reason = reason;
    }

    /**
     * Rounds half up, so 0.125 becomes 13 and 0.5 becomes 50.
     */
    public int percent() {
        return (int) Math.round(chance * 100.0);
    }

    public static SiegeEstimate compute(
            List<LivingEntity> own,
            List<LivingEntity> seenDefenders,
            int estimatedDefenders,
            WallScout wall,
            int ammo,
            int guns,
            boolean hasFood,
            int minimumTroop,
            CommanderRisk risk
    ) {
        int ownSoldiers = 0;
        for (LivingEntity entity : own) {
            // Only recruit entities outside the support role count toward the troop minimum; the
            // strength estimate below still uses the whole list.
            if (entity instanceof AbstractRecruitEntity && ArmyRole.of(entity) != ArmyRole.SUPPORT) {
                ownSoldiers++;
            }
        }

        // Example: minimumTroop 5 needs ceil(7.5) = 8 soldiers.
        int needed = (int) Math.ceil(minimumTroop * DEFENDER_BONUS);
        if (ownSoldiers < needed) {
            return blocked(Component.m_264642_(
                    "chat.recruits.text.commander_siege_reason_army",
                    "too few soldiers: %s, at least %s are needed",
                    ownSoldiers, needed
            ));
        }
        if (wall.getAccess() == WallScout.Access.CLOSED) {
            return blocked(Component.m_264568_(
                    "chat.recruits.text.commander_siege_reason_closed",
                    "no gate, no gap, and the wall cannot be broken"
            ));
        }
        if (wall.getAccess() == WallScout.Access.BREACH) {
            // A wall 2 blocks thick needs 6 pots. Guns are checked before ammo, so with neither
            // the catapult reason is reported.
            int requiredAmmo = wall.getThickness() * 3;
            if (guns == 0) {
                return blocked(Component.m_264568_(
                        "chat.recruits.text.commander_siege_reason_no_catapult",
                        "the claim is walled and no engineer sits on a catapult"
                ));
            }
            if (ammo < requiredAmmo) {
                return blocked(Component.m_264642_(
                        "chat.recruits.text.commander_siege_reason_ammo",
                        "too few explosion pots for a wall %s blocks thick: %s of %s",
                        wall.getThickness(), ammo, requiredAmmo
                ));
            }
        }
        if (!hasFood) {
            return blocked(Component.m_264568_(
                    "chat.recruits.text.commander_siege_reason_food",
                    "no food and no upkeep"
            ));
        }

        double ownStrength = ForceEstimator.strength(own, true, 1.0);
        double enemyStrength = 0.0;

        double enemyAvgStrength = 1.0;
        if (!seenDefenders.isEmpty()) {
            double sum = 0.0;
            for (LivingEntity entity : seenDefenders) {
                sum += ForceEstimator.enemyUnit(entity, ArmyRole.of(entity));
            }
            enemyAvgStrength = sum / seenDefenders.size();
        }

        // The larger of the estimate and the seen count is used; with no defender seen, each one
        // counts as strength 1.0.
        int defenders = Math.max(estimatedDefenders, seenDefenders.size());

        // Strength grows with the square of the defender count: average 1.0 and 10 defenders give
        // 100, and DEFENDER_BONUS raises that to 150.
        enemyStrength = enemyAvgStrength * defenders * defenders;

        enemyStrength *= DEFENDER_BONUS;

        // Zero enemy strength, such as with no defenders, gives ratio 100 and a chance very close
        // to 1.
        double ratio = enemyStrength <= 0.0 ? 100.0 : ownStrength / enemyStrength;
        double wallOmen = switch (wall.getAccess()) {
            case OPEN -> 1.0;
            case CLOSED -> 0.5;
            case BREACH -> 0.8;
        };

        ratio *= wallOmen;

        // The cube curve gives 0.5 at ratio 1, about 0.89 at ratio 2 and about 0.11 at ratio 0.5.
        double cube = ratio * ratio * ratio;

        double chance = cube / (1.0 + cube);

        Component reason = Component.m_264642_(
                "chat.recruits.text.commander_siege_reason_ratio",
                "about %s defenders, ratio of strength %s",
                defenders, String.format("%.1f", ratio)
        );
        /*
         If the expected losses would leave fewer soldiers than the minimum
         troop, the chance is capped.
        */
        double attackers = Math.min(0.9, 0.5 / Math.max(0.01, ratio));
        // attackers holds the expected loss share: 0.5 divided by ratio, capped at 0.9, with ratio
        // floored at 0.01. Example: ratio 1 loses half, so 20 soldiers leave 10, and with
        // minimumTroop 12 a chance of 0.5 is capped at 0.30.
        double healthyMore = ownSoldiers - ownSoldiers * attackers;
        if (healthyMore < minimumTroop && chance > 0.30) {
            chance = 0.30;
            reason = Component.m_264642_(
                    "chat.recruits.text.commander_siege_reason_losses",
                    "about %s defenders; after the expected losses too few would be left to hold the siege",
                    defenders
            );
        }

        return new SiegeEstimate(chance, level(chance, risk), false, reason);
    }

    private static SiegeEstimate blocked(Component reason) {
        return new SiegeEstimate(0.0, Level.LOW, true, reason);
    }

    private static Level level(double chance, CommanderRisk risk) {
        /*
         A cautious commander needs a higher chance for each level; a risky
         one is satisfied with less.
        */
        double good = switch (risk) {
            case CAUTIOUS -> 0.75;
            case NORMAL -> 0.60;
            case RISKY -> 0.45;
        };
        double poor = switch (risk) {
            case CAUTIOUS -> 0.45;
            case NORMAL -> 0.35;
            case RISKY -> 0.25;
        };
        // Example: a capped chance of 0.30 is LOW for cautious and normal commanders but MEDIUM
        // for a risky one, whose lower threshold is 0.25.
        if (chance >= good) return Level.HIGH;
        if (chance >= poor) return Level.MEDIUM;
        return Level.LOW;
    }
}
