/*
 * Builds one deferred register of entity types and adds to it a supplier for each of the mod's
 * eleven worker types and eleven work-area types. Each supplier is held by a RegistryObject field
 * and runs only when Forge fires the entity-type registry event, so the register has to be
 * attached to the mod event bus before then, and a field's get() works only afterward. Every
 * worker shares the CREATURE category and a 0.6 by 1.95 box; every area shares MISC and a 0.5 by
 * 0.5 box.
 */
package com.ixtavel.workers.init;

import com.ixtavel.workers.WorkersMain;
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
import com.ixtavel.workers.entities.workarea.AnimalPenArea;
import com.ixtavel.workers.entities.workarea.BuildArea;
import com.ixtavel.workers.entities.workarea.CropArea;
import com.ixtavel.workers.entities.workarea.FishingArea;
import com.ixtavel.workers.entities.workarea.HomeArea;
import com.ixtavel.workers.entities.workarea.KitchenArea;
import com.ixtavel.workers.entities.workarea.LumberArea;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.entities.workarea.MiningArea;
import com.ixtavel.workers.entities.workarea.StorageArea;
import com.ixtavel.workers.entities.workarea.WorkshopArea;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The workers mod's entity types: the workers, whose attributes are AbstractWorkerEntity.setAttributes(),
 * and the work areas.
 */
