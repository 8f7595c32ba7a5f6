// Stand-in for the host's net.minecraft.world.entity.animal.horse.AbstractChestedHorse: a donkey, mule or llama,
// which may carry a chest.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractChestedHorse extends AbstractHorse {
    private boolean chest;

    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) {
        super(type, level);
    }

    /** hasChest() */
    public boolean m_30502_() {
        return chest;
    }

}
