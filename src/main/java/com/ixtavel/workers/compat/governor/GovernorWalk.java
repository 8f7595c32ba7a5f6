/*
 * Makes work at a site wait until the governor has walked there, keeping a single visit record in
 * module data under "visit" with the keys pos, since, asked and done. Callers poll ready each time
 * they want to work at a site: it starts or renews the visit and points the governor at the site
 * until it arrives or times out. check runs separately: it drops a visit no caller has renewed
 * lately, and once the governor stands at an open visit's site it refreshes the builds. Nearness
 * is measured on the horizontal plane only, so height differences never block arrival.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.entities.GovernorEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.Heightmap;

/** Sends the governor to a site before work there goes ahead, one site at a time. */
public final class GovernorWalk {
    static final String WALKING = "governor_walking";
    /**
     * A horizontal radius in blocks, compared squared in near.
     */
    static final int REACH = 10;
    /** After walking this long toward a site, the visit counts as done anyway. */
    private static final int MAX_WALK_TICKS = 2400;
    /** While an open visit was asked for within this time, a different site has to wait. */
    private static final int FORGET_TICKS = 600;
    /** A visit not asked for within this time is dropped. */
    private static final int RETURN_TICKS = 1200;

    private GovernorWalk() {
    }

    /**
     * True when there is no governor, when the governor is within reach of the site, or when
     * it has walked toward it too long. Otherwise records the visit, sets the walk target and
     * returns false.
     */
    public static boolean ready(GovernorContext ctx, BlockPos site) {
        GovernorEntity gov = ctx.getGovernor();
        if (gov == null) {
            return true;
        }
        CompoundTag md = ctx.getModuleData();
        // The level's game time in ticks. All of the visit's timestamps use this clock.
        long now = ctx.getLevel().m_46467_();
        // A missing "visit" key yields a fresh empty tag, so the lookups below see no "pos" and
        // the visit stays unstored until it is put back.
        CompoundTag visit = md.m_128469_("visit");
        boolean busy = visit.m_128441_("pos") && !visit.m_128471_("done");
        // "same" uses the same radius as arrival, so a site within REACH of the recorded one
        // continues that visit rather than starting a new one.
        boolean same = visit.m_128441_("pos")
                && near(BlockPos.m_122022_(visit.m_128454_("pos")), site);
        // another walk is still going: one route at a time, the new site waits
        if (busy && !same && now - visit.m_128454_("asked") < FORGET_TICKS) {
            return false;
        }
        // a new site, or one already finished, starts a fresh visit
        if (!same || visit.m_128471_("done")) {
            visit = new CompoundTag();
            visit.m_128356_("pos", site.m_121878_());
            visit.m_128356_("since", now);
        }
        // Renewing "asked" on every call keeps check from dropping the visit while someone still
        // wants it.
        visit.m_128356_("asked", now);
        // The timeout counts from "since", which is only reset for a new visit. For example, with
        // since = 1000 the governor keeps walking at tick 3400 (2400 elapsed), and at tick 3401
        // the visit is marked done.
        if (!near(gov.m_20183_(), site) && now - visit.m_128454_("since") <= MAX_WALK_TICKS) {
            md.m_128365_("visit", visit);
            // The target is set on every still-walking call, so a target that was cleared or
            // changed is set again.
            ctx.setVisitTarget(standPos(ctx.getLevel(), site));
            return false;
        }
        // arrived, or walked too long: the visit is done
        visit.m_128379_("done", true);
        md.m_128365_("visit", visit);
        return true;
    }

    /** Drops a visit nobody asked for lately; on arrival at an open visit, updates the builds. */
    static void check(GovernorContext ctx) {
        GovernorEntity gov = ctx.getGovernor();
        CompoundTag md = ctx.getModuleData();
        CompoundTag visit = md.m_128469_("visit");
        if (gov == null || !visit.m_128441_("pos")) {
            return;
        }
        long now = ctx.getLevel().m_46467_();
        // For example, with asked = 5000, the visit is dropped from tick 6201 on. Clearing the
        // target stops the governor walking to a site nobody needs.
        if (now - visit.m_128454_("asked") > RETURN_TICKS) {
            md.m_128473_("visit");
            ctx.setVisitTarget(null);
            return;
        }
        // A visit already marked done by ready does not trigger updateBuilds again. Only an open
        // visit that the governor has just reached does.
        if (visit.m_128471_("done")
                || !near(gov.m_20183_(), BlockPos.m_122022_(visit.m_128454_("pos")))) {
            return;
        }
        GovernorProduction.updateBuilds(ctx);
    }

    private static boolean near(BlockPos a, BlockPos b) {
        int dx = a.m_123341_() - b.m_123341_();
        int dz = a.m_123343_() - b.m_123343_();
        // Squared distance avoids a square root. For example, dx = 6 and dz = 8 give 36 + 64 = 100
        // ≤ 100, which counts as near.
        return dx * dx + dz * dz <= REACH * REACH;
    }

    /** The surface above the site if its chunk is loaded, else the site itself. */
    private static BlockPos standPos(ServerLevel level, BlockPos site) {
        // Checking whether the chunk is loaded first keeps the heightmap lookup from touching an
        // unloaded chunk. The raw site is used instead.
        if (!level.m_46749_(site)) {
            return site;
        }
        // The heightmap height is the first y above the highest blocking block, ignoring leaves,
        // so the governor aims to stand on the surface.
        return new BlockPos(site.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, site.m_123341_(),
                        site.m_123343_()), site.m_123343_());
    }
}
