/*
 * Draws a claim as a map. The bounding box of the chunks is fitted into a square, a
 * one-pixel-per-chunk texture is stretched over it, an optional overlay is drawn on top, and
 * coloured post markers go over that. The post under the mouse is returned. The texture is cached
 * against the chunk list it was built from and rebuilt when the list differs. The owner must call
 * close to free it.
 */
package com.ixtavel.recruits.client.gui.governor;

import com.ixtavel.recruits.client.gui.commandscreen.GovernorCategory;
import com.ixtavel.recruits.governor.GovernorPost;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A top view of a claim: its chunks, drawn from a texture of one pixel per chunk, fitted into a
 * square and centred, with the posts as coloured marks on it. The texture is made again when the
 * chunks change and freed by close().
 */
@OnlyIn(Dist.CLIENT)
public class ClaimMapView {

    private static final int BACKGROUND = 0xFF202020;
    /** ABGR colours of the texture: a claimed chunk in two shades, as a chess board. */
    private static final int CHUNK_LIGHT = 0xFF4C8C4C;
    private static final int CHUNK_DARK = 0xFF3F7A3F;
    /**
     * The marker side in pixels. With its 1 pixel black border each marker covers 6 by 6.
     */
    private static final int MARK = 4;

    /**
     * Null before the first draw with chunks and after close.
     */
    @Nullable
    private ResourceLocation textureId;
    /**
     * A copy of the chunk list the current texture was built from.
     */
    private List<ChunkPos> shown = List.of();

    /** Where the blocks of the claim lie on the screen. */
    public static class Frame {
        /**
         * The area covered by the framed chunks' bounding box, measured in blocks. The minimum is
         * its top-left block and blocksX and blocksZ give its size.
         */
        private final int left, top, minBlockX, minBlockZ, blocksX, blocksZ;
        private final double scale;

        Frame(int left, int top, int minBlockX, int minBlockZ, int blocksX, int blocksZ, double scale) {
            this.left = left;
            this.top = top;
            this.minBlockX = minBlockX;
            this.minBlockZ = minBlockZ;
            this.blocksX = blocksX;
            this.blocksZ = blocksZ;
            this.scale = scale;
        }

        /** Screen pixels per block. */
        public double scale() {
            return scale;
        }

        public double screenX(double blockX) {
            // For example, with minBlockX 32 and a scale of 2, block 40 maps to left + 16.
            return left + (blockX - minBlockX) * scale;
        }

        public double screenZ(double blockZ) {
            return top + (blockZ - minBlockZ) * scale;
        }

        public int blockX(int mouseX) {
            // floor keeps points left of the frame correct. A mouse 3 pixels left at scale 2 gives
            // floor(-1.5) = -2, not -1.
            return minBlockX + (int) Math.floor((mouseX - left) / scale);
        }

        public int blockZ(int mouseY) {
            return minBlockZ + (int) Math.floor((mouseY - top) / scale);
        }

        /** Whether the block column lies in the framed area. */
        public boolean contains(int x, int z) {
            // The range is half-open, so the block at minBlockX + blocksX is outside.
            return x >= minBlockX && z >= minBlockZ && x < minBlockX + blocksX && z < minBlockZ + blocksZ;
        }
    }

    /** Draws the map; returns the post under the mouse, or null. */
    @Nullable
    public GovernorPost render(GuiGraphics g, Font font, int x, int y, int width, int height, List<ChunkPos> chunks,
                               List<GovernorPost> posts, int mouseX, int mouseY) {
        // Same as the full form with no overlay.
        return render(g, font, x, y, width, height, chunks, posts, null, mouseX, mouseY);
    }

