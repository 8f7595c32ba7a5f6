/*
 * Turns finished housing or workplace builds, and placed wall or gate pieces, into noble
 * reputation for the claim owner, credited to the village nearest the build area. onBuilding and
 * onWall reduce their input to a place key and a point value, then hand both to give. give checks
 * the "repPlaces" set in the shared data tag, picks the village through nearestVillage, applies
 * the per-village daily limit kept under "repToday" and records a governor event. All bookkeeping
 * lives in the caller's tag, so the caller must keep that same tag and pass it back on later
 * calls.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.world.NobleReputation;
import com.ixtavel.recruits.world.RecruitsVillage;
import com.ixtavel.recruits.world.RecruitsVillageManager;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.world.template.TemplateSlot;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Reward: finished production buildings grant noble reputation to the nearest
 * village of the claim.
 * <p>
 * Each building grants its points once; a village can receive at most
 * {@link #DAILY_CAP} reputation per day from this source. Completed governor
 * walls likewise earn 1 reputation per segment and completed gates 2. Which
 * buildings and segments were already counted is remembered in the given data
 * tag, so the same place does not count again.
 */
public final class BuildReputation {

    /** Reputation per bed of a housing building. */
    public static final int PER_BED = 2;
    /** Reputation for a villager workplace. */
    public static final int WORKPLACE = 3;
    /** Reputation per completed wall segment. */
    public static final int WALL_PIECE = 1;
    /** Reputation per completed gate segment. */
    public static final int GATE = 2;
    /** The most reputation this source can grant a village per day. */
    public static final int DAILY_CAP = 10;

    /**
     * Holds only static helpers and constants, so it is never instantiated.
     */
    private BuildReputation() {
    }

    /** A production building's blueprint has been completed inside the claim. */
    static void onBuilding(GovernorContext ctx, CompoundTag md, String type, BuildArea area) {
        int points;
        // Workplaces earn a flat WORKPLACE, and every other type is scored by its bed count; for
        // example, a house type with 3 beds gives PER_BED * 3 = 6.
        if (type.equals("villager_work")) {
            points = WORKPLACE;
        } else {
            int beds = bedsOf(type);
            if (beds <= 0) return; // not a housing building
            points = PER_BED * beds;
        }
        BlockPos pos = BlockPos.m_274446_(area.getArea().m_82399_());
        // The place key uses only the X and Z of the derived position, so two buildings in the
        // same column count as one place. The "b:" prefix keeps building keys apart from the "w:"
        // wall keys in the same set.
        give(ctx, md, "b:" + pos.m_123341_() + "," + pos.m_123343_(), points, pos);
    }

    /** Wall pieces have been placed from the given ';'-separated piece keys. */
    static void onWall(GovernorContext ctx, CompoundTag md, String pieceKeys, BuildArea area) {
        // Piece entries are read from the "walls" compound of the same tag. A key with no entry
        // there yields an empty compound and is skipped.
        CompoundTag walls = md.m_128469_("walls");
        BlockPos pos = BlockPos.m_274446_(area.getArea().m_82399_());
        // Empty segments from doubled or trailing ';' are skipped, so "a;;b;" yields only a and b.
        for (String key : pieceKeys.split(";")) {
            if (key.isEmpty()) continue;
            CompoundTag entry = walls.m_128469_(key);
            if (entry.m_128456_() || WallPlanner.isRemoving(entry)) continue; // unknown or removed pieces earn nothing
            // Anything after '@' is not part of the piece's identity, so it
            // must not defeat the per-piece dedupe.
            int at = key.indexOf('@');
            String place = at < 0 ? key : key.substring(0, at);
            // A place ending in ":g" scores GATE (2) and any other scores WALL_PIECE (1). For
            // example, key "x:g@3" becomes place "x:g" and earns 2.
            give(ctx, md, "w:" + place, place.endsWith(":g") ? GATE : WALL_PIECE, pos);
        }
    }

    /** Beds in a production building, from the house size's bed table; 0 when it is not a housing building. */
    private static int bedsOf(String type) {
        // Only the three house steps count as housing. A step whose size has no slot index
        // (sizeIndex below 0) gives 0 beds, and so no reputation.
        for (ProductionStep step : new ProductionStep[]{
                ProductionStep.HOUSE_SMALL, ProductionStep.HOUSE_MEDIUM, ProductionStep.HOUSE_LARGE}) {
            if (step.getKey().equals(type)) {
                int index = TemplateSlot.sizeIndex(step.getSize());
                return index < 0 ? 0 : TemplateSlot.HOUSE_BEDS[index];
            }
        }
        return 0;
    }

    /** Books {@code points} for a countable place unless already counted, and only while the daily cap has room. */
    private static void give(GovernorContext ctx, CompoundTag md, String place, int points, BlockPos pos) {
        RecruitsVillageManager manager = VillageEvents.villageManager;
        UUID owner = ctx.getOwner();
        // Nothing is recorded when there is no village manager, no owner, a non-positive score, or
        // reputation is switched off. In those cases the same place can still earn later once
        // these conditions hold.
        if (manager == null || owner == null || points <= 0
                || !RecruitsVillageManager.isReputationEnabled()) return;

        // Only the nearest village is credited.
        CompoundTag places = md.m_128469_("repPlaces");
        // A place already present in "repPlaces" never earns again, whatever its new point value.
        if (places.m_128441_(place)) return;
        RecruitsVillage village = nearestVillage(ctx, pos);
        if (village == null) return; // the place stays uncounted while there is no village
        // The place is marked as counted before the daily cap is checked, so a place that arrives
        // after the cap is used up stays counted with nothing granted.
        places.m_128379_(place, true);
        md.m_128365_("repPlaces", places);

        CompoundTag today = md.m_128469_("repToday");
        long day = ctx.getDay();
        // A stored day that differs from the current one starts a fresh tally, dropping every
        // village's count from earlier days.
        if (today.m_128454_("day") != day) {
            today = new CompoundTag();
            today.m_128356_("day", day);
        }
        String id = village.getId().toString();
        int given = today.m_128451_(id);
        // The grant is clipped to what is left of DAILY_CAP for this village. With 8 already given
        // and 6 points, add is min(6, 2) = 2, and the tally becomes 10.
        int add = Math.min(points, DAILY_CAP - given);
        if (add <= 0) return;
        today.m_128405_(id, given + add);
        md.m_128365_("repToday", today);

        String faction = ctx.getFactionId();
        // An empty or null faction id is passed to the actor as null.
        manager.addReputation(village, new RecruitsVillageManager.Actor(owner,
                faction != null && !faction.isEmpty() ? faction : null), add);
        GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.reputation_build",
                "The village is grateful for the new building: reputation %s", NobleReputation.format(add)));
    }

    @Nullable
    private static RecruitsVillage nearestVillage(GovernorContext ctx, BlockPos pos) {
        RecruitsVillage best = null;
        // Because the comparison is strict, ties keep the earlier village. An empty village list
        // returns null.
        double bestDistance = Double.MAX_VALUE;
        for (RecruitsVillage village : ctx.getVillages()) {
            double distance = village.getCenter().m_123331_(pos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = village;
            }
        }
        return best;
    }
}
