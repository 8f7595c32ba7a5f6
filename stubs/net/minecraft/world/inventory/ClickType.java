// Stand-in for the host's net.minecraft.world.inventory.ClickType: how a slot is clicked; a plain click only.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP
}
