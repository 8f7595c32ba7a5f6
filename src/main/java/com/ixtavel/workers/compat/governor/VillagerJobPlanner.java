/*
 * Builds one status tag per villager profession and chooses which profession's workplace the claim
 * should build next. next() gives each row its template, marks professions whose workplace build
 * is already running, and then filters the rest. The filters are village presence, adult villagers
 * already holding the job, a rebuild wait, and trade points from tradeScore and tradePotential.
 * Only the best candidate that has a template, and only when no workplace build is registered,
 * goes to start(). start() checks materials, finds or shapes a site, creates the build area and
 * records it in the builds tag and in jobBuilt. Every row carries the state, reason and arg fields
 * written by state(), and the rows come back ordered by rank through sorted().
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.world.VillagerPriceTable;
import com.ixtavel.workers.world.template.BuildingType;
import com.ixtavel.workers.world.template.TemplateIndex;
import com.ixtavel.workers.world.template.TemplateInfo;
import com.ixtavel.workers.world.template.TemplateSlot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;

/**
 * Plans the workplace buildings for villager professions: one status row per profession, ranked,
 * with at most one workplace build running at a time. Professions are preferred by how much their
 * villagers would trade with the claim.
 */
final class VillagerJobPlanner {

   /**
    * Tags both the status rows and the registered build entries; next() finds its own running
    * builds by comparing an entry's "type" with it, and the shared plot slot is released under it.
    */
   static final String TYPE = "villager_work";
   /**
    * Days after a workplace start during which that profession is held back as waiting: a start on
    * day 10 keeps it waiting through day 14, and it is eligible again on day 15.
    */
   private static final int REBUILD_DAYS = 5;
   /**
    * Sort keys for sorted(), where lower comes first, so running builds lead and professions
    * without trade sink; a row that never gets a rank sorts as RANK_NO_TRADE.
    */
   private static final int RANK_BUILDING = 0;
   private static final int RANK_NEXT = 1;
   private static final int RANK_LATER = 2;
   private static final int RANK_WAITING = 3;
   private static final int RANK_PRESENT = 4;
   private static final int RANK_NO_TRADE = 5;

   private VillagerJobPlanner() {
   }

   // professions from these namespaces get no workplace
   private static final Set<String> SKIPPED_NAMESPACES = Set.of("recruits");

   /**
    * Returns ids as "namespace:path" in registry iteration order, skipping two fixed profession
    * constants and any namespace in SKIPPED_NAMESPACES; this order is the final tie-breaker
    * everywhere below.
    */
   static List<String> professions() {
      List<String> out = new ArrayList<>();

      for (VillagerProfession profession : BuiltInRegistries.f_256735_) {
         if (profession == VillagerProfession.f_35585_ || profession == VillagerProfession.f_35596_) {
            continue;
         }

         ResourceLocation id = BuiltInRegistries.f_256735_.m_7981_(profession);
         if (id == null || SKIPPED_NAMESPACES.contains(id.m_135827_())) {
            continue;
         }
         out.add(id.toString());
      }
      return out;
   }

