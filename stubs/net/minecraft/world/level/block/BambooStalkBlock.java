// Stand-in for the host's net.minecraft.world.level.block.BambooStalkBlock: the bamboo stalk.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock(Properties properties) {
        super(properties);
    }
}
