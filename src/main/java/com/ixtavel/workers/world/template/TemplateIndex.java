/*
 * The template library of the server: the .nbt files under workers/scan in the game folder, the
 * same folder the client scans, so a path the client names is found here as well. Templates a
 * player uploads for a claim are kept under governor/<claim>/<slot folder>; a template under
 * faction/<faction>/ is only for that faction. The index is built when the server starts and
 * picks up changed files on refresh.
 */
package com.ixtavel.workers.world.template;

import com.ixtavel.workers.WorkersMain;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.loading.FMLPaths;

public final class TemplateIndex {

    private static final String CLAIM_FOLDER = "governor";
    private static final String FACTION_FOLDER = "faction";

    @Nullable
    private static TemplateIndex instance;

    private final Path root;
    private final Map<String, TemplateInfo> byPath = new HashMap<>();

    private TemplateIndex(Path root) {
        this.root = root;
    }

    public static void onServerStarting(MinecraftServer server) {
        instance = new TemplateIndex(FMLPaths.GAMEDIR.get().resolve("workers").resolve("scan"));
        instance.refresh(true);
        WorkersMain.LOGGER.info("Workers: {} templates in {}", instance.byPath.size(), instance.root);
    }

    public static void onServerStopped() {
        instance = null;
    }

    /** The index of the running server, null while none runs. */
    @Nullable
    public static TemplateIndex get() {
        return instance;
    }

    @Nullable
    public TemplateInfo get(String path) {
        return byPath.get(path);
    }

    /** Reads new and changed files and drops the ones gone; with force every file is read again. */
    public void refresh(boolean force) {
        Map<String, TemplateInfo> found = new HashMap<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(file -> Files.isRegularFile(file) && file.getFileName().toString().endsWith(".nbt")).forEach(file -> {
                    String path = root.relativize(file).toString().replace('\\', '/');
                    TemplateInfo known = byPath.get(path);
                    TemplateInfo info = !force && known != null && known.lastModified() == file.toFile().lastModified()
                            ? known : read(path);
                    if (info != null) {
                        found.put(path, info);
                    }
                });
            } catch (IOException e) {
                WorkersMain.LOGGER.warn("Workers: cannot read the templates in {}", root, e);
                return;
            }
        }
        byPath.clear();
        byPath.putAll(found);
    }

    /** The file's entry, null when it is unreadable or no known building. */
    @Nullable
    private TemplateInfo read(String path) {
        CompoundTag nbt = load(path);
        if (nbt == null || !nbt.m_128441_("blocks")) {
            return null;
        }
        String[] folders = path.split("/");
        UUID claim = null;
        String faction = null;
        if (folders.length > 2 && folders[0].equals(CLAIM_FOLDER)) {
            try {
                claim = UUID.fromString(folders[1]);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else if (folders.length > 2 && folders[0].equals(FACTION_FOLDER)) {
            faction = folders[1];
        }
        String name = folders[folders.length - 1];
        name = name.substring(0, name.length() - ".nbt".length());
        TemplateValidator.Content content = TemplateValidator.read(nbt);
        BuildingType type = TemplateValidator.detectType(name, content);
        if (type == null) {
            return null;
        }
        return new TemplateInfo(path, faction, claim, type, TemplateValidator.validate(type, content, name),
                content.width, content.height, content.depth, content.beds, content.homeAreas, content.jobs,
                root.resolve(path).toFile().lastModified());
    }

    /** The templates of the type for the faction, claim templates left out, by path. */
    public List<TemplateInfo> getByType(BuildingType type, @Nullable String faction) {
        List<TemplateInfo> list = new ArrayList<>();
        for (TemplateInfo info : byPath.values()) {
            if (info.type() == type && info.claim() == null && (info.faction() == null || info.faction().equals(faction))) {
                list.add(info);
            }
        }
        list.sort(Comparator.comparing(TemplateInfo::path));
        return list;
    }

    /**
     * The valid templates of the type to choose from: those of the style if there are any, else
     * those without a style, else plains ones, else all others.
     */
    public List<TemplateInfo> getDefaults(BuildingType type, BiomeStyle style, @Nullable String faction) {
        List<TemplateInfo> best = new ArrayList<>();
        int bestRank = Integer.MAX_VALUE;
        for (TemplateInfo info : getByType(type, faction)) {
            if (!info.isValid()) {
                continue;
            }
            int rank = info.style() == style ? 0 : info.style() == null ? 1 : info.style() == BiomeStyle.PLAINS ? 2 : 3;
            if (rank < bestRank) {
                best.clear();
                bestRank = rank;
            }
            if (rank == bestRank) {
                best.add(info);
            }
        }
        return best;
    }

    @Nullable
    public CompoundTag load(TemplateInfo info) {
        return load(info.path());
    }

    @Nullable
    private CompoundTag load(String path) {
        try (InputStream in = Files.newInputStream(root.resolve(path))) {
            return NbtIo.m_128934_(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), new NbtAccounter(Long.MAX_VALUE));
        } catch (IOException e) {
            WorkersMain.LOGGER.warn("Workers: cannot read template {}", path, e);
            return null;
        }
    }

    /** Stores a template for the claim in the slot's folder; returns its path, null if it could not be written. */
    @Nullable
    public String storeClaimTemplate(UUID claim, String folder, String name, CompoundTag nbt) {
        String path = CLAIM_FOLDER + "/" + claim + "/" + folder + "/" + name + ".nbt";
        try {
            Files.createDirectories(root.resolve(path).getParent());
            try (OutputStream out = Files.newOutputStream(root.resolve(path))) {
                NbtIo.m_128947_(nbt, out);
            }
        } catch (IOException e) {
            WorkersMain.LOGGER.warn("Workers: cannot store template {}", path, e);
            return null;
        }
        TemplateInfo info = read(path);
        if (info == null) {
            return null;
        }
        byPath.put(path, info);
        return path;
    }

    /** Deletes the claim's templates in the slot's folder, not those of its subfolders. */
    public void deleteClaimTemplates(UUID claim, String folder) {
        String prefix = CLAIM_FOLDER + "/" + claim + "/" + folder + "/";
        byPath.keySet().removeIf(path -> {
            if (!path.startsWith(prefix) || path.indexOf('/', prefix.length()) >= 0) {
                return false;
            }
            try {
                Files.deleteIfExists(root.resolve(path));
            } catch (IOException e) {
                WorkersMain.LOGGER.warn("Workers: cannot delete template {}", path, e);
            }
            return true;
        });
    }
}
