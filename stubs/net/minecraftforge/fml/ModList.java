// Stand-in for the host's net.minecraftforge.fml.ModList: the ids of the mods the loader has loaded.
package net.minecraftforge.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** The ids of the loaded mods, whose resources the host reads. */
    public Set<String> ids() {
        return loaded;
    }

    /** The loader's side: records a mod it loads. */
    public void add(String modId) {
        loaded.add(modId);
    }
}
