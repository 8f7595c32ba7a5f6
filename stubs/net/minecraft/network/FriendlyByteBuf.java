// Stand-in for the host's net.minecraft.network.FriendlyByteBuf: a ByteBuf wrapping another one
// (every ByteBuf call goes to the wrapped buffer), with readers and writers for game values.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.util.ByteProcessor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf s;

    public FriendlyByteBuf(ByteBuf source) { this.s = source; }

    /** writeVarInt: 7 bits a byte, low bits first, high bit set while more follow */
    public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) {
            writeByte(v & 0x7F | 0x80);
            v >>>= 7;
        }
        writeByte(v);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int v = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new RuntimeException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() { return new UUID(readLong(), readLong()); }

    /** writeUtf(s, maxLength): var int byte count, then UTF-8 */
    public FriendlyByteBuf m_130072_(String str, int max) {
        // This is a plain RuntimeException here. The game's writeUtf throws netty's
        // EncoderException with this message, so handlers that catch EncoderException will not see
        // this one.
        if (str.length() > max) throw new RuntimeException("String too big (was " + str.length() + " characters, max " + max + ")");
        byte[] b = str.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length);
        writeBytes(b);
        return this;
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String str) { return m_130072_(str, 32767); }

    /** readUtf(maxLength) */
    public String m_130136_(int max) {
        int n = m_130242_();
        // Both limit failures in this method throw a plain RuntimeException here, where the game's
        // readUtf throws netty's DecoderException.
        if (n < 0 || n > max * 3) throw new RuntimeException("String of " + n + " bytes is over the limit of " + max * 3);
        String str = toString(readerIndex(), n, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + n);
        if (str.length() > max) throw new RuntimeException("String too big (was " + str.length() + " characters, max " + max + ")");
        return str;
    }

    /** readUtf */
    public String m_130277_() { return m_130136_(32767); }

    public FriendlyByteBuf writeUtf(String str) { return m_130070_(str); }
    public String readUtf() { return m_130277_(); }

    /** writeBlockPos */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        writeLong(pos.m_121878_());
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() { return BlockPos.m_122022_(readLong()); }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }

    /** readResourceLocation */
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130277_()); }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] b) {
        m_130130_(b.length);
        writeBytes(b);
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        int n = m_130242_();
        // Throws a plain RuntimeException here, where the game's readByteArray throws netty's
        // DecoderException for a size over the limit.
        if (n < 0 || n > readableBytes()) throw new RuntimeException("ByteArray with size " + n + " is bigger than the " + readableBytes() + " readable bytes");
        byte[] b = new byte[n];
        readBytes(b);
        return b;
    }

    /** writeEnum: its ordinal */
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }

    /** readEnum */
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }

    /** writeNbt: a compound, or a single 0 byte for null */
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) writeByte(0);
        else try {
            NbtIo.write(tag, new ByteBufOutputStream(this));
        } catch (IOException e) {
            // The game wraps this IOException in netty's EncoderException rather than in
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** readNbt: null when a 0 byte was written */
    public CompoundTag m_130260_() {
        if (getByte(readerIndex()) == 0) {
            readByte();
            return null;
        }
        try {
            return NbtIo.m_128934_(new ByteBufInputStream(this), new NbtAccounter(2097152L));
        } catch (IOException e) {
            // The game's readNbt wraps this IOException in netty's EncoderException, not
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }

    /** writeItem: whether there is a stack, then the stack as saved to NBT */
    public FriendlyByteBuf writeItem(ItemStack stack) {
        // Writes the whole stack as saved to NBT. The game's writeItem instead writes the item's
        // registry id as a var int, the count as one byte, and then the stack's tag or a 0 byte,
        // so these bytes do not match what the game sends.
        writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) m_130079_(stack.m_41739_(new CompoundTag()));
        return this;
    }

    /** readItem */
    public ItemStack readItem() {
        // Expects the saved-stack compound that writeItem above writes, so it cannot read the
        // game's layout of id, count and tag.
        return readBoolean() ? ItemStack.m_41712_(m_130260_()) : ItemStack.f_41583_;
    }

    /** writeCollection: var int count, then each element */
    public <T> void m_236828_(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) {
        m_130130_(items.size());
        for (T t : items) writer.accept(this, t);
    }

    /** readList */
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_();
        List<T> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) list.add(reader.apply(this));
        return list;
    }

    // -- ByteBuf, passed on to the wrapped buffer --

    public int capacity() { return s.capacity(); }
    public ByteBuf capacity(int a) { return s.capacity(a); }
    public int maxCapacity() { return s.maxCapacity(); }
    public ByteBufAllocator alloc() { return s.alloc(); }
    public ByteOrder order() { return s.order(); }
    public ByteBuf order(ByteOrder a) { return s.order(a); }
    public ByteBuf unwrap() { return s.unwrap(); }
    public boolean isDirect() { return s.isDirect(); }
    public boolean isReadOnly() { return s.isReadOnly(); }
    public ByteBuf asReadOnly() { return s.asReadOnly(); }
    public int readerIndex() { return s.readerIndex(); }
    public ByteBuf readerIndex(int a) { return s.readerIndex(a); }
    public int writerIndex() { return s.writerIndex(); }
    public ByteBuf writerIndex(int a) { return s.writerIndex(a); }
    public ByteBuf setIndex(int a, int b) { return s.setIndex(a, b); }
    public int readableBytes() { return s.readableBytes(); }
    public int writableBytes() { return s.writableBytes(); }
    public int maxWritableBytes() { return s.maxWritableBytes(); }
    public boolean isReadable() { return s.isReadable(); }
    public boolean isReadable(int a) { return s.isReadable(a); }
    public boolean isWritable() { return s.isWritable(); }
    public boolean isWritable(int a) { return s.isWritable(a); }
    public ByteBuf clear() { return s.clear(); }
    public ByteBuf markReaderIndex() { return s.markReaderIndex(); }
    public ByteBuf resetReaderIndex() { return s.resetReaderIndex(); }
    public ByteBuf markWriterIndex() { return s.markWriterIndex(); }
    public ByteBuf resetWriterIndex() { return s.resetWriterIndex(); }
    public ByteBuf discardReadBytes() { return s.discardReadBytes(); }
    public ByteBuf discardSomeReadBytes() { return s.discardSomeReadBytes(); }
    public ByteBuf ensureWritable(int a) { return s.ensureWritable(a); }
    public int ensureWritable(int a, boolean b) { return s.ensureWritable(a, b); }
    public boolean getBoolean(int a) { return s.getBoolean(a); }
    public byte getByte(int a) { return s.getByte(a); }
    public short getUnsignedByte(int a) { return s.getUnsignedByte(a); }
    public short getShort(int a) { return s.getShort(a); }
    public short getShortLE(int a) { return s.getShortLE(a); }
    public int getUnsignedShort(int a) { return s.getUnsignedShort(a); }
    public int getUnsignedShortLE(int a) { return s.getUnsignedShortLE(a); }
    public int getMedium(int a) { return s.getMedium(a); }
    public int getMediumLE(int a) { return s.getMediumLE(a); }
    public int getUnsignedMedium(int a) { return s.getUnsignedMedium(a); }
    public int getUnsignedMediumLE(int a) { return s.getUnsignedMediumLE(a); }
    public int getInt(int a) { return s.getInt(a); }
    public int getIntLE(int a) { return s.getIntLE(a); }
    public long getUnsignedInt(int a) { return s.getUnsignedInt(a); }
    public long getUnsignedIntLE(int a) { return s.getUnsignedIntLE(a); }
    public long getLong(int a) { return s.getLong(a); }
    public long getLongLE(int a) { return s.getLongLE(a); }
    public char getChar(int a) { return s.getChar(a); }
    public float getFloat(int a) { return s.getFloat(a); }
    public double getDouble(int a) { return s.getDouble(a); }
    public ByteBuf getBytes(int a, ByteBuf b) { return s.getBytes(a, b); }
    public ByteBuf getBytes(int a, ByteBuf b, int c) { return s.getBytes(a, b, c); }
    public ByteBuf getBytes(int a, ByteBuf b, int c, int d) { return s.getBytes(a, b, c, d); }
    public ByteBuf getBytes(int a, byte[] b) { return s.getBytes(a, b); }
    public ByteBuf getBytes(int a, byte[] b, int c, int d) { return s.getBytes(a, b, c, d); }
    public ByteBuf getBytes(int a, ByteBuffer b) { return s.getBytes(a, b); }
    public ByteBuf getBytes(int a, OutputStream b, int c) throws IOException { return s.getBytes(a, b, c); }
    public int getBytes(int a, GatheringByteChannel b, int c) throws IOException { return s.getBytes(a, b, c); }
    public int getBytes(int a, FileChannel b, long c, int d) throws IOException { return s.getBytes(a, b, c, d); }
    public CharSequence getCharSequence(int a, int b, Charset c) { return s.getCharSequence(a, b, c); }
    public ByteBuf setBoolean(int a, boolean b) { return s.setBoolean(a, b); }
    public ByteBuf setByte(int a, int b) { return s.setByte(a, b); }
    public ByteBuf setShort(int a, int b) { return s.setShort(a, b); }
    public ByteBuf setShortLE(int a, int b) { return s.setShortLE(a, b); }
    public ByteBuf setMedium(int a, int b) { return s.setMedium(a, b); }
    public ByteBuf setMediumLE(int a, int b) { return s.setMediumLE(a, b); }
    public ByteBuf setInt(int a, int b) { return s.setInt(a, b); }
    public ByteBuf setIntLE(int a, int b) { return s.setIntLE(a, b); }
    public ByteBuf setLong(int a, long b) { return s.setLong(a, b); }
    public ByteBuf setLongLE(int a, long b) { return s.setLongLE(a, b); }
    public ByteBuf setChar(int a, int b) { return s.setChar(a, b); }
    public ByteBuf setFloat(int a, float b) { return s.setFloat(a, b); }
    public ByteBuf setDouble(int a, double b) { return s.setDouble(a, b); }
    public ByteBuf setBytes(int a, ByteBuf b) { return s.setBytes(a, b); }
    public ByteBuf setBytes(int a, ByteBuf b, int c) { return s.setBytes(a, b, c); }
    public ByteBuf setBytes(int a, ByteBuf b, int c, int d) { return s.setBytes(a, b, c, d); }
    public ByteBuf setBytes(int a, byte[] b) { return s.setBytes(a, b); }
    public ByteBuf setBytes(int a, byte[] b, int c, int d) { return s.setBytes(a, b, c, d); }
    public ByteBuf setBytes(int a, ByteBuffer b) { return s.setBytes(a, b); }
    public int setBytes(int a, InputStream b, int c) throws IOException { return s.setBytes(a, b, c); }
    public int setBytes(int a, ScatteringByteChannel b, int c) throws IOException { return s.setBytes(a, b, c); }
    public int setBytes(int a, FileChannel b, long c, int d) throws IOException { return s.setBytes(a, b, c, d); }
    public ByteBuf setZero(int a, int b) { return s.setZero(a, b); }
    public int setCharSequence(int a, CharSequence b, Charset c) { return s.setCharSequence(a, b, c); }
    public boolean readBoolean() { return s.readBoolean(); }
    public byte readByte() { return s.readByte(); }
    public short readUnsignedByte() { return s.readUnsignedByte(); }
    public short readShort() { return s.readShort(); }
    public short readShortLE() { return s.readShortLE(); }
    public int readUnsignedShort() { return s.readUnsignedShort(); }
    public int readUnsignedShortLE() { return s.readUnsignedShortLE(); }
    public int readMedium() { return s.readMedium(); }
    public int readMediumLE() { return s.readMediumLE(); }
    public int readUnsignedMedium() { return s.readUnsignedMedium(); }
    public int readUnsignedMediumLE() { return s.readUnsignedMediumLE(); }
    public int readInt() { return s.readInt(); }
    public int readIntLE() { return s.readIntLE(); }
    public long readUnsignedInt() { return s.readUnsignedInt(); }
    public long readUnsignedIntLE() { return s.readUnsignedIntLE(); }
    public long readLong() { return s.readLong(); }
    public long readLongLE() { return s.readLongLE(); }
    public char readChar() { return s.readChar(); }
    public float readFloat() { return s.readFloat(); }
    public double readDouble() { return s.readDouble(); }
    public ByteBuf readBytes(int a) { return s.readBytes(a); }
    public ByteBuf readSlice(int a) { return s.readSlice(a); }
    public ByteBuf readRetainedSlice(int a) { return s.readRetainedSlice(a); }
    public ByteBuf readBytes(ByteBuf a) { return s.readBytes(a); }
    public ByteBuf readBytes(ByteBuf a, int b) { return s.readBytes(a, b); }
    public ByteBuf readBytes(ByteBuf a, int b, int c) { return s.readBytes(a, b, c); }
    public ByteBuf readBytes(byte[] a) { return s.readBytes(a); }
    public ByteBuf readBytes(byte[] a, int b, int c) { return s.readBytes(a, b, c); }
    public ByteBuf readBytes(ByteBuffer a) { return s.readBytes(a); }
    public ByteBuf readBytes(OutputStream a, int b) throws IOException { return s.readBytes(a, b); }
    public int readBytes(GatheringByteChannel a, int b) throws IOException { return s.readBytes(a, b); }
    public CharSequence readCharSequence(int a, Charset b) { return s.readCharSequence(a, b); }
    public int readBytes(FileChannel a, long b, int c) throws IOException { return s.readBytes(a, b, c); }
    public ByteBuf skipBytes(int a) { return s.skipBytes(a); }
    public ByteBuf writeBoolean(boolean a) { return s.writeBoolean(a); }
    public ByteBuf writeByte(int a) { return s.writeByte(a); }
    public ByteBuf writeShort(int a) { return s.writeShort(a); }
    public ByteBuf writeShortLE(int a) { return s.writeShortLE(a); }
    public ByteBuf writeMedium(int a) { return s.writeMedium(a); }
    public ByteBuf writeMediumLE(int a) { return s.writeMediumLE(a); }
    public ByteBuf writeInt(int a) { return s.writeInt(a); }
    public ByteBuf writeIntLE(int a) { return s.writeIntLE(a); }
    public ByteBuf writeLong(long a) { return s.writeLong(a); }
    public ByteBuf writeLongLE(long a) { return s.writeLongLE(a); }
    public ByteBuf writeChar(int a) { return s.writeChar(a); }
    public ByteBuf writeFloat(float a) { return s.writeFloat(a); }
    public ByteBuf writeDouble(double a) { return s.writeDouble(a); }
    public ByteBuf writeBytes(ByteBuf a) { return s.writeBytes(a); }
    public ByteBuf writeBytes(ByteBuf a, int b) { return s.writeBytes(a, b); }
    public ByteBuf writeBytes(ByteBuf a, int b, int c) { return s.writeBytes(a, b, c); }
    public ByteBuf writeBytes(byte[] a) { return s.writeBytes(a); }
    public ByteBuf writeBytes(byte[] a, int b, int c) { return s.writeBytes(a, b, c); }
    public ByteBuf writeBytes(ByteBuffer a) { return s.writeBytes(a); }
    public int writeBytes(InputStream a, int b) throws IOException { return s.writeBytes(a, b); }
    public int writeBytes(ScatteringByteChannel a, int b) throws IOException { return s.writeBytes(a, b); }
    public int writeBytes(FileChannel a, long b, int c) throws IOException { return s.writeBytes(a, b, c); }
    public ByteBuf writeZero(int a) { return s.writeZero(a); }
    public int writeCharSequence(CharSequence a, Charset b) { return s.writeCharSequence(a, b); }
    public int indexOf(int a, int b, byte c) { return s.indexOf(a, b, c); }
    public int bytesBefore(byte a) { return s.bytesBefore(a); }
    public int bytesBefore(int a, byte b) { return s.bytesBefore(a, b); }
    public int bytesBefore(int a, int b, byte c) { return s.bytesBefore(a, b, c); }
    public int forEachByte(ByteProcessor a) { return s.forEachByte(a); }
    public int forEachByte(int a, int b, ByteProcessor c) { return s.forEachByte(a, b, c); }
    public int forEachByteDesc(ByteProcessor a) { return s.forEachByteDesc(a); }
    public int forEachByteDesc(int a, int b, ByteProcessor c) { return s.forEachByteDesc(a, b, c); }
    public ByteBuf copy() { return s.copy(); }
    public ByteBuf copy(int a, int b) { return s.copy(a, b); }
    public ByteBuf slice() { return s.slice(); }
    public ByteBuf retainedSlice() { return s.retainedSlice(); }
    public ByteBuf slice(int a, int b) { return s.slice(a, b); }
    public ByteBuf retainedSlice(int a, int b) { return s.retainedSlice(a, b); }
    public ByteBuf duplicate() { return s.duplicate(); }
    public ByteBuf retainedDuplicate() { return s.retainedDuplicate(); }
    public int nioBufferCount() { return s.nioBufferCount(); }
    public ByteBuffer nioBuffer() { return s.nioBuffer(); }
    public ByteBuffer nioBuffer(int a, int b) { return s.nioBuffer(a, b); }
    public ByteBuffer internalNioBuffer(int a, int b) { return s.internalNioBuffer(a, b); }
    public ByteBuffer[] nioBuffers() { return s.nioBuffers(); }
    public ByteBuffer[] nioBuffers(int a, int b) { return s.nioBuffers(a, b); }
    public boolean hasArray() { return s.hasArray(); }
    public byte[] array() { return s.array(); }
    public int arrayOffset() { return s.arrayOffset(); }
    public boolean hasMemoryAddress() { return s.hasMemoryAddress(); }
    public long memoryAddress() { return s.memoryAddress(); }
    public String toString(Charset a) { return s.toString(a); }
    public String toString(int a, int b, Charset c) { return s.toString(a, b, c); }
    public int hashCode() { return s.hashCode(); }
    public boolean equals(Object a) { return s.equals(a); }
    public int compareTo(ByteBuf a) { return s.compareTo(a); }
    public String toString() { return s.toString(); }
    public ByteBuf retain(int a) { return s.retain(a); }
    public ByteBuf retain() { return s.retain(); }
    public ByteBuf touch() { return s.touch(); }
    public ByteBuf touch(Object a) { return s.touch(a); }
    public int refCnt() { return s.refCnt(); }
    public boolean release() { return s.release(); }
    public boolean release(int a) { return s.release(a); }
}
