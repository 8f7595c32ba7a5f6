// Stand-in for the host's net.minecraft.world.item.ShieldItem: a shield; stacks to one.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem() {
        super(1);
    }

    /** Forge: a shield blocks. */
    @Override
    public boolean canPerformAction(ItemStack stack, net.minecraftforge.common.ToolAction action) {
        return action == net.minecraftforge.common.ToolActions.SHIELD_BLOCK;
    }
}
