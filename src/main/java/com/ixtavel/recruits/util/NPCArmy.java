package com.ixtavel.recruits.util;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.ai.commander.battle.ArmyRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;

/**
 * A group of units seen together: a leader's own army, or an enemy army he sighted.
 */
public class NPCArmy {

    private final List<LivingEntity> units;

    public NPCArmy(List<? extends LivingEntity> units) {
        this.units = new ArrayList<>(units);
    }

    /** The living units. */
    public List<LivingEntity> getAllUnits() {
        units.removeIf(unit -> !unit.m_6084_());
        return units;
    }

    /** The living units that are recruits. */
    public List<AbstractRecruitEntity> getAllRecruitUnits() {
        List<AbstractRecruitEntity> recruits = new ArrayList<>();
        for (LivingEntity unit : getAllUnits()) {
            if (unit instanceof AbstractRecruitEntity recruit) recruits.add(recruit);
        }
        return recruits;
    }

    public int size() {
        return getAllUnits().size();
    }

    /** Whether the recruit fights from afar. */
    public static boolean isRanged(AbstractRecruitEntity recruit) {
        return ArmyRole.of(recruit).shoots();
    }
}
