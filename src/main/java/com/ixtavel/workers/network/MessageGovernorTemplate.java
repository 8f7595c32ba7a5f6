/*
 * Client-to-server request carrying a claim UUID, a type, a path and an NBT compound, which the
 * server passes to GovernorCompat.handleTemplate. The compound travels as a compressed byte array.
 * Decoding inflates it under a size accounting limit and leaves nbt null on any failure, and the
 * server side then drops the packet.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.compat.governor.GovernorCompat;

import de.maxhenkel.workers.corelib.net.Message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;

public class MessageGovernorTemplate implements Message<MessageGovernorTemplate> {

    private UUID claim;
    private String type;
    private String path;
    private CompoundTag nbt;

    public MessageGovernorTemplate() {
    }

    public MessageGovernorTemplate(UUID claim, String type, String path, CompoundTag nbt) {
        this.claim = claim;
        this.type = type;
        this.path = path;
        this.nbt = nbt;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        // A null nbt here means decoding failed, so a malformed payload never reaches the handler.
        if (player == null || claim == null || nbt == null) {
            return;
        }
        GovernorCompat.handleTemplate(player, claim, type, path, nbt);
    }

    @Override
    public MessageGovernorTemplate fromBytes(FriendlyByteBuf buf) {
        this.claim = buf.m_130259_();
        // The 128 and 256 length caps must match those in toBytes.
        this.type = buf.m_130136_(128);
        this.path = buf.m_130136_(256);
        byte[] data = buf.m_130052_();
        // The stream is read as GZIP, so toBytes must write compressed NBT.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(data))))) {
            // The accounter bounds the tag data read from the payload to 2097152 bytes (2 MiB).
            this.nbt = NbtIo.m_128934_(in, new NbtAccounter(2097152L));
        } catch (IOException | RuntimeException e) {
            this.nbt = null;
        }
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(this.claim);
        buf.m_130072_(this.type, 128);
        buf.m_130072_(this.path, 256);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            NbtIo.m_128947_(this.nbt, out);
            buf.m_130087_(out.toByteArray());
        } catch (IOException e) {
            // An empty array is not valid GZIP, so a payload that failed to encode decodes to null
            // and is ignored by the server.
            buf.m_130087_(new byte[0]);
        }
    }
}
