// Stand-in for the host's net.minecraft.world.item.Item: an item type with its stack size; its id is its key
// in BuiltInRegistries.f_257033_.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public Item() {
        this(64);
    }

    @Override
    public Item m_5456_() {
        return this;
    }

    /** getMaxStackSize() */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getDefaultInstance() */
    public ItemStack m_7968_() {
        return new ItemStack(this);
    }

    /** The translation key, e.g. item.minecraft.wheat. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_();
    }

    /** getDescription() */
    public Component m_41466_() {
        return Component.m_237115_(getDescriptionId());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }
}
