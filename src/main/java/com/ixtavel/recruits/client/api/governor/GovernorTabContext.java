package com.ixtavel.recruits.client.api.governor;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** What a module page gets from the governor screen: its area, its data and a way to add widgets. */
@OnlyIn(Dist.CLIENT)
public class GovernorTabContext {

    private final Screen screen;
    private final UUID claimId;
    private final CompoundTag data;
    private final List<ChunkPos> claimChunks;
    private final int left;
    private final int top;
    private final int width;
    private final int height;
    private final Font font;
    private final Consumer<AbstractWidget> adder;

    public GovernorTabContext(Screen screen, UUID claimId, CompoundTag data, List<ChunkPos> claimChunks, int left, int top,
                              int width, int height, Font font, Consumer<AbstractWidget> adder) {
        this.screen = screen;
        this.claimId = claimId;
        this.data = data;
        this.claimChunks = claimChunks;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.font = font;
        this.adder = adder;
    }

    public Screen getScreen() {
        return screen;
    }

    public UUID getClaimId() {
        return claimId;
    }

    /** The module's own part of the snapshot. */
    public CompoundTag getData() {
        return data;
    }

    public List<ChunkPos> getClaimChunks() {
        return claimChunks;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Font getFont() {
        return font;
    }

    /** Adds a widget to the screen; it goes with the others on the next rebuild. */
    public void addWidget(AbstractWidget widget) {
        adder.accept(widget);
    }
}
