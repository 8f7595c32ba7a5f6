/*
 * Caches miniature previews of building templates, keyed by scan path and time. get asks the
 * server once per key and returns null until a texture exists. receive files the server's answer
 * as pending or failed. bake, called once a frame on the render thread, turns one pending template
 * into a registered dynamic texture. clear releases every texture and empties all four
 * collections, so the next get asks again.
 */
package com.ixtavel.workers.compat.governor;

import com.mojang.blaze3d.platform.NativeImage;
import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.client.gui.structureRenderer.StructureSnapshot;
import com.ixtavel.workers.network.MessageGovernorProduction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Miniature previews of the building templates, cached by scan path and time.
 *
 * <p>The server sends the templates; one received template per frame is baked into a texture which then
 * stands in for it.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TemplatePreviews {

    /**
     * The pixel size of every baked preview image.
     */
    public static final int WIDTH = 192, HEIGHT = 128;

    //The server's answer, waiting to become a texture on the render thread
    private static final Map<String, CompoundTag> RECEIVED = new ConcurrentHashMap<>();
    //Templates the server had none for, or that could not be rendered - never asked for again
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    //Templates already asked for - asked for once, not every frame it is on screen. Keyed by the time too,
    //so a changed template is asked for again.
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();
    /**
     * A plain map, written only by bake and clear.
     */
    private static final Map<String, ResourceLocation> TEXTURES = new HashMap<>();

    private TemplatePreviews() {
    }

    /**
     * For example, path plains_farm.nbt at time 42 gives plains_farm.nbt#42.
     */
    private static String key(String path, long time) {
        return path + '#' + time;
    }

    /** The preview of a template: null while it is unknown or being looked up. */
    @Nullable
    public static ResourceLocation get(UUID claim, String path, long time) {
        if (path == null || path.isEmpty()) return null;
        String key = key(path, time);

        ResourceLocation texture = TEXTURES.get(key);
        if (texture != null) return texture;
        // A key that is pending or has failed returns null without asking again.
        if (FAILED.contains(key) || RECEIVED.containsKey(key)) return null;

        // add returns true only the first time, so one message is sent per key.
        if (REQUESTED.add(key)) {
            WorkersMain.SIMPLE_CHANNEL.sendToServer(new MessageGovernorProduction(claim, 5, path));
        }
        return null;
    }

    /** A template came back from the server. A null one has none. The server answers with its own
     *  file time, so the answer is filed under every key this path was asked for. */
    public static void receive(String path, long time, @Nullable CompoundTag nbt) {
        for (String key : REQUESTED) {
            if (!key.startsWith(path + '#') || TEXTURES.containsKey(key)) continue;
            if (nbt == null) FAILED.add(key);
            else RECEIVED.put(key, nbt);
        }
    }

    /** Bakes one received template into a texture. Once per frame. */
    public static void bake(GuiGraphics g) {
        // Only one template is handled per call, so the cost of rendering is spread over frames.
        if (RECEIVED.isEmpty()) return;
        Iterator<Map.Entry<String, CompoundTag>> it = RECEIVED.entrySet().iterator();
        Map.Entry<String, CompoundTag> next = it.next();
        // Taken out of the pending map first, so each template is tried only once; a failed render
        // moves it to FAILED.
        it.remove();

        //Draw what is pending in the GUI buffers before rendering the snapshot
        g.m_280262_();
        NativeImage image = StructureSnapshot.render(next.getValue(), WIDTH, HEIGHT);
        if (image == null) {
            FAILED.add(next.getKey());
            return;
        }

        DynamicTexture texture = new DynamicTexture(image);
        texture.m_117960_(true, false);
        // Registered under a dynamic id made from the prefix; the returned location is what get
        // hands out afterwards.
        TEXTURES.put(next.getKey(), Minecraft.m_91087_().m_91097_().m_118490_("workers_template_preview", texture));
    }

    /** Releases every baked texture and forgets all requests and answers. */
    public static void clear() {
        // Each registered texture is released before its id is forgotten.
        for (ResourceLocation id : TEXTURES.values()) Minecraft.m_91087_().m_91097_().m_118513_(id);
        TEXTURES.clear();
        RECEIVED.clear();
        FAILED.clear();
        REQUESTED.clear();
    }
}
