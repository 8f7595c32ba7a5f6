// Stand-in for the host's net.minecraft.nbt.NbtIo: reads and writes a compound in the binary
// NBT format (type byte, empty name, payload), plain or gzip compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    /** writeCompressed: gzip */
    public static void m_128947_(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        m_128947_(tag, new FileOutputStream(file));
    }

    public static CompoundTag readCompressed(InputStream in) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return m_128934_(data, new NbtAccounter(Long.MAX_VALUE));
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        return readCompressed(new FileInputStream(file));
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    /** read: an uncompressed compound */
    public static CompoundTag m_128934_(DataInput in, NbtAccounter acc) throws IOException {
        byte type = in.readByte();
        if (type != 10) throw new IOException("NBT root is type " + type + ", not a compound");
        in.readUTF();
        return (CompoundTag) read(type, in, acc);
    }

    /**
     * Charges only each payload's raw byte size to the accounter and puts no limit on nesting
     * depth. The game's reader also charges fixed overheads per tag and rejects compounds or lists
     * nested more than 512 deep.
     */
    static Tag read(byte type, DataInput in, NbtAccounter acc) throws IOException {
        switch (type) {
            case 1: acc.accountBytes(1); return new ByteTag(in.readByte());
            case 2: acc.accountBytes(2); return new ShortTag(in.readShort());
            case 3: acc.accountBytes(4); return new IntTag(in.readInt());
            case 4: acc.accountBytes(8); return new LongTag(in.readLong());
            case 5: acc.accountBytes(4); return new FloatTag(in.readFloat());
            case 6: acc.accountBytes(8); return new DoubleTag(in.readDouble());
            case 7: {
                int n = in.readInt();
                acc.accountBytes(4 + (long) n);
                byte[] a = new byte[n];
                in.readFully(a);
                return new ByteArrayTag(a);
            }
            case 8: {
                String s = in.readUTF();
                acc.accountBytes(2 + 2L * s.length());
                return new StringTag(s);
            }
            case 9: {
                byte elem = in.readByte();
                int n = in.readInt();
                acc.accountBytes(5);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(elem, in, acc));
                return list;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    String key = in.readUTF();
                    acc.accountBytes(3 + 2L * key.length());
                    c.m_128365_(key, read(t, in, acc));
                }
                acc.accountBytes(1);
                return c;
            }
            case 11: {
                int n = in.readInt();
                acc.accountBytes(4 + 4L * n);
                int[] a = new int[n];
                for (int i = 0; i < n; i++) a[i] = in.readInt();
                return new IntArrayTag(a);
            }
            case 12: {
                int n = in.readInt();
                acc.accountBytes(4 + 8L * n);
                long[] a = new long[n];
                for (int i = 0; i < n; i++) a[i] = in.readLong();
                return new LongArrayTag(a);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
