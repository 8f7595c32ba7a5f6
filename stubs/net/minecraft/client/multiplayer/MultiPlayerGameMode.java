// Stand-in for the host's net.minecraft.client.multiplayer.MultiPlayerGameMode: the player's actions the
// client sends to the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

public class MultiPlayerGameMode {
    /** handleInventoryButtonClick: the server player's open menu with that id gets the button click */
    public void m_105208_(int containerId, int buttonId) {
        ServerPlayer player = SimpleChannel.localPlayer;
        if (player != null && player.f_36096_ != null && player.f_36096_.f_38840_ == containerId) player.f_36096_.m_6366_(player, buttonId);
    }

    /** handleInventoryMouseClick: the server player's open menu with that id gets the slot click and sends back its slots */
    public void m_171799_(int containerId, int slotId, int button, net.minecraft.world.inventory.ClickType type, net.minecraft.world.entity.player.Player clientPlayer) {
        ServerPlayer player = SimpleChannel.localPlayer;
        if (player == null || player.f_36096_ == null || player.f_36096_.f_38840_ != containerId) return;
        player.f_36096_.m_150399_(slotId, button, type, player);
        player.f_36096_.m_38946_();
    }
}
