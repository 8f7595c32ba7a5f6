// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes: the attributes the code uses,
// by vanilla id and default.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    /** MAX_HEALTH */
    public static final Attribute f_22276_ = new Attribute("minecraft:generic.max_health", 20.0D);
    /** FOLLOW_RANGE */
    public static final Attribute f_22277_ = new Attribute("minecraft:generic.follow_range", 32.0D);
    /** KNOCKBACK_RESISTANCE */
    public static final Attribute f_22278_ = new Attribute("minecraft:generic.knockback_resistance", 0.0D);
    /** MOVEMENT_SPEED: blocks a tick at speed modifier 1. */
    public static final Attribute f_22279_ = new Attribute("minecraft:generic.movement_speed", 0.7D);
    /** ATTACK_DAMAGE */
    public static final Attribute f_22281_ = new Attribute("minecraft:generic.attack_damage", 2.0D);
    /** ATTACK_SPEED */
    public static final Attribute f_22283_ = new Attribute("minecraft:generic.attack_speed", 4.0D);
    /** ARMOR */
    public static final Attribute f_22284_ = new Attribute("minecraft:generic.armor", 0.0D);

    private Attributes() {
    }
}
