package com.ixtavel.recruits.entities.ai.commander.battle;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

/**
 * Spreads the enemies over the fighters, so that the whole army does not run after the same man.
 */
public final class TargetAssigner {

    private TargetAssigner() {
    }

    /**
     * Every target takes at most its fair share of fighters (fighters / targets, rounded up). A
     * fighter keeps a living target of the list while that target is not over its share, else it
     * takes the nearest target with room left. Against monsters alone every fighter takes the
     * nearest one: they come to the line, nobody runs out to spread.
     */
    public static void assign(List<AbstractRecruitEntity> fighters, List<LivingEntity> targets, boolean monstersOnly) {
        List<LivingEntity> alive = targets.stream().filter(LivingEntity::m_6084_).toList();
        if (fighters.isEmpty() || alive.isEmpty()) return;
        int share = monstersOnly ? Integer.MAX_VALUE : (fighters.size() + alive.size() - 1) / alive.size();

        Map<LivingEntity, Integer> taken = new HashMap<>();
        List<AbstractRecruitEntity> free = new ArrayList<>();
        for (AbstractRecruitEntity fighter : fighters) {
            LivingEntity current = fighter.m_5448_();
            if (!monstersOnly && current != null && alive.contains(current) && taken.getOrDefault(current, 0) < share) {
                taken.merge(current, 1, Integer::sum);
            } else {
                free.add(fighter);
            }
        }
        for (AbstractRecruitEntity fighter : free) {
            LivingEntity best = null;
            double bestSqr = Double.MAX_VALUE;
            for (LivingEntity target : alive) {
                if (taken.getOrDefault(target, 0) >= share) continue;
                double distance = fighter.m_20280_(target);
                if (distance < bestSqr) {
                    bestSqr = distance;
                    best = target;
                }
            }
            if (best == null) continue;
            taken.merge(best, 1, Integer::sum);
            if (fighter.m_5448_() != best) fighter.m_6710_(best);
        }
    }
}
