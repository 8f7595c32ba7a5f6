// Stand-in for the host's net.minecraft.client.renderer.texture.DynamicTexture: a texture made from a
// NativeImage in memory; nothing is uploaded, as nothing is rendered.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private boolean blur, mipmap;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    public DynamicTexture(int width, int height, boolean clear) {
        this(new NativeImage(width, height, clear));
    }

    /** getPixels */
    public NativeImage m_117991_() {
        return pixels;
    }

    /** upload: there is no graphics memory to copy the pixels to */
    public void m_117985_() {
    }

    /** setFilter */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.blur = blur;
        this.mipmap = mipmap;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
