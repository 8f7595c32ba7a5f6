// Stand-in for the host's net.minecraft.world.inventory.MenuType: identifies the kind of a menu; a Forge menu
// type also makes the client's copy of a menu from the data the server wrote when it opened it.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {
    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    /** create(windowId, playerInventory, extraData): the client's copy */
    public T create(int windowId, Inventory playerInventory, FriendlyByteBuf extraData) {
        return factory.create(windowId, playerInventory, extraData);
    }
}
