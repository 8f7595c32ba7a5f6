/*
 * Spreads the claims that have a Governor over each in-game day and keeps at most one of them
 * force-loaded at a time. The server tick drives tick(). On each new day it re-plans a queue. It
 * loads the next claim once the time of day reaches its slot, and marks it ready when its chunks
 * pass the level check. It releases the claim when its work is done or a time limit runs out. All
 * state is static and shared between these steps: the current claim, the queue, retry times and
 * each claim's last load day. isDayTerm and isDayTermAt let other code ask whether a claim or a
 * position belongs to the ready claim.
 */
package com.ixtavel.recruits.governor;

import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.entities.GovernorEntity;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.common.world.ForgeChunkManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Laedt die Gebiete mit einem Governor nacheinander per Force-Chunk-Ticket,
 * immer nur eines zur Zeit und ueber den Tag verteilt.
 */
public final class GovernorDayLoader {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Length of one in-game day in ticks; tick() splits the level time into a day number and a
     * time of day with it, e.g. 50000 gives day 2 and time of day 2000.
     */
    private static final long DAY_TICKS = 24000L;

    /** Tag, fuer den die Warteschlange geplant ist. */
    private static long plannedDay = -1;

    /** Tageszeit, ab der das naechste Gebiet geladen wird; so verteilen sich alle ueber den Tag. */
    private static long nextStart;
    /**
     * Gap between two load starts, set by plan() to DAY_TICKS divided by the number of claims;
     * e.g. 3 claims give 8000, so a claim loaded at time of day 500 moves the next start to 8500.
     */
    private static long spacing = DAY_TICKS;

    /** Mindestwartezeit, bevor ein geladenes Gebiet als bereit gilt. */
    private static final long READY_TICKS = 40;
    /** So lange bleibt ein Gebiet mindestens geladen. */
    private static final long MIN_LOADED_TICKS = 100;
    /** Spaetestens nach so vielen Ticks wird ein Gebiet wieder freigegeben. */
    private static final long MAX_LOADED_TICKS = 600;

    /** Das gerade geladene Gebiet mit seinen Chunks. */
    private static final class Loaded {
        final UUID claimId;
        /**
         * Copy of the claim's chunk list taken at load time, so release frees exactly the chunks
         * that were forced even if the claim changes meanwhile.
         */
        final List<ChunkPos> chunks;
        /**
         * Game tick of the load; the ready wait and the minimum and maximum load times are all
         * measured from here.
         */
        final long since;
        /**
         * Set only once isReady passes; until then isDayTerm and isDayTermAt stay false for this
         * claim.
         */
        boolean ready;

        Loaded(UUID claimId, List<ChunkPos> chunks, long since) {
            this.claimId = claimId;
            this.chunks = chunks;
            this.since = since;
        }
    }

    /**
     * Null while no claim is loaded; tick() starts no new load while this is set, so only one
     * claim is held at a time.
     */
    @Nullable
    private static Loaded current;

    /** An welchem Tag welches Gebiet zuletzt geladen wurde - fuer die Reihenfolge. */
    private static final Map<UUID, Long> lastLoadedDay = new HashMap<>();

    // Nur im Speicher.
    private static final Deque<UUID> queue = new ArrayDeque<>();
    /**
     * Claims skipped because their Governor already ticks, mapped to the game tick after which
     * tick() puts them back at the end of the queue.
     */
    private static final Map<UUID, Long> retryAfter = new HashMap<>();

    private GovernorDayLoader(){}

    /**
     * True only for the loaded claim and only after it is ready; a null id gives false.
     */
    public static boolean isDayTerm(@Nullable UUID claimId) {
        return current != null && current.ready && claimId != null && current.claimId.equals(claimId);
    }

    /**
     * Maps the block to its chunk and searches the loaded chunk list linearly; this is also false
     * until the claim is ready.
     */
    public static boolean isDayTermAt(BlockPos pos) {
        return current != null && current.ready && current.chunks.contains(new ChunkPos(pos));
    }

