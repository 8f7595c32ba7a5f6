// Stand-in for the host's net.minecraft.world.level.block.BarrelBlock: the barrel block type.
package net.minecraft.world.level.block;

public class BarrelBlock extends Block {
    public BarrelBlock(Properties properties) {
        super(properties);
    }
}
