// Stand-in for the host's net.minecraft.world.level.block.state.properties.Property: a named block state
// property with its list of possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = List.copyOf(values);
    }

    /** getName() */
    public String m_61708_() {
        return name;
    }

    /** getPossibleValues() */
    public Collection<T> m_6908_() {
        return values;
    }

    /** The name a value is saved under. */
    public String getName(T value) {
        return value.toString();
    }

    /** The value saved under the name, if any. */
    public Optional<T> getValue(String valueName) {
        return values.stream().filter(v -> getName(v).equals(valueName)).findFirst();
    }

    @Override
    public String toString() {
        return name;
    }
}
