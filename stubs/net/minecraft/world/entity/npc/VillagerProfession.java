// Stand-in for the host's net.minecraft.world.entity.npc.VillagerProfession: a villager job with the points of
// interest it works at (f_219628_, held) and may take up (f_219629_, acquirable).
package net.minecraft.world.entity.npc;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

public record VillagerProfession(String name, Predicate<Holder<PoiType>> f_219628_, Predicate<Holder<PoiType>> f_219629_) {
    private static final List<ResourceKey<PoiType>> JOB_SITES = List.of(PoiTypes.ARMORER, PoiTypes.BUTCHER, PoiTypes.FISHERMAN);
    /** ALL_ACQUIRABLE_JOBS: every job site. */
    public static final Predicate<Holder<PoiType>> f_219627_ = h -> JOB_SITES.stream().anyMatch(h::m_203565_);

    /** NONE: jobless, may take up any job site. */
    public static final VillagerProfession f_35585_ = register("none", h -> false, f_219627_);
    public static final VillagerProfession ARMORER = register("armorer", PoiTypes.ARMORER);
    public static final VillagerProfession BUTCHER = register("butcher", PoiTypes.BUTCHER);
    public static final VillagerProfession FISHERMAN = register("fisherman", PoiTypes.FISHERMAN);
    /** NITWIT: never works. */
    public static final VillagerProfession f_35596_ = register("nitwit", h -> false, h -> false);

    private static VillagerProfession register(String name, ResourceKey<PoiType> site) {
        return register(name, h -> h.m_203565_(site), h -> h.m_203565_(site));
    }

    private static VillagerProfession register(String name, Predicate<Holder<PoiType>> held, Predicate<Holder<PoiType>> acquirable) {
        return BuiltInRegistries.f_256735_.register(new ResourceLocation("minecraft", name), new VillagerProfession(name, held, acquirable));
    }

    @Override
    public String toString() {
        return name;
    }
}
