// Stand-in for the host's net.minecraft.world.entity.ai.behavior.BehaviorUtils: helpers of mob behaviours.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class BehaviorUtils {
    /** throwItem(thrower, stack, target): the stack drops from the thrower's eyes, flying toward the target. */
    public static void m_22613_(LivingEntity thrower, ItemStack stack, Vec3 target) {
        ItemEntity item = new ItemEntity(thrower.m_9236_(), thrower.m_20185_(), thrower.m_20188_() - 0.3, thrower.m_20189_(), stack);
        Vec3 toward = target.m_82546_(thrower.m_20182_()).m_82541_().m_82490_(0.3);
        item.m_20334_(toward.f_82479_, toward.f_82480_, toward.f_82481_);
        item.m_32010_(10);
        thrower.m_9236_().m_7967_(item);
    }
}
