// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent: the client player joins or
// leaves a server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    /** The client leaves the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
