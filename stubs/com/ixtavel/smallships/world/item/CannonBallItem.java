// Stand-in for the ship mod's com.ixtavel.smallships.world.item.CannonBallItem: a load for a cannon, of a type
// with its muzzle speed multiplier and the harm it does.
package com.ixtavel.smallships.world.item;

import net.minecraft.world.item.Item;

public class CannonBallItem extends Item {
    /** The load types; the names are those the recruits mod sends as ammo preference. */
    public enum Type {
        BALL(1.0F, 6F, 10F, 240), CHAINED(0.9F, 10F, 4F, 240), GRAPE(0.8F, 1F, 8F, 40);

        public final float speedMultiplier;
        /** Damage to a hull (to the sails for chained shot) and to a living body; ticks in flight. */
        public final float hullDamage, bodyDamage;
        public final int life;

        Type(float speedMultiplier, float hullDamage, float bodyDamage, int life) {
            this.speedMultiplier = speedMultiplier;
            this.hullDamage = hullDamage;
            this.bodyDamage = bodyDamage;
            this.life = life;
        }
    }

    private final Type type;

    public CannonBallItem(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
