// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket: an entity's
// changed data slots sent to the client: the entity id, then each value, ended by 255.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.syncher.SynchedEntityData;

public record ClientboundSetEntityDataPacket(int f_133143_, List<SynchedEntityData.DataValue<?>> f_133144_) {
    private static final int EOF = 255;

    public ClientboundSetEntityDataPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), unpack(buf));
    }

    private static List<SynchedEntityData.DataValue<?>> unpack(FriendlyByteBuf buf) {
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        for (int id; (id = buf.readUnsignedByte()) != EOF; ) values.add(SynchedEntityData.DataValue.m_254942_(buf, id));
        return values;
    }

    /** write(buf) */
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(f_133143_);
        for (SynchedEntityData.DataValue<?> value : f_133144_) value.m_252897_(buf);
        buf.writeByte(EOF);
    }
}
