// Stand-in for the host's net.minecraft.world.entity.raid.Raider: a hostile mob that can take part in a raid
// (pillagers and their kind).
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public abstract class Raider extends PathfinderMob implements Enemy {
    protected Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }
}
