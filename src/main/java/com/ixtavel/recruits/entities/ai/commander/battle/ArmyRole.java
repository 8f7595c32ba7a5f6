package com.ixtavel.recruits.entities.ai.commander.battle;

import com.ixtavel.recruits.compat.siegeweapons.SiegeWeapon;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.entities.SiegeEngineerEntity;
import com.ixtavel.recruits.entities.VillagerNobleEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraftforge.common.ToolActions;

/**
 * The part a unit plays in the army, read from what it is, rides and holds. Works for own recruits
 * and for enemies alike.
 */
public enum ArmyRole {
    SHIELD(true, false, false),
    INFANTRY(true, false, false),
    RANGED(false, false, true),
    CAVALRY(true, true, false),
    HORSE_ARCHER(false, true, true),
    /** Siege engineers and anyone driving a siege weapon. */
    SIEGE(false, false, false),
    /** Units that do not fight: nobles, villagers and unarmed recruits. */
    SUPPORT(false, false, false);

    private final boolean melee;
    private final boolean mounted;
    private final boolean shoots;

    ArmyRole(boolean melee, boolean mounted, boolean shoots) {
        this.melee = melee;
        this.mounted = mounted;
        this.shoots = shoots;
    }

    public static ArmyRole of(LivingEntity entity) {
        Entity vehicle = entity.m_20202_();
        if (entity instanceof SiegeEngineerEntity || vehicle != null && SiegeWeapon.isSiegeWeapon(vehicle)) return SIEGE;
        ItemStack main = entity.m_21205_();
        ItemStack offhand = entity.m_21206_();
        if (entity instanceof VillagerNobleEntity || entity instanceof AbstractVillager
                || entity instanceof AbstractRecruitEntity && main.m_41619_() && offhand.m_41619_()) return SUPPORT;
        // Any living mount (horse, camel...) makes a rider.
        boolean mounted = vehicle instanceof LivingEntity;
        boolean shoots = main.m_41720_() instanceof ProjectileWeaponItem;
        if (mounted) return shoots ? HORSE_ARCHER : CAVALRY;
        if (shoots) return RANGED;
        return !offhand.m_41619_() && offhand.canPerformAction(ToolActions.SHIELD_BLOCK) ? SHIELD : INFANTRY;
    }

    /** Fights hand to hand: shield bearers, infantry and cavalry. */
    public boolean isMelee() {
        return melee;
    }

    public boolean isMounted() {
        return mounted;
    }

    public boolean shoots() {
        return shoots;
    }
}
