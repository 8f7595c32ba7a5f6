// Stand-in for the host's net.minecraft.world.entity.player.Inventory: a player's 36 main slots, a container
// menus show as slots.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** items: the main slots, hotbar first. */
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    /** player: the owner, under both names */
    public final Player f_35978_, player;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
        this.player = player;
    }

    public Inventory() {
        this(null);
    }

    /** getDisplayName */
    public Component m_5446_() {
        return Component.m_237115_("container.inventory");
    }

    public Component getDisplayName() { return m_5446_(); }

    public int m_6643_() {
        return f_35974_.size();
    }

    public boolean m_7983_() {
        return f_35974_.stream().allMatch(ItemStack::m_41619_);
    }

    public ItemStack m_8020_(int slot) {
        return f_35974_.get(slot);
    }

    public ItemStack m_7407_(int slot, int amount) {
        return ContainerHelper.m_18969_(f_35974_, slot, amount);
    }

    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(f_35974_, slot);
    }

    public void m_6836_(int slot, ItemStack stack) {
        f_35974_.set(slot, stack);
    }

    public boolean m_6542_(Player player) {
        return true;
    }

    public void m_6211_() {
        f_35974_.replaceAll(s -> ItemStack.f_41583_);
    }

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

}
