// Stand-in for the ship mod's com.ixtavel.smallships.world.entity.cannon.ShipCannon: makes the shot a cannon fires.
package com.ixtavel.smallships.world.entity.cannon;

import com.ixtavel.smallships.world.item.CannonBallItem;

import net.minecraft.world.level.Level;

public final class ShipCannon {
    private ShipCannon() {
    }

    /** A shot of the type, not yet in flight (see CannonBallEntity.launch). */
    public static Object createProjectile(CannonBallItem.Type type, Level level) {
        return new CannonBallEntity(level, type);
    }
}
