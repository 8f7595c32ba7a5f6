// Stand-in for the host's net.minecraft.util.RandomSource: random numbers from java.util.Random.
package net.minecraft.util;

import java.util.Random;

/**
 * A concrete class over java.util.Random here, whereas the game's RandomSource is an interface
 * with several implementations.
 */
public class RandomSource {
    private final Random random;

    protected RandomSource(Random random) { this.random = random; }

    /** create */
    public static RandomSource m_216327_() { return new RandomSource(new Random()); }

    public static RandomSource create(long seed) { return new RandomSource(new Random(seed)); }

    /** nextInt(bound) */
    public int m_188503_(int bound) { return random.nextInt(bound); }
    /** nextBoolean */
    public boolean m_188499_() { return random.nextBoolean(); }
    /** nextFloat */
    public float m_188501_() { return random.nextFloat(); }
    /** nextDouble */
    public double m_188500_() { return random.nextDouble(); }
    /** nextGaussian */
    public double m_188583_() { return random.nextGaussian(); }

    public int nextInt(int bound) { return m_188503_(bound); }
}
