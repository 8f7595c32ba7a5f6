/*
 * Turns the fishermen's work time at a fishing area into loot. snapshot measures the water
 * straight below the area's center once and stores that depth with the exact center coordinates.
 * step reads these back. For each fisherman holding a rod it derives the catches from work ticks,
 * wears the rod, then rolls the fishing loot table at the stored center once per catch and stores
 * the items with that fisherman.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.FishingArea;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Simulates fishermen at a fishing area.
 *
 * <p>The water column below the area's center is measured; deeper water gives more luck.
 * The loot comes from the fishing loot table, rolled per catch.
 */
public class FishingSimulator implements AreaSimulator {
    /**
	 * Work ticks per catch.
     */
    private static final double TICKS_PER_CATCH = 750.0;

    @Override
    public String id() {
        return "fishing";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        return area instanceof FishingArea;
    }

    @Override
    @Nullable
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        Vec3 pos = area.getArea().m_82399_();
        BlockPos cell = BlockPos.m_274446_(pos);
        int depth = 0;
        // Counts water blocks downward from the center cell, stopping at 25, at a cell that fails
        // the level check, or at the first cell without water; the header does all the counting,
        // so the loop body is empty.
        for (var below = cell; depth < 25 && level.m_46749_(below)
                && level.m_6425_(below).m_205070_(FluidTags.f_13131_);
             depth++, below = below.m_7495_()) {}
        if (depth == 0) {
            // No water at the center: try again one block lower.
            for (var below = cell.m_7495_(); depth < 25 && level.m_46749_(below)
                    && level.m_6425_(below).m_205070_(FluidTags.f_13131_);
                 depth++, below = below.m_7495_()) {}
        }
        // There was no water at either starting cell, so a null snapshot is returned.
        if (depth == 0) return null;

        CompoundTag state = new CompoundTag();
        state.m_128405_("Depth", depth);
        // The exact center, not the block cell, is kept so that step rolls the loot there.
        state.m_128347_("X", pos.f_82479_);
        state.m_128347_("Y", pos.f_82480_);
        state.m_128347_("Z", pos.f_82481_);
        return state;
    }

    @Override
    public void step(SimulationStep step) {
        var fishermen = step.workers("fisherman");
        if (fishermen.isEmpty()) return;
        CompoundTag state = step.area.state;
        Vec3 pos = new Vec3(state.m_128459_("X"), state.m_128459_("Y"), state.m_128459_("Z"));
        // The loot table is looked up once per step and shared by every fisherman.
        LootTable table = step.server.m_278653_().m_278676_(BuiltInLootTables.f_78720_);

        for (var worker : fishermen) {
            var held = step.tool(worker, stack -> stack.m_41720_() instanceof FishingRodItem);
            // A fisherman without a rod is noted and gets no catches.
            if (held == null) {
                step.note("noRod " + worker.id, true);
                continue;
            }
            // 6000 work ticks at efficiency 1 give round(8) catches.
            int catches = step.round(step.workTicks(worker) / TICKS_PER_CATCH * step.efficiency);
            // The rod uses asked for are half the catches, rounded up: both 7 and 8 catches ask
            // for 4.
            int consumed = step.useTool(worker, stack -> stack.m_41720_() instanceof FishingRodItem,
                    (catches + 1) / 2);
            // Each rod use covers up to two catches.
            catches = Math.min(catches, consumed * 2);
            step.note("catches " + worker.id, catches);
            if (catches <= 0) continue;

            // A copy of the rod gives the luck bonus and serves as the loot tool.
            ItemStack examined = held.m_41777_();
            double enchantment = EnchantmentHelper.m_44904_(examined);
            // Luck grows with the water depth, up to 25 blocks.
            double luck = 0.1 + enchantment + Math.min(25, state.m_128451_("Depth")) / 10.0F;
            // Each catch rolls the table once with the center as origin and the copied rod as
            // tool, and the results go to this fisherman.
            step.storeAll(worker, step.roll(catches, () -> {
                LootParams params = new LootParams.Builder(step.level)
                        .m_287286_(LootContextParams.f_81460_, pos)
                        .m_287286_(LootContextParams.f_81463_, examined)
                        .m_287239_((float) luck)
                        .m_287235_(LootContextParamSets.f_81414_);
                return table.m_287195_(params);
            }));
        }
    }

}
