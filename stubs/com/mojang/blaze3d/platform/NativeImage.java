// Stand-in for the Mojang library's com.mojang.blaze3d.platform.NativeImage: an image whose pixels
// (ABGR ints) are kept in an int array.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    /** An image of the size; its pixels start at 0 (the flag, clear the memory, changes nothing here). */
    public NativeImage(int width, int height, boolean clear) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** getWidth */
    public int m_84982_() {
        return width;
    }

    /** getHeight */
    public int m_85084_() {
        return height;
    }

    /** setPixelRGBA: the colour is in ABGR order */
    public void m_84988_(int x, int y, int abgr) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside " + width + "x" + height);
        pixels[y * width + x] = abgr;
    }

    /** fillRect */
    public void m_84997_(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) m_84988_(i, j, abgr);
    }

    private void check() {
        if (pixels == null) throw new IllegalStateException("image closed");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
