// Stand-in for the host's net.minecraft.world.level.block.VineBlock: vines on a wall.
package net.minecraft.world.level.block;

public class VineBlock extends Block {
    public VineBlock(Properties properties) {
        super(properties);
    }
}
