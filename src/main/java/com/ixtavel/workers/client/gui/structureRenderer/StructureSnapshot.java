package com.ixtavel.workers.client.gui.structureRenderer;

import com.mojang.blaze3d.platform.NativeImage;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Draws a template ({width, height, depth, blocks:[{x, y, z, state:{Name}}]}) into an image, seen
 * from above: each column shows its top block, its colour taken from the block id and lit by height.
 */
@OnlyIn(Dist.CLIENT)
public final class StructureSnapshot {

    private StructureSnapshot() {
    }

    /** The picture of the template, or null when it has no blocks. */
    @Nullable
    public static NativeImage render(CompoundTag nbt, int width, int height) {
        int w = Math.max(1, nbt.m_128451_("width")), d = Math.max(1, nbt.m_128451_("depth"));
        int h = Math.max(1, nbt.m_128451_("height"));
        ListTag blocks = nbt.m_128437_("blocks", 10);
        if (blocks.isEmpty()) return null;
        int[] top = new int[w * d];
        int[] colour = new int[w * d];
        java.util.Arrays.fill(top, -1);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.m_128728_(i);
            int x = b.m_128451_("x"), y = b.m_128451_("y"), z = b.m_128451_("z");
            String name = b.m_128469_("state").m_128461_("Name");
            if (x < 0 || z < 0 || x >= w || z >= d || name.isEmpty() || name.endsWith(":air") || y < top[z * w + x]) continue;
            top[z * w + x] = y;
            colour[z * w + x] = name.hashCode();
        }
        // One scale for both axes, the template centred in the image.
        double scale = Math.min(width / (double) w, height / (double) d);
        int ox = (int) ((width - w * scale) / 2), oz = (int) ((height - d * scale) / 2);
        NativeImage image = new NativeImage(width, height, true);
        for (int px = 0; px < width; px++) {
            for (int pz = 0; pz < height; pz++) {
                int x = (int) ((px - ox) / scale), z = (int) ((pz - oz) / scale);
                if (px < ox || pz < oz || x >= w || z >= d || top[z * w + x] < 0) continue;
                int c = colour[z * w + x];
                double light = 0.5 + 0.5 * (top[z * w + x] + 1) / h;
                int r = (int) ((c >> 16 & 0xFF) * light), g = (int) ((c >> 8 & 0xFF) * light), bl = (int) ((c & 0xFF) * light);
                image.m_84988_(px, pz, 0xFF000000 | bl << 16 | g << 8 | r);
            }
        }
        return image;
    }
}
