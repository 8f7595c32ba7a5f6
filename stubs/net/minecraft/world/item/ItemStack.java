// Stand-in for the host's net.minecraft.world.item.ItemStack: a count of one item with an optional NBT tag,
// saved as "id", "Count" and "tag".
package net.minecraft.world.item;

import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null, 0);
    public static final ItemStack EMPTY = f_41583_;

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;

    public ItemStack(@Nullable ItemLike item) {
        this(item, 1);
    }

    public ItemStack(@Nullable ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    /** of(tag): the stack saved by m_41739_; empty for an unknown item id. */
    public static ItemStack m_41712_(CompoundTag saved) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(ResourceLocation.m_135820_(saved.m_128461_("id")));
        ItemStack stack = new ItemStack(item, saved.m_128451_("Count"));
        if (saved.m_128425_("tag", 10)) stack.tag = saved.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    /** save(tag) */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", String.valueOf(BuiltInRegistries.f_257033_.m_7981_(m_41720_())));
        out.m_128365_("Count", new ByteTag((byte) count));
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public CompoundTag serializeNBT() {
        return m_41739_(new CompoundTag());
    }

    /** isEmpty() */
    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public boolean isEmpty() { return m_41619_(); }

    /** getItem(): air when empty. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public Item getItem() { return m_41720_(); }

    /** getCount(): 0 when empty. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    public int getCount() { return m_41613_(); }

    /** setCount(count) */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow(amount) */
    public void m_41769_(int amount) {
        count += amount;
    }

    /** shrink(amount) */
    public void m_41774_(int amount) {
        count -= amount;
    }

    /** getMaxStackSize() */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** copy() */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack copy() { return m_41777_(); }

    /** copyWithCount(count) */
    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    public ItemStack copyWithCount(int count) { return m_255036_(count); }

    /** split(amount): takes up to amount off this stack and returns them. */
    public ItemStack m_41620_(int amount) {
        int taken = Math.min(amount, m_41613_());
        ItemStack part = m_255036_(taken);
        m_41774_(taken);
        return part;
    }

    /** isSameItemSameTags(a, b) */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    /** is(item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    public boolean is(Item other) { return m_150930_(other); }

    /** is(tag) */
    public boolean m_204117_(TagKey<Item> itemTag) {
        Holder<Item> holder = BuiltInRegistries.f_257033_.holder(m_41720_());
        return holder != null && holder.m_203656_(itemTag);
    }

    /** isEdible() */
    public boolean m_41614_() {
        return m_41720_().m_41472_();
    }

    public boolean isEdible() { return m_41614_(); }

    public boolean is(TagKey<Item> itemTag) { return m_204117_(itemTag); }

    /** isDamageableItem(): the item wears and the stack is not unbreakable. */
    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** getDamageValue(), kept in the tag under "Damage" */
    public int m_41773_() {
        return tag == null ? 0 : tag.m_128451_("Damage");
    }

    /** setDamageValue(damage) */
    public void m_41721_(int damage) {
        m_41784_().m_128405_("Damage", Math.max(0, damage));
    }

    /** getMaxDamage() */
    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /** hurt(amount, random, player): wears the stack; true when it is worn out. */
    public boolean m_220157_(int amount, net.minecraft.util.RandomSource random, @Nullable net.minecraft.server.level.ServerPlayer player) {
        if (!m_41763_() || amount <= 0) return false;
        m_41721_(m_41773_() + amount);
        return m_41773_() >= m_41776_();
    }

    /** getDestroySpeed(state) */
    public float m_41691_(net.minecraft.world.level.block.state.BlockState state) {
        return m_41720_().m_8102_(this, state);
    }

    public float getDestroySpeed(net.minecraft.world.level.block.state.BlockState state) { return m_41691_(state); }

    /** Forge: isCorrectToolForDrops(state) */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return m_41720_().isCorrectToolForDrops(this, state);
    }

    /** Forge's food properties of this stack for an entity eating it (null for any eater). */
    @Nullable
    public FoodProperties getFoodProperties(@Nullable LivingEntity entity) {
        return m_41720_().m_41473_();
    }

    /** getTag() */
    @Nullable
    public CompoundTag m_41783_() {
        return tag;
    }

    /** getOrCreateTag() */
    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    /** hasTag() */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getDescriptionId() */
    public String m_41778_() {
        return m_41720_().getDescriptionId();
    }

    /** getHoverName() */
    public Component m_41786_() {
        return m_41720_().m_41466_();
    }

    /** Forge: whether this stack can perform the tool action (an empty stack performs none). */
    public boolean canPerformAction(net.minecraftforge.common.ToolAction action) {
        return !m_41619_() && m_41720_().canPerformAction(this, action);
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
