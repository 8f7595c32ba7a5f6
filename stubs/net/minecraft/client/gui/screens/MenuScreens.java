// Stand-in for the host's net.minecraft.client.gui.screens.MenuScreens: the screen made for each menu type
// when the server opens a menu of that type.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public interface ScreenConstructor<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> {
        U m_96214_(M menu, Inventory playerInventory, Component title);
    }

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        SCREENS.put(type, factory);
    }

    /** The host's side, on the client: makes the client's copy of the menu the server opened and shows its screen. */
    @Nullable
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static AbstractContainerMenu open(MenuType<?> type, int id, Component title, FriendlyByteBuf data) {
        Minecraft mc = Minecraft.m_91087_();
        ScreenConstructor factory = SCREENS.get(type);
        if (factory == null || mc.f_91074_ == null) return null;
        Inventory inventory = mc.f_91074_.m_150109_();
        AbstractContainerMenu menu = type.create(id, inventory, data);
        mc.f_91074_.f_36096_ = menu;
        mc.m_91152_((Screen) factory.m_96214_(menu, inventory, title));
        return menu;
    }
}
