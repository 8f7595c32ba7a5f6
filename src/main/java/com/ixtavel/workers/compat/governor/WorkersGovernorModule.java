/*
 * Connects the Workers production logic to the governor, reading and writing one per-claim module
 * data compound. register adds this module to the governor registry and hooks three handlers on
 * the Forge event bus. Both update hooks flush the loaded simulation and then run the production
 * update. The supply list in the module data feeds both village needs and reserved items.
 * writeSnapshot copies stock, walls, steps and template choices into a tag, and adds live build
 * progress to a copy of the steps. The slot keys built in templateOptions are the kinds of keys
 * isTemplateSlot accepts.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.api.governor.GovernorModules;
import com.ixtavel.recruits.api.governor.GovernorReport;
import com.ixtavel.recruits.api.governor.IGovernorModule;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.workers.world.simulation.WorkersSimulation;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateIndex;
import com.ixtavel.workers.world.template.WallLevel;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

/**
 * The optional Workers integration for the governor: production updates,
 * village needs and reserved items, worker hand-over, the report and the
 * snapshot.
 */
public class WorkersGovernorModule implements IGovernorModule {

    /**
     * Returned by id(); the namespace is workers and the path is production.
     */
    public static final ResourceLocation ID = new ResourceLocation("workers", "production");

    /** Building kinds the steward may choose a template for (Villager's
     *  Home counts per size). The walls are listed apart, see
     *  {@link #WALL_TYPES}. */
    public static final BuildingType[] TEMPLATE_TYPES = {
            BuildingType.WORKER_HOUSE, BuildingType.VILLAGER_HOUSE,
            BuildingType.FISHER, BuildingType.MARKET, BuildingType.ANIMAL_PEN,
            BuildingType.MINE, BuildingType.KITCHEN, BuildingType.WORKSHOP,
            BuildingType.STORAGE, BuildingType.TOWN_HALL, BuildingType.ROAD};

    /** The wall and gate kinds, listed as template slots of their own. */
    public static final BuildingType[] WALL_TYPES = {BuildingType.WALL_BASE,
            BuildingType.WALL_CORNER, BuildingType.WALL_INNER, BuildingType.GATE};

    /** Registers the module and its event handlers. */
    public static void register() {
        // The module goes to the governor registry, while each of the three handlers is a new
        // instance on the Forge event bus.
        GovernorModules.register(new WorkersGovernorModule());
        MinecraftForge.EVENT_BUS.register(new GovernorBuildEvents());
        MinecraftForge.EVENT_BUS.register(new WanderingWorkers());
        MinecraftForge.EVENT_BUS.register(new GovernorBuilderCheck());
    }

    @Override
    public ResourceLocation id() {
        return ID;
    }

    @Override
    public void onDailyCheck(GovernorContext ctx) {
        // The two update hooks differ only in the flag passed to update: true on the daily check,
        // false on ordinary updates.
        com.ixtavel.workers.world.simulation.WorkersSimulation.flushLoaded(ctx.getLevel());
        GovernorProduction.update(ctx, true);
    }

    @Override
    public void onUpdate(GovernorContext ctx) {
        com.ixtavel.workers.world.simulation.WorkersSimulation.flushLoaded(ctx.getLevel());
        GovernorProduction.update(ctx, false);
    }

    @Override
    public boolean isBusy(GovernorContext ctx) {
        // The module counts as busy whenever the simulation reports work in any of the claim's
        // chunks.
        return WorkersSimulation.isBusy(ctx.getLevel(), ctx.getClaim().getClaimedChunks());
    }

    @Override
    public void appendReport(GovernorContext ctx, GovernorReport report) {
        // Adding stops at the first line the report refuses, so later drained lines are not
        // offered.
        for (Component line : GovernorProduction.drainEvents(ctx.getModuleData())) {
            if (!report.add(line)) break;
        }
    }

    @Override
    public void collectVillageNeeds(GovernorContext ctx, Map<ResourceLocation, Integer> needs, Set<ResourceLocation> urgent) {
        // Reads the list of compound tags (NBT type 10) under supply; a missing key yields an
        // empty list and adds nothing.
        ListTag supply = ctx.getModuleData().m_128437_("supply", 10);
        for (int i = 0; i < supply.size(); i++) {
            CompoundTag line = supply.m_128728_(i);
            int src = line.m_128451_("src");
            // Only supply lines of source 3 or 4 count as village needs.
            if (src != 3 && src != 4) continue;
            // An item string that does not parse gives null, and such a line is skipped, as is one
            // whose count is zero or less.
            ResourceLocation item = ResourceLocation.m_135820_(line.m_128461_("item"));
            int n = line.m_128451_("n");
            if (item != null && n > 0) {
                // Counts are summed per item on top of needs other modules already put in the map,
                // so lines of 5 and 3 for one item add 8.
                needs.merge(item, n, Integer::sum);
                // Source 4 needs are urgent.
                if (src == 4) urgent.add(item);
            }
        }
    }

