/*
 * Level-tick handler that may spawn one unowned worker at each loaded village. Every 200 ticks
 * within a daytime window, it takes the villages in the ticking dimension that were not yet
 * checked that day. tryArrive gates each village on its inhabitant count, the absence of other
 * unowned workers and a percent roll. It then asks findArrival for standing ground and pickType
 * for the worker type. The checked map, holding the last day each village id was checked, is the
 * only state shared across ticks.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.VillageEvents;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.governor.GovernorManager;
import com.ixtavel.recruits.world.RecruitsClaim;
import com.ixtavel.recruits.world.RecruitsVillage;
import com.ixtavel.recruits.world.RecruitsVillageManager;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.entities.workarea.HomeArea;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Lets unowned workers arrive at loaded villages during the day. Each village is checked at most
 * once per day, and a free worker bed nearby doubles the chance of an arrival.
 */
public class WanderingWorkers {

   private static final int CHECK_INTERVAL = 200;
   /**
    * Arrivals are allowed in day-time ticks 1000 through 8999 of each 24000-tick day.
    */
   private static final long ARRIVAL_START = 1000;
   private static final long ARRIVAL_END = 9000;

   // chance in percent to pick one of the claim's wanted worker types
   private static final int WANTED_PERCENT = 60;
   /**
    * Arrival distance from the village center is drawn from 16 to 32 inclusive.
    */
   private static final int MIN_ARRIVAL = 16;
   private static final int MAX_ARRIVAL = 32;

   /**
    * Entity paths under the "workers" namespace; pickType only accepts wanted units whose path is
    * in this list.
    */
   private static final String[] TYPES = new String[]{"farmer", "lumberjack", "miner", "fisherman", "animal_farmer", "builder", "cook", "courier", "craftsman", "storekeeper", "merchant"};

   /**
    * Maps village id to the day it was last checked, so each village gets one roll per day.
    */
   private final Map<UUID, Long> checked = new HashMap<>();
   private final RandomSource random = RandomSource.m_216327_();

   @SubscribeEvent
   public void onLevelTick(TickEvent.LevelTickEvent event) {
      if (event.phase != TickEvent.Phase.END) {
         return;
      }
      if (!(event.level instanceof ServerLevel level)) {
         return;
      }
      // Ticks not on the 200-tick interval exit before any config or village work is done.
      if (level.m_46467_() % CHECK_INTERVAL != 0) {
         return;
      }
      if (!WorkersServerConfig.WanderingWorkers.get()) {
         return;
      }
      RecruitsVillageManager villageManager = VillageEvents.villageManager;
      if (villageManager == null) {
         return;
      }

      // For example, a day time of 50500 gives 2500 within the day, which is inside the window, on
      // day 2.
      long dayTime = level.m_46468_() % 24000L;
      if (dayTime < ARRIVAL_START || dayTime >= ARRIVAL_END) {
         return;
      }

      long day = level.m_46468_() / 24000L;
      List<RecruitsVillage> villages = new ArrayList<>();
      for (RecruitsVillage village : villageManager.getVillages()) {
         if (!village.getDimension().equals(level.m_46472_())) {
            continue;
         }
         if (!level.m_143340_(village.getCenter())) {
            continue;
         }

         Long lastChecked = this.checked.get(village.getId());
         if (lastChecked != null && lastChecked == day) {
            continue;
         }
         // A village is marked before its roll, so a failed roll still uses up that day's chance;
         // villages are collected first and tried after the loop.
         this.checked.put(village.getId(), day);
         villages.add(village);
      }

      for (RecruitsVillage village : villages) {
         tryArrive(level, village, day);
      }
   }

