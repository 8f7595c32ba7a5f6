// Stand-in for the host's net.minecraft.world.SimpleContainer: a container over its own list of slots.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * This stub has no addListener and keeps no listener list, unlike the game's SimpleContainer,
 * which tells its listeners on each setChanged; here only a subclass overriding m_6596_ sees
 * changes.
 */
public class SimpleContainer implements Container {
    /** items */
    public final NonNullList<ItemStack> f_19147_;

    public SimpleContainer(int size) {
        this.f_19147_ = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    public SimpleContainer(ItemStack... stacks) {
        this(stacks.length);
        for (int i = 0; i < stacks.length; i++) f_19147_.set(i, stacks[i]);
    }

    public int m_6643_() {
        return f_19147_.size();
    }

    public boolean m_7983_() {
        return f_19147_.stream().allMatch(ItemStack::m_41619_);
    }

    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < f_19147_.size() ? f_19147_.get(slot) : ItemStack.f_41583_;
    }

    public ItemStack m_7407_(int slot, int amount) {
        ItemStack taken = ContainerHelper.m_18969_(f_19147_, slot, amount);
        if (!taken.m_41619_()) m_6596_();
        return taken;
    }

    /**
     * An out-of-range slot gives the empty stack here through ContainerHelper's bounds check,
     * whereas the game's version reads the list directly and throws.
     */
    public ItemStack m_8016_(int slot) {
        return ContainerHelper.m_18966_(f_19147_, slot);
    }

    public void m_6836_(int slot, ItemStack stack) {
        f_19147_.set(slot, stack);
        if (!stack.m_41619_() && stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    /** addItem(stack): fills matching stacks, then empty slots; returns what did not fit. */
    public ItemStack m_19173_(ItemStack stack) {
        ItemStack rest = stack.m_41777_();
        for (int pass = 0; pass < 2 && !rest.m_41619_(); pass++) {
            for (int i = 0; i < f_19147_.size() && !rest.m_41619_(); i++) {
                ItemStack in = f_19147_.get(i);
                if (pass == 0 && !in.m_41619_() && ItemStack.m_150942_(in, rest)) {
                    int move = Math.min(rest.m_41613_(), Math.min(m_6893_(), in.m_41741_()) - in.m_41613_());
                    if (move > 0) {
                        in.m_41769_(move);
                        rest.m_41774_(move);
                    }
                } else if (pass == 1 && in.m_41619_()) {
                    f_19147_.set(i, rest.m_41620_(Math.min(m_6893_(), rest.m_41741_())));
                }
            }
        }
        m_6596_();
        return rest.m_41619_() ? ItemStack.f_41583_ : rest;
    }

    /** canAddItem(stack): whether some slot is empty or holds the same item with room left. */
    public boolean m_19183_(ItemStack stack) {
        for (ItemStack in : f_19147_) {
            if (in.m_41619_() || ItemStack.m_150942_(in, stack) && in.m_41613_() < Math.min(m_6893_(), in.m_41741_())) return true;
        }
        return false;
    }

    /** setChanged(): no listeners are kept, so nothing to tell. */
    public void m_6596_() {
    }

    public boolean m_6542_(Player player) {
        return true;
    }

    public void m_6211_() {
        f_19147_.replaceAll(s -> ItemStack.f_41583_);
        m_6596_();
    }
}
