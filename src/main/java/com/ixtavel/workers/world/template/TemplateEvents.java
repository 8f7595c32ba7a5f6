/*
 * Forge event handlers that tie the template index to the server lifecycle: the index is built
 * while the server starts and dropped, together with the work area index, once it has stopped.
 */
package com.ixtavel.workers.world.template;

import com.ixtavel.workers.world.WorkAreaIndex;

import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class TemplateEvents {

    /** Builds the template index when the server starts. */
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        TemplateIndex.onServerStarting(event.getServer());
    }

    /** Drops the template index and the work area index. */
    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        TemplateIndex.onServerStopped();
        WorkAreaIndex.clearAll();
    }
}
