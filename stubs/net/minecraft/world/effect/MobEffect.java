// Stand-in for the host's net.minecraft.world.effect.MobEffect: a kind of status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final MobEffectCategory category;

    public MobEffect(MobEffectCategory category) {
        this.category = category;
    }

    /** getCategory() */
    public MobEffectCategory m_19483_() {
        return category;
    }
}
