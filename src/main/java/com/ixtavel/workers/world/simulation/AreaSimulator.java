/*
 * Defines the contract for simulating one kind of work area while it is unloaded, together with a
 * fixed registry of implementations. of picks the first simulator in ALL that accepts an area, and
 * byId turns a stored id back into its simulator. While the area is loaded it is snapshotted, held
 * back by ready and refreshed at snapshotInterval. step then advances the simulation from that
 * state, and apply writes the recorded progress into the world on reload, possibly over several
 * calls.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Offline simulation handler for one kind of work area. Implementations
 * downcast the area internally to their own type.
 */
public interface AreaSimulator {

    /**
     * Order matters for of, because the first simulator that handles an area wins.
     */
    List<AreaSimulator> ALL = List.of(
            new FieldSimulator(), new ForestSimulator(), new FishingSimulator(),
            new PenSimulator(), new MineSimulator(),
            new BuildSimulator(), new WorkshopSimulator(), new KitchenSimulator());

    @Nullable
    static AreaSimulator of(AbstractWorkAreaEntity area) {
        for (AreaSimulator simulator : ALL) {
            if (simulator.handles(area)) return simulator;
        }
        return null;
    }

    @Nullable
    static AreaSimulator byId(String id) {
        for (AreaSimulator simulator : ALL) {
            if (simulator.id().equals(id)) return simulator;
        }
        return null;
    }

    /** Stable identifier, looked up by byId. */
    String id();

    /**
     * Decides which simulator of returns; implementations downcast only the areas they accept
     * here.
     */
    boolean handles(AbstractWorkAreaEntity area);

    // ── Configuration ─────────────────────────────────────────────────────

    /** Minimum ticks between snapshot refreshes while the area is loaded. */
    default int snapshotInterval() {
        // 1200 ticks, one minute at 20 ticks per second.
        return 1200;
    }

    /** Gate to hold a freshly loaded area back. */
    default boolean ready(AbstractWorkAreaEntity area) {
        return true;
    }

    // ── Offline simulation ────────────────────────────────────────────────

    /**
     * Compact snapshot of the area's remaining work, or null when there is
     * nothing left to simulate. Called while the area is loaded.
     */
    @Nullable
    CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level);

    /** Advance the simulation by one step. */
    void step(SimulationStep step);

    // ── Block realization ─────────────────────────────────────────────────

    /**
     * Set blocks from the recorded progress when the area is reloaded. Returns
     * true once everything is applied. An apply may be split across calls
     * (large areas); progress must be persisted into 'pending' so nothing is
     * lost between calls.
     */
    default boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        // By default there is nothing to realize, so the apply reports itself done at once.
        return true;
    }

}