    @Override
    public void collectReservedItems(GovernorContext ctx, Map<ResourceLocation, Integer> reserved) {
        CompoundTag md = ctx.getModuleData();
        // Unlike collectVillageNeeds, every supply line is reserved, whatever its src.
        ListTag supply = md.m_128437_("supply", 10);
        for (int i = 0; i < supply.size(); i++) {
            CompoundTag line = supply.m_128728_(i);
            ResourceLocation item = ResourceLocation.m_135820_(line.m_128461_("item"));
            int n = line.m_128451_("n");
            if (item != null && n > 0) reserved.merge(item, n, Integer::sum);
        }
        // Speciality items are reserved up to their target amount.
        for (net.minecraft.world.item.Item item : Specialities.items(md, false)) {
            // The speciality target is added to any supply reservation of the same item: a supply
            // line of 10 and a target of 32 reserve 42.
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(item);
            reserved.merge(id, Specialities.target(item), Integer::sum);
        }
    }

    @Override
    public boolean onUnitHandedOver(GovernorContext ctx, AbstractRecruitEntity unit) {
        // The result of handOver is passed back to the governor unchanged.
        return GovernorWorkers.handOver(ctx, unit);
    }

    @Override
    public void onUnitReleased(GovernorContext ctx, AbstractRecruitEntity unit) {
        GovernorWorkers.release(unit);
    }

    @Override
    public void writeSnapshot(GovernorContext ctx, CompoundTag tag) {
        CompoundTag md = ctx.getModuleData();
        // checked is true once the module data holds a steps entry, even an empty one.
        tag.m_128379_("build", GovernorProduction.isBuildingEnabled(md));
        tag.m_128379_("checked", md.m_128441_("steps"));
        // The walls: current style, the wall chain, and the target level
        // (empty when there is none).
        tag.m_128405_("wallStyle", WallPlanner.getStyle(md));
        // wallLevels lists the level keys in chain order; a target index below zero sends an empty
        // wallTarget.
        java.util.List<WallLevel> wallChain = WallPlanner.chain(ctx, md);
        ListTag wallLevels = new ListTag();
        for (WallLevel wl : wallChain) wallLevels.add(StringTag.m_129297_(wl.key()));
        tag.m_128365_("wallLevels", wallLevels);
        int tgt = WallPlanner.targetIndex(md, wallChain);
        tag.m_128359_("wallTarget", tgt < 0 ? "" : wallChain.get(tgt).key());
        // The steps, with running steps showing the progress of their builds.
        ListTag steps = md.m_128437_("steps", 10).m_6426_();
        CompoundTag builds = md.m_128469_("builds");
        com.ixtavel.workers.world.WorkAreaIndex areas = com.ixtavel.workers.world.WorkAreaIndex.get(ctx.getLevel());
        // Build keys are UUID strings; a key that is not a UUID, or whose area is no longer
        // indexed, is skipped.
        for (String s : builds.m_128431_()) {
            com.ixtavel.workers.entities.workarea.BuildArea area;
            try { area = areas.get(java.util.UUID.fromString(s), com.ixtavel.workers.entities.workarea.BuildArea.class); }
            catch (IllegalArgumentException e) { continue; }
            if (area == null) continue;
            String type = builds.m_128469_(s).m_128461_("type");
            String job = builds.m_128469_(s).m_128461_("job");
            for (int i = 0; i < steps.size(); i++) {
                CompoundTag st = steps.m_128728_(i);
                // A step carrying a job label only matches a build of that
                // job; steps without one match by type alone.
                if (st.m_128441_("job") && !st.m_128461_("job").equals(job)) continue;
                // Only steps in state 1 get an arg, the progress as a whole percent: 0.437 becomes
                // round(43.7) = 44, stored as "44". When several builds match one step, the last
                // one looped wins.
                if (st.m_128461_("type").equals(type) && st.m_128451_("state") == 1)
                    st.m_128359_("arg", Integer.toString(Math.round(area.getProgress() * 100)));
            }
        }
        // Priority is applied to every step after the progress pass, whatever its state.
        for (int i = 0; i < steps.size(); i++) GovernorProduction.applyPriority(md, steps.m_128728_(i));
        tag.m_128365_("steps", steps);
        // The terrain totals and the ordering thresholds.
        tag.m_128385_("terrain", GovernorTerrain.totals(md));
        // These values are fixed and sent as they are.
        tag.m_128385_("thresholds", new int[]{64, 16, 40, 128, 2});
        tag.m_128385_("animals", md.m_128465_("animals"));
        tag.m_128365_("stock", md.m_128437_("stock", 10));
        tag.m_128405_("food", md.m_128451_("food"));
        tag.m_128405_("foodMin", md.m_128451_("foodMin"));
        tag.m_128405_("builders", md.m_128451_("builders"));
        tag.m_128379_("storage", md.m_128471_("storage"));
        Specialities.write(tag, md, ctx.getLevel());
        tag.m_128359_("needs", md.m_128461_("needs"));
        // next is written only when the module data holds a non-empty value.
        if (!md.m_128461_("next").isEmpty()) tag.m_128359_("next", md.m_128461_("next"));
        tag.m_128365_("supply", md.m_128437_("supply", 10));
        // The last report is read as a list of string tags (NBT type 8).
        tag.m_128365_("report", md.m_128437_("lastReport", 8));
        tag.m_128365_("templates", templateOptions(ctx, md));
        tag.m_128365_("plan", GovernorPlan.write(ctx, md));
        GovernorWorkers.write(ctx, tag);
    }

