// Stand-in for the host's net.minecraft.world.damagesource.DamageSources: a level's ready-made damage sources.
package net.minecraft.world.damagesource;

import java.util.Set;

public class DamageSources {
    private static final DamageSource GENERIC = new DamageSource(new DamageType("generic", Set.of()));

    /** generic() */
    public DamageSource m_269264_() {
        return GENERIC;
    }
}
