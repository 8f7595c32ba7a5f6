// Stand-in for the host's net.minecraft.world.entity.animal.horse.AbstractHorse: a rideable horse-like animal.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    /** inventory: the saddle and armour slots (0, 1), then a chest's 15 slots. */
    public net.minecraft.world.SimpleContainer f_30520_ = new net.minecraft.world.SimpleContainer(17);
    @javax.annotation.Nullable private java.util.UUID owner;

    /** getOwnerUUID() */
    @javax.annotation.Nullable
    public java.util.UUID m_21805_() {
        return owner;
    }

}
