// Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage: SavedData by name,
// read from <world>/data/<name>.dat on first use and written back there by save() when dirty.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File folder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(folder, name + ".dat");
            if (!file.exists()) data = create.get();
            else try (DataInputStream in = new DataInputStream(new GZIPInputStream(new FileInputStream(file)))) {
                // A read failure throws here; the game's DimensionDataStorage logs the error and
                // falls back to the data from create.
                data = load.apply(NbtIo.m_128934_(in, new NbtAccounter(Long.MAX_VALUE)).m_128469_("data"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        return m_164861_(load, create, name);
    }

    public void m_78151_() {
        folder.mkdirs();
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            CompoundTag root = new CompoundTag();
            // The root holds only data, with no DataVersion as the game's SavedData adds, and a
            // write error throws where the game logs it.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try (OutputStream out = new FileOutputStream(new File(folder, name + ".dat"))) {
                NbtIo.m_128947_(root, out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.m_77760_(false);
        });
    }
}
