// Stand-in for the host's net.minecraft.world.level.block.state.properties.BooleanProperty: a true/false property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name, List.of(false, true));
    }

    /** create(name) */
    public static BooleanProperty m_61465_(String name) {
        return new BooleanProperty(name);
    }
}
