// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: the base of open menus; only
// the constructor and the two abstract members are called.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    /** containerId */
    public final int f_38840_;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.f_38840_ = containerId;
    }

    /** clickMenuButton(player, id): true when the menu takes the button */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** quickMoveStack(player, slot) */
    public abstract ItemStack m_7648_(Player player, int slot);

    /** stillValid(player) */
    public abstract boolean m_6875_(Player player);
}
