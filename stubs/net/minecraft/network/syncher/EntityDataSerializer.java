// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer: the kind of value an entity
// data slot holds, with how a value is copied when it is read.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

public record EntityDataSerializer<T>(String name, UnaryOperator<T> copier) {
    /** copy(value) */
    public T m_7020_(T value) {
        return copier.apply(value);
    }

    /** write(buf, value) */
    @SuppressWarnings("unchecked")
    public void m_6856_(net.minecraft.network.FriendlyByteBuf buf, T value) {
        // Only the int, string, boolean, optional_uuid and compound_tag kinds are handled and any
        // other name throws, whereas Minecraft gives each serializer its own write and read.
        switch (name) {
            case "int" -> buf.m_130130_((Integer) value);
            case "string" -> buf.m_130070_((String) value);
            case "boolean" -> buf.writeBoolean((Boolean) value);
            case "optional_uuid" -> {
                java.util.Optional<java.util.UUID> id = (java.util.Optional<java.util.UUID>) value;
                buf.writeBoolean(id.isPresent());
                id.ifPresent(buf::m_130077_);
            }
            case "compound_tag" -> buf.m_130079_((net.minecraft.nbt.CompoundTag) value);
            default -> throw new IllegalStateException("cannot write entity data of kind " + name);
        }
    }

    /** read(buf) */
    @SuppressWarnings("unchecked")
    public T m_6709_(net.minecraft.network.FriendlyByteBuf buf) {
        return (T) switch (name) {
            case "int" -> buf.m_130242_();
            case "string" -> buf.m_130277_();
            case "boolean" -> buf.readBoolean();
            case "optional_uuid" -> buf.readBoolean() ? java.util.Optional.of(buf.m_130259_()) : java.util.Optional.empty();
            case "compound_tag" -> buf.m_130260_();
            default -> throw new IllegalStateException("cannot read entity data of kind " + name);
        };
    }
}
