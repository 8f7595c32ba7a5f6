// Stand-in for the host's net.minecraft.world.level.block.ChestBlock: the chest block type.
package net.minecraft.world.level.block;

public class ChestBlock extends Block {
    public ChestBlock(Properties properties) {
        super(properties);
    }
}
