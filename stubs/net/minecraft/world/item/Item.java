// Stand-in for the host's net.minecraft.world.item.Item: an item type with its stack size and, for food, its
// food properties; its id is its key
// in BuiltInRegistries.f_257033_.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final int maxStackSize;
    @Nullable private final FoodProperties food;

    public Item(int maxStackSize) {
        this.maxStackSize = maxStackSize;
        this.food = null;
    }

    /** A food item, stacking to 64. */
    public Item(FoodProperties food) {
        this.maxStackSize = 64;
        this.food = food;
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

    /** isEdible() */
    public boolean m_41472_() {
        return food != null;
    }

    /** getFoodProperties() */
    @Nullable
    public FoodProperties m_41473_() {
        return food;
    }

    /** Uses before a stack of this item breaks; 0 for items that do not wear. */
    protected int maxDamage;

    /** getMaxDamage() */
    public int m_41462_() {
        return maxDamage;
    }

    /** Mining speed of a stack on the block; 1 for items that are no tool for it. */
    public float m_8102_(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return 1.0F;
    }

    /** Forge: whether the stack is the right tool for the block's drops. */
    public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
        return false;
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

    /** Forge: whether a stack of this item can perform the action; plain items perform none. */
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) {
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.f_257033_.m_7981_(this));
    }
}
