/*
 * A fishing area: the fisherman fishes in the water of its box.
 */
package com.ixtavel.workers.entities.workarea;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public class FishingArea extends AbstractWorkAreaEntity {

    public FishingArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public Item getRenderItem() {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "fishing_rod"));
    }
}
