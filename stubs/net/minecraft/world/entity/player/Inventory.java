// Stand-in for the host's net.minecraft.world.entity.player.Inventory: a player's 36 main slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** items: the main slots, hotbar first. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    private int timesChanged;

    /** setChanged() */
    public void m_6596_() {
        timesChanged++;
    }

    /** add(stack): merges the stack into like stacks, then empty slots; what fits is taken off it. False when some is left. */
    public boolean m_36054_(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
                ItemStack in = f_35974_.get(i);
                if (pass == 0 ? in.m_41619_() || !ItemStack.m_150942_(in, stack) : !in.m_41619_()) continue;
                int room = stack.m_41741_() - in.m_41613_();
                if (pass == 1) f_35974_.set(i, stack.m_41620_(Math.min(stack.m_41613_(), stack.m_41741_())));
                else if (room > 0) in.m_41769_(stack.m_41620_(Math.min(room, stack.m_41613_())).m_41613_());
            }
        }
        m_6596_();
        return stack.m_41619_();
    }

    /** How often the inventory was marked changed. */
    public int getTimesChanged() {
        return timesChanged;
    }
}
