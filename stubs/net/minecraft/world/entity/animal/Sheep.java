// Stand-in for the host's net.minecraft.world.entity.animal.Sheep: the sheep.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    /**
     * Fixed white here; game sheep can be dyed other colours.
     */
    private net.minecraft.world.item.DyeColor color = net.minecraft.world.item.DyeColor.WHITE;

    /** getColor() */
    public net.minecraft.world.item.DyeColor m_29874_() {
        return color;
    }

}
