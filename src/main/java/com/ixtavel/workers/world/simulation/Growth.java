/*
 * Turns elapsed server time into random tick counts and growth chances, so simulators can catch
 * plants up without ticking them one by one. Rates derive from the random tick speed game rule
 * spread over a section's 4096 blocks. randomTicks draws a count per block, while ticksFor gives
 * the average time for a number of stages. cropChance and withEvent give a chance per tick, and
 * the age helpers find a plant's mature state.
 */
package com.ixtavel.workers.world.simulation;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.ForgeHooks;

/**
 * Helpers for estimating how plants grow over elapsed time by random ticks. Extends
 * {@link CropBlock} only to reach its growth speed method.
 */
public final class Growth extends CropBlock {

	/** How often the grow event is asked per plant and answer. */
	private static final int EVENT_ASKS = 8;

	/** Cap on the random ticks one plant gets in one time step. */
	public static final int MAX_CATCH_UP_TICKS = 512;

	@SuppressWarnings("DataFlowIssue")
	private Growth() {
		// never instantiated: only the static helpers are used
		super(BlockBehaviour.Properties.m_284310_());
	}

	/** The vanilla crop growth speed at the given position. */
	public static float speed(Block block, BlockGetter level, BlockPos pos) {
		return m_52272_(block, level, pos);
	}

	/** The chance per random tick that a crop with the given growth speed advances, as in vanilla. */
	public static double cropChance(float speed) {
		if (speed <= 0) return 0;
		// The float quotient is truncated before adding one: speed 1 gives 1/26, speed 10 gives
		// 1/(2 + 1) = 1/3.
		return 1.0 / ((int) (25.0F / speed) + 1);
	}

	/**
	 * Weighs the given growth chance with Forge's crop grow event: for every plant the event is
	 * asked {@link #EVENT_ASKS} times for both outcomes of the vanilla roll, and the shares it
	 * allowed are combined with the chance.
	 */
	public static double withEvent(ServerLevel level, List<BlockPos> plants, double chance) {
		// With no plants to ask the chance stays unweighted.
		if (plants.isEmpty()) return chance;

		int allowedYes = 0;
		int allowedNo = 0;
		int asked = 0;
		for (BlockPos pos : plants) {
			BlockState state = level.m_8055_(pos);
			for (int i = 0; i < EVENT_ASKS; i++) {
				if (ForgeHooks.onCropsGrowPre(level, pos, state, true)) allowedYes++;
				if (ForgeHooks.onCropsGrowPre(level, pos, state, false)) allowedNo++;
				asked++;
			}
		}
		double yes = (double) allowedYes / asked;
		double no = (double) allowedNo / asked;
		// When the hook just returns the default it is given, yes is 1 and no is 0 and the chance
		// comes back unchanged; a listener denying all growth gives 0.
		return yes * chance + no * (1 - chance);
	}

	/** Random ticks one block gets per server tick: the random tick speed over the 4096 blocks of a section. */
	public static double randomTicksPerTick(ServerLevel level) {
		// With a random tick speed of 3 this is 3/4096, about 0.00073 per tick.
		return level.m_46469_().m_46215_(GameRules.f_46143_) / 4096.0;
	}

	/**
	 * Draws the random ticks a block gets in the given server ticks: Poisson distributed for small
	 * means, by the normal approximation otherwise, capped at {@link #MAX_CATCH_UP_TICKS}.
	 */
	public static int randomTicks(ServerLevel level, long ticks, RandomSource random) {
		double mean = ticks * randomTicksPerTick(level);
		if (mean <= 0) return 0;

		int rolls;
		// Below a mean of 30, uniform numbers are multiplied until the product drops to e^-mean,
		// and the factors before that form a Poisson count; 24000 ticks at speed 3 give a mean
		// near 17.6.
		if (mean < 30) {
			double limit = Math.exp(-mean);
			double p = 1;
			rolls = -1;
			do {
				rolls++;
				p *= random.m_188500_();
			} while (p > limit);
		} else {
			// Above that, a normal draw with spread sqrt(mean) is used: a mean of 100 varies by
			// about 10.
			rolls = (int) Math.round(mean + Math.sqrt(mean) * random.m_188583_());
		}
		// The clamp also keeps a low normal draw from going negative.
		return Mth.m_14045_(rolls, 0, MAX_CATCH_UP_TICKS);
	}

	/**
	 * The server ticks that pass on average until a plant went through the given number of stages,
	 * each taken with the given chance per random tick; -1 if it never grows.
	 */
	public static double ticksFor(ServerLevel level, int stages, double chance) {
		double perTick = randomTicksPerTick(level);
		if (chance <= 0 || perTick <= 0 || stages <= 0) return -1;
		// Example: two stages at 1/7 with speed 3 take 2 * 7 * 4096 / 3, about 19115 ticks.
		return stages / chance / perTick;
	}

	/** The "age" property of a plant, or {@code null} if it has none. */
	@Nullable
	public static IntegerProperty ageProperty(BlockState state) {
		for (Property<?> property : state.m_61147_()) {
			if (property instanceof IntegerProperty integer && property.m_61708_().equals("age")) {
				return integer;
			}
		}
		return null;
	}

	/** The age at which the plant is mature: the highest value of its age property. */
	public static int maxAge(BlockState state) {
		IntegerProperty age = ageProperty(state);
		if (age == null) return 0;

		int max = 0;
		// Example: age values 0 to 7 give 7; without an age property the plant counts as mature at
		// 0.
		for (int value : age.m_6908_()) {
			max = Math.max(max, value);
		}
		return max;
	}

	/** The plant's state when fully grown. */
	public static BlockState mature(BlockState state) {
		if (state.m_60734_() instanceof CropBlock crop) {
			// Crops take their own maximum age, other plants their highest age value, and plants
			// without age are returned unchanged.
			return crop.m_52289_(crop.m_7419_());
		}
		IntegerProperty age = ageProperty(state);
		return age == null ? state : state.m_61124_(age, maxAge(state));
	}
}