    /** Draws the map; the overlay is drawn over the chunks, before the posts. */
    @Nullable
    public GovernorPost render(GuiGraphics g, Font font, int x, int y, int width, int height, List<ChunkPos> chunks,
                               List<GovernorPost> posts, @Nullable BiConsumer<GuiGraphics, Frame> overlay,
                               int mouseX, int mouseY) {
        g.m_280509_(x, y, x + width, y + height, BACKGROUND);
        // With no chunks only the background is drawn, no post is hovered, and any cached texture
        // is kept.
        if (chunks.isEmpty()) return null;

        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : chunks) {
            minX = Math.min(minX, chunk.f_45578_);
            minZ = Math.min(minZ, chunk.f_45579_);
            maxX = Math.max(maxX, chunk.f_45578_);
            maxZ = Math.max(maxZ, chunk.f_45579_);
        }
        int chunksX = maxX - minX + 1, chunksZ = maxZ - minZ + 1;
        // The larger chunk span sets the scale. A 200 by 160 area and 5 by 3 chunks give 160 / 80
        // = 2 pixels per block.
        double scale = Math.min(width, height) / (16.0 * Math.max(chunksX, chunksZ));
        // Continuing the example, left is x + (200 - 160) / 2 = x + 20, and top is y + (160 - 96)
        // / 2 = y + 32.
        int left = x + (int) ((width - chunksX * 16 * scale) / 2);
        int top = y + (int) ((height - chunksZ * 16 * scale) / 2);
        Frame frame = new Frame(left, top, minX * 16, minZ * 16, chunksX * 16, chunksZ * 16, scale);

        // The list comparison depends on order, so the same chunks given in a different order also
        // rebuild the texture.
        if (textureId == null || !shown.equals(chunks)) makeTexture(chunks, minX, minZ, chunksX, chunksZ);
        // The whole texture of chunksX by chunksZ pixels is stretched to the frame's size, rounded
        // to whole pixels.
        g.m_280411_(textureId, left, top, (int) Math.round(chunksX * 16 * scale), (int) Math.round(chunksZ * 16 * scale),
                0.0F, 0.0F, chunksX, chunksZ, chunksX, chunksZ);

        // Called after the chunks so that it draws over them but under the markers.
        if (overlay != null) overlay.accept(g, frame);

        GovernorPost hovered = null;
        for (GovernorPost post : posts) {
            BlockPos pos = post.getPos();
            int px = (int) frame.screenX(pos.m_123341_() + 0.5), pz = (int) frame.screenZ(pos.m_123343_() + 0.5);
            // A black square 1 pixel larger on each side forms the marker's border.
            g.m_280509_(px - MARK / 2 - 1, pz - MARK / 2 - 1, px + MARK / 2 + 1, pz + MARK / 2 + 1, 0xFF000000);
            // The type colour is forced fully opaque.
            g.m_280509_(px - MARK / 2, pz - MARK / 2, px + MARK / 2, pz + MARK / 2, 0xFF000000 | GovernorCategory.colorOf(post.getType()));
            // A post counts as hovered within 3 pixels of its centre. When markers overlap, the
            // one drawn last wins.
            if (Math.abs(mouseX - px) <= MARK / 2 + 1 && Math.abs(mouseY - pz) <= MARK / 2 + 1) hovered = post;
        }
        return hovered;
    }

    private void makeTexture(List<ChunkPos> chunks, int minX, int minZ, int chunksX, int chunksZ) {
        // Any earlier texture is freed before a new one is made.
        close();
        NativeImage image = new NativeImage(chunksX, chunksZ, true);
        for (ChunkPos chunk : chunks) {
            int cx = chunk.f_45578_ - minX, cz = chunk.f_45579_ - minZ;
            // Only claimed chunks get a pixel. The chess-board shade follows the parity of the
            // chunk's offset from the minimum corner.
            image.m_84988_(cx, cz, ((cx + cz) & 1) == 0 ? CHUNK_LIGHT : CHUNK_DARK);
        }
        // The texture manager registers the texture under a name built from this prefix and
        // returns the id to draw with.
        textureId = Minecraft.m_91087_().m_91097_().m_118490_("recruits_claim_map", new DynamicTexture(image));
        shown = new ArrayList<>(chunks);
    }

    /** Frees the texture. */
    public void close() {
        // The texture is released from the texture manager. The cache is then reset so that the
        // next draw builds it again.
        if (textureId != null) Minecraft.m_91087_().m_91097_().m_118513_(textureId);
        textureId = null;
        shown = List.of();
    }
}
