package com.ixtavel.recruits.client.api.governor;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * A page another mod adds to the governor screen. It draws the data its module puts into the
 * snapshot under the module's id.
 */
@OnlyIn(Dist.CLIENT)
public interface IGovernorTab {

    /** The module whose snapshot data this page shows. */
    ResourceLocation moduleId();

    /** The id of the page; a module with one page uses its own id. */
    default ResourceLocation tabId() {
        return moduleId();
    }

    Component getTitle();

    /** Whether the page is offered for this module data. */
    default boolean isVisible(CompoundTag moduleData) {
        return true;
    }

    /** Adds the page's widgets; called on every rebuild of the screen. */
    void init(GovernorTabContext context);

    void render(GuiGraphics guiGraphics, GovernorTabContext context, int mouseX, int mouseY);

    default boolean mouseClicked(GovernorTabContext context, double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseScrolled(GovernorTabContext context, double mouseX, double mouseY, double delta) {
        return false;
    }

    /** The screen is closed: let go of what the page holds. */
    default void onClose() {
    }
}
