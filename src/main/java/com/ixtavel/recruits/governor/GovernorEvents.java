/*
 * Connects server lifecycle and game events to the Governor code. On start it creates a
 * GovernorManager, loads it from the main level and installs it. Once start-up completes it clears
 * leftover force tickets, and on each server tick it runs GovernorDayLoader. On stop it frees the
 * loaded claim, saves, detaches and removes the instance. Other handlers react to a won siege, a
 * player logging in and a removed claim by updating that claim's Governor data and telling the
 * owner. Every handler that needs the manager returns early while no instance is set.
 */
package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.ClaimEvent;
import com.ixtavel.recruits.SiegeEvent;
import com.ixtavel.recruits.api.governor.GovernorModules;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class GovernorEvents {
    /**
     * Set when the server starts; until then the tick and stop handlers skip their work.
     */
    private MinecraftServer server;

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event){
        this.server = event.getServer();
        GovernorManager manager = new GovernorManager();
        manager.load(server.m_129783_());
        // Handlers that call GovernorManager.get() return early until this line has run.
        GovernorManager.setInstance(manager);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event){
        GovernorManager manager = GovernorManager.get();
        // Removes tickets for all known claims and makes the loader re-plan on its next tick.
        if (manager != null) GovernorDayLoader.clearStaleTickets(event.getServer().m_129783_(), manager);
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event){
        // Only the END phase runs the loader, so it runs once per server tick.
        if (event.phase != TickEvent.Phase.END || server == null) return;
        GovernorDayLoader.tick(server);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event){
        // Keine Tickets offen lassen
        if (server != null) GovernorDayLoader.releaseAll(server.m_129783_());
        // Daten speichern.
        GovernorManager manager = GovernorManager.get();
        // Tickets are freed before saving, and the manager is saved before it is detached.
        if (manager != null && server != null) {
            manager.save(server.m_129783_());
            // Verweise auf die Welt loesen.
            manager.detach(server.m_129783_());
        }
        GovernorManager.setInstance(null);
    }

    // Auch bei jedem Speichern der Oberwelt sichern.
    @SubscribeEvent
    public void onWorldSave(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only one dimension triggers the save, the same kind of level passed to load and save at
        // start and stop.
        if (level.m_46472_() != Level.f_46428_) return;
        GovernorManager manager = GovernorManager.get();
        if (manager != null) manager.save(level);
    }

    @SubscribeEvent
    public void onSiegeSuccess(SiegeEvent.Success event) {
        GovernorManager mgr = GovernorManager.get();
        if (mgr == null) return;
        ClaimGovernorData data = mgr.getData(event.getClaim().getUUID());
        if (data == null) return;

        // Die Module erfahren alten und neuen Besitzer.
        UUID oldOwner = data.getGovernorOwner();
        UUID newOwner = GovernorManager.getClaimOwner(event.getClaim()); // der Sieger
        // oldOwner was read before clearGovernor below, so the modules and the notice get the
        // owner from before the siege.
        GovernorModules.forEach("onOwnerChanged",
                m -> m.onOwnerChanged(event.getLevel(), event.getClaim(), oldOwner, newOwner));

        // Governor abberufen und den alten Besitzer benachrichtigen
        if (data.hasGovernor()) {
            Component msg = Component.m_237110_("chat.recruits.governor.stopped_ruling",
                    data.getGovernorName(), event.getClaim().getName(), Component.m_237115_("gui.recruits.governor.status.conquered"));
            // Offline: Nachricht fuer spaeter vormerken.
            if (oldOwner != null && event.getLevel().m_7654_().m_6846_().m_11259_(oldOwner) == null) {
                // With a null oldOwner the else branch runs instead.
                data.addPendingNotice(oldOwner, msg);
            } else {
                GovernorManager.notifyPlayer(event.getLevel(), oldOwner, msg);
            }
            data.clearGovernor();
        }

        // Letzter Widerstand im Gebiet.
        GovernorSiege.lastStand(event.getLevel(), event.getClaim(), oldOwner);

        // Posten und Patrouillen freigeben.
        for (GovernorPost post : data.getPosts()) post.setAssigned(null);
        // Patrols are cleared and the siege flag is reset whether or not a Governor was present.
        data.patrols.clear();
        data.siegeNotified = false;
    }

    /** Stellt zu, was waehrend der Abwesenheit des Spielers anfiel. */
    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        GovernorManager mgr = GovernorManager.get();
        if (mgr == null || !(event.getEntity() instanceof ServerPlayer player)) return;
        mgr.deliverPendingReports(player);
    }

    /** Gebiet weg: Besitzer benachrichtigen und die Governor-Daten entfernen. */
    @SubscribeEvent
    public void onClaimRemoved(ClaimEvent.Removed event) {
        GovernorManager mgr = GovernorManager.get();
        if (mgr == null) return;
        ClaimGovernorData data = mgr.getData(event.getClaim().getUUID());
        if (data != null && data.hasGovernor()) {
            GovernorManager.notifyPlayer(event.getLevel(), data.getGovernorOwner(), Component.m_237110_("chat.recruits.governor.stopped_ruling",
                    data.getGovernorName(), event.getClaim().getName(), Component.m_237115_("gui.recruits.governor.status.no_claim")));
        }
        // The data is removed even when the claim had no Governor; the notice goes out first,
        // while the data can still be read.
        mgr.remove(event.getClaim().getUUID());
    }
}
