package com.ixtavel.recruits.entities.ai.commander.battle;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.CommanderEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * What the commander knows of the enemy in one battle: every enemy he or his men can see, and the
 * target the player ordered, if any.
 */
public final class EnemyPicture {

    /** How far around the commander and his army enemies are looked for. */
    private static final double SIGHT = 64.0;
    /** Enemies this close to the ordered target count as its group. */
    private static final double ORDERED_GROUP = 10.0;

    private final List<LivingEntity> all = new ArrayList<>();
    private final List<LivingEntity> target = new ArrayList<>();
    @Nullable
    private LivingEntity ordered;
    @Nullable
    private LivingEntity leader;

    /**
     * Looks again: enemies of the commander in sight of him or a unit, and those who hurt a unit or
     * were reported by his lookout, skipping ignored ones and those outside the zone.
     */
    public void update(ServerLevel level, CommanderEntity leader, List<AbstractRecruitEntity> own,
                       @Nullable Predicate<Vec3> zone, Predicate<LivingEntity> ignore) {
        this.leader = leader;
        all.clear();
        target.clear();
        if (ordered != null && !ordered.m_6084_()) ordered = null;

        Set<LivingEntity> mine = new HashSet<>(own);
        Vec3 center = center(own, leader.m_20182_());
        // One box around the army that also holds the commander's own sight.
        AABB area = new AABB(center, center).m_82400_(SIGHT + center.m_82554_(leader.m_20182_()));
        Set<LivingEntity> candidates = new LinkedHashSet<>();
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
            if (entity != leader && !mine.contains(entity) && leader.shouldAttack(entity) && isSeen(leader, own, entity)) {
                candidates.add(entity);
            }
        }
        for (LivingEntity attacker : attackersOf(own)) candidates.add(attacker);
        if (leader.enemyArmy != null) candidates.addAll(leader.enemyArmy.getAllUnits());

        for (LivingEntity entity : candidates) {
            if (entity == null || entity == leader || !entity.m_6084_() || mine.contains(entity)) continue;
            if (entity != ordered && (!leader.shouldAttack(entity) || ignore.test(entity))) continue;
            if (zone != null && entity != ordered && !zone.test(entity.m_20182_())) continue;
            all.add(entity);
        }
        if (ordered != null && !all.contains(ordered)) all.add(ordered);

        // The ordered target goes first, then its group, then the rest.
        if (ordered != null) {
            target.add(ordered);
            for (LivingEntity entity : all) {
                if (entity == ordered) continue;
                if (entity.m_20280_(ordered) <= ORDERED_GROUP * ORDERED_GROUP) target.add(entity);
            }
        }
        for (LivingEntity entity : all) {
            if (!target.contains(entity)) target.add(entity);
        }
    }

    /** Orders an attack on this target; {@code null} clears the order. */
    public void order(@Nullable LivingEntity ordered) {
        this.ordered = ordered;
    }

    public boolean isOrdered() {
        return ordered != null && ordered.m_6084_();
    }

    public boolean isEmpty() {
        return target.isEmpty();
    }

    /** The enemies to fight, the ordered group first. */
    public List<LivingEntity> target() {
        return target;
    }

    public List<LivingEntity> all() {
        return all;
    }

    /** The middle of the ordered group when there is an order, else of all targets; null without any. */
    @Nullable
    public Vec3 targetCenter() {
        if (target.isEmpty()) return null;
        if (!isOrdered()) return center(target, target.get(0).m_20182_());
        List<LivingEntity> group = new ArrayList<>();
        for (LivingEntity entity : target) {
            if (entity.m_20280_(ordered) <= ORDERED_GROUP * ORDERED_GROUP) group.add(entity);
        }
        return center(group, ordered.m_20182_());
    }

    /** Only hostile mobs: no players and no recruits. */
    public boolean isOnlyMonsters() {
        if (all.isEmpty()) return false;
        for (LivingEntity entity : all) {
            if (!(entity instanceof Enemy) || entity instanceof Player || entity instanceof AbstractRecruitEntity) return false;
        }
        return true;
    }

    public int targetShooters() {
        int shooters = 0;
        for (LivingEntity entity : target) {
            if (ArmyRole.of(entity).shoots()) shooters++;
        }
        return shooters;
    }

    /** The gap between the given units (the commander when there are none) and the nearest target. */
    public double distanceTo(List<AbstractRecruitEntity> units) {
        List<LivingEntity> from = new ArrayList<>(units);
        if (from.isEmpty() && leader != null) from.add(leader);
        double best = Double.MAX_VALUE;
        for (LivingEntity unit : from) {
            for (LivingEntity enemy : target) best = Math.min(best, unit.m_20280_(enemy));
        }
        return best == Double.MAX_VALUE ? best : Math.sqrt(best);
    }

    /** The mean position of the entities, or the fallback when there are none. */
    public static Vec3 center(List<? extends LivingEntity> entities, Vec3 fallback) {
        if (entities.isEmpty()) return fallback;
        double x = 0, y = 0, z = 0;
        for (LivingEntity entity : entities) {
            x += entity.m_20185_();
            y += entity.m_20186_();
            z += entity.m_20189_();
        }
        int n = entities.size();
        return new Vec3(x / n, y / n, z / n);
    }

    /** The living entities that last hurt one of the units, each once. */
    public static Iterable<LivingEntity> attackersOf(List<AbstractRecruitEntity> units) {
        Set<LivingEntity> attackers = new LinkedHashSet<>();
        for (AbstractRecruitEntity unit : units) {
            LivingEntity attacker = unit.m_21188_();
            if (attacker != null && attacker.m_6084_() && !units.contains(attacker)) attackers.add(attacker);
        }
        return attackers;
    }

    /** Whether the commander or any of his units has a line of sight to the entity. */
    public static boolean isSeen(CommanderEntity leader, List<AbstractRecruitEntity> own, LivingEntity entity) {
        if (leader.m_142582_(entity)) return true;
        for (AbstractRecruitEntity unit : own) {
            if (unit.m_142582_(entity)) return true;
        }
        return false;
    }
}
