// Stand-in for the host's net.minecraft.world.inventory.MenuType: identifies the kind of a menu; the code only
// passes it on to AbstractContainerMenu.
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
}
