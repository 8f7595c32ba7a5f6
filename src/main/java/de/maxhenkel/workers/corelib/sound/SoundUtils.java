package de.maxhenkel.workers.corelib.sound;

import net.minecraft.world.level.Level;

public class SoundUtils {
    /** A pitch around 1, varied a little each time. */
    public static float getVariatedPitch(Level level) {
        return level.m_213780_().m_188501_() * 0.1F + 0.9F;
    }
}
