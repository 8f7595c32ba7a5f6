package com.ixtavel.recruits;

import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.world.RecruitsDiplomacyManager;
import com.ixtavel.recruits.world.RecruitsFactionManager;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Holds the faction and diplomacy managers while a server runs; null before start and after stop. */
public class FactionEvents {

    @Nullable
    public static RecruitsFactionManager recruitsFactionManager;
    @Nullable
    public static RecruitsDiplomacyManager recruitsDiplomacyManager;

    /** One item of the currency recruits are paid with (RecruitCurrency); emerald when that id is unknown. */
    public static ItemStack getCurrency() {
        ResourceLocation id = ResourceLocation.m_135820_(RecruitsServerConfig.RecruitCurrency.get());
        Item item = id != null ? ForgeRegistries.ITEMS.getValue(id) : null;
        return new ItemStack(item == null || item == Items.f_41852_ ? Items.f_42616_ : item);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        ServerLevel overworld = event.getServer().m_129783_();
        recruitsFactionManager = RecruitsFactionManager.get(overworld);
        recruitsDiplomacyManager = RecruitsDiplomacyManager.get(overworld);
    }

    @SubscribeEvent
    public void onLevelSave(LevelEvent.Save event) {
        // Factions are changed in place (members), so the data is written at every save of the
        // overworld.
        if (event.getLevel() instanceof ServerLevel level && level == level.m_7654_().m_129783_()) {
            if (recruitsFactionManager != null) recruitsFactionManager.m_77762_();
            if (recruitsDiplomacyManager != null) recruitsDiplomacyManager.m_77762_();
        }
    }

    @SubscribeEvent
    public void onServerStopped(ServerStoppedEvent event) {
        recruitsFactionManager = null;
        recruitsDiplomacyManager = null;
    }
}
