/*
 * Server-to-client answer to a template preview request: the scan path, the template's time and
 * its NBT (null when the server has none). The compound travels gzip-compressed, as in
 * MessageGovernorTemplate, and the client files it with TemplatePreviews.receive.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.compat.governor.TemplatePreviews;

import de.maxhenkel.workers.corelib.net.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageToClientTemplatePreview implements Message<MessageToClientTemplatePreview> {

    private String path;
    private long time;
    @Nullable
    private CompoundTag nbt;

    public MessageToClientTemplatePreview() {
    }

    public MessageToClientTemplatePreview(String path, long time, @Nullable CompoundTag nbt) {
        this.path = path;
        this.time = time;
        this.nbt = nbt;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        TemplatePreviews.receive(path, time, nbt);
    }

    @Override
    public MessageToClientTemplatePreview fromBytes(FriendlyByteBuf buf) {
        this.path = buf.m_130136_(256);
        this.time = buf.readLong();
        byte[] data = buf.m_130052_();
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(data)))) {
            this.nbt = NbtIo.m_128934_(in, new NbtAccounter(2097152L));
        } catch (IOException | RuntimeException e) {
            // An empty array (no template) or a broken one reads as none.
            this.nbt = null;
        }
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130072_(this.path, 256);
        buf.writeLong(this.time);
        byte[] data = new byte[0];
        if (this.nbt != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                NbtIo.m_128947_(this.nbt, out);
                data = out.toByteArray();
            } catch (IOException ignored) {
            }
        }
        buf.m_130087_(data);
    }
}
