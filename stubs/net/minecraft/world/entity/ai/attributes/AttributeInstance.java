// Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeInstance: one entity's value of an
// attribute (a base value; the code adds no modifiers).
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    /** getValue() */
    public double m_22135_() {
        return baseValue;
    }

}
