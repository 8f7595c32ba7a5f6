/*
 * The client's scan folder: workers/scan in the game folder, where the player keeps his templates.
 */
package com.ixtavel.workers.world;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

public final class StructureManager {

    private StructureManager() {
    }

    /** The template at the path under the scan folder, given without ".nbt"; null when unreadable. */
    @Nullable
    public static CompoundTag loadScanNbt(String path) {
        Path file = Path.of(Minecraft.m_91087_().f_91069_.getAbsolutePath(), "workers", "scan", path + ".nbt");
        try (InputStream in = Files.newInputStream(file)) {
            return NbtIo.m_128934_(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), new NbtAccounter(Long.MAX_VALUE));
        } catch (IOException e) {
            return null;
        }
    }
}
