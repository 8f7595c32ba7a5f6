/*
 * Drives every mine plot of a claim through a plan stored in NBT: dig stairs down, then dig
 * tunnels from the bottom of the stairs, then dig further stairs lower down, until the mine is
 * done. The public update finds plots whose step is MINE and whose state is 2. It keeps one
 * compound per plot id under "mines" and advances each plan by at most one step per call. Each
 * step spawns a new mining area into the level, adds it to inv.areas and moves the miners from the
 * previous area onto it. stairsDug and startTunnels rebuild the bottom of the stairs from the
 * stored origin, facing, height and width, so those keys must always be written together.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.MinerEntity;
import com.ixtavel.workers.entities.workarea.MiningArea;
import com.ixtavel.workers.init.ModEntityTypes;
import com.ixtavel.workers.world.WorkAreaIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Staircase mining. Each mine plot gets a stairs-down dig; when it is finished, a main tunnel (and
 * possibly a second one) is dug from the bottom of the stairs, with branches every
 * {@value #BRANCH_SPACING} blocks on both sides. After the tunnels, the next stairs go down from one
 * of the tunnel ends until no stairs fit anymore.
 */
public final class GovernorMines
{
    /**
     * makeStairs gives the area a height of depth + 4, so with this cap a stairs area is at most
     * 44 high.
     */
    static final int STAIRS_DEPTH = 40; // hard cap per level
    private static final int STAIRS_WIDTH = 3;
    private static final int TUNNEL_SIZE = 3;

    /**
     * Caps each main tunnel; addLevel shortens it further to the room left in the claim.
     */
    private static final int MAIN_LENGTH = 32;
    private static final int BRANCH_LENGTH = 16;
    /**
     * With a 32-long main tunnel, k takes the values 6, 12, 18, 24 and 30, because 30 + 1 < 32
     * holds. That gives five pairs, or ten branches.
     */
    private static final int BRANCH_SPACING = 6;
    /**
     * nextStairs returns null below this depth, and a null there is what ends the mine.
     */
    private static final int MIN_STAIRS_DEPTH = 8;

    /**
     * Bounds the scan in room so it ends even inside a very large claim.
     */
    private static final int MAX_ROOM = 256;
    /**
     * The shortest tunnel worth listing, and also the lowest depth makeStairs will set, however
     * little room there is.
     */
    private static final int MIN_TUNNEL = 4;
    private static final int MIN_SECOND_MAIN = 8;
    /**
     * Stored per mine; a finished mine with a lower stored version is replanned from its stairs.
     */
    private static final int PLAN_VERSION = 2;

    /**
     * Values of the "stage" tag. A plan with no "stage" tag yet has not claimed an area.
     */
    private static final int STAGE_STAIRS = 0;
    private static final int STAGE_TUNNELS = 1;
    private static final int STAGE_DONE = 2;

    private static final int MAX_RETRIES = 3;

    /**
     * A box that starts at origin, runs length blocks along facing and spans TUNNEL_SIZE blocks to
     * the clockwise side of facing, as the corners in fits show.
     */
    private record Tunnel(BlockPos origin, Direction facing, int length)
    {
    }

    private GovernorMines()
    {
    }

    /**
     * Only plots in state 2 with the MINE step are handled. The mine compound is stored back under
     * the plot id after each step, so a plan started in this call is kept.
     */
    static void update(GovernorContext ctx, CompoundTag md, ClaimInventory inv)
    {
        CompoundTag mines = md.m_128469_("mines");
        ListTag plots = md.m_128469_("layout").m_128437_("plots", 10);
        for (int i = 0; i < plots.size(); i++)
        {
            CompoundTag plot = plots.m_128728_(i);
            if (!plot.m_128461_("step").equals(ProductionStep.MINE.getKey())) continue;
            if (plot.m_128451_("state") != 2) continue;

            String key = Integer.toString(plot.m_128451_("id"));
            CompoundTag mine = mines.m_128469_(key);
            update(ctx, md, inv, plot, mine, mines);
            mines.m_128365_(key, mine);
        }
        md.m_128365_("mines", mines);
    }

