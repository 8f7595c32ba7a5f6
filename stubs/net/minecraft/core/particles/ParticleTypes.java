// Stand-in for the host's net.minecraft.core.particles.ParticleTypes: the vanilla particles the code sends.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleTypes {
    /** Sent round a newly elected noble. */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType(new ResourceLocation("minecraft", "happy_villager"));
    /** Sent round a newly elected noble, more of them. */
    public static final SimpleParticleType f_123767_ = new SimpleParticleType(new ResourceLocation("minecraft", "end_rod"));
}
