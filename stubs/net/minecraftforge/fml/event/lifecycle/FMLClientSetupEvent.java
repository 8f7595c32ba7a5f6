// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: posted on each mod bus when the client starts.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
