/*
 * Decides whether the governor's villages need more villagers: either some production step is
 * blocked because no worker is free, or the villages have room for another noble but too few
 * inhabitants for the next one. The step list comes from the module data, and the noble limits
 * come from the server config.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.api.governor.GovernorContext;
import com.ixtavel.recruits.config.RecruitsServerConfig;
import com.ixtavel.recruits.world.RecruitsVillage;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

final class GovernorVillagers {
    private static final int BREED_FOOD = 12;
    private static final int MAX_FOOD_PER_DAY = 48;

    private GovernorVillagers() {
    }

    /**
     * True when a step is blocked for lack of a worker, or when the villages still have room
     * for another noble but fewer inhabitants than the next noble needs.
     */
    static boolean needsGrowth(GovernorContext ctx, CompoundTag md) {
        List<RecruitsVillage> villages = ctx.getVillages();
        if (villages.isEmpty()) {
            return false;
        }
        // A list of compound tags (type 10). If the key is missing, the list is empty and the loop
        // is skipped.
        ListTag steps = md.m_128437_("steps", 10);
        for (int i = 0; i < steps.size(); i++) {
            CompoundTag step = steps.m_128728_(i);
            // Any single step in state 2 with reason "no_worker" is enough to ask for growth, so
            // the noble checks below are never reached.
            if (step.m_128451_("state") == 2
                    && step.m_128461_("reason").equals("no_worker")) {
                return true;
            }
        }
        int nobles = 0;
        for (RecruitsVillage village : villages) {
            nobles += village.nobles.size();
        }
        // Nobles are counted across all villages against a shared cap. For example, with 2 allowed
        // per village and 3 villages, 6 nobles already fill the cap and no growth is asked for.
        if (nobles >= RecruitsServerConfig.NobleMaxPerVillage.get() * villages.size()) {
            return false;
        }
        // The inhabitant count the next noble needs grows linearly with the nobles present. For
        // example, with a minimum of 20 and 10 per additional noble, 2 nobles give 20 + 10 * 2 =
        // 40.
        int next = RecruitsServerConfig.NobleMinInhabitants.get()
                + RecruitsServerConfig.NobleInhabitantsPerAdditional.get() * nobles;
        return ctx.getInhabitants() < next;
    }
}
