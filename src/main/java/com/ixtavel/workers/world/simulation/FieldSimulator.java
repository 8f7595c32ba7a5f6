/*
 * Estimates what a crop area yields over simulated time and then catches its blocks up. snapshot
 * scans the area once, picks the most common plant and derives the ticks one plant needs to ripen,
 * storing that in a tag with the cell count and the harvest block. step runs per simulated span:
 * it weighs ripening plants against the farmers' work time, hands the rolled drops to one farmer
 * and adds totals to the area's pending tag. apply later replays the pending growth ticks on every
 * loaded plant, harvesting mature ones in the share the farmers managed; the tag keys written by
 * snapshot and step are the only link between the three. When a farmer works the loaded field,
 * step takes the ripe plants standing, the fruit beside the stems and the bare farmland the
 * snapshot counted, and apply harvests and sows those, leaving the growth to the host.
 */
package com.ixtavel.workers.world.simulation;

import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.CropArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Simulates crop, stem, rice and sweet berry fields while they are not loaded: the plants'
 * growth rate is taken from a snapshot of the field, the farmers harvest what ripens as far as
 * their work time allows, and the growth and harvests are put back into the world afterwards.
 */
public class FieldSimulator implements AreaSimulator {
    /**
     * Work ticks a farmer spends per harvested plant, so a farmer with 2400 work ticks can harvest
     * 60 plants in one step.
     */
    private static final double TICKS_PER_PLANT = 40.0;

	/**
	 * Plant cells sampled for the growth speed.
	 */
	private static final int SAMPLES = 8;

    private static final double FRUIT_SPOT = 0.5;

    /**
     * Average sweet berries picked per ripe bush.
     */
    private static final double BERRIES_PER_PICK = 2.5;


    @Override
    public String id() {
        return "field";
    }

    @Override
    public boolean handles(AbstractWorkAreaEntity area) {
        // snapshot and apply cast the area to CropArea without checking, so they would fail for
        // any area type this test rejects.
        return area instanceof CropArea;
    }

