/*
 * Binds each Workers profession entity class to its own unit icon, giving it an id and a texture;
 * only the client side has this class, so register must be called there.
 */
package com.ixtavel.workers.compat.governor;

import com.ixtavel.recruits.client.gui.component.UnitIcons;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.workers.entities.AnimalFarmerEntity;
import com.ixtavel.workers.entities.BuilderEntity;
import com.ixtavel.workers.entities.CookEntity;
import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.CraftsmanEntity;
import com.ixtavel.workers.entities.FarmerEntity;
import com.ixtavel.workers.entities.FishermanEntity;
import com.ixtavel.workers.entities.LumberjackEntity;
import com.ixtavel.workers.entities.MerchantEntity;
import com.ixtavel.workers.entities.MinerEntity;
import com.ixtavel.workers.entities.StorekeeperEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Registers the unit icons of the Workers professions.
 */
@OnlyIn(Dist.CLIENT)
public final class WorkersUnitIcons {

    /**
     * No instances; the class offers only static registration.
     */
    private WorkersUnitIcons() {}

    public static void register() {
        icon(FarmerEntity.class, "farmer");
        icon(LumberjackEntity.class, "lumberjack");
        icon(MinerEntity.class, "miner");
        icon(BuilderEntity.class, "builder");
        icon(MerchantEntity.class, "merchant");
        icon(FishermanEntity.class, "fisherman");
        icon(AnimalFarmerEntity.class, "animal_farmer");
        icon(CookEntity.class, "cook");
        icon(CraftsmanEntity.class, "craftsman");
        icon(StorekeeperEntity.class, "storekeeper");
        icon(CourierEntity.class, "courier");
    }

    /**
     * The skin name serves as both the icon id path and the texture file name, so "animal_farmer"
     * uses textures/gui/image/unit/animal_farmer.png; a new profession needs a texture of that
     * exact name.
     */
    private static void icon(Class<? extends AbstractRecruitEntity> type, String skin) {
        UnitIcons.register(type, new ResourceLocation("workers", skin),
                new ResourceLocation("workers", "textures/gui/image/unit/" + skin + ".png"));
    }
}
