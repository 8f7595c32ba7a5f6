// Stand-in for the ship mod's com.ixtavel.smallships.world.item.CannonAmmoSelection: which load a shooter
// takes from its stores, by the type it prefers.
package com.ixtavel.smallships.world.item;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class CannonAmmoSelection {
    private static final Map<UUID, CannonBallItem.Type> PREFERRED = new ConcurrentHashMap<>();

    private CannonAmmoSelection() {
    }

    /** The shooter prefers this type (a Type name); false for an unknown name. */
    public static boolean setPreference(Entity shooter, String type) {
        for (CannonBallItem.Type each : CannonBallItem.Type.values()) {
            if (each.name().equals(type)) {
                PREFERRED.put(shooter.m_20148_(), each);
                return true;
            }
        }
        return false;
    }

    /** The load the shooter takes next: its preferred type if stored, else the first load found. */
    @Nullable
    public static CannonBallItem findPreferred(Entity shooter, Iterable<ItemStack> stores, @Nullable Iterable<ItemStack> more) {
        ItemStack stack = stack(shooter, stores, more);
        return stack == null ? null : (CannonBallItem) stack.m_41720_();
    }

    /** Takes one of the load findPreferred names; false when there is none. */
    public static boolean consumePreferred(Entity shooter, Iterable<ItemStack> stores, @Nullable Iterable<ItemStack> more) {
        ItemStack stack = stack(shooter, stores, more);
        if (stack == null) return false;
        stack.m_41774_(1);
        return true;
    }

    @Nullable
    private static ItemStack stack(Entity shooter, Iterable<ItemStack> stores, @Nullable Iterable<ItemStack> more) {
        CannonBallItem.Type wanted = PREFERRED.get(shooter.m_20148_());
        ItemStack first = null;
        for (Iterable<ItemStack> list : more == null ? java.util.List.of(stores) : java.util.List.of(stores, more)) {
            for (ItemStack stack : list) {
                if (stack.m_41619_() || !(stack.m_41720_() instanceof CannonBallItem ball)) continue;
                if (ball.getType() == wanted) return stack;
                if (first == null) first = stack;
            }
        }
        return first;
    }
}