   private void tryArrive(ServerLevel level, RecruitsVillage village, long day) {
      if (village.getInhabitants(day) < RecruitsServerConfig.NobleMinInhabitants.get()) {
         return;
      }

      BlockPos center = village.getCenter();
      AABB villageBox = new AABB(center).m_82400_(48.0);

      // no new arrival while an unowned worker is still around
      if (!level.m_6443_(AbstractWorkerEntity.class, villageBox, entity -> entity.m_6084_() && !entity.isOwned()).isEmpty()) {
         return;
      }

      int chance = WorkersServerConfig.WanderingWorkerChance.get();
      // A free bed doubles the configured percent: 10 becomes 20, and an arrival happens when the
      // roll of 0 to 99 is below 20.
      if (hasFreeWorkerBed(level, villageBox)) {
         chance *= 2;
      }

      if (this.random.m_188503_(100) >= chance) {
         return;
      }

      // With no claim at the center, the arrival spot is not confined to a claim and nobody is
      // notified.
      RecruitsClaim claim = GovernorManager.getClaimAt(level, center);
      BlockPos pos = findArrival(level, center, claim);
      if (pos == null) {
         return;
      }

      ResourceLocation typeId = pickType(claim);
      EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(typeId);
      var entity = type.m_20615_(level);
      if (entity instanceof AbstractWorkerEntity worker) {
         // Placed at the center of the block with a random yaw.
         worker.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, this.random.m_188501_() * 360.0F, 0.0F);
         worker.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
         // The configured number of days converted to ticks: 3 days gives 72000.
         worker.despawnTimer = WorkersServerConfig.WanderingWorkerDays.get() * 24000;
         level.m_7967_(worker);

         if (claim != null) {
            GovernorManager.notifyPlayer(level, GovernorManager.getClaimOwner(claim), Component.m_264642_("chat.workers.wandering_worker", "A wandering %s arrived at %s, %s, %s and looks for work", new Object[]{worker.m_7755_(), pos.m_123341_(), pos.m_123342_(), pos.m_123343_()}));
         }
      }
   }

   /**
    * A worker type, preferring one of the claim's wanted worker units.
    */
   private ResourceLocation pickType(@Nullable RecruitsClaim claim) {
      List<ResourceLocation> wanted = new ArrayList<>();
      for (String id : GovernorManager.getWantedUnits(claim)) {
         ResourceLocation loc = ResourceLocation.m_135820_(id);
         // Only ids in the "workers" namespace whose path is in TYPES count as wanted.
         if (loc != null && loc.m_135827_().equals("workers") && Arrays.asList(TYPES).contains(loc.m_135815_())) {
            wanted.add(loc);
         }
      }
      // With wanted types present, 60 of 100 rolls pick one of them uniformly; otherwise any type
      // in TYPES is equally likely.
      if (!wanted.isEmpty() && this.random.m_188503_(100) < WANTED_PERCENT) {
         return wanted.get(this.random.m_188503_(wanted.size()));
      }
      return new ResourceLocation("workers", TYPES[this.random.m_188503_(TYPES.length)]);
   }

   /**
    * Whether a home near the village has room a worker can move into.
    */
   private static boolean hasFreeWorkerBed(ServerLevel level, AABB villageBox) {
      // Searches a box 32 blocks wider than the village box on every side, so homes up to 80
      // blocks from the center count.
      List<HomeArea> homes = level.m_45976_(HomeArea.class, villageBox.m_82400_(32.0));
      for (HomeArea home : homes) {
         if (home.m_6084_() && !home.isOccupied() && !home.isPlayerHome() && home.canMoveIn()) {
            return true;
         }
      }
      return false;
   }

   @Nullable
   private BlockPos findArrival(ServerLevel level, BlockPos center, @Nullable RecruitsClaim claim) {
      // Makes up to 10 random tries around the center. An angle of 0 with a distance of 20 lands
      // 20 blocks east along x, and each try takes its height from the heightmap column.
      for (int attempts = 0; attempts < 10; attempts++) {
         double angle = this.random.m_188500_() * Math.PI * 2.0;
         int distance = MIN_ARRIVAL + this.random.m_188503_(MAX_ARRIVAL - MIN_ARRIVAL + 1);
         int x = center.m_123341_() + (int) Math.round(Math.cos(angle) * distance);
         int z = center.m_123343_() + (int) Math.round(Math.sin(angle) * distance);
         // The column is skipped when its chunk, found by shifting x and z right by 4, is not
         // loaded.
         if (!level.m_7232_(x >> 4, z >> 4)) {
            continue;
         }

         BlockPos groundPos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
         // With a claim, the spot must lie inside it.
         if (claim != null && !GovernorManager.isInClaim(claim, groundPos)) {
            continue;
         }

         BlockState ground = level.m_8055_(groundPos.m_7495_());
         // The block below must hold no fluid and pass a further block-state check, and the target
         // block and the one above it must both pass the same emptiness check.
         if (ground.m_60819_().m_76178_() && ground.m_280296_() && level.m_8055_(groundPos).m_60795_() && level.m_8055_(groundPos.m_7494_()).m_60795_()) {
            return groundPos;
         }
      }
      return null;
   }
}
