// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: posted on a mod's bus at client
// start; the mappings registered are the ones the options list.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    /** The mappings registered so far. */
    public final List<KeyMapping> mappings = new ArrayList<>();

    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }
}
