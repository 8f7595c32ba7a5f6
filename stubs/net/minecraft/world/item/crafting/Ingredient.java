// Stand-in for the host's net.minecraft.world.item.crafting.Ingredient: the items a recipe slot accepts, given
// as items or as an item tag.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * The tag's items are looked up again in the registry on every call here, so a tag filled after
 * the ingredient is made still counts; vanilla resolves its stacks once and keeps them.
 */
public final class Ingredient implements Predicate<ItemStack> {
    /** EMPTY: accepts only an empty slot. */
    public static final Ingredient f_43901_ = new Ingredient(List.of(), null);

    private final List<Item> items;
    @Nullable private final TagKey<Item> tag;

    private Ingredient(List<Item> items, @Nullable TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    /** of(items...) */
    public static Ingredient m_43929_(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::m_5456_).toList(), null);
    }

    /** of(tag) */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    private List<Item> items() {
        if (tag == null) return items;
        return StreamSupport.stream(BuiltInRegistries.f_257033_.m_206058_(tag).spliterator(), false)
                .map(h -> h.m_203334_()).toList();
    }

    /** getItems(): one stack per accepted item. */
    public ItemStack[] m_43908_() {
        return items().stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public ItemStack[] getItems() { return m_43908_(); }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (m_43947_()) return stack.m_41619_();
        return items().contains(stack.m_41720_());
    }

    /** isEmpty() */
    public boolean m_43947_() {
        return items().isEmpty();
    }

    public boolean isEmpty() { return m_43947_(); }
}
