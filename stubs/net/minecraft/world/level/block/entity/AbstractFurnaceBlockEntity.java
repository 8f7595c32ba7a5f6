// Stand-in for the host's net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity: the block
// entity of a furnace, smoker or blast furnace, with its input (slot 0), fuel (slot 1) and result (slot 2).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity implements Container {
    private final SimpleContainer items = new SimpleContainer(3);

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public int m_6643_() { return items.m_6643_(); }
    public boolean m_7983_() { return items.m_7983_(); }
    public ItemStack m_8020_(int slot) { return items.m_8020_(slot); }
    public ItemStack m_7407_(int slot, int amount) { return items.m_7407_(slot, amount); }
    public ItemStack m_8016_(int slot) { return items.m_8016_(slot); }
    public void m_6836_(int slot, ItemStack stack) { items.m_6836_(slot, stack); }
    public boolean m_6542_(Player player) { return true; }
    public void m_6211_() { items.m_6211_(); }
}