    /** One entry per template slot: the chosen template, whether it is off
     *  or unusable, and the number of templates fitting the slot. */
    private static ListTag templateOptions(GovernorContext ctx, CompoundTag md) {
        ListTag list = new ListTag();
        TemplateIndex index = TemplateIndex.get();
        // Without a template index the snapshot gets an empty template list.
        if (index == null) return list;
        // An empty faction id turns into a null world for the template lookups below.
        String world = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();
        // Maps slot keys to chosen template paths; a slot with no choice reads as an empty string.
        CompoundTag chosen = md.m_128469_("templates");
        java.util.List<String> entryKeys = new java.util.ArrayList<>();
        for (BuildingType type : TEMPLATE_TYPES) {
            if (type == BuildingType.VILLAGER_HOUSE) {
                for (String size : com.ixtavel.workers.world.template.TemplateSlot.HOUSE_SIZES)
                    entryKeys.add(com.ixtavel.workers.world.template.TemplateSlot.ofSize(type, size));
            } else {
                entryKeys.add(type.getKey());
            }
        }
        // One slot per villager profession.
        for (String profession : VillagerJobPlanner.professions())
            entryKeys.add(com.ixtavel.workers.world.template.TemplateSlot.of(BuildingType.VILLAGER_WORK, profession));
        // The wall slots.
        for (BuildingType wt : WALL_TYPES) entryKeys.add(wt.getKey());
        for (String entry : entryKeys) {
            CompoundTag ec = new CompoundTag();
            ec.m_128359_("type", entry);
            String chosenPath = chosen.m_128461_(entry);
            ec.m_128359_("chosen", chosenPath);
            // "-" marks a slot switched off; an empty path means nothing is chosen, and the entry
            // then has only type, chosen and count.
            if (chosenPath.equals("-")) {
                ec.m_128379_("off", true);
            } else if (!chosenPath.isEmpty()) {
                var ci = index.get(chosenPath);
                // A chosen template that is unknown or doesn't fit the slot
                // or the claim is flagged as missing.
                boolean fits = ci != null
                        && com.ixtavel.workers.world.template.TemplateSlot.fits(ci, entry)
                        && ci.fits(world, ctx.getClaimId());
                // Without an index entry the name falls back to the file name:
                // "houses/small_hut.nbt" gives "small_hut".
                ec.m_128359_("name", ci != null ? ci.name()
                        : chosenPath.substring(chosenPath.lastIndexOf('/') + 1).replace(".nbt", ""));
                if (!fits) ec.m_128379_("missing", true);
            }
            int count = 0;
            // The count covers all templates of the slot's type for this world that fit the slot,
            // whether or not one is chosen.
            for (var t : index.getByType(com.ixtavel.workers.world.template.TemplateSlot.type(entry), world))
                if (com.ixtavel.workers.world.template.TemplateSlot.fits(t, entry)) count++;
            ec.m_128405_("count", count);
            list.add(ec);
        }
        return list;
    }

    /** Whether a building kind is one of the template kinds. */
    public static boolean isTemplateType(BuildingType type) {
        // Wall kinds and VILLAGER_WORK are not in TEMPLATE_TYPES, so they give false here.
        for (BuildingType t : TEMPLATE_TYPES) if (t == type) return true;
        return false;
    }

    /** Whether a slot key names a template slot: a template kind, a
     *  villager-house size, a villager work slot of a known profession, or
     *  a plain wall slot. */
    public static boolean isTemplateSlot(String key) {
        BuildingType type = com.ixtavel.workers.world.template.TemplateSlot.type(key);
        String job = com.ixtavel.workers.world.template.TemplateSlot.job(key);
        // A key with no known building type is never a slot.
        if (type == null) return false;
        String size = com.ixtavel.workers.world.template.TemplateSlot.size(key);
        // A size is only valid on a villager house with a known size index; any other type with a
        // size gives false.
        if (size != null) return type == BuildingType.VILLAGER_HOUSE
                && com.ixtavel.workers.world.template.TemplateSlot.sizeIndex(size) >= 0;
        // Wall slots count only without level, job or size.
        if (type.isWall()) return com.ixtavel.workers.world.template.TemplateSlot.level(key) == null
                && com.ixtavel.workers.world.template.TemplateSlot.job(key) == null
                && com.ixtavel.workers.world.template.TemplateSlot.size(key) == null;
        // Work slots count only for known professions.
        if (job == null) return isTemplateType(type);
        // A key with a job counts only as a villager work slot of a listed profession, so a
        // template kind with a job gives false.
        return type == BuildingType.VILLAGER_WORK
                && VillagerJobPlanner.professions().contains(job);
    }
}