    @Override
    @Nullable
    public CompoundTag snapshot(AbstractWorkAreaEntity area, ServerLevel level) {
        var field = (CropArea) area;
        // isCell switches on fieldType, which throws on null, so a field without a type gives a
        // null snapshot instead.
        if (field.fieldType == null) return null;

        int cells = 0, mature = 0, bare = 0;
        var plants = new HashMap<Block, Integer>();
        var samples = new ArrayList<BlockPos>();
        var fruits = new HashSet<BlockPos>();
        // Walks every block position in the area's box; cells that fail the level check are
        // skipped and count neither as cells nor as samples.
        for (BlockPos cell : (Iterable<BlockPos>) BlockPos.m_121921_(field.getArea())::iterator) {
            if (!level.m_46749_(cell)) continue;
            BlockState planted = level.m_8055_(cell);
            boolean plant = isPlant(planted);
            if (!isCell(field, level, cell, planted, plant)) continue;
            cells++;
            // What a farmer at the loaded field works: the ripe plants standing, the fruit beside
            // the stems, each once, and the bare farmland.
            if (plant && !(planted.m_60734_() instanceof StemBlock)
                    && planted.m_61143_(Growth.ageProperty(planted)) >= Growth.maxAge(planted)) mature++;
            if (!plant && field.isFarmland(level.m_8055_(cell.m_7495_()))) bare++;
            if (planted.m_60734_() instanceof StemBlock stem) for (Direction side : Direction.Plane.HORIZONTAL)
                if (level.m_8055_(cell.m_121945_(side)).m_60713_(stem.m_57056_())) fruits.add(cell.m_121945_(side));
            if (plant) {
                plants.merge(planted.m_60734_(), 1, Integer::sum);
                // Kept positions go through m_7949_ rather than the loop variable, which the box
                // iteration may reuse; only the first eight plant cells found become samples.
                if (samples.size() < SAMPLES) samples.add(cell.m_7949_());
            }
        }
        // No matching cell was found, whether because the chunks are unloaded or because there is
        // no suitable soil, so there is nothing to simulate.
        if (cells == 0) return null;

        // The most common plant decides the growth rate and the harvest.
        Block block = plants.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(java.util.Map.Entry::getKey)
                .orElse(null);
        if (block == null) {
            // Nothing planted yet: use the block the seed places.
            block = seedBlock(field.getSeedStack());
        }
        // If the seed item places no block either, there is no plant to model.
        if (block == null) return null;

        // stages is read from the mature default state and later turns into the ticks one plant
        // needs to ripen.
        BlockState harvested = Growth.mature(block.m_49966_());
        int stages = Growth.maxAge(harvested);
        double chance;
        if (block instanceof SweetBerryBushBlock) {
            // Bushes are picked back to age one, so one stage less has to grow.
			chance = 0.2;
            stages = Math.max(1, stages - 1);
        } else {
            // Growth speed is averaged over the sampled plant cells; with no samples, which means
            // nothing is planted yet, a speed of 1 is assumed.
            float avg = 0.0F;
            for (var pos : samples) avg += Growth.speed(block, level, pos);
            chance = Growth.cropChance(samples.isEmpty() ? 1.0F : avg / samples.size());
        }
        // Too dark for the plants to grow.
        if (!samples.isEmpty() && level.m_45524_(samples.get(0), 0) < 9) chance = 0.0;
        // Growth.withEvent may still change the chance using the samples; the light check runs
        // first, so its zero is what gets passed in.
        chance = Growth.withEvent(level, samples, chance);

        double growTicks;
        if (block instanceof StemBlock stem) {
            // A stem grows a single fruit at half the chance; the fruit block is the harvest.
            growTicks = Growth.ticksFor(level, 1, chance * 0.5);
            harvested = stem.m_57056_().m_49966_();
        } else {
            growTicks = Growth.ticksFor(level, stages, chance);
        }
        // step divides by GrowTicks, so a ripening time that is not positive drops the area here.
        if (growTicks <= 0.0) return null;

        var state = new CompoundTag();
        state.m_128359_("Type", field.fieldType.name());
        state.m_128405_("Cells", cells);
        state.m_128405_("Mature", mature + fruits.size());
        state.m_128405_("Bare", bare);
        state.m_128347_("GrowTicks", growTicks);
        state.m_128365_("Harvest", NbtUtils.m_129202_(harvested));
        // Only crop and rice fields need seeds put back after a harvest; stems keep growing fruit
        // and bushes regrow from age one.
        state.m_128379_("Replant",
                field.fieldType == CropArea.FieldType.CROP || field.fieldType == CropArea.FieldType.RICE);
        state.m_128379_("Berries", block instanceof SweetBerryBushBlock);
        var seed = block.m_5456_();
        // The block's item counts as the seed unless it equals Items.f_41852_; Seed then stays
        // absent and step skips replanting.
        if (seed != Items.f_41852_) state.m_128359_("Seed", SimulationStep.id(seed));
        return state;
    }

	/**
	 * A plant: a block with an age property or a stem.
	 */
    private static boolean isPlant(BlockState planted) {
		return Growth.ageProperty(planted) != null || planted.m_60734_() instanceof StemBlock;
    }

	/**
	 * A field cell: a stem, a rice crop, or otherwise air or a plant on farmland or tillable soil.
	 */
    private static boolean isCell(CropArea field, ServerLevel level, BlockPos cell,
                                  BlockState planted, boolean plant) {
        // Java throws on a switch over a null enum, which is why snapshot and apply check
        // fieldType before calling this.
        return switch (field.fieldType) {
            case STEM -> field.isStem(planted);
            case RICE -> field.isRiceCrop(planted);
            default -> {
                // For plain crop fields the block below decides: farmland or tillable soil counts
                // as a cell even while empty, so Cells includes unplanted spots.
                BlockState soil = level.m_8055_(cell.m_7495_());
                yield (field.isFarmland(soil) || field.isTillAble(soil))
                        && (planted.m_60795_() || plant);
            }
        };
    }

	/** The block a seed item places, or null. */
	@Nullable
	private static Block seedBlock(ItemStack seed) {
        return seed.m_41720_() instanceof BlockItem blockItem ? blockItem.m_40614_() : null;
    }

