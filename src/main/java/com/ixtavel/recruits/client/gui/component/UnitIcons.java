package com.ixtavel.recruits.client.gui.component;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.governor.GovernorUnitType;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * The 21x21 portraits of the unit kinds, by entity type id. A kind nobody registered uses
 * <namespace>:textures/gui/image/unit/<path>.png of its own id.
 */
@OnlyIn(Dist.CLIENT)
public final class UnitIcons {

    public static final int SIZE = 21;

    /** A portrait: the entity class it stands for (null when unregistered), its id and texture. */
    public record Icon(@Nullable Class<? extends AbstractRecruitEntity> type, ResourceLocation id, ResourceLocation texture) {}

    private static final Map<ResourceLocation, Icon> ICONS = new HashMap<>();

    private UnitIcons() {
    }

    public static void register(Class<? extends AbstractRecruitEntity> type, ResourceLocation id, ResourceLocation texture) {
        ICONS.put(id, new Icon(type, id, texture));
    }

    public static Icon of(GovernorUnitType type) {
        return ofEntityId(type.getEntityId());
    }

    /** Null for a null id. */
    @Nullable
    public static Icon ofEntityId(@Nullable ResourceLocation id) {
        if (id == null) return null;
        Icon icon = ICONS.get(id);
        return icon != null ? icon : new Icon(null, id,
                new ResourceLocation(id.m_135827_(), "textures/gui/image/unit/" + id.m_135815_() + ".png"));
    }

    /** Draws the portrait with its top left at x, y; a null icon draws nothing. */
    public static void render(GuiGraphics guiGraphics, @Nullable Icon icon, int x, int y) {
        if (icon != null) guiGraphics.m_280163_(icon.texture(), x, y, 0.0F, 0.0F, SIZE, SIZE, SIZE, SIZE);
    }
}