   /**
    * The profession build tasks in priority order.
    */
   static List<CompoundTag> next(GovernorContext ctx, CompoundTag md, ClaimInventory inv, VillageLayout.Occupancy occupancy, CompoundTag builds, BlockPos opening, @Nullable String otherBusy, boolean startAllowed, Map<Item, Integer> missing) {
      ServerLevel level = inv.level;
      List<String> professions = professions();

      // The LinkedHashMap keeps the registry order of professions; order holds the ranks, and
      // profTemplate holds only the professions whose template resolved.
      Map<String, CompoundTag> planned = new LinkedHashMap<>();
      Map<String, Integer> order = new HashMap<>();
      Map<String, TemplateInfo> profTemplate = new HashMap<>();

      for (String profession : professions) {
         CompoundTag status = new CompoundTag();
         status.m_128359_("type", TYPE);
         status.m_128359_("job", profession);
         // When a template resolves, the row records its path and modification time, so the row
         // identifies the exact template file it refers to.
         TemplateInfo template = templateFor(ctx, md, inv, profession);
         if (template != null) {
            profTemplate.put(profession, template);
            status.m_128359_("template", template.path());
            status.m_128356_("templateTime", template.lastModified());
         }
         planned.put(profession, status);
      }

      // running workplace builds come first
      String plotJob = null;
      for (BuildArea area : inv.governorBuilds()) {
         // Build entries are keyed by the area's UUID string, the same key start() writes; an area
         // with no entry has no "type" equal to TYPE and is skipped.
         CompoundTag registered = builds.m_128469_(area.m_20148_().toString());
         if (!registered.m_128461_("type").equals(TYPE)) {
            continue;
         }

         String profession = registered.m_128461_("job");
         // Set even when the profession has no row, for example when its namespace is now skipped,
         // so any running workplace build still blocks a new start and keeps the plot.
         plotJob = profession;

         CompoundTag status = planned.get(profession);
         if (status == null) {
            continue;
         }

         // The row shows the template the running build really uses, which can differ from what
         // templateFor resolves now.
         if (!registered.m_128461_("path").isEmpty()) {
            status.m_128359_("template", registered.m_128461_("path"));
            status.m_128356_("templateTime", registered.m_128454_("pathTime"));
         }
         // Progress is reported as a rounded percentage: 0.374 becomes 37.4 and then "37".
         state(status, 1, "building", Integer.toString(Math.round(area.getProgress() * 100.0F)));
         status.m_128359_("area", area.m_20148_().toString());
         order.put(profession, RANK_BUILDING);
      }

      Set<String> shaping = new HashSet<>();
      // Professions with a player plot for their slot skip the staffed, waiting and trade filters
      // below and always become candidates.
      for (String profession : professions) {
         if (order.containsKey(profession)) {
            continue;
         }

         if (VillageLayout.hasPlayerPlot(md, TemplateSlot.of(BuildingType.VILLAGER_WORK, profession))) {
            shaping.add(profession);
         }
      }

      boolean farFlung = ctx.getVillages().isEmpty();

      // without a village only professions with a player plot are planned
      if (farFlung && shaping.isEmpty()) {
         // The shared plot is freed only when no workplace build is running, since a running build
         // still occupies it.
         if (plotJob == null) {
            VillageLayout.release(md, TYPE);
         }

         for (String profession : professions) {
            if (!order.containsKey(profession)) {
               state(planned.get(profession), 4, "no_village", "");
            }
         }
         return sorted(planned, order);
      }

      // professions already held by adult villagers in the claim
      Set<String> staffed = new HashSet<>();
      // The claim box grown by 16 is only a coarse query; isInClaim decides membership, and dead
      // or baby villagers are left out.
      for (Villager villager : level.m_6443_(Villager.class, GovernorManager.getClaimBox(level, ctx.getClaim(), 16.0), v -> v.m_6084_() && !v.m_6162_() && GovernorManager.isInClaim(ctx.getClaim(), v.m_20183_()))) {
         VillagerProfession profession = villager.m_7141_().m_35571_();
         if (profession != VillagerProfession.f_35585_) {
            // String.valueOf turns a missing id into "null", which matches no profession.
            staffed.add(String.valueOf(BuiltInRegistries.f_256735_.m_7981_(profession)));
         }
      }

      // points for surplus the profession buys and supply lines it sells
      Map<String, Integer> deficits = tradeScore(ctx, md, inv);

      // points for items in town the profession would buy
      Map<String, Integer> potential = tradePotential(ctx, md, inv);

      // Maps each profession id to the day its last workplace build started; start() writes it,
      // and the REBUILD_DAYS test reads it.
      CompoundTag jobBuilt = md.m_128469_("jobBuilt");

      List<String> next = new ArrayList<>();

      for (String profession : professions) {
         if (order.containsKey(profession)) {
            continue;
         }

         CompoundTag status = planned.get(profession);

         if (shaping.contains(profession)) {
            next.add(profession);
            continue;
         }

         if (farFlung) {
            state(status, 4, "no_village", "");
            continue;
         }

         if (staffed.contains(profession)) {
            state(status, 0, "job_present", "");
            order.put(profession, RANK_PRESENT);
            continue;
         }

         if (jobBuilt.m_128441_(profession) && ctx.getDay() - jobBuilt.m_128454_(profession) < REBUILD_DAYS) {
            state(status, 4, "job_waiting", "");
            order.put(profession, RANK_WAITING);
            continue;
         }

         // A profession needs a positive total: deficits 0 plus potential 1 is enough, and 0 plus
         // 0 marks it no_trade.
         if (deficits.getOrDefault(profession, 0) + potential.getOrDefault(profession, 0) <= 0) {
            state(status, 4, "no_trade", "");
            order.put(profession, RANK_NO_TRADE);
            continue;
         }

         next.add(profession);
      }

      // player plots first, then by trade score, then by trade potential; ties keep registry order
      next.sort(Comparator.comparing((String profession) -> !shaping.contains(profession)).thenComparing(Comparator.comparingInt((String profession) -> deficits.getOrDefault(profession, 0)).reversed()).thenComparing(Comparator.comparingInt((String profession) -> potential.getOrDefault(profession, 0)).reversed()));

      // nothing to build and nothing running: free the plot slot
      if (next.isEmpty() && plotJob == null) {
         VillageLayout.release(md, TYPE);
         return sorted(planned, order);
      }

      String started = null;
      // Because player-plot professions sort first, they are always tried before trade-ranked
      // ones. Only the first candidate with a template is started, and only when no workplace
      // build is running; every later candidate is marked job_later.
      for (String profession : next) {
         CompoundTag status = planned.get(profession);

         // A switched-off slot takes RANK_NO_TRADE, so it sinks to the bottom even though it had
         // trade or a plot.
         if (GovernorProduction.templateOff(md, TemplateSlot.of(BuildingType.VILLAGER_WORK, profession))) {
            state(status, 4, "template_none", "");
            order.put(profession, RANK_NO_TRADE);
            continue;
         }

         // The profession id goes in arg so the row can say which job lacks a template.
         if (!profTemplate.containsKey(profession)) {
            state(status, 2, "no_job_template", profession);
            order.put(profession, RANK_LATER);
            continue;
         }

         if (started == null && plotJob == null) {
            started = profession;
            order.put(profession, RANK_NEXT);
            continue;
         }

         state(status, 4, "job_later", "");
         order.put(profession, RANK_LATER);
      }

      if (started != null) {
         // Ranks are already fixed at this point; start() only rewrites the started row's state
         // fields, and the row keeps RANK_NEXT whether or not the build really begins.
         start(ctx, md, inv, occupancy, builds, opening, otherBusy, startAllowed, missing, planned.get(started), started, profTemplate.get(started), jobBuilt);
      }

      return sorted(planned, order);
   }

