/*
 * Drives the clearing of village farms inside the claim, one build at a time. next() takes the
 * claim's metadata and running builds and returns a status tag with a numeric state, a reason and
 * an argument. It counts farms whose chunks are all in the claim, treats those not marked in
 * farmsCleared as pending, and waits while any clear_farm build runs. Otherwise it takes the first
 * loaded pending farm: it checks the cost, waits for the governor's walk, builds a flat slab at
 * the farm's median height and records the build. onFinished() marks the farm under the same key,
 * which is what moves progress forward.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.entities.workarea.BuildArea;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Clears the village farms inside the claim, one levelling build per farm,
 * paid for and started like any other governor build.
 */
public final class VanillaFarms {
    public static final String TYPE = "clear_farms";
    static final String BUILD_TYPE = "clear_farm";

    /** Height the build area clears above the slab. */
    public static final int CLEAR_HEIGHT = 4;

    private VanillaFarms() {}

    /**
     * A farm box is min X, min Z, max X, max Z; e.g. {10,20,14,23} becomes "10,20,14,23". The same
     * key is used in build tags and in farmsCleared.
     */
    static String key(int[] box) {
        return box[0] + "," + box[1] + "," + box[2] + "," + box[3];
    }

    static boolean isCleared(CompoundTag md, int[] box) {
        return md.m_128469_("farmsCleared").m_128471_(key(box));
    }

    public static void onFinished(CompoundTag md, CompoundTag build) {
        // The compound is written back so the flag is kept even when farmsCleared did not exist
        // before.
        CompoundTag cleared = md.m_128469_("farmsCleared");
        cleared.m_128379_(build.m_128461_("farm"), true);
        md.m_128365_("farmsCleared", cleared);
    }

    public static CompoundTag next(GovernorContext ctx, CompoundTag md, ClaimInventory inv, CompoundTag builds,
            @Nullable String startReason, boolean mayStart, Map<Item, Integer> needs) {
        CompoundTag status = new CompoundTag();
        status.m_128359_("type", TYPE);

        List<int[]> pending = new ArrayList<>();
        int total = 0;
        for (int[] farm : ClaimScan.villageFarms((md))) {
            if (!inClaim(inv, farm)) {
                continue;
            }
            total++;
            if (!isCleared((md), farm)) {
                pending.add(farm);
            }
        }
        // Progress counts cleared farms in the claim; e.g. 3 farms with 1 pending reads 2/3.
        String progress = (total - pending.size()) + "/" + total;
        if (total == 0) {
            return state(status, 0, "not_needed", "");
        }
        if (pending.isEmpty()) {
            return state(status, 0, "done", "");
        }

        // Only one clearing build runs at a time: any running build of this type reports clearing
        // and no other build starts.
        for (String uuid : builds.m_128431_()) {
            if (builds.m_128469_(uuid).m_128461_("type").equals(BUILD_TYPE)) {
                return state(status, 1, "clearing", progress);
            }
        }

        // An outside start reason wins, then a busy builder; both return before any farm is
        // scanned.
        if (startReason != null) {
            return state(status, 2, startReason, "");
        }
        if (!mayStart) {
            return state(status, 4, "builder_busy", progress);
        }

        ServerLevel level = inv.level;
        // Unloaded farms are skipped so a later loaded one can still start; if none is loaded the
        // status is not_loaded.
        for (int[] farm : pending) {
            if (!isLoaded(level, farm)) {
                continue;
            }
            // the farm is levelled to its median ground height
            int nominalY = Terraform.middleY(level, farm[0], farm[1], farm[2], farm[3]);
            Map<Item, Integer> missing = new LinkedHashMap<>();
            String[] shortage = GovernorProduction.costProblem(ctx, materials(level, farm, nominalY), inv, missing);
            // On a shortage the missing counts are added to the claim's needs and no build starts.
            if (shortage != null) {
                // report the missing items as needs of the claim
                for (Map.Entry<Item, Integer> e : missing.entrySet()) {
                    needs.merge(e.getKey(), e.getValue(), Integer::sum);
                }
                return state(status, 2, shortage[0], shortage[1]);
            }

            // The walk target is the slab origin (max X, min Z, at nominalY), the same
            // point the build starts from.
            if (!GovernorWalk.ready(ctx, Terraform.origin((farm[2]), farm[1], nominalY))) {
                return state(status, 4, "governor_walking", progress);
            }

            CompoundTag slab = Terraform.slab(level, farm[0], farm[1], farm[2], farm[3], nominalY, true);
            // The area is farm width by 5 by farm depth with the slab as its template; clearHeight
            // is set before startBuild.
            BuildArea area = GovernorProduction.createArea(level, ctx, inv, (farm[2]) - (farm[0]) + 1, 5,
                    (farm[3]) - (farm[1]) + 1, slab, false, true);
            area.clearHeight = CLEAR_HEIGHT;
            GovernorProduction.startBuild(level, area, Terraform.origin((farm[2]), farm[1], nominalY), Direction.SOUTH);
            // Payment comes after the build has started; a non-null result is reported as state 2,
            // and the build is then not recorded in builds.
            String[] admission = GovernorProduction.payStarted(ctx, area);
            if (admission != null) {
                return state(status, 2, admission[0], admission[1]);
            }

            CompoundTag build = new CompoundTag();
            build.m_128359_("type", BUILD_TYPE);
            build.m_128359_("farm", key(farm));
            build.m_128356_("day", ctx.getDay());
            // The entry is keyed by the area's UUID string so the type scan above finds it, and
            // its farm key is what onFinished() marks.
            builds.m_128365_(area.m_20148_().toString(), build);

            status.m_128379_("started", true);
            return state(status, 1, "clearing", progress);
        }

        return state(status, 4, "not_loaded", progress);
    }