    @Override
    public void step(SimulationStep step) {
        var farmers = step.workers("farmer");
        // Without farmers nothing is added to pending, so apply also grows nothing for this span.
        if (farmers.isEmpty()) return;
        CompoundTag state = step.area.state;

        // Plants ripening during the step against what the farmers can harvest; on a loaded field
        // the ripe plants standing, as the host grows them.
        double supply = step.loaded() ? state.m_128451_("Mature")
                : state.m_128451_("Cells") * step.ticks / state.m_128459_("GrowTicks");
        double capacity = 0.0;
        for (var worker : farmers) capacity += step.workTicks(worker) / TICKS_PER_PLANT;

        // The smaller of supply and capacity is scaled by efficiency and rounded by step.round;
        // supply 256 against capacity 60 at efficiency 0.8 gives round(48).
        int harvests = step.round(Math.min(supply, capacity) * step.efficiency);
        // On a loaded field the work left sows the bare farmland, where seeds are put back.
        int sow = step.loaded() && state.m_128471_("Replant") && state.m_128441_("Seed")
                ? (int) Math.min(state.m_128451_("Bare"), capacity - harvests) : 0;
        CompoundTag pending = step.area.pending;
        // These totals add up over steps until apply reads them: Grow in ticks, Ripe in plants
        // ripened and Harvested in plants picked; a loaded field books Reap plants picked and Sow
        // cells sown instead.
        if (!step.loaded()) {
            pending.m_128356_("Grow", pending.m_128454_("Grow") + step.ticks);
            pending.m_128347_("Ripe", pending.m_128459_("Ripe") + supply);
            pending.m_128405_("Harvested", pending.m_128451_("Harvested") + harvests);
        } else pending.m_128405_("Reap", pending.m_128451_("Reap") + harvests);

        step.note("plants", state.m_128451_("Cells"));
        step.note("growTicks", (int) state.m_128459_("GrowTicks"));
        step.note("ripe", String.format(Locale.ROOT, "%.1f", supply));
        step.note("farmerCan", String.format(Locale.ROOT, "%.1f", capacity));
        step.note("harvests", harvests);
        if (harvests + sow <= 0) return;

        // One farmer does the harvesting
        var worker = farmers.get(0);
        Map<Item, Integer> drops;
		if (state.m_128471_("Berries")) {
            drops = new HashMap<>();
            // Bushes give no block drops here; each harvest counts as one pick of about 2.5
            // berries, so 48 picks give round(120).
            drops.put(Items.f_42780_, step.round(harvests * BERRIES_PER_PICK));
        } else {
            // The harvest state is read back from the tag; for stems it is the fruit block, so the
            // fruit's drops are rolled.
            BlockState harvest = net.minecraft.nbt.NbtUtils.m_247651_(
                    net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_255303_(),
                    state.m_128469_("Harvest"));
            // The harvested block's drops, rolled once per harvest.
            BlockPos plotAbove = step.area.pos.m_7494_();
            // Drops are worked out at the block above the area entity rather than at a real plant.
            drops = step.roll(harvests, () -> net.minecraft.world.level.block.Block
                    .m_49869_(harvest, step.level, plotAbove, null));
        }
        // Replanting takes seeds from the drops first, then from the farmer.
		if (state.m_128471_("Replant") && state.m_128441_("Seed")) {
            Item seed = SimulationStep.item(state.m_128461_("Seed"));
            if (seed != null) {
                // takeFrom's result is taken here as the number of seeds removed from the drops,
                // and the rest comes from the farmer: 48 harvests with 30 seeds dropped leave 18
                // to take. The cells to sow need seeds too.
                int need = harvests + sow - SimulationStep.takeFrom(drops, seed, harvests + sow);
                // Short of seeds, fewer bare cells are sown.
                if (need > 0) sow = Math.max(0, sow - need + step.take(worker, seed, need));
            }
        }
        if (step.loaded()) {
            pending.m_128405_("Sow", pending.m_128451_("Sow") + sow);
            step.note("sown", sow);
        }
        // Whatever drops remain after replanting go to the harvesting farmer.
        step.storeAll(worker, drops);
    }

