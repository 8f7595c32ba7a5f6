// Stand-in for the host's net.minecraft.world.entity.raid.Raids: the raids of a level, by id.
package net.minecraft.world.entity.raid;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;

public class Raids {
    private final Map<Integer, Raid> raids = new LinkedHashMap<>();
    private int nextId = 1;

    /** get(id): null when there is no such raid. */
    @Nullable
    public Raid m_37958_(int id) {
        return raids.get(id);
    }

    /** The raid not yet over whose center lies within 96 blocks of the position, or null. */
    @Nullable
    public Raid at(BlockPos pos) {
        for (Raid raid : raids.values()) {
            if (!raid.m_37706_() && raid.m_37780_().m_123331_(pos) < 96 * 96) return raid;
        }
        return null;
    }

    /** The host's side: a raid starts at a village. */
    public Raid start(BlockPos center) {
        Raid raid = new Raid(nextId++, center.m_7949_());
        raids.put(raid.m_37781_(), raid);
        return raid;
    }
}
