/*
 * Keeps the latest GovernorSnapshot per claim id on the client and routes each server push to
 * whichever governor screen is showing. onData parses the tag, caches the snapshot under its
 * claim, then either opens a new GovernorScreen or refreshes the open screen that matches it. get
 * reads the cache and clear empties it. The map is static state shared by all three methods and
 * has no locking.
 */
package com.ixtavel.recruits.client.governor;

import com.ixtavel.recruits.client.gui.CommandScreen;
import com.ixtavel.recruits.client.gui.governor.GovernorScreen;
import com.ixtavel.recruits.client.gui.governor.GovernorUnitEditScreen;
import com.ixtavel.recruits.client.gui.governor.SelectClaimScreen;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side cache and dispatch for governor data: the server pushes a
 * snapshot, an open screen showing the same claim refreshes itself, or a new
 * screen opens when requested.
 */
@OnlyIn(Dist.CLIENT)
public final class GovernorClientHandler {

    /**
     * Keyed by claim id. A later push for the same claim replaces the earlier snapshot, and
     * snapshots without a claim id are never stored.
     */
    private static final Map<UUID, GovernorSnapshot> SNAPSHOTS = new HashMap<>();

    private GovernorClientHandler() {
    }

    public static void onData(@Nullable CompoundTag tag, boolean openIfClosed) {
        // A tag whose check fails for both "claim" and "self" is dropped before any parsing or
        // screen change.
        if (tag == null || (!tag.m_128403_("claim") && !tag.m_128403_("self"))) return;

        GovernorSnapshot snapshot = GovernorSnapshot.fromNBT(tag);
        if (snapshot.claim != null) SNAPSHOTS.put(snapshot.claim, snapshot);

        Minecraft mc = Minecraft.m_91087_();
        if (openIfClosed) {
            // With openIfClosed set, a screen opens only when the snapshot carries a viewer id;
            // the refresh branches below are skipped either way.
            if (snapshot.self != null) mc.m_91152_(new GovernorScreen(snapshot));
        } else if (mc.f_91080_ instanceof GovernorScreen screen && screen.matches(snapshot)) {
            screen.update(snapshot);
        } else if (mc.f_91080_ instanceof GovernorUnitEditScreen edit
                && edit.getParent().matches(snapshot)) {
            edit.getParent().update(snapshot);
        } else if (mc.f_91080_ instanceof SelectClaimScreen select
                && select.getParentScreen().matches(snapshot)) {
            // refresh both the selector and the screen behind it
            select.getParentScreen().update(snapshot);
            select.update(snapshot);
        } else if (mc.f_91080_ instanceof CommandScreen) {
            // rebuild the command screen's button set
            ((CommandScreen) mc.f_91080_).refreshButtons();
        }
    }

    @Nullable
    public static GovernorSnapshot get(@Nullable UUID claim) {
        // A null id returns null without touching the map, as does an id that was never cached.
        return claim == null ? null : SNAPSHOTS.get(claim);
    }

    public static void clear() {
        SNAPSHOTS.clear();
    }
}
