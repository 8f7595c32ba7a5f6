/*
 * Holds a saved sea route as a signature plus one waypoint int array per leg, and flags each leg
 * as complete, partial, or partial and ungenerated. The accessors guard the leg index. save and
 * load carry the legs as a list of int arrays and the flags as one byte per leg.
 */
package com.ixtavel.recruits.world;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;

/** Stored sea route: a signature plus per-leg waypoint arrays with partial/ungenerated flags. */
public final class SeaRoute {
    private static final int[] NONE = new int[0];

    public final long signature;

    private final int[][] legs;
    private final boolean[] partial;
    private final boolean[] ungenerated;

    public SeaRoute(
            long signature,
            int[][] legs,
            boolean[] partial,
            boolean[] ungenerated
    ) {
        this.signature = signature;
        this.legs = legs;
        this.partial = partial;
        this.ungenerated = ungenerated;
    }

    public int legs() {
        return legs.length;
    }

    public int[] leg(int leg) {
        // An out-of-range leg gives the shared empty array instead of throwing.
        return leg < 0 || leg >= legs.length ? NONE : legs[leg];
    }

    public boolean isPartial(int leg) {
        return leg >= 0 && leg < partial.length && partial[leg];
    }

    public boolean isUngenerated(int leg) {
        // A leg counts as ungenerated only when it is also partial, so an ungenerated flag on a
        // complete leg has no effect.
        return isPartial(leg) && leg < ungenerated.length && ungenerated[leg];
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Signature", signature);
        ListTag way = new ListTag();
        // save reads partial and ungenerated at every leg index, so both arrays need at least
        // legs() entries.
        byte[] flags = new byte[legs.length];
        for (int leg = 0; leg < legs.length; leg++) {
            way.add(new IntArrayTag(legs[leg]));
            // 0 = complete, 1 = partial, 2 = partial and ungenerated
            flags[leg] = (byte) (!partial[leg] ? 0 : ungenerated[leg] ? 2 : 1);
        }
        tag.m_128365_("Legs", way);
        tag.m_128365_("Partial", new ByteArrayTag(flags));
        return tag;
    }

    public static SeaRoute load(CompoundTag tag) {
        ListTag way = tag.m_128437_("Legs", 11);
        byte[] flags = tag.m_128463_("Partial");
        int[][] legs = new int[way.size()][];
        boolean[] partial = new boolean[way.size()];
        boolean[] ungenerated = new boolean[way.size()];
        for (int leg = 0; leg < legs.length; leg++) {
            int[] way2 = way.m_128767_(leg);
            // An odd-length array is replaced by the empty array.
            legs[leg] = way2.length % 2 == 0 ? way2 : NONE;
            // Without a flags array every leg loads as complete; any nonzero byte other than 2,
            // such as 1, means partial only.
            partial[leg] = leg < flags.length && flags[leg] != 0;
            ungenerated[leg] = leg < flags.length && flags[leg] == 2;
        }
        return new SeaRoute(tag.m_128454_("Signature"), legs, partial, ungenerated);
    }
}