    /**
     * Does one step for one plot. The early returns mean a single call never both dispatches a new
     * area and finishes the plan.
     */
    private static void update(GovernorContext ctx, CompoundTag md, ClaimInventory inv, CompoundTag plot, CompoundTag mine, CompoundTag mines)
    {
        ServerLevel level = inv.level;
        if (!mine.m_128441_("stage"))
        {
            // The rectangle filter, together with the UUIDs already tracked, keeps two plots from
            // claiming the same area.
            MiningArea entry = entryArea(inv, VillageLayout.rect(plot), mines);
            if (entry == null) return; // no untracked mining area inside this plot yet
            makeStairs(level, entry, stairsRoom(inv, entry.m_20097_(), entry.getFacing()));
            mine.m_128405_("version", PLAN_VERSION);
            mine.m_128405_("stage", STAGE_STAIRS);
            mine.m_128362_("area", entry.m_20148_());
            mine.m_128356_("pos", entry.m_20097_().m_121878_());
            // "origin" stays fixed for the stairs geometry, while "pos" follows whichever area is
            // current. Both start out at the entry area's position.
            mine.m_128356_("origin", entry.m_20097_().m_121878_());
            mine.m_128405_("facing", entry.getFacing().m_122416_());
            mine.m_128405_("height", entry.getHeightSize());
            mine.m_128405_("width", entry.getWidthSize());
            GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.mine_stairs", "The mine at %s, %s, %s goes down", entry.m_146903_(), entry.m_146904_(), entry.m_146907_()));
            return;
        }

        BlockPos pos = BlockPos.m_122022_(mine.m_128454_("pos"));
        if (!level.m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return; // wait until the mine's chunk is loaded

        // Once reset to STAGE_STAIRS with its stairs already dug, the plan falls through to
        // startTunnels below and gets new tunnels from the current layout.
        if (mine.m_128451_("stage") == STAGE_DONE && mine.m_128451_("version") < PLAN_VERSION && stairsDug(level, mine))
        {
            mine.m_128405_("version", PLAN_VERSION); // plan from an older version: start over with the stairs
            mine.m_128405_("retries", 0);
            mine.m_128405_("stage", STAGE_STAIRS);
            mine.m_128405_("next", 0);
            mine.m_128473_("tunnel");
            mine.m_128473_("tunnel2");
        }
        if (mine.m_128451_("stage") == STAGE_DONE)
        {
            // a finished mine whose stairs are not dug out gets a limited number of retries
            if (!stairsDug(level, mine) && mine.m_128451_("retries") < MAX_RETRIES) retryStairs(ctx, md, inv, mine, mine.m_128403_("area") ? WorkAreaIndex.get(level).get(mine.m_128342_("area"), MiningArea.class) : null);
            return;
        }
        // A missing tag or an area that no longer exists gives null. Null counts as finished, so
        // the plan moves on.
        MiningArea current = mine.m_128403_("area") ? WorkAreaIndex.get(level).get(mine.m_128342_("area"), MiningArea.class) : null;
        if (current != null && !current.isDone()) return; // the current area is still being worked

        // The stairs area finished but the stairs are not dug: dispatch them again.
        if (mine.m_128451_("stage") == STAGE_STAIRS && !stairsDug(level, mine) && mine.m_128451_("retries") < MAX_RETRIES)
        {
            retryStairs(ctx, md, inv, mine, current);
            return;
        }
        // The last dispatched tunnel was left undug: dispatch it again.
        List<Tunnel> planned = mine.m_128451_("stage") == STAGE_TUNNELS ? tunnels(inv, mine) : List.of();
        if (mine.m_128451_("stage") == STAGE_TUNNELS && mine.m_128451_("next") > 0 && !planned.isEmpty() && mine.m_128451_("retries") < MAX_RETRIES)
        {
            // "next" is one past the last dispatched tunnel. The list is rebuilt from the claim
            // each call and may shrink, so Math.min clamps: with next at 5 and 3 tunnels, index 2
            // is checked.
            Tunnel last = planned.get(Math.min(mine.m_128451_("next"), planned.size()) - 1);
            // tunnelDug looks only at the tunnel's first column, and an unloaded one counts as
            // dug, so no retry happens then.
            if (!tunnelDug(level, last) && fits(inv, last))
            {
                MiningArea again = createTunnel(ctx, inv, last);
                if (mine.m_128403_("area")) moveMiners(inv, mine.m_128342_("area"), again.m_20148_());
                if (current != null) current.m_146870_();
                mine.m_128362_("area", again.m_20148_());
                mine.m_128356_("pos", again.m_20097_().m_121878_());
                mine.m_128405_("retries", mine.m_128451_("retries") + 1);
                return;
            }
        }
        // Reached only when nothing needs a retry, so the counter starts fresh for the next area,
        // unless the stairs used up their retries without being dug.
        if (stairsDug(level, mine)) mine.m_128405_("retries", 0);
        // Runs once the stairs area is done and its stairs are dug. It stores the tunnel starts,
        // sets STAGE_TUNNELS and resets next to 0.
        if (mine.m_128451_("stage") == STAGE_STAIRS) startTunnels(inv, mine);
        List<Tunnel> tunnels = tunnels(inv, mine);
        int next = mine.m_128451_("next");
        // Dispatches at most one tunnel per call. Tunnels that don't fit or are already open are
        // skipped, and next is advanced past them for good.
        while (next < tunnels.size())
        {
            Tunnel tunnel = tunnels.get(next++);
            if (!fits(inv, tunnel)) continue; // outside the claim or not loaded
            if (dugOut(level, tunnel)) continue; // already open, nothing left to dig
            MiningArea area = createTunnel(ctx, inv, tunnel);
            if (mine.m_128403_("area")) moveMiners(inv, mine.m_128342_("area"), area.m_20148_());
            if (current != null) current.m_146870_();
            mine.m_128405_("stage", STAGE_TUNNELS);
            mine.m_128362_("area", area.m_20148_());
            mine.m_128356_("pos", area.m_20097_().m_121878_());
            mine.m_128405_("next", next);
            return;
        }
        // Saved so the skipped tunnels are not examined again while nextStairs keeps failing.
        mine.m_128405_("next", next);

        // Every tunnel of this level is handled, so the plan tries to place stairs one level
        // deeper.
        MiningArea stairs = nextStairs(ctx, inv, mine);
        if (stairs != null)
        {
            if (mine.m_128403_("area")) moveMiners(inv, mine.m_128342_("area"), stairs.m_20148_());
            if (current != null) current.m_146870_();
            mine.m_128405_("stage", STAGE_STAIRS);
            mine.m_128405_("level", mine.m_128451_("level") + 1);
            mine.m_128362_("area", stairs.m_20148_());
            mine.m_128356_("pos", stairs.m_20097_().m_121878_());
            mine.m_128356_("origin", stairs.m_20097_().m_121878_());
            mine.m_128405_("facing", stairs.getFacing().m_122416_());
            mine.m_128405_("height", stairs.getHeightSize());
            mine.m_128405_("width", stairs.getWidthSize());
            mine.m_128405_("next", 0);
            // Clearing the tunnel starts makes the next pass through startTunnels plan fresh from
            // the new stairs.
            mine.m_128473_("tunnel");
            mine.m_128473_("tunnel2");
            GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.mine_stairs", "The mine at %s, %s, %s goes down", stairs.m_146903_(), stairs.m_146904_(), stairs.m_146907_()));
            return;
        }
        // Reached when no deeper stairs of at least MIN_STAIRS_DEPTH fit. Later calls then only
        // retry undug stairs, and only up to MAX_RETRIES.
        mine.m_128405_("stage", STAGE_DONE);
        GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.mine_done", "The mine at %s, %s, %s is dug out", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
    }

    /**
     * Checks the two-high column just past the bottom of the staircase: if both blocks are air,
     * the stairs are taken as dug.
     */
    private static boolean stairsDug(ServerLevel level, CompoundTag mine)
    {
        BlockPos origin = BlockPos.m_122022_(mine.m_128454_("origin"));
        Direction facing = Direction.m_122407_(mine.m_128451_("facing"));
        // For example, an origin at y 64 with height 44 gives a bottom at 64 + 3 - 43 = 21.
        int bottomY = origin.m_123342_() + 3 - (mine.m_128451_("height") - 1); // bottom of the staircase
        BlockPos last = new BlockPos(origin.m_123341_(), bottomY, origin.m_123343_()).m_5484_(facing, mine.m_128451_("width"));
        if (!level.m_46749_(last)) return true; // can't verify an unloaded position: treat it as dug
        return level.m_8055_(last).m_60795_() && level.m_8055_(last.m_7494_()).m_60795_();
    }

    /**
     * Checks only the two-high column at the tunnel's origin, so a tunnel counts as dug as soon as
     * it has been entered.
     */
    private static boolean tunnelDug(ServerLevel level, Tunnel tunnel)
    {
        BlockPos start = tunnel.origin();
        if (!level.m_46749_(start)) return true; // can't verify an unloaded position: treat it as dug
        return level.m_8055_(start).m_60795_() && level.m_8055_(start.m_7494_()).m_60795_();
    }

    // Both ends of the tunnel box are already open, so digging it would carve nothing.
    private static boolean dugOut(ServerLevel level, Tunnel tunnel)
    {
        // The far corner of the box: with length 32 it lies 31 blocks ahead and 2 to the clockwise
        // side.
        BlockPos end = tunnel.origin().m_5484_(tunnel.facing(), tunnel.length() - 1).m_5484_(tunnel.facing().m_122427_(), 2);
        if (!level.m_46749_(end)) return false; // unloaded far end: decide on a later pass
        // Both the start column and the far-corner column must be two-high air.
        return tunnelDug(level, tunnel) && level.m_8055_(end).m_60795_() && level.m_8055_(end.m_7494_()).m_60795_();
    }

    // Creates a fresh stairs area at the mine's origin and moves the miners onto it.
    private static void retryStairs(GovernorContext ctx, CompoundTag md, ClaimInventory inv, CompoundTag mine, @Nullable MiningArea current)
    {
        // Keeps the stored origin and facing. It overwrites height and width because makeStairs
        // may choose another depth if the room or the claim has changed.
        BlockPos origin = BlockPos.m_122022_(mine.m_128454_("origin"));
        if (!inv.level.m_46749_(origin)) return;
        MiningArea area = new MiningArea(ModEntityTypes.MININGAREA.get(), inv.level);
        area.setFacing(Direction.m_122407_(mine.m_128451_("facing")));
        // Placed one block above the stored origin, the same offset that nextStairs and
        // createTunnel use.
        area.m_20035_(origin.m_7494_(), 0.0F, 0.0F);
        area.setTeamStringID(ctx.getFactionId());
        area.setDone(false);
        area.setPlayerName(ctx.getOwnerName());
        area.setPlayerUUID(inv.owner);
        area.m_6593_(Component.m_237113_(""));
        makeStairs(inv.level, area, stairsRoom(inv, origin, area.getFacing()));
        inv.level.m_7967_(area);
        inv.areas.add(area);
        if (mine.m_128403_("area")) moveMiners(inv, mine.m_128342_("area"), area.m_20148_());
        if (current != null) current.m_146870_();
        mine.m_128405_("stage", STAGE_STAIRS);
        mine.m_128362_("area", area.m_20148_());
        mine.m_128356_("pos", area.m_20097_().m_121878_());
        mine.m_128405_("height", area.getHeightSize());
        mine.m_128405_("width", area.getWidthSize());
        mine.m_128405_("next", 0);
        mine.m_128473_("tunnel");
        mine.m_128473_("tunnel2");
        mine.m_128405_("retries", mine.m_128451_("retries") + 1);
        GovernorProduction.addEvent(md, Component.m_264642_("chat.workers.governor.mine_stairs", "The mine at %s, %s, %s goes down", origin.m_123341_(), origin.m_123342_(), origin.m_123343_()));
    }

    /** The first mining area inside the plot rectangle that no mine tracks yet. */
    @Nullable
    private static MiningArea entryArea(ClaimInventory inv, int[] rect, CompoundTag mines)
    {
        // UUIDs of the areas any mine already tracks, so that each area drives at most one plan.
        List<UUID> used = new ArrayList<>();
        for (String key : mines.m_128431_())
        {
            if (mines.m_128469_(key).m_128403_("area")) used.add(mines.m_128469_(key).m_128342_("area"));
        }
        for (MiningArea area : inv.areas(MiningArea.class))
        {
            BlockPos pos = area.m_20183_();
            // rect holds the min x, min z, max x and max z of the plot, all inclusive. The first
            // area from inv.areas that matches is used.
            if (pos.m_123341_() >= rect[0] && pos.m_123341_() <= rect[2] && pos.m_123343_() >= rect[1] && pos.m_123343_() <= rect[3] && !used.contains(area.m_20148_()))
                return area;
        }
        return null;
    }

    /** Turns the area into a stairs-down dig as deep as the room in the claim and the world floor allow. */
    private static void makeStairs(ServerLevel level, MiningArea area, int room)
    {
        int surface = area.m_20097_().m_123342_();
        // With room 20, surface 64 and a world floor of -64, this gives min(40, 17) = 17, then
        // min(17, 122) = 17, then max(4, 17) = 17. That makes height 21 and width 19. If room is
        // below 7, depth still falls back to MIN_TUNNEL.
        int depth = Math.max(MIN_TUNNEL, Math.min(Math.min(STAIRS_DEPTH, room - 3), surface - level.m_141937_() - 6));
        int height = depth + 4;
        area.setMode(MiningArea.MiningMode.STAIRS_DOWN.getIndex());
        area.setHeightSize(height);
        area.setWidthSize(height - 2);
        area.setDepthSize(2);
        area.setHeightOffset(0);
        area.setCloseFluids(true);
        // Clears any earlier progress before createArea builds the new box, since the area may
        // already have been worked, as the entry area could be.
        area.resetWork();
        area.createArea();
    }

    private static void startTunnels(ClaimInventory inv, CompoundTag mine)
    {
        // From the bottom of the stairs, the direction with the most room gets the main tunnel; the
        // second best gets another one only when it has at least MIN_SECOND_MAIN blocks of room.
        BlockPos origin = BlockPos.m_122022_(mine.m_128454_("origin"));
        Direction facing = Direction.m_122407_(mine.m_128451_("facing"));
        Direction side = facing.m_122427_();
        int height = mine.m_128451_("height"), width = mine.m_128451_("width");
        int bottomY = origin.m_123342_() + 3 - (height - 1); // same bottom as in stairsDug
        // The block one step past the bottom of the stairs, the same column that stairsDug tests.
        BlockPos last = new BlockPos(origin.m_123341_(), bottomY, origin.m_123343_()).m_5484_(facing, width);
        Direction best = null;
        Direction second = null;
        int bestRoom = -1;
        int secondRoom = -1;
        // Backward is never tried. Because the comparison is strict, a tie keeps the earlier of
        // facing, clockwise side and other side.
        for (Direction d : new Direction[]{facing, side, side.m_122424_()})
        {
            int room = tunnelRoom(inv, tunnelStart(last, facing, d), d);
            if (room > bestRoom) { second = best; secondRoom = bestRoom; best = d; bestRoom = room; }
            else if (room > secondRoom) { second = d; secondRoom = room; }
        }
        mine.m_128356_("tunnel", tunnelStart(last, facing, best).m_121878_());
        mine.m_128405_("tunnelFacing", best.m_122416_());
        // A second main tunnel is planned only when the runner-up has at least MIN_SECOND_MAIN of
        // room; otherwise any stale tunnel2 is removed.
        if (second != null && secondRoom >= MIN_SECOND_MAIN)
        {
            mine.m_128356_("tunnel2", tunnelStart(last, facing, second).m_121878_());
            mine.m_128405_("tunnelFacing2", second.m_122416_());
        }
        else mine.m_128473_("tunnel2");
        mine.m_128405_("stage", STAGE_TUNNELS);
        mine.m_128405_("next", 0);
    }

    /**
     * Side tunnels start just outside the three-wide stairs column. Their boxes, which extend to
     * the clockwise side of their own facing, cover the rows 2 to 0 back from last.
     */
    private static BlockPos tunnelStart(BlockPos last, Direction facing, Direction direction)
    {
        Direction side = facing.m_122427_();
        if (direction == facing) return last.m_5484_(facing, 1); // straight ahead
        if (direction == side) return last.m_5484_(side, 3); // to the clockwise side
        return last.m_5484_(facing, -2).m_5484_(side, -1); // to the other side
    }

    // Room in the claim for a three-wide tunnel from start along direction; 0 if it starts outside.
    private static int tunnelRoom(ClaimInventory inv, BlockPos start, Direction direction)
    {
        // Both the start column and the column two to the clockwise side must lie in a claimed
        // chunk.
        if (!inv.containsChunk(start.m_123341_() >> 4, start.m_123343_() >> 4)) return 0;
        BlockPos edge = start.m_5484_(direction.m_122427_(), 2);
        if (!inv.containsChunk(edge.m_123341_() >> 4, edge.m_123343_() >> 4)) return 0;
        // The +1 counts the start block itself, and the narrower edge limits the result. A start
        // room of 10 and an edge room of 7 give 8.
        return 1 + Math.min(room(inv, start, direction), room(inv, edge, direction));
    }

    private static int stairsRoom(ClaimInventory inv, BlockPos pos, Direction direction)
    {
        // Unlike tunnelRoom, this has no +1 and no check on the start column. makeStairs subtracts
        // 3 from it.
        return Math.min(room(inv, pos, direction), room(inv, pos.m_5484_(direction.m_122427_(), 2), direction));
    }

    /**
     * Counts the blocks along the direction whose chunks belong to the claim and stops at the
     * first one outside. The result is 0 when the very next block is outside, and never more than
     * MAX_ROOM.
     */
    private static int room(ClaimInventory inv, BlockPos pos, Direction direction)
    {
        int room = 0;
        while (room < MAX_ROOM)
        {
            BlockPos next = pos.m_5484_(direction, room + 1);
            if (!inv.containsChunk(next.m_123341_() >> 4, next.m_123343_() >> 4)) break;
            room++;
        }
        return room;
    }

    /** Derives the tunnel list from the plan tags. */
    private static List<Tunnel> tunnels(ClaimInventory inv, CompoundTag mine)
    {
        List<Tunnel> list = new ArrayList<>();
        // Rebuilt from the claim on every call rather than stored, so the list follows changes in
        // claimed chunks.
        if (!mine.m_128441_("tunnel")) return list;
        addLevel(inv, list, BlockPos.m_122022_(mine.m_128454_("tunnel")), Direction.m_122407_(mine.m_128451_("tunnelFacing")));
        if (mine.m_128441_("tunnel2"))
        {
            addLevel(inv, list, BlockPos.m_122022_(mine.m_128454_("tunnel2")), Direction.m_122407_(mine.m_128451_("tunnelFacing2")));
        }
        return list;
    }

    private static void addLevel(ClaimInventory inv, List<Tunnel> list, BlockPos start, Direction facing)
    {
        Direction side = facing.m_122427_();
        int mainLength = Math.min(MAIN_LENGTH, tunnelRoom(inv, start, facing));
        // If the main tunnel is too short, its branches are dropped as well.
        if (mainLength < MIN_TUNNEL) return; // not enough room for a main tunnel
        list.add(new Tunnel(start, facing, mainLength));
        // Branches every BRANCH_SPACING blocks from both walls of the three-wide main tunnel.
        for (int k = BRANCH_SPACING; k + 1 < mainLength; k += BRANCH_SPACING)
        {
            // Both starts are chosen so that each branch box, which extends clockwise of its own
            // facing, covers rows k-1 to k+1 of the main tunnel: one leading out past the
            // counter-clockwise wall, the other past the clockwise wall.
            add(inv, list, start.m_5484_(facing, k - 1).m_5484_(side, -1), side.m_122424_(), BRANCH_LENGTH);
            add(inv, list, start.m_5484_(facing, k + 1).m_5484_(side, TUNNEL_SIZE), side, BRANCH_LENGTH);
        }
    }

    private static void add(ClaimInventory inv, List<Tunnel> list, BlockPos start, Direction facing, int length)
    {
        // A branch is cut to the room in the claim and dropped if less than MIN_TUNNEL remains.
        int fit = Math.min(length, tunnelRoom(inv, start, facing));
        if (fit >= MIN_TUNNEL) list.add(new Tunnel(start, facing, fit));
    }

    /** Places the next stairs below a tunnel start or end, where the deepest stairs fit. Null when no
     *  stairs of at least MIN_STAIRS_DEPTH fit or their chunks are not loaded. */
    @Nullable
    private static MiningArea nextStairs(GovernorContext ctx, ClaimInventory inv, CompoundTag mine)
    {
        if (!mine.m_128441_("tunnel")) return null;
        ServerLevel level = inv.level;
        List<BlockPos> places = new ArrayList<>();
        // The main tunnel start is a candidate even when no tunnel was listed for it.
        places.add(BlockPos.m_122022_(mine.m_128454_("tunnel")));
        for (Tunnel tunnel : tunnels(inv, mine))
        {
            places.add(tunnel.origin());
            places.add(tunnel.origin().m_5484_(tunnel.facing(), tunnel.length() - 1));
        }
        BlockPos floor = null;
        Direction best = null;
        int bestDepth = 0;
        for (BlockPos place : places)
        {
            // depth limited by the cap, the world floor and the room in the claim
            BlockPos below = place.m_7495_();
            // Leaves six blocks above the world floor, as makeStairs does with the surface.
            int worldDepth = below.m_123342_() - level.m_141937_() - 6;
            for (Direction direction : Direction.Plane.HORIZONTAL)
            {
                // All four horizontal directions are tried at every place. The strict > keeps the
                // first place and direction that reach the best depth.
                int depth = Math.min(Math.min(STAIRS_DEPTH, worldDepth), stairsRoom(inv, below, direction) - 3);
                if (depth > bestDepth) { floor = below; best = direction; bestDepth = depth; }
            }
        }
        if (best == null || bestDepth < MIN_STAIRS_DEPTH) return null;
        // The far corner of the new stairs. With depth 20 it lies 22 blocks ahead and 2 to the
        // side, and both it and the floor chunk must be loaded.
        int run = bestDepth + 2;
        BlockPos far = floor.m_5484_(best, run).m_5484_(best.m_122427_(), 2);
        if (!level.m_7232_(far.m_123341_() >> 4, far.m_123343_() >> 4) || !level.m_7232_(floor.m_123341_() >> 4, floor.m_123343_() >> 4)) return null;
        MiningArea area = new MiningArea(ModEntityTypes.MININGAREA.get(), level);
        area.setFacing(best);
        area.m_20035_(floor.m_7494_(), 0.0F, 0.0F);
        area.setTeamStringID(ctx.getFactionId());
        area.setDone(false);
        area.setPlayerName(ctx.getOwnerName());
        area.setPlayerUUID(inv.owner);
        area.m_6593_(Component.m_237113_(""));
        // makeStairs works out the depth again from the room and the area's own height, so the
        // final depth can differ from bestDepth.
        makeStairs(level, area, stairsRoom(inv, floor, best));
        level.m_7967_(area);
        inv.areas.add(area);
        return area;
    }

    /** All four corners of the tunnel box lie in the claim and in loaded chunks. */
    private static boolean fits(ClaimInventory inv, Tunnel tunnel)
    {
        // The four corners of the box; for a three-wide box, corners in claimed and loaded chunks
        // mean the whole box is covered.
        Direction right = tunnel.facing().m_122427_();
        BlockPos[] corners = {
                tunnel.origin(),
                tunnel.origin().m_5484_(tunnel.facing(), tunnel.length() - 1),
                tunnel.origin().m_5484_(right, TUNNEL_SIZE - 1),
                tunnel.origin().m_5484_(tunnel.facing(), tunnel.length() - 1).m_5484_(right, TUNNEL_SIZE - 1),
        };
        for (BlockPos corner : corners)
        {
            if (!inv.containsChunk(corner.m_123341_() >> 4, corner.m_123343_() >> 4)) return false;
            if (!inv.level.m_7232_(corner.m_123341_() >> 4, corner.m_123343_() >> 4)) return false;
        }
        return true;
    }

    /**
     * Width is length - 1 and depth is TUNNEL_SIZE - 1, matching the far-corner offsets that fits
     * and dugOut use. createArea runs before the area is added to the level.
     */
    private static MiningArea createTunnel(GovernorContext ctx, ClaimInventory inv, Tunnel tunnel)
    {
        MiningArea area = new MiningArea(ModEntityTypes.MININGAREA.get(), inv.level);
        area.setMode(MiningArea.MiningMode.CUSTOM.getIndex());
        area.setFacing(tunnel.facing());
        area.setWidthSize(tunnel.length() - 1);
        area.setDepthSize(TUNNEL_SIZE - 1);
        area.setHeightSize(TUNNEL_SIZE);
        area.setHeightOffset(0);
        area.setCloseFluids(true);
        area.m_20035_(tunnel.origin().m_7494_(), 0.0F, 0.0F);
        area.setTeamStringID(ctx.getFactionId());
        area.setDone(false);
        area.setPlayerName(ctx.getOwnerName());
        area.setPlayerUUID(inv.owner);
        area.m_6593_(Component.m_237113_(""));
        area.createArea();
        inv.level.m_7967_(area);
        inv.areas.add(area);
        return area;
    }

    /** Reassigns the miners working on one area to another. */
    private static void moveMiners(ClaimInventory inv, UUID from, UUID to)
    {
        // Only MinerEntity workers move. The first match in a copy of the list is replaced in
        // place, keeping the order of assignments, and workers not on from are left as they are.
        for (AbstractWorkerEntity worker : inv.workers)
        {
            if (!(worker instanceof MinerEntity)) continue;
            List<UUID> assigned = new ArrayList<>(worker.getAssignedWorkAreas());
            int index = assigned.indexOf(from);
            if (index < 0) continue;
            assigned.set(index, to);
            worker.setAssignedWorkAreas(assigned);
        }
    }

}