    /**
     * Items the clearing needs: one per column at or above the level that holds
     * fluid, less one per column of that level whose ground is the returnable block.
     */
    private static List<ItemStack> materials(ServerLevel level, int[] farm, int levelY) {
        int spoil = 0;
        int fills = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = farm[0]; x <= farm[2]; x++) {
            for (int z = farm[1]; z <= farm[3]; z++) {
                int groundY = Terraform.groundY(level, p, x, z);
                BlockState state = level.m_8055_(p.m_122178_((x), groundY, z));
                // Only columns at or above the level count; e.g. 5 fluid columns and 2 of the
                // tested block give 3 items, while 2 against 5 give none.
                if (groundY >= levelY) {
                    if (!state.m_60819_().m_76178_()) {
                        spoil++;
                    } else if (state.m_60713_(Blocks.f_50093_)) {
                        fills++;
                    }
                }
            }
        }
        List<ItemStack> result = new ArrayList<>();
        if (spoil > fills) {
            result.add(new ItemStack(Items.f_42329_, spoil - fills));
        }

        return result;
    }

    private static boolean inClaim(ClaimInventory inv, int[] box) {
        // Every chunk touched by the box must be in the claim; a box spanning two chunks needs
        // both.
        for (int cx = box[0] >> 4; cx <= box[2] >> 4; cx++) {
            for (int cz = box[1] >> 4; cz <= box[3] >> 4; cz++) {
                if (!inv.containsChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isLoaded(ServerLevel level, int[] box) {
        for (int cx = box[0] >> 4; cx <= box[2] >> 4; cx++) {
            for (int cz = box[1] >> 4; cz <= box[3] >> 4; cz++) {
                if (!level.m_7232_(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Fills the shared status tag in place and returns it. The states used are 0 nothing to do, 1
     * clearing, 2 blocked with a reason, and 4 waiting.
     */
    private static CompoundTag state(CompoundTag status, int state, String reason, String arg) {
        status.m_128405_("state", state);
        status.m_128359_("reason", reason);
        status.m_128359_("arg", arg);
        return status;
    }
}