   /**
    * Runs its gates in a fixed order: another build busy, plot already shaping, builder not
    * allowed, template cost, affordability, site, and schematic. Only then does it create, start
    * and pay for the area. Every exit before createArea leaves the status explaining why and
    * creates nothing.
    */
   private static void start(GovernorContext ctx, CompoundTag md, ClaimInventory inv, VillageLayout.Occupancy occupancy, CompoundTag builds, BlockPos opening, @Nullable String otherBusy, boolean startAllowed, Map<Item, Integer> missing, CompoundTag status, String profession, TemplateInfo template, CompoundTag jobBuilt) {
      ServerLevel level = inv.level;

      // otherBusy is a reason key from the caller and is shown as this row's reason.
      if (otherBusy != null) {
         state(status, 2, otherBusy, "");
         return;
      }

      // A player plot for this profession uses its own slot key; otherwise all workplace builds
      // share the single TYPE slot, which is why only one can run at a time.
      String plotKey = VillageLayout.hasPlayerPlot(md, TemplateSlot.of(BuildingType.VILLAGER_WORK, profession)) ? TemplateSlot.of(BuildingType.VILLAGER_WORK, profession) : TYPE;

      if (VillageLayout.isShaping(md, builds, plotKey)) {
         state(status, 1, "shaping", "");
         return;
      }

      if (!startAllowed) {
         state(status, 4, "builder_busy", "");
         return;
      }

      GovernorProduction.TemplateCost cost = GovernorProduction.templateCost(level, template);
      if (cost == null) {
         state(status, 2, "no_template", "");
         return;
      }

      // materials that cannot be paid are added to the shared needs
      Map<Item, Integer> shortfall = new LinkedHashMap<>();
      // costProblem returns a reason and arg pair, or null when the cost can be paid. Its
      // shortfall is merged into the shared needs, so 5 missing planks added to 3 already listed
      // gives 8.
      String[] problem = GovernorProduction.costProblem(ctx, cost, inv, shortfall);
      if (problem != null) {
         for (Map.Entry<Item, Integer> entry : shortfall.entrySet()) {
            missing.merge(entry.getKey(), entry.getValue(), Integer::sum);
         }
         state(status, 2, problem[0], problem[1]);
         return;
      }

      // find a site, or start shaping one
      VillageLayout.Prepared site = VillageLayout.prepare(ctx, md, inv, occupancy, builds, opening, plotKey, template.width(), template.depth(), missing);
      if (site.shaping() != null) {
         // "started" is set even when only shaping began, since that also commits the plot to this
         // profession.
         status.m_128379_("started", true);
         state(status, 1, "shaping", "");
         return;
      }
      if (site.site() == null) {
         state(status, site.state(), site.reason(), site.arg());
         return;
      }
      SiteFinder.Site spot = site.site();

      CompoundTag schem = GovernorProduction.loadTemplate(template);
      if (schem == null) {
         state(status, 2, "no_template", "");
         return;
      }

      BuildArea newArea = GovernorProduction.createArea(level, ctx, inv, template.width(), template.height(), template.depth(), schem, false, true);
      GovernorProduction.startBuilding(level, newArea, spot.origin(), spot.facing());

      String[] payProblem = GovernorProduction.payStarted(ctx, newArea);
      if (payProblem != null) {
         state(status, 2, payProblem[0], payProblem[1]);
         return;
      }

      // Registering under the new area's UUID string is what lets next() recognise this build on
      // later calls and show its path and pathTime.
      CompoundTag build = new CompoundTag();
      build.m_128359_("type", TYPE);
      build.m_128359_("job", profession);
      build.m_128356_("day", ctx.getDay());
      build.m_128359_("template", template.name());
      build.m_128359_("path", template.path());
      build.m_128356_("pathTime", template.lastModified());
      build.m_128405_("plot", site.plotId());
      builds.m_128365_(newArea.m_20148_().toString(), build);
      VillageLayout.onBuildStarted(md, site.plotId(), newArea.m_20148_());

      // The start day feeds the REBUILD_DAYS wait. The tag is put back into md so that a jobBuilt
      // tag first created for a missing key is kept.
      jobBuilt.m_128356_(profession, ctx.getDay());
      md.m_128365_("jobBuilt", jobBuilt);

      GovernorProduction.addEvent(md, Component.m_237110_("chat.workers.governor.job_started", new Object[]{professionName(profession), spot.origin().m_123341_(), spot.origin().m_123342_(), spot.origin().m_123343_()}));

      status.m_128379_("started", true);
      state(status, 1, "building", "0");
   }

