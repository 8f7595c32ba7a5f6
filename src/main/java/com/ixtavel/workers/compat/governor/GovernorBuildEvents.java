/*
 * Reacts to build and workshop events for areas and orders tied to a governed claim. When a build
 * finishes, it finds that build's record in the governor module data by the area's UUID and
 * removes it and the area. It then sets the replan flag, marks the area's footprint dirty and
 * hands off to a handler for the build type. Most types then only refresh the builds; settlements and town halls
 * also post a chat event, add reputation and hire workers. A status change into waiting for
 * materials, or a blocked workshop order, makes the supply planner run again. Every context is
 * resolved through the server's overworld, keyed by claim.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorAccess;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.BuildEvent;
import com.ixtavel.workers.WorkshopEvent;
import com.ixtavel.workers.entities.workarea.BuildArea;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class GovernorBuildEvents {

    @SubscribeEvent
    public void onBuildFinished(BuildEvent.Finished event) {
        BuildArea area = event.getBuildArea();
        // context returns null for areas with no governor claim or outside a server level, so
        // those finished builds change nothing.
        GovernorContext ctx = context(area);
        if (ctx == null) return;

        CompoundTag md = ctx.getModuleData();
        CompoundTag builds = md.m_128469_("builds");
        // Only builds recorded under this area's UUID are handled; any other finished area leaves
        // the module data untouched.
        if (!builds.m_128441_(area.m_20148_().toString())) return;

        CompoundTag build = builds.m_128469_(area.m_20148_().toString());
        String type = build.m_128461_("type");
        // The record is removed and the builds compound is stored back before dispatch, so a build
        // is handled once; type and build were read first because the handlers below still need
        // them.
        builds.m_128473_(area.m_20148_().toString());
        md.m_128365_("builds", builds);
        md.m_128379_("replan", true);
        // The finished build leaves the world as a cancelled one does, so its box blocks no later
        // site; the handlers below still read its box and level.
        area.m_146870_();
        AABB box = area.getArea();
        // The footprint is rounded outward in X and Z and Y is dropped, e.g. X from 10.5 to 20.2
        // marks columns 10 to 21.
        ClaimScan.markDirty(md,
                (int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82290_),
                (int) Math.ceil(box.f_82291_),  (int) Math.ceil(box.f_82293_));

        // These six types notify their own planner, refresh the builds and return early, so they
        // skip the chat event, reputation and hiring further down.
        if (type.equals("terraform")) {
            VillageLayout.onShapeEnded(md, build.m_128451_("plot"));
            GovernorProduction.updateBuilds(ctx);
            return;
        }
        if (type.equals("wall")) {
            BuildReputation.onWall(ctx, md, build.m_128461_("piece"), area);
            WallPlanner.onFinished(md, build.m_128461_("piece"));
            GovernorProduction.updateBuilds(ctx);
            return;
        }
        if (type.equals("road")) {
            RoadPlanner.onBuildEnded(md, build, true);
            GovernorProduction.updateBuilds(ctx);
            return;
        }
        if (type.equals("clear_house")) {
            VillageHouses.onFinished(md, build);
            GovernorProduction.updateBuilds(ctx);
            return;
        }
        if (type.equals("demolish")) {
            GovernorDemolish.onFinished(md, build);
            GovernorProduction.updateBuilds(ctx);
            return;
        }
        if (type.equals("clear_farm")) {
            VanillaFarms.onFinished(md, build);
            GovernorProduction.updateBuilds(ctx);
            return;
        }
        // Settlement and town hall builds do not return, so after their own handling they also
        // reach the chat event, reputation and hiring.
        if (type.equals("settlement")) {
            VillageFounder.onBuildFinished(ctx, md, build, area);
        }
        if (type.equals(ProductionStep.TOWN_HALL.getKey())) {
            onTownHallBuilt(ctx, md, area);
        }
        // An empty type falls back to the "building" step label.
        GovernorProduction.addEvent(md, Component.m_237110_("chat.workers.governor.finished",
                new Object[]{Component.m_237115_("gui.workers.governor.step." + (type.isEmpty() ? "building" : type))}));
        BuildReputation.onBuilding(ctx, md, type, area);
        UUID owner = ctx.getOwner();
        // Hiring needs a loaded claim and a known owner, because the claim inventory is collected
        // for that owner.
        if (ctx.isLoaded() && owner != null) {
            GovernorProduction.hireWorkers(ctx, ClaimInventory.collect(ctx.getLevel(), ctx.getClaim(), owner));
            GovernorProduction.updateBuilds(ctx);
        }
    }

    /**
     * Records the finished town hall and makes the chest (or else barrel) closest to its middle
     * the treasury.
     */
    private static void onTownHallBuilt(GovernorContext ctx, CompoundTag md, BuildArea area) {
        Level level = area.m_20193_();
        AABB box = area.getArea();
        BlockPos center = BlockPos.m_274446_(box.m_82399_());
        BlockPos best = null;
        boolean bestIsChest = false;
        double bestDistance = Double.MAX_VALUE;
        // The max bounds are ceiled and reduced by one so only whole blocks inside the box are
        // scanned, e.g. a max X of 20.0 scans up to 19.
        for (BlockPos pos : BlockPos.m_121976_(
                (int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.ceil(box.f_82291_) - 1, (int) Math.ceil(box.f_82292_) - 1, (int) Math.ceil(box.f_82293_) - 1)) {
            Block block = level.m_8055_(pos).m_60734_();
            boolean chest = block instanceof ChestBlock;
            if (!chest && !(block instanceof BarrelBlock)) continue;
            double distance = pos.m_123331_(center);
            // A chest always beats a barrel; between two of the same kind only a strictly closer
            // one replaces the best, so on a tie the first in scan order stays.
            if (best != null && (bestIsChest && !chest || bestIsChest == chest && distance >= bestDistance)) continue;
            // The loop reuses one mutable position, so the kept one is copied.
            best = pos.m_7949_();
            bestIsChest = chest;
            bestDistance = distance;
        }
        // With no chest or barrel found, the box centre is stored instead, packed as a long.
        md.m_128356_("townHall", (best != null ? best : center).m_121878_());
        // A container that setTreasury does not accept also leads to the no-chest message.
        if (best != null && ctx.setTreasury(best)) {
            GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.town_hall_treasury",
                    "The town hall is built: its chest at %s, %s, %s is the treasury now",
                    new Object[]{best.m_123341_(), best.m_123342_(), best.m_123343_()}));
        } else {
            GovernorProduction.addEvent(md, Component.m_264568_("chat.workers.governor.town_hall_no_chest",
                    "The town hall is built, but it has no chest for the treasury"));
        }
    }

    @SubscribeEvent
    public void onBuildStatus(BuildEvent.StatusChanged event) {
        // Only a change into WAITING_FOR_MATERIALS triggers the supply planner; every other status
        // is ignored.
        if (event.getNewStatus() != BuildArea.BuildStatus.WAITING_FOR_MATERIALS) return;
        GovernorContext ctx = context(event.getBuildArea());
        if (ctx != null) SupplyPlanner.rerun(ctx);
    }

    /** A blocked order of a governed claim makes the supply planner run again. */
    @SubscribeEvent
    public void onOrderBlocked(WorkshopEvent.OrderBlocked event) {
        // Workshops outside a server level are skipped, since the server is needed to resolve the
        // claim.
        if (!(event.getWorkshop().m_20193_() instanceof ServerLevel level)) return;
        UUID claim = claimOf(event.getOrder().sourceKey);
        // Orders whose sourceKey holds no UUID belong to no claim and are ignored.
        if (claim == null) return;
        GovernorContext ctx = GovernorAccess.forClaim(level.m_7654_().m_129783_(), claim, WorkersGovernorModule.ID);
        if (ctx != null) SupplyPlanner.rerun(ctx);
    }

    /** Returns the first 36-character part of a colon-separated sourceKey that parses as a UUID. */
    @Nullable
    private static UUID claimOf(@Nullable String key) {
        if (key == null) return null;
        for (String part : key.split(":")) {
            // Parts of any other length are skipped without parsing; the first 36-character part
            // that parses wins, and a part that fails to parse moves on to the next.
            if (part.length() != 36) continue;
            try {
                return UUID.fromString(part);
            } catch (IllegalArgumentException ignored) {
                // not a uuid
            }
        }
        return null;
    }

    @Nullable
    private static GovernorContext context(BuildArea area) {
        // A null governorClaim means the area is not governed; a client level has no server to
        // query.
        if (area.governorClaim == null || !(area.m_20193_() instanceof ServerLevel level)) return null;
        return GovernorAccess.forClaim(level.m_7654_().m_129783_(), area.governorClaim, WorkersGovernorModule.ID);
    }
}
