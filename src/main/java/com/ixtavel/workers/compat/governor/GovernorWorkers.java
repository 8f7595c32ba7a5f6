/*
 * Ties worker entities to a claim's governor and reports them for display. handOver marks an owned
 * worker with the governor claim and takes it out of following, release clears that mark, and
 * isGovernorWorker treats both governor-claimed and garrisoned workers as the governor's own.
 * write gathers the owner's living workers around the claim, puts the governor's own first, and
 * stores each one with a status text. status builds that text from the worker's first work area, a
 * missing tool and its first required item.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.world.NeededItem;
import com.ixtavel.workers.world.WorkAreaIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GovernorWorkers {
    /**
     * Separator placed between the parts of a status line.
     */
    private static final String DOT = " · ";

    private GovernorWorkers() {
    }

    /** Whether the worker is handed to this claim's governor or garrisoned on the claim. */
    public static boolean isGovernorWorker(AbstractWorkerEntity worker, UUID claim) {
        // equals is called on the claim id, so a worker with no governor or garrison claim simply
        // gives false.
        return claim.equals(worker.getGovernorClaim()) || claim.equals(worker.getGarrisonClaim());
    }

    /**
     * Returns false, leaving the unit unchanged, when it is not a worker or the claim's owner is
     * missing or different. Returns true after binding it to this claim.
     */
    public static boolean handOver(GovernorContext ctx, AbstractRecruitEntity unit) {
        if (!(unit instanceof AbstractWorkerEntity worker)) {
            return false;
        }
        UUID owner = ctx.getOwner();
        if (owner == null || !owner.equals(worker.getOwnerUUID())) {
            return false;
        }
        worker.setGovernorClaim(ctx.getClaimId());
        // A worker handed over while following would not start working, so its follow state is
        // reset here.
        letWork(worker);
        return true;
    }

    /** Resets the follow state to 0 unless it is already 0 or 6. */
    public static void letWork(AbstractWorkerEntity worker) {
        int state = worker.getFollowState();
        // States 0 and 6 are both left unchanged; every other state is set to 0.
        if (state == 0 || state == 6) {
            return;
        }
        worker.setFollowState(0);
    }

    /** Clears the worker's governor claim. */
    public static void release(AbstractRecruitEntity unit) {
        if (unit instanceof AbstractWorkerEntity worker) {
            worker.setGovernorClaim(null);
        }
    }

    /** Writes the owner's workers on or tied to the claim, the governor's own first, with a short status each. */
    public static void write(GovernorContext ctx, CompoundTag tag) {
        UUID owner = ctx.getOwner();
        RecruitsClaim claim = ctx.getClaim();
        // With no owner or no claimed chunks, the tag gets neither "workers" nor "units".
        if (owner == null || claim.getClaimedChunks().isEmpty()) {
            return;
        }
        ServerLevel level = ctx.getLevel();
        // The search box is the claim's box widened by 64. Governor-tied workers are kept even
        // when they stand outside the claim, as long as they are inside that box, while other
        // workers must stand in the claim itself.
        List<AbstractWorkerEntity> workers = new ArrayList<>(level.m_6443_(
                AbstractWorkerEntity.class, GovernorManager.getClaimBox(level, claim, 64.0),
                w -> w.m_6084_() && w.isOwned() && owner.equals(w.getOwnerUUID())
                        && (isGovernorWorker(w, claim.getUUID())
                        || GovernorManager.isInClaim(claim, w.m_20183_()))));
        // Governor workers sort before the rest, and within each group workers are ordered by a
        // string key of their entity type, so workers of the same kind sit together.
        workers.sort((a, b) -> {
            boolean ga = isGovernorWorker(a, claim.getUUID());
            boolean gb = isGovernorWorker(b, claim.getUUID());
            if (ga != gb) {
                return ga ? -1 : 1;
            }
            return a.m_6095_().m_20675_().compareTo(b.m_6095_().m_20675_());
        });

        ListTag all = new ListTag();
        ListTag units = new ListTag();
        for (AbstractWorkerEntity worker : workers) {
            boolean governor = isGovernorWorker(worker, claim.getUUID());
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", worker.m_20148_());
            // The entity type's registry id, written as a string.
            entry.m_128359_("type", BuiltInRegistries.f_256780_.m_7981_(worker.m_6095_()).toString());
            entry.m_128359_("name", worker.m_7755_().getString());
            // The status is stored as serialized component JSON, so the reader can rebuild the
            // translated text.
            entry.m_128359_("status", Component.Serializer.m_130703_(status(level, worker)));
            entry.m_128379_("gov", governor);
            // Each list is capped at 64 entries. Because of the sort, the entries dropped from
            // "workers" once it fills are non-governor ones first.
            if (all.size() < 64) {
                all.add(entry);
            }
            if (governor && units.size() < 64) {
                // "units" gets a copy of the entry, so the two lists hold separate tags.
                units.add(entry.m_6426_());
            }
        }
        tag.m_128365_("workers", all);
        tag.m_128365_("units", units);
    }

    private static Component status(ServerLevel level, AbstractWorkerEntity worker) {
        List<Component> parts = new ArrayList<>();
        List<UUID> areaIds = worker.getAssignedWorkAreas();
        // Only the first assigned area is named. When there are more, the count is added, as in
        // "Farm (3 areas)".
        UUID areaId = areaIds.isEmpty() ? null : areaIds.get(0);
        AbstractWorkAreaEntity area = areaId == null ? null
                : WorkAreaIndex.get(level).get(areaId, AbstractWorkAreaEntity.class);
        // An area that maps to a production step is labelled by the step's translation key. Any
        // other area uses its own name.
        ProductionStep step = area == null ? null : ProductionStep.forArea(area);
        Component areaName = step != null
                ? Component.m_237115_("gui.workers.governor.step." + step.getKey())
                : area != null ? area.m_7755_() : null;
        if (areaName == null) {
            parts.add(Component.m_237115_("gui.workers.governor.worker.no_area"));
        } else if (areaIds.size() > 1) {
            parts.add(Component.m_237110_("gui.workers.governor.worker.areas",
                    areaName, areaIds.size()));
        } else {
            parts.add(areaName);
        }
        Class<? extends Item> tool = GovernorMarket.toolOf(worker);
        // The warning appears only for a worker whose job has a tool class and who does not hold
        // that tool.
        if (tool != null && !GovernorMarket.hasTool(worker, tool)) {
            parts.add(Component.m_237115_("gui.workers.governor.worker.no_tool"));
        }
        for (NeededItem need : worker.neededItems) {
            if (need.required && need.getMatchKey() instanceof Item item) {
                parts.add(Component.m_237110_("gui.workers.governor.worker.waits",
                        new ItemStack(item).m_41786_()));
                // Only the first required item with an Item match key is shown, to keep the line
                // short.
                break;
            }
        }
        // The parts are joined with DOT, for example "Farm · no tool · waits for Wheat".
        MutableComponent text = Component.m_237119_();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                text.m_130946_(DOT);
            }
            text.m_7220_(parts.get(i));
        }
        return text;
    }
}
