// Stand-in for the host's net.minecraft.sounds.SoundEvents: the vanilla sounds the code plays.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    /** The village bell rung. */
    public static final SoundEvent f_11699_ = new SoundEvent(new ResourceLocation("minecraft", "block.bell.use"));
    /** An experience orb picked up. */
    public static final SoundEvent f_11871_ = new SoundEvent(new ResourceLocation("minecraft", "entity.experience_orb.pickup"));
    /** The sound of crafting at a table. */
    public static final SoundEvent f_12574_ = new SoundEvent(new ResourceLocation("minecraft", "ui.cartography_table.take_result"));
    /** A chest shut. */
    public static final SoundEvent f_11747_ = new SoundEvent(new ResourceLocation("minecraft", "block.chest.close"));
    /** A shulker box closed. */
    public static final SoundEvent f_12408_ = new SoundEvent(new ResourceLocation("minecraft", "block.shulker_box.close"));
    /** A shulker box opened. */
    public static final SoundEvent f_12409_ = new SoundEvent(new ResourceLocation("minecraft", "block.shulker_box.open"));
    /** A chest opened. */
    public static final SoundEvent f_11749_ = new SoundEvent(new ResourceLocation("minecraft", "block.chest.open"));
    /** A villager trade made. */
    public static final SoundEvent f_12508_ = new SoundEvent(new ResourceLocation("minecraft", "entity.villager.trade"));
    /** A fence gate shut. */
    public static final SoundEvent f_11872_ = new SoundEvent(new ResourceLocation("minecraft", "block.fence_gate.close"));
    /** A fence gate opened. */
    public static final SoundEvent f_11873_ = new SoundEvent(new ResourceLocation("minecraft", "block.fence_gate.open"));
    /** A wooden trapdoor shut. */
    public static final SoundEvent f_12628_ = new SoundEvent(new ResourceLocation("minecraft", "block.wooden_trapdoor.close"));
    /** A wooden trapdoor opened. */
    public static final SoundEvent f_12629_ = new SoundEvent(new ResourceLocation("minecraft", "block.wooden_trapdoor.open"));
}