    /**
     * Runs once per server tick. While a claim is loaded it only updates readiness and checks for
     * release. Otherwise it waits for the next start time, re-queues due retries and loads the
     * first queued claim that succeeds.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        GovernorManager mgr = GovernorManager.get();
        if (level == null || mgr == null) return;

        if (!RecruitsServerConfig.GovernorDayLoading.get()) {
            // Abgeschaltet: ein noch geladenes Gebiet freigeben
            if (current != null) releaseAll(level);
            // The plan is left untouched, so switching the option back on during the same day
            // resumes the remaining queue.
            return;
        }

        long time = level.m_46468_();
        long day = time / DAY_TICKS;
        time = time % DAY_TICKS;

        // The first tick, a new day, or plannedDay reset to -1 rebuilds the queue.
        if (plannedDay != day) {
            plan(mgr, day);
        }

        if (current != null) {
            if (!current.ready) {
                // Bereit, sobald die Wartezeit um ist und in allen Chunks die Entities geladen sind
                current.ready = isReady(level, current);
                if (current.ready) {
                    notifyModules(level, current.claimId, true);
                    log("claim {} ready after {} ticks, all entities are there", current.claimId, level.m_46467_() - current.since);
                }
            }
            // Einmal pro Sekunde reicht
            if (level.m_46467_() % 20 == 0) releaseIfFinished(level, mgr, day);
            return;
        }

        // Compared against the time of day, not the game tick; plan() resets nextStart to 0 at
        // each new day.
        if (time < nextStart) return;

        long now = level.m_46467_();
        // Iterates a copy because due entries are removed from retryAfter inside the loop.
        for (Map.Entry<UUID, Long> e : new ArrayList<>(retryAfter.entrySet())) {
            if (now >= e.getValue()) {
                retryAfter.remove(e.getKey());
                queue.addLast(e.getKey());
            }
        }

        // Claims that fail to load are polled and dropped for the rest of the day, except those
        // load() put into retryAfter.
        while (!queue.isEmpty()) {
            UUID claimId = queue.poll();
            if (load(level, mgr, claimId, day)) {
                // The next slot counts from the time of day this claim started, not from when the
                // previous one is released.
                nextStart = time + spacing;
                return;
            }
            // Nicht geladen: naechstes Gebiet versuchen
        }
    }

    /**
     * Rebuilds the day's order from scratch, including clearing pending retries, so a retry never
     * carries over into the next day.
     */
    private static void plan(GovernorManager mgr, long day) {
        plannedDay = day;
        queue.clear();
        retryAfter.clear();

        List<UUID> claims = new ArrayList<>();
        for (ClaimGovernorData d : mgr.getAll()) {
            if (!d.hasGovernor()) continue;
            claims.add(d.getClaimId());
        }

        // Der, der am laengsten nicht dran war, faengt an
        claims.sort(Comparator.comparingLong(id -> lastLoadedDay.getOrDefault(id, -1L)));

        // Claims never loaded count as day -1 and come first, then the rest by oldest last load;
        // the list sort is stable, so ties keep the manager's order.
        queue.addAll(claims);

        // With no claims a full day is used instead of dividing by zero; above 24000 claims the
        // division would give 0, hence the minimum of 1.
        spacing = claims.isEmpty() ? DAY_TICKS : Math.max(1, DAY_TICKS / claims.size());
        nextStart = 0;

        log("day {}: {} claims with a Governor, one every {} ticks", day, claims.size(), spacing);
    }

    /**
     * Returns true only if the claim's chunks were forced and current was set; every false return
     * comes before any chunk is forced, so it leaves no ticket behind.
     */
    private static boolean load(ServerLevel level, GovernorManager mgr, UUID claimId, long day) {
        ClaimGovernorData data = mgr.getData(claimId);
        RecruitsClaim claim = GovernorManager.getClaim(claimId);
        if (data == null || claim == null || !data.hasGovernor()) return false;

        // Heute schon erledigt.
        if (data.getLastModuleDay() == day) {
            log("claim {} ({}) skipped: done today already", claim.getName(), claimId);
            return false;
        }

        // Tickt der Governor ohnehin, braucht es kein Laden; spaeter nochmal versuchen.
        Entity governor = data.getGovernorId() != null ? level.m_8791_(data.getGovernorId()) : null;
        if (governor != null && level.m_143340_(governor.m_20183_())) {
            // The claim is offered again 1200 ticks later, but only within the same day, because
            // plan() clears retryAfter.
            retryAfter.put(claimId, level.m_46467_() + 1200);
            log("claim {} ({}) skipped: the Governor ticks anyway, again in {} ticks", claim.getName(), claimId, 1200);
            return false;
        }

        List<ChunkPos> chunks = new ArrayList<>(claim.getClaimedChunks());
        // A claim without chunks cannot be loaded and is dropped for the day.
        if (chunks.isEmpty()) return false;

        // Zu grosse Gebiete werden nicht geladen.
        int maxChunks = RecruitsServerConfig.GovernorDayMaxChunks.get();
        // The owner is told each time the claim comes up in a planned queue, normally once per
        // day.
        if (chunks.size() > maxChunks) {
            log("claim {} ({}) skipped: {} chunks, more than GovernorDayMaxChunks", claim.getName(), claimId, chunks.size());
            // Den Besitzer benachrichtigen.
            GovernorManager.notifyPlayer(level, data.getGovernorOwner(),
                    Component.m_237110_("chat.recruits.governor.day_load_limit", data.getGovernorName(), claim.getName()));
            return false;
        }

        // Das ganze Gebiet auf einmal laden.
        for (ChunkPos cp : chunks) {
            // The ticket is keyed by the "recruits" id, the claim id and the ticking flag; release
            // passes the same three values with add false so the same ticket is removed.
            ForgeChunkManager.forceChunk(level, "recruits", claimId, cp.f_45578_, cp.f_45579_, true, true);
        }

        current = new Loaded(claimId, chunks, level.m_46467_());
        // Recorded only on a successful load; plan() sorts by it on later days.
        lastLoadedDay.put(claimId, day);
        log("claim {} ({}) loaded: {} chunks, time of day {}", claim.getName(), claimId, chunks.size(), level.m_46468_() % DAY_TICKS);
        return true;
    }

