// Stand-in for the host's net.minecraft.world.level.block.SugarCaneBlock: the sugar cane.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Properties properties) {
        super(properties);
    }
}