    @Override
    public boolean apply(AbstractWorkAreaEntity area, CompoundTag pending, ServerLevel level) {
        var field = (CropArea) area;
        long ticks = pending.m_128454_("Grow");
        int reap = pending.m_128451_("Reap"), sow = pending.m_128451_("Sow");
        // No growth was accumulated and nothing worked on a loaded field, or the field has no
        // type, so no blocks are touched.
        if (ticks <= 0 && reap <= 0 && sow <= 0 || field.fieldType == null) return true;
        Block seed = seedBlock(field.getSeedStack());

        // Share of the ripe plants the farmers harvested during the simulation.
        double ripe = pending.m_128459_("Ripe");
        // share is the fraction of ripe plants that were picked, capped at one: 48 harvested out
        // of 256 ripe gives 0.1875.
        double share = ripe > 0.0 ? Math.min(1.0, pending.m_128451_("Harvested") / ripe) : 0.0;
        boolean replant = field.fieldType == CropArea.FieldType.CROP
                || field.fieldType == CropArea.FieldType.RICE;
        RandomSource random = level.m_213780_();
        int plants = 0, stages = 0, harvested = 0, ripeNow = 0;
        for (BlockPos cell : (Iterable<BlockPos>) BlockPos.m_121921_(field.getArea())::iterator) {
            if (!level.m_46749_(cell)) continue;
            BlockState planted = level.m_8055_(cell);
            // The bare farmland a farmer at the loaded field sowed.
            if (sow > 0 && seed != null && planted.m_60795_() && field.isFarmland(level.m_8055_(cell.m_7495_()))) {
                level.m_7731_(cell.m_7949_(), seed.m_49966_(), 2);
                sow--;
                continue;
            }
            // Unlike snapshot, empty cells are skipped; passing true for plant lets any plant on
            // suitable soil count.
            if (!isPlant(planted) || !isCell(field, level, cell, planted, true)) continue;
            BlockPos pos = cell.m_7949_();
            Block block = planted.m_60734_();
            IntegerProperty age = Growth.ageProperty(planted);
            plants++;
            // The fruit a farmer at the loaded field picked beside the stems; the stems stay.
            if (block instanceof StemBlock stem) for (Direction side : Direction.Plane.HORIZONTAL) {
                if (reap > 0 && level.m_8055_(pos.m_121945_(side)).m_60713_(stem.m_57056_())) {
                    level.m_7731_(pos.m_121945_(side), Blocks.f_50016_.m_49966_(), 3);
                    reap--;
                    harvested++;
                }
            }
            // The ripe plants a farmer at the loaded field harvested, put back as below.
            if (reap > 0 && replant && age != null && planted.m_61143_(age) >= Growth.maxAge(planted)) {
                level.m_7731_(pos, planted.m_61124_(age, block instanceof SweetBerryBushBlock ? 1 : 0), 2);
                reap--;
                harvested++;
                continue;
            }
            // Growth.randomTicks gives the number of random growth ticks this plant receives over
            // the pending time, and each one is replayed below.
            int due = Growth.randomTicks(level, ticks, random);
            for (int i = 0; i < due; i++) {
                // On each due tick that finds the plant mature, it is harvested with probability
                // share; stems never are, because their fruit was already counted in step.
                if (age != null && planted.m_61143_(age) >= Growth.maxAge(planted)) {
                    if (block instanceof StemBlock || random.m_188500_() >= share) break;
                    // Berry bushes go back to age one and replanted crops to age zero, matching
                    // the stage count snapshot used; other mature plants stop here.
                    if (block instanceof SweetBerryBushBlock) planted = planted.m_61124_(age, 1);
                    else if (replant) planted = planted.m_61124_(age, 0);
                    else break;
                    // Flag 2 sends the changed state to clients.
                    level.m_7731_(pos, planted, 2);
                    harvested++;
                    continue;
                }
                // The planted state's own random tick runs in the world, so the result is read
                // back from the level; if it became another block, the replay stops.
                planted.m_222972_(level, pos, random);
                BlockState grown = level.m_8055_(pos);
                if (grown.m_60734_() != block) break;
                // Only ticks that changed the state are counted as grown stages.
                if (grown != planted) stages++;
                planted = grown;
            }
            // ripeNow is used only for the log line below.
            if (age != null && planted.m_60734_() == block
                    && planted.m_61143_(age) >= Growth.maxAge(planted)) ripeNow++;
        }
        SimulationLog.info("field {}: {} ticks of growth for {} plants, {} stages grown,"
                        + " {} harvested and planted again (share {}), {} ripe now",
                area.m_20148_(), ticks, plants, stages, harvested,
                String.format(Locale.ROOT, "%.2f", share), ripeNow);
        return true;
    }
}
