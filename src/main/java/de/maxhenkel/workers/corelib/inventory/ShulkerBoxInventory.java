/*
 * Treats an item stack's tag as a 27-slot container by default. The constructor plays the open
 * sound, then either loads saved items from BlockEntityTag or rolls the stored loot table into the
 * slots. Every change then writes the slots back into the stack's tag through m_6596_, so the item
 * always holds its current contents. Subclasses supply the menu.
 */
package de.maxhenkel.workers.corelib.inventory;

import de.maxhenkel.workers.corelib.sound.SoundUtils;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public abstract class ShulkerBoxInventory implements Container, MenuProvider {

    protected NonNullList<ItemStack> items;
    protected ItemStack shulkerBox;
    /**
     * Assigned before the slot list is created, because that size comes from m_6643_, which
     * returns this field.
     */
    protected int invSize;

    protected CompoundTag blockEntityTag;
    protected ResourceLocation lootTable;
    protected long lootTableSeed;

    public ShulkerBoxInventory(Player player, ItemStack shulkerBox, int invSize) {
        this.shulkerBox = shulkerBox;
        this.invSize = invSize;
        this.items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);

        m_5856_(player);

        CompoundTag c = shulkerBox.m_41783_();
        if (c == null) {
            return;
        }
        if (!c.m_128441_("BlockEntityTag")) {
            return;
        }
        blockEntityTag = c.m_128469_("BlockEntityTag");
        // Saved items take precedence, and a loot table is used only when no Items entry exists.
        if (blockEntityTag.m_128441_("Items")) {
            ContainerHelper.m_18980_(blockEntityTag, items);
        } else if (blockEntityTag.m_128441_("LootTable")) {
            lootTable = new ResourceLocation(blockEntityTag.m_128461_("LootTable"));
            lootTableSeed = blockEntityTag.m_128454_("LootTableSeed");
            fillWithLoot(player);
            // The loot keys are dropped once rolled, so later writes of blockEntityTag do not
            // carry the table again.
            blockEntityTag.m_128473_("LootTable");
            blockEntityTag.m_128473_("LootTableSeed");
        }
    }

    public ShulkerBoxInventory(Player player, ItemStack shulkerBox) {
        this(player, shulkerBox, 27);
    }

    /**
     * Does nothing without a pending table or a player. The field is cleared before rolling, so a
     * second call adds no more loot. The player's level is cast to ServerLevel, so this expects
     * server-side use.
     */
    public void fillWithLoot(@Nullable Player player) {
        if (lootTable == null || player == null) {
            return;
        }
        LootTable loottable = player.m_9236_().m_7654_().m_278653_().m_278676_(lootTable);
        lootTable = null;
        LootParams.Builder builder = new LootParams.Builder((ServerLevel) player.m_9236_());
        builder.m_287239_(player.m_36336_()).m_287286_(LootContextParams.f_81455_, player);
        loottable.m_287188_(this, builder.m_287235_(LootContextParamSets.f_81411_), lootTableSeed);
        m_6596_();
    }

    @Override
    public int m_6643_() {
        return invSize;
    }

    @Override
    public ItemStack m_8020_(int index) {
        return items.get(index);
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        ItemStack itemstack = ContainerHelper.m_18969_(items, index, count);
        // Always persists, even when nothing was removed.
        m_6596_();

        return itemstack;
    }

    @Override
    public ItemStack m_8016_(int index) {
        ItemStack stack = ContainerHelper.m_18966_(items, index);
        m_6596_();
        return stack;
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        items.set(index, stack);
        m_6596_();
    }

    @Override
    public int m_6893_() {
        return 64;
    }

    @Override
    public void m_6596_() {
        // Creates BlockEntityTag on first write, then always puts the current tag into the stack
        // before saving the slots into it.
        CompoundTag tag = shulkerBox.m_41784_();
        if (blockEntityTag == null) {
            tag.m_128365_("BlockEntityTag", (blockEntityTag = new CompoundTag()));
        } else {
            tag.m_128365_("BlockEntityTag", blockEntityTag);
        }
        ContainerHelper.m_18976_(blockEntityTag, items, true);
    }

    public void m_5856_(Player player) {
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), getOpenSound(), SoundSource.BLOCKS, 0.5F, SoundUtils.getVariatedPitch(player.m_9236_()));
    }

    @Override
    public void m_5785_(Player pPlayer) {
        m_6596_();
        // Pitch scales a random value into a band from 0.9 up to 1.0, while the open sound gets
        // its pitch from SoundUtils.
        pPlayer.m_9236_().m_6263_(null, pPlayer.m_20185_(), pPlayer.m_20186_(), pPlayer.m_20189_(), getCloseSound(), SoundSource.BLOCKS, 0.5F, pPlayer.m_9236_().f_46441_.m_188501_() * 0.1F + 0.9F);
    }

    protected SoundEvent getOpenSound() {
        return SoundEvents.f_12409_;
    }

    protected SoundEvent getCloseSound() {
        return SoundEvents.f_12408_;
    }

    public void m_6211_() {
        items.clear();
        // Unlike ItemListInventory, clearing is saved straight back into the stack.
        m_6596_();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public boolean m_6542_(Player pPlayer) {
        // Usable only while either hand holds a stack equal to the backing one, so putting the
        // item away makes the container unusable.
        for (InteractionHand hand : InteractionHand.values()) {
            if (pPlayer.m_21120_(hand).equals(shulkerBox)) {
                return true;
            }
        }
        return false;
    }

    public Component m_5446_() {
        return shulkerBox.m_41786_();
    }

    @Nullable
    public abstract AbstractContainerMenu m_7208_(int pContainerId, Inventory pPlayerInventory, Player pPlayer);
}
