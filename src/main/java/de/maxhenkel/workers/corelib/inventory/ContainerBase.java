/*
 * Builds a menu over one container and, when a player inventory is given, adds the player's 27
 * main slots and 9 hotbar slots below it at fixed positions that getInvOffset can push down.
 * Whether the menu stays usable is decided by the container, and the player inventory may be null
 * for a menu that shows no player slots.
 */
package de.maxhenkel.workers.corelib.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A menu over one container, with the player's inventory shown below it. */
public class ContainerBase extends AbstractContainerMenu {
    @Nullable
    protected final Inventory playerInventory;
    protected final Container inventory;

    public ContainerBase(MenuType<?> type, int id, @Nullable Inventory playerInventory, Container inventory) {
        super(type, id);
        this.playerInventory = playerInventory;
        this.inventory = inventory;
    }

    /** Three rows of the main inventory, then the hotbar, lowered by getInvOffset. */
    protected void addPlayerInventorySlots() {
        // Without a player inventory no player slots are added, so the menu holds only what the
        // subclass adds.
        if (playerInventory == null) return;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Index col + row * 9 + 9 skips the hotbar indices 0 to 8; for row 2, col 8 it
                // gives 35, drawn at x 8 + 8 * 18 = 152 and y 84 + 2 * 18 = 120 plus the offset.
                m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18 + getInvOffset()));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0 to 8 go in one row at y 142, a gap below the last main row at y
            // 120.
            m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142 + getInvOffset()));
        }
    }

    /**
     * Zero here; a subclass with a taller panel returns how many pixels lower both player rows go.
     */
    public int getInvOffset() {
        return 0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open exactly as long as the container accepts the player.
        return inventory.m_6542_(player);
    }
}