public class ModEntityTypes {
    /**
     * Keyed by WorkersMain.MOD_ID, so every type below is registered as that namespace plus the
     * string given to register; the miner, for example, becomes MOD_ID:miner.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, WorkersMain.MOD_ID);

    /**
     * Every field repeats this pattern. The builder takes the constructor reference as the factory
     * along with the spawn category, and the two floats are the hitbox width and height. build
     * then receives the full id string, which is rebuilt from the same path as the register key,
     * so both name the type the same way.
     */
    public static final RegistryObject<EntityType<FarmerEntity>> FARMER = ENTITY_TYPES.register("farmer",
            () -> EntityType.Builder.m_20704_(FarmerEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "farmer").toString()));

    public static final RegistryObject<EntityType<LumberjackEntity>> LUMBERJACK = ENTITY_TYPES.register("lumberjack",
            () -> EntityType.Builder.m_20704_(LumberjackEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "lumberjack").toString()));

    /**
     * Miners get StorageType MINER through StorageArea.typeOf, because the class name MinerEntity
     * reduces to MINER.
     */
    public static final RegistryObject<EntityType<MinerEntity>> MINER = ENTITY_TYPES.register("miner",
            () -> EntityType.Builder.m_20704_(MinerEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "miner").toString()));

    public static final RegistryObject<EntityType<FishermanEntity>> FISHERMAN = ENTITY_TYPES.register("fisherman",
            () -> EntityType.Builder.m_20704_(FishermanEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "fisherman").toString()));

    /**
     * The register key keeps its underscore, but typeOf goes by class name: AnimalFarmerEntity
     * loses "Entity" and is upper-cased to ANIMALFARMER, which is a StorageType, so these workers
     * still store goods.
     */
    public static final RegistryObject<EntityType<AnimalFarmerEntity>> ANIMAL_FARMER = ENTITY_TYPES.register("animal_farmer",
            () -> EntityType.Builder.m_20704_(AnimalFarmerEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "animal_farmer").toString()));

    public static final RegistryObject<EntityType<BuilderEntity>> BUILDER = ENTITY_TYPES.register("builder",
            () -> EntityType.Builder.m_20704_(BuilderEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "builder").toString()));

    public static final RegistryObject<EntityType<CookEntity>> COOK = ENTITY_TYPES.register("cook",
            () -> EntityType.Builder.m_20704_(CookEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "cook").toString()));

    /**
     * Couriers have no StorageType: typeOf turns CourierEntity into COURIER, which the enum lacks,
     * so it returns null for them; the same holds for STOREKEEPER below.
     */
    public static final RegistryObject<EntityType<CourierEntity>> COURIER = ENTITY_TYPES.register("courier",
            () -> EntityType.Builder.m_20704_(CourierEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "courier").toString()));

    public static final RegistryObject<EntityType<CraftsmanEntity>> CRAFTSMAN = ENTITY_TYPES.register("craftsman",
            () -> EntityType.Builder.m_20704_(CraftsmanEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "craftsman").toString()));

    public static final RegistryObject<EntityType<StorekeeperEntity>> STOREKEEPER = ENTITY_TYPES.register("storekeeper",
            () -> EntityType.Builder.m_20704_(StorekeeperEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "storekeeper").toString()));

    /**
     * Menus and the trade message find a merchant by its Java class and UUID near the player, not
     * by this registry entry.
     */
    public static final RegistryObject<EntityType<MerchantEntity>> MERCHANT = ENTITY_TYPES.register("merchant",
            () -> EntityType.Builder.m_20704_(MerchantEntity::new, MobCategory.CREATURE).m_20699_(0.6F, 1.95F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "merchant").toString()));

    /**
     * The area factories are their (EntityType, Level) constructors, as MiningArea and StorageArea
     * show, and each area keeps the MISC category and a 0.5 cube.
     */
    public static final RegistryObject<EntityType<CropArea>> CROPAREA = ENTITY_TYPES.register("croparea",
            () -> EntityType.Builder.m_20704_(CropArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "croparea").toString()));

    public static final RegistryObject<EntityType<LumberArea>> LUMBERAREA = ENTITY_TYPES.register("lumberarea",
            () -> EntityType.Builder.m_20704_(LumberArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "lumberarea").toString()));

    /**
     * MiningArea's dig box comes from createArea, not from this 0.5 hitbox; the entity's position
     * is only the origin that box is measured from.
     */
    public static final RegistryObject<EntityType<MiningArea>> MININGAREA = ENTITY_TYPES.register("miningarea",
            () -> EntityType.Builder.m_20704_(MiningArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "miningarea").toString()));

    public static final RegistryObject<EntityType<BuildArea>> BUILDAREA = ENTITY_TYPES.register("buildarea",
            () -> EntityType.Builder.m_20704_(BuildArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "buildarea").toString()));

    public static final RegistryObject<EntityType<HomeArea>> HOMEAREA = ENTITY_TYPES.register("homearea",
            () -> EntityType.Builder.m_20704_(HomeArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "homearea").toString()));

    public static final RegistryObject<EntityType<FishingArea>> FISHINGAREA = ENTITY_TYPES.register("fishingarea",
            () -> EntityType.Builder.m_20704_(FishingArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "fishingarea").toString()));

    public static final RegistryObject<EntityType<AnimalPenArea>> ANIMALPENAREA = ENTITY_TYPES.register("animalpenarea",
            () -> EntityType.Builder.m_20704_(AnimalPenArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "animalpenarea").toString()));

    public static final RegistryObject<EntityType<MarketArea>> MARKETAREA = ENTITY_TYPES.register("marketarea",
            () -> EntityType.Builder.m_20704_(MarketArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "marketarea").toString()));

    /**
     * StorageArea::new leaves every StorageType enabled until it loads saved data that holds a
     * StorageTypes mask.
     */
    public static final RegistryObject<EntityType<StorageArea>> STORAGEAREA = ENTITY_TYPES.register("storagearea",
            () -> EntityType.Builder.m_20704_(StorageArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "storagearea").toString()));

    public static final RegistryObject<EntityType<KitchenArea>> KITCHENAREA = ENTITY_TYPES.register("kitchenarea",
            () -> EntityType.Builder.m_20704_(KitchenArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "kitchenarea").toString()));

    /**
     * When its order-edit menu opens on the client, WorkshopArea is also found by class and UUID
     * within 64 blocks, in ModMenuTypes.
     */
    public static final RegistryObject<EntityType<WorkshopArea>> WORKSHOPAREA = ENTITY_TYPES.register("workshoparea",
            () -> EntityType.Builder.m_20704_(WorkshopArea::new, MobCategory.MISC).m_20699_(0.5F, 0.5F)
                    .m_20712_(new ResourceLocation(WorkersMain.MOD_ID, "workshoparea").toString()));
}
