/*
 * Finds the living entities inside a claim's chunks. It builds one box from the minimum and
 * maximum chunk coordinates of all claimed chunks, spanning the level's height. It queries the
 * level once with that box, then keeps only entities whose own chunk belongs to the claim.
 */
package com.ixtavel.recruits.util;

import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/**
 * Claim helpers.
 */
public final class ClaimUtil {

    private ClaimUtil() {
    }

    /** The living entities standing in a chunk of the claim that pass the filter. */
    public static List<LivingEntity> getLivingEntitiesInClaim(ServerLevel level, RecruitsClaim claim, Predicate<LivingEntity> filter) {
        List<LivingEntity> found = new ArrayList<>();
        List<ChunkPos> chunks = claim.getClaimedChunks();
        // An empty claim returns at once; otherwise the MAX/MIN start values below would stay in
        // place and give an inverted box.
        if (chunks.isEmpty()) return found;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : chunks) {
            minX = Math.min(minX, chunk.m_45604_());
            minZ = Math.min(minZ, chunk.m_45605_());
            maxX = Math.max(maxX, chunk.m_45608_() + 1);
            maxZ = Math.max(maxZ, chunk.m_45609_() + 1);
        }
        int minY = level.m_141937_();
        AABB box = new AABB(minX, minY, minZ, maxX, minY + level.m_141928_(), maxZ);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box, filter)) {
            // The box can hold unclaimed chunks, such as the gap inside an L-shaped claim, so each
            // entity's chunk is checked. containsChunk scans the list, so the cost grows with
            // chunks times entities.
            if (claim.containsChunk(new ChunkPos(entity.m_20183_()))) found.add(entity);
        }
        return found;
    }
}
