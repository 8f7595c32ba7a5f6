/*
 * Creates and loads the village manager when the server starts, writes its maps into the level's
 * saved data at each save of the overworld, and drops it on stop. At the end of each server
 * level's tick, it updates every live villager every VILLAGER_CHECK_INTERVAL ticks of game time.
 * It also runs the manager's own tick every TICK_INTERVAL ticks. Hurt and death events of living
 * entities are passed on as they happen.
 */
package com.ixtavel.recruits;

import com.ixtavel.recruits.world.RecruitsVillageManager;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Holds the village manager while a server runs and drives it; null before start and after stop. */
public class VillageEvents {

    @Nullable
    public static RecruitsVillageManager villageManager;

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        villageManager = new RecruitsVillageManager();
        villageManager.load(event.getServer().m_129783_());
    }

    @SubscribeEvent
    public void onLevelTick(TickEvent.LevelTickEvent event) {
        if (villageManager == null || event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        // Game time is read per level, so each level keeps its own schedule.
        long time = level.m_46467_();
        // An action runs on multiples of its interval; with an interval of 20, times 0, 20 and 40
        // qualify. When both intervals divide the same time, the villager updates run before the
        // manager's tick.
        if (time % RecruitsVillageManager.VILLAGER_CHECK_INTERVAL == 0) {
            // Scans every entity the level yields; only live villagers reach the manager.
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Villager villager && villager.m_6084_()) villageManager.updateVillager(level, villager);
            }
        }
        if (time % RecruitsVillageManager.TICK_INTERVAL == 0) villageManager.tick(level);
    }

    @SubscribeEvent
    public void onLivingHurt(LivingHurtEvent event) {
        if (villageManager != null && !event.getEntity().m_9236_().m_5776_()) villageManager.onVictimHurt(event.getEntity(), event.getSource());
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Only deaths in a ServerLevel are passed on, together with that level, the entity and the
        // damage source.
        if (villageManager != null && event.getEntity().m_9236_() instanceof ServerLevel level)
            villageManager.onLivingDeath(level, event.getEntity(), event.getSource());
    }

    /** The manager keeps its own maps; they go into the saved data before each save of the overworld. */
    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save event) {
        if (villageManager != null && event.getLevel() instanceof ServerLevel level && level == level.m_7654_().m_129783_())
            villageManager.save(level);
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        // The maps are not saved here; only the reference is dropped.
        villageManager = null;
    }
}