    /**
     * Needs at least READY_TICKS since the load, then every chunk must pass the level's check; one
     * failing chunk keeps the claim not ready, and tick() asks again on the next tick.
     */
    private static boolean isReady(ServerLevel level, Loaded loaded) {
        if (level.m_46467_() - loaded.since < READY_TICKS) return false;
        for (ChunkPos cp : loaded.chunks) {
            if (!level.m_143319_(cp.m_45588_())) return false;
        }
        return true;
    }

    /**
     * A claim whose data, claim or Governor is gone is released at once. Otherwise it stays at
     * least MIN_LOADED_TICKS and at most MAX_LOADED_TICKS, and in between until isDone holds. E.g.
     * work finished at 60 ticks still waits for a check at 100 or later, while work still open at
     * 600 is released anyway.
     */
    private static void releaseIfFinished(ServerLevel level, GovernorManager mgr, long day) {
        Loaded loaded = current;
        if (loaded == null) return;
        long since = level.m_46467_() - loaded.since;

        ClaimGovernorData d = mgr.getData(loaded.claimId);
        RecruitsClaim claim = GovernorManager.getClaim(loaded.claimId);

        // Mindestens MIN_LOADED_TICKS, hoechstens MAX_LOADED_TICKS geladen lassen,
        // dazwischen so lange, bis alles erledigt ist.
        boolean gone = d == null || claim == null || !d.hasGovernor();
        if (!gone) {
            if (since < MAX_LOADED_TICKS) {
                if (since < MIN_LOADED_TICKS || !isDone(level, claim, d, day)) return;
            }
        }

        if (gone) {
            log("claim {} released after {} ticks: no Governor any more", loaded.claimId, since);
        } else if (since >= MAX_LOADED_TICKS) {
            log("claim {} released after {} ticks: time is up, still open: {}", loaded.claimId, since, whatIsOpen(level, claim, d, day));
        } else {
            log("claim {} released after {} ticks: done", loaded.claimId, since);
        }

        release(level);
    }

    /** Nur fuer den Log: was noch offen ist. */
    private static String whatIsOpen(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, long day) {
        // Repeats the checks of isDone as text and also notes a claim that never became ready;
        // returns "-" when nothing applies.
        List<String> open = new ArrayList<>();
        if (current != null && !current.ready) open.add("entities not all loaded");
        if (!GovernorModules.isEmpty() && data.getLastModuleDay() != day) open.add("daily check of the modules");
        if (data.getTaxLevel() > 0 && data.getLastTaxDay() != day && !GovernorManager.getVillages(claim).isEmpty()) {
            open.add("taxes");
        }
        Entity entity = data.getGovernorId() != null ? level.m_8791_(data.getGovernorId()) : null;
        GovernorEntity governor = entity instanceof GovernorEntity g ? g : null;
        if (governor != null) {
            if (governor.controller.hasTask()) open.add("Governor task");
            if (governor.getPurse() > 0) open.add("purse " + governor.getPurse());
        } else {
            open.add("Governor not loaded");
        }
        GovernorEntity finalGovernor = governor;
        GovernorModules.forEach("isBusy", module -> {
            if (module.isBusy(GovernorManager.moduleContext(level, claim, data, module, finalGovernor))) {
                open.add("module " + module.id());
            }
        });
        return open.isEmpty() ? "-" : String.join(", ", open);
    }

