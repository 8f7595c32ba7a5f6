// Stand-in for the host's net.minecraft.nbt.NbtAccounter: a limit on the bytes of tag data read.
package net.minecraft.nbt;

public class NbtAccounter {
    private final long quota;
    private long usage;

    public NbtAccounter(long quota) { this.quota = quota; }

    void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new RuntimeException("NBT data over " + quota + " bytes");
    }
}
