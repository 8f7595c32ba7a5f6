package com.ixtavel.recruits.compat.corpse;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModList;

/**
 * Corpses left by a corpse mod, looted on the battlefield. Nothing here runs without such a mod.
 */
public final class LootableCorpses {

    /** Mod ids of the supported corpse mods; their entities are the corpses. */
    private static final List<String> CORPSE_MODS = List.of("corpse");

    private LootableCorpses() {
    }

    public static boolean isAnyCorpseModLoaded() {
        for (String mod : CORPSE_MODS) {
            if (ModList.get().isLoaded(mod)) return true;
        }
        return false;
    }

    /** The corpses in the box: the entities of a loaded corpse mod. */
    public static Iterable<Entity> findCorpses(ServerLevel level, AABB area) {
        return level.m_6249_((Entity) null, area, LootableCorpses::isCorpse);
    }

    private static boolean isCorpse(Entity entity) {
        ResourceLocation id = EntityType.m_20613_(entity.m_6095_());
        return entity.m_6084_() && id != null && CORPSE_MODS.contains(id.m_135827_()) && ModList.get().isLoaded(id.m_135827_());
    }

    /** The inventory of the corpse, or null when it has none. */
    @Nullable
    public static Container getContainer(Entity corpse) {
        return corpse instanceof Container container ? container : null;
    }
}
