package com.ixtavel.recruits.entities.ai.commander;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The commander's army: the living recruits that protect him, and how it stands. Stragglers given
 * up are left out until they come back close to him by themselves.
 */
public final class ArmyTracker {

    /** Recruits farther from the commander than this are out of his reach. */
    private static final double REACH = 128.0;
    /** Units within this distance of the commander count as present. */
    private static final double PRESENT = 32.0;
    /** A unit within this distance of its hold position stands closed up. */
    private static final double CLOSED_UP = 6.0;
    /** Morale below this counts as low for a unit. */
    private static final float LOW_MORALE = 20.0F;

    private final CommanderEntity leader;
    private final List<AbstractRecruitEntity> units = new ArrayList<>();
    /** Stragglers given up, by UUID. */
    private final Set<UUID> dropped = new HashSet<>();

    ArmyTracker(CommanderBrain brain, CommanderEntity leader) {
        this.leader = leader;
    }

    /** Finds the members again: living recruits around the commander whose protect target is him. */
    public void update(ServerLevel level, long gameTime) {
        units.clear();
        UUID me = leader.m_20148_();
        AABB area = leader.m_20191_().m_82400_(REACH);
        for (AbstractRecruitEntity recruit : level.m_6443_(AbstractRecruitEntity.class, area,
                recruit -> recruit.m_6084_() && recruit != leader && me.equals(recruit.getProtectUUID()))) {
            // A straggler given up joins again once he is back near the commander.
            if (dropped.contains(recruit.m_20148_())) {
                if (recruit.m_20280_(leader) > PRESENT * PRESENT) continue;
                dropped.remove(recruit.m_20148_());
            }
            units.add(recruit);
        }
        // A fixed order keeps every unit in the same slot of a formation from call to call.
        units.sort(Comparator.comparing(AbstractRecruitEntity::m_20148_));
    }

    /** The living members, as of the last update. */
    public List<AbstractRecruitEntity> units() {
        units.removeIf(recruit -> !recruit.m_6084_());
        return units;
    }

    public int size() {
        return units().size();
    }

    public int presentCount() {
        int present = 0;
        for (AbstractRecruitEntity recruit : units()) {
            if (recruit.m_20280_(leader) <= PRESENT * PRESENT) present++;
        }
        return present;
    }

    /** Share of the army near the commander, 1 for an empty army. */
    public double presentShare() {
        int size = size();
        return size == 0 ? 1.0 : (double) presentCount() / size;
    }

    /** Share of the army standing close to its hold position (or, without one, near the commander). */
    public double cohesion() {
        List<AbstractRecruitEntity> all = units();
        if (all.isEmpty()) return 1.0;
        int closed = 0;
        for (AbstractRecruitEntity recruit : all) {
            if (closedUp(recruit)) closed++;
        }
        return (double) closed / all.size();
    }

    private boolean closedUp(AbstractRecruitEntity recruit) {
        Vec3 hold = recruit.getHoldPos();
        return hold == null ? recruit.m_20280_(leader) <= PRESENT * PRESENT
                : recruit.m_20238_(hold) <= CLOSED_UP * CLOSED_UP;
    }

    /**
     * Drops the units that are not closed up from the army: they leave the formation and follow
     * the commander on their own. Returns how many were dropped.
     */
    public int giveUpStragglers() {
        int count = 0;
        for (AbstractRecruitEntity recruit : new ArrayList<>(units())) {
            if (closedUp(recruit)) continue;
            dropped.add(recruit.m_20148_());
            units.remove(recruit);
            recruit.holdFormation = false;
            recruit.isInFormation = false;
            recruit.setFollowState(5);
            count++;
        }
        return count;
    }

    /** Mean health share of the army, 1 for an empty army. */
    public double averageHealthShare() {
        List<AbstractRecruitEntity> all = units();
        if (all.isEmpty()) return 1.0;
        double sum = 0;
        for (AbstractRecruitEntity recruit : all) sum += recruit.m_21223_() / recruit.m_21233_();
        return sum / all.size();
    }

    /** Morale is low when at least half the army is below {@link #LOW_MORALE}. */
    public boolean isMoraleLow() {
        return !units().isEmpty() && shareBelowMorale(LOW_MORALE) >= 0.5;
    }

    /** Mean morale of the army, 100 for an empty army. */
    public double averageMorale() {
        List<AbstractRecruitEntity> all = units();
        if (all.isEmpty()) return 100.0;
        double sum = 0;
        for (AbstractRecruitEntity recruit : all) sum += recruit.getMorale();
        return sum / all.size();
    }

    /** Share of the army whose morale is below the limit, 0 for an empty army. */
    public double shareBelowMorale(float limit) {
        List<AbstractRecruitEntity> all = units();
        if (all.isEmpty()) return 0.0;
        int below = 0;
        for (AbstractRecruitEntity recruit : all) {
            if (recruit.getMorale() < limit) below++;
        }
        return (double) below / all.size();
    }

    /** Whether any unit carries food. */
    public boolean hasFood() {
        for (AbstractRecruitEntity recruit : units()) {
            if (recruit.hasFoodInInv()) return true;
        }
        return false;
    }

    /** Saves the stragglers given up. */
    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        for (UUID id : dropped) list.add(NbtUtils.m_129226_(id));
        tag.m_128365_("ArmyDropped", list);
    }

    public void load(CompoundTag tag) {
        dropped.clear();
        for (Tag id : tag.m_128437_("ArmyDropped", 11)) dropped.add(NbtUtils.m_129233_(id));
    }
}
