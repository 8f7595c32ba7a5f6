// Stand-in for the host's net.minecraft.world.level.block.FallingBlock: a block that falls when
// nothing holds it, as sand and gravel.
package net.minecraft.world.level.block;

public class FallingBlock extends Block {
    public FallingBlock(Properties properties) {
        super(properties);
    }
}
