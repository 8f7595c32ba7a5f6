// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer: the kind of value an entity
// data slot holds, with how a value is copied when it is read.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public record EntityDataSerializer<T>(String name, UnaryOperator<T> copier) {
    /** copy(value) */
    public T m_7020_(T value) {
        return copier.apply(value);
    }
}
