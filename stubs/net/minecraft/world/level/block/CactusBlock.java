// Stand-in for the host's net.minecraft.world.level.block.CactusBlock: the cactus.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) {
        super(properties);
    }
}
