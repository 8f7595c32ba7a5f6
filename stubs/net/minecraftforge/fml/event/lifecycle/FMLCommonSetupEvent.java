// Stand-in for the host's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: posted on each mod bus after construction.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event {
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
