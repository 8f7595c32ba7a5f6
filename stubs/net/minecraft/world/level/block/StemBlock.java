// Stand-in for the host's net.minecraft.world.level.block.StemBlock: a stem that grows its fruit
// beside it, as the pumpkin and melon stems.
package net.minecraft.world.level.block;

public class StemBlock extends Block {
    private final Block fruit;

    public StemBlock(Block fruit, Properties properties) {
        super(properties);
        this.fruit = fruit;
    }

    /** getFruit */
    public Block m_57056_() {
        return fruit;
    }
}