   /**
    * Points per profession: stock well above its minimum that the profession buys, and supply
    * lines of sources 3 and 4 for items the profession sells.
    */
   private static Map<String, Integer> tradeScore(GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
      // Stock counts only above max(16, twice the minimum): with a minimum of 10 the cutoff is 20,
      // so 40 in stock earns the buying profession 2 points, or 5 if the item is an export
      // speciality. Items that are store specialities, or that have a negative buy price, earn
      // nothing.
      Map<String, Integer> score = new HashMap<>();
      Set<Item> storeSpecials = Specialities.items(md, false);
      Set<Item> exportSpecials = Specialities.items(md, true);
      int workers = inv.workers.size();

      for (Map.Entry<Item, Integer> entry : inv.stock.entrySet()) {
         Item item = entry.getKey();

         int minimum = GovernorMarket.minimumStock(item, workers, ctx.getInhabitants());
         if (entry.getValue() <= Math.max(16, minimum * 2)) {
            continue;
         }

         VillagerPriceTable.Entry price = VillagerPriceTable.get(item);
         if (price == null || price.buyMin < 0.0 || storeSpecials.contains(item)) {
            continue;
         }

         add(score, professionOf(price.buyTrader), exportSpecials.contains(item) ? 5 : 2);
      }

      ListTag supply = md.m_128437_("supply", 10);
      for (int i = 0; i < supply.size(); i++) {
         CompoundTag row = supply.m_128728_(i);
         int src = row.m_128451_("src");

         if (src != 3 && src != 4) {
            continue;
         }

         // Supply rows name their item by id string. A source-4 row gives the selling profession 4
         // points and a source-3 row gives 2; a seller that professionOf cannot map gets nothing
         // through add().
         Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(row.m_128461_("item")));
         VillagerPriceTable.Entry price = VillagerPriceTable.get(item);
         if (price == null || price.sellMin < 0.0) {
            continue;
         }

         add(score, professionOf(price.sellTrader), src == 4 ? 4 : 2);
      }
      return score;
   }

   /**
    * Points per profession for every item it buys that the town has in stock or exports as a speciality.
    */
   private static Map<String, Integer> tradePotential(GovernorContext ctx, CompoundTag md, ClaimInventory inv) {
      // Walks the whole price table rather than the stock. Each buyable item that is not a store
      // speciality and is either in stock or an export speciality adds 1 point, or 3 for the
      // speciality, to its buying profession.
      Map<String, Integer> potential = new HashMap<>();
      Set<Item> storeSpecials = Specialities.items(md, false);
      Set<Item> exportSpecials = Specialities.items(md, true);
      for (Map.Entry<Item, VillagerPriceTable.Entry> entry : VillagerPriceTable.getPrices().entrySet()) {
         VillagerPriceTable.Entry price = entry.getValue();
         if (price.buyMin < 0.0) {
            continue;
         }
         Item item = entry.getKey();
         if (storeSpecials.contains(item)) {
            continue;
         }
         boolean speciality = exportSpecials.contains(item);
         if (inv.stock.getOrDefault(item, 0) <= 0 && !speciality) {
            continue;
         }
         add(potential, professionOf(price.buyTrader), speciality ? 3 : 1);
      }
      return potential;
   }

   /**
    * List.sort is stable, so rows with equal rank keep the registry order they were inserted in.
    */
   private static List<CompoundTag> sorted(Map<String, CompoundTag> planned, Map<String, Integer> order) {
      List<String> keys = new ArrayList<>(planned.keySet());
      keys.sort(Comparator.comparingInt(key -> order.getOrDefault(key, RANK_NO_TRADE)));

      List<CompoundTag> out = new ArrayList<>();
      for (String key : keys) {
         out.add(planned.get(key));
      }
      return out;
   }

   /**
    * Trades whose trader key does not map to a villager profession are silently dropped here.
    */
   private static void add(Map<String, Integer> score, @Nullable String professionId, int weight) {
      if (professionId != null) {
         score.merge(professionId, weight, Integer::sum);
      }
   }

   /**
    * The profession a trade belongs to, read from the trader key: {@code entity.minecraft.villager.fisherman} -> {@code minecraft:fisherman}.
    * Null for anything else.
    */
   @Nullable
   static String professionOf(String traderKey) {
      // For example, "entity.minecraft.wandering_trader" gives rest "minecraft.wandering_trader"
      // and path "wandering_trader", which lacks the "villager." prefix, so the result is null.
      if (traderKey == null || !traderKey.startsWith("entity.")) {
         return null;
      }

      String rest = traderKey.substring("entity.".length());
      int dot = rest.indexOf('.');
      if (dot < 0) {
         return null;
      }

      String namespace = rest.substring(0, dot);
      String path = rest.substring(dot + 1);
      if (!path.startsWith("villager.")) {
         return null;
      }
      return namespace + ":" + path.substring("villager.".length());
   }

   /**
    * Rebuilds the translation key that professionOf parses, so "minecraft:fisherman" gives
    * "entity.minecraft.villager.fisherman"; an id that does not parse is shown as literal text.
    */
   static Component professionName(String professionId) {
      ResourceLocation id = ResourceLocation.m_135820_(professionId);
      if (id == null) {
         return Component.m_237113_(professionId);
      }
      return Component.m_237115_("entity." + id.m_135827_() + ".villager." + id.m_135815_());
   }

   static Component workplaceName(String professionId) {
      return Component.m_264642_("gui.workers.governor.step.villager_work_of", "Workplace: %s", new Object[]{professionName(professionId)});
   }

   /**
    * The building for a profession: the chosen template if it still fits, else the first default listing the job, else nothing.
    */
   @Nullable
   static TemplateInfo templateFor(GovernorContext ctx, CompoundTag md, ClaimInventory inv, String profession) {
      // Without a template index, no profession has a template, and next() marks each one
      // no_job_template.
      TemplateIndex index = TemplateIndex.get();
      if (index == null) {
         return null;
      }

      // An empty faction id is passed as null to the fit checks.
      String faction = ctx.getFactionId().isEmpty() ? null : ctx.getFactionId();

      // the chosen template first; "-" switches the slot off
      String slot = TemplateSlot.of(BuildingType.VILLAGER_WORK, profession);
      String chosen = md.m_128469_("templates").m_128461_(slot);
      if (chosen.equals("-")) {
         return null;
      }
      if (!chosen.isEmpty()) {
         TemplateInfo template = index.get(chosen);
         // A chosen template that no longer fits its slot, or the faction and claim, falls through
         // to the defaults instead of disabling the slot.
         if (template != null && TemplateSlot.fits(template, slot) && template.fits(faction, ctx.getClaimId())) {
            return template;
         }
      }

      // then any default listing the job - a work building first, a villager house as fallback
      for (BuildingType type : new BuildingType[]{BuildingType.VILLAGER_WORK, BuildingType.VILLAGER_HOUSE}) {
         // Defaults are filtered by the claim's style and faction, and the first one whose job
         // list contains the profession wins.
         for (TemplateInfo template : index.getDefaults(type, GovernorProduction.styleOf(inv.level, inv), faction)) {
            if (template.jobs().contains(profession)) {
               return template;
            }
         }
      }
      return null;
   }

   /**
    * Overwrites all three fields, so the last call on a row decides what it shows.
    */
   private static CompoundTag state(CompoundTag status, int stateCode, String reason, String arg) {
      status.m_128405_("state", stateCode);
      status.m_128359_("reason", reason);
      status.m_128359_("arg", arg);
      return status;
   }
}
