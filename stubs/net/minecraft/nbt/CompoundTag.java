// Stand-in for the host's net.minecraft.nbt.CompoundTag: named tags; a getter on a missing key
// or on a value of another type gives the default (0, "", an empty array, compound or list).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte id() { return 10; }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().id());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(0);
    }

    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    public boolean equals(Object o) { return o instanceof CompoundTag c && tags.equals(c.tags); }
    public int hashCode() { return tags.hashCode(); }
    public String toString() { return tags.toString(); }

    // -- put --

    /** put; gives the tag the key held before */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, tag); }
    /** putInt */
    public void m_128405_(String key, int v) { tags.put(key, new IntTag(v)); }
    /** putLong */
    public void m_128356_(String key, long v) { tags.put(key, new LongTag(v)); }
    /** putFloat */
    public void m_128350_(String key, float v) { tags.put(key, new FloatTag(v)); }
    /** putDouble */
    public void m_128347_(String key, double v) { tags.put(key, new DoubleTag(v)); }
    /** putByte */
    public void m_128344_(String key, byte v) { tags.put(key, new ByteTag(v)); }
    /** putBoolean, stored as a byte 1 or 0 */
    public void m_128379_(String key, boolean v) { tags.put(key, new ByteTag((byte) (v ? 1 : 0))); }
    /** putString */
    public void m_128359_(String key, String v) { tags.put(key, new StringTag(v)); }
    /** putUUID, stored as an int array of four */
    public void m_128362_(String key, UUID v) { tags.put(key, NbtUtils.m_129226_(v)); }
    /** putByteArray */
    public void m_128382_(String key, byte[] v) { tags.put(key, new ByteArrayTag(v)); }
    /** putIntArray */
    public void m_128385_(String key, int[] v) { tags.put(key, new IntArrayTag(v)); }
    /** putIntArray(List) */
    public void m_128408_(String key, List<Integer> v) { tags.put(key, new IntArrayTag(v)); }
    /** putLongArray */
    public void m_128388_(String key, long[] v) { tags.put(key, new LongArrayTag(v)); }

    // -- get --

    /** get */
    public Tag m_128423_(String key) { return tags.get(key); }

    private Number num(String key) { return tags.get(key) instanceof NumericTag n ? n.num() : 0; }

    /** getInt */
    public int m_128451_(String key) { return num(key).intValue(); }
    /** getLong */
    public long m_128454_(String key) { return num(key).longValue(); }
    /** getFloat */
    public float m_128457_(String key) { return num(key).floatValue(); }
    /** getDouble */
    public double m_128459_(String key) { return num(key).doubleValue(); }
    /** getBoolean */
    public boolean m_128471_(String key) { return num(key).byteValue() != 0; }
    /** getString */
    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.data() : ""; }
    /** getUUID */
    public UUID m_128342_(String key) { return NbtUtils.m_129233_(tags.get(key)); }
    /** hasUUID */
    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag a && a.size() == 4; }
    /** getByteArray */
    public byte[] m_128463_(String key) { return tags.get(key) instanceof ByteArrayTag a ? a.data() : new byte[0]; }
    /** getIntArray */
    public int[] m_128465_(String key) { return tags.get(key) instanceof IntArrayTag a ? a.data() : new int[0]; }
    /** getLongArray */
    public long[] m_128467_(String key) { return tags.get(key) instanceof LongArrayTag a ? a.data() : new long[0]; }
    /** getCompound: the stored compound itself, or a new empty one */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    /** getList: the stored list when its elements have the type (or it is empty), else a new empty list */
    public ListTag m_128437_(String key, int type) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.elementType() == type) ? l : new ListTag();
    }

    // -- keys --

    /** contains */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** contains(key, type); type 99 matches any number */
    public boolean m_128425_(String key, int type) {
        Tag t = tags.get(key);
        return t != null && (t.id() == type || type == 99 && t instanceof NumericTag);
    }

    /** remove */
    public void m_128473_(String key) { tags.remove(key); }
    /** getAllKeys */
    public Set<String> m_128431_() { return tags.keySet(); }
    /** size */
    public int m_128440_() { return tags.size(); }
    /** isEmpty */
    public boolean m_128456_() { return tags.isEmpty(); }

    // -- the same members under their readable names --

    public Tag put(String key, Tag tag) { return m_128365_(key, tag); }
    public void putInt(String key, int v) { m_128405_(key, v); }
    public void putLong(String key, long v) { m_128356_(key, v); }
    public void putBoolean(String key, boolean v) { m_128379_(key, v); }
    public void putString(String key, String v) { m_128359_(key, v); }
    public void putUUID(String key, UUID v) { m_128362_(key, v); }
    public void putIntArray(String key, int[] v) { m_128385_(key, v); }
    public void putIntArray(String key, List<Integer> v) { m_128408_(key, v); }
    public void putLongArray(String key, long[] v) { m_128388_(key, v); }
    public int getInt(String key) { return m_128451_(key); }
    public long getLong(String key) { return m_128454_(key); }
    public boolean getBoolean(String key) { return m_128471_(key); }
    public String getString(String key) { return m_128461_(key); }
    public UUID getUUID(String key) { return m_128342_(key); }
    public boolean hasUUID(String key) { return m_128403_(key); }
    public int[] getIntArray(String key) { return m_128465_(key); }
    public long[] getLongArray(String key) { return m_128467_(key); }
    public CompoundTag getCompound(String key) { return m_128469_(key); }
    public ListTag getList(String key, int type) { return m_128437_(key, type); }
    public boolean contains(String key) { return m_128441_(key); }
    public boolean contains(String key, int type) { return m_128425_(key, type); }
}