    private static boolean isDone(ServerLevel level, RecruitsClaim claim, ClaimGovernorData data, long day) {
        // Checks in order the modules' daily run for today, due taxes, the Governor's task and
        // purse, and each module's busy state; any one of them keeps the claim loaded.
        if (!GovernorModules.isEmpty() && data.getLastModuleDay() != day) return false;
        // Steuern nur, wenn heute welche dran sind. Ohne Dorf im Gebiet sind
        // es keine.
        boolean taxDue = data.getTaxLevel() > 0 && data.getLastTaxDay() != day
                && !GovernorManager.getVillages(claim).isEmpty();
        if (taxDue) return false;

        Entity entity = data.getGovernorId() != null ? level.m_8791_(data.getGovernorId()) : null;
        GovernorEntity governor = entity instanceof GovernorEntity g ? g : null;
        // If no Governor entity is found, this check is skipped instead of blocking the release.
        if (governor != null && (governor.controller.hasTask() || governor.getPurse() > 0)) return false;

        // Ob noch Arbeit ansteht, weiss das Modul.
        boolean[] busy = {false};
        // A one-element array holds the flag because a lambda cannot assign a local variable;
        // every module is asked even after one has reported busy.
        GovernorModules.forEach("isBusy", module -> {
            if (module.isBusy(GovernorManager.moduleContext(level, claim, data, module, governor))) busy[0] = true;
        });
        return !busy[0];
    }

    /**
     * Clears current before freeing, so the loader is idle afterwards; modules get onClaimUnloaded
     * only when they got onClaimLoaded before, that is, when the claim had become ready.
     */
    private static void release(ServerLevel level) {
        Loaded loaded = current;
        current = null;
        if (loaded == null) return;
        if (loaded.ready) notifyModules(level, loaded.claimId, false);
        for (ChunkPos cp : loaded.chunks) {
            ForgeChunkManager.forceChunk(level, "recruits", loaded.claimId, cp.f_45578_, cp.f_45579_, false, true);
        }
    }

    /**
     * Frees only the current claim; used when the option is switched off and on server stop.
     */
    public static void releaseAll(ServerLevel level) {
        release(level);
    }

    /**
     * Gibt alle Force-Chunk-Tickets der Gebiete frei, die von vorher noch
     * stehen koennten, und setzt den Zustand zurueck.
     */
    public static void clearStaleTickets(ServerLevel level, GovernorManager mgr) {
        // Zustand zuruecksetzen.
        current = null;
        queue.clear();
        retryAfter.clear();
        // Dropping current here notifies no module; plannedDay -1 makes the next tick re-plan,
        // which also resets spacing and nextStart.
        plannedDay = -1;

        // Removes tickets for the chunks of every known claim, whether loaded or not; claims that
        // no longer resolve are skipped.
        for (ClaimGovernorData d : mgr.getAll()) {
            RecruitsClaim claim = GovernorManager.getClaim(d.getClaimId());
            if (claim == null) continue;
            for (ChunkPos cp : claim.getClaimedChunks()) {
                ForgeChunkManager.forceChunk(level, "recruits", d.getClaimId(), cp.f_45578_, cp.f_45579_, false, true);
            }
        }
    }

    /**
     * Tells the modules that the claim's entities are loaded now, or that the claim is released again.
     * A claim is loaded once a day, so its loading is also its simulated day.
     */
    private static void notifyModules(ServerLevel level, UUID claimId, boolean loaded) {
        // For a ready claim each module gets onClaimLoaded and then onSimulatedDay with the same
        // context; modules for which no context is returned are skipped.
        GovernorModules.forEach(loaded ? "onClaimLoaded" : "onClaimUnloaded", module -> {
            GovernorContext ctx = GovernorAccess.forClaim(level, claimId, module.id());
            if (ctx == null) return;
            if (loaded) {
                module.onClaimLoaded(ctx);
                module.onSimulatedDay(ctx);
            } else {
                module.onClaimUnloaded(ctx);
            }
        });
    }

    private static void log(String message, Object... args) {
        // Logs nothing unless the GovernorDayLog option is on; the arguments fill the {}
        // placeholders in order.
        if (!RecruitsServerConfig.GovernorDayLog.get()) return;
        LOGGER.info("[Governor-Day] " + message, args);
    }

}
