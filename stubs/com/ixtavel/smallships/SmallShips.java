// Stand-in for the ship mod (mod id "smallships"), which no registry serves: its @Mod class registers the
// items, blocks and entity types the recruits mod reaches through SmallShipsBridge and GroundCannon.
package com.ixtavel.smallships;

import com.ixtavel.smallships.world.block.DockyardBlock;
import com.ixtavel.smallships.world.entity.cannon.CannonBallEntity;
import com.ixtavel.smallships.world.entity.cannon.GroundCannonEntity;
import com.ixtavel.smallships.world.entity.ship.ShipEntity;
import com.ixtavel.smallships.world.item.CannonBallItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod(SmallShips.MOD_ID)
public class SmallShips {
    public static final String MOD_ID = "smallships";
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);

    public static final RegistryObject<Item> CANNON_BALL = ITEMS.register("cannon_ball", () -> new CannonBallItem(CannonBallItem.Type.BALL));
    public static final RegistryObject<Item> CHAINED_SHOT = ITEMS.register("chained_shot", () -> new CannonBallItem(CannonBallItem.Type.CHAINED));
    public static final RegistryObject<Item> GRAPE_SHOT = ITEMS.register("grape_shot", () -> new CannonBallItem(CannonBallItem.Type.GRAPE));
    public static final RegistryObject<Item> FINE_GRAIN_POWDER = ITEMS.register("fine_grain_powder", Item::new);
    public static final RegistryObject<Item> CANNON = ITEMS.register("cannon", Item::new);
    public static final RegistryObject<Item> OAK_COG = ITEMS.register("oak_cog", () -> new Item(1));
    public static final RegistryObject<Block> DOCKYARD = BLOCKS.register("dockyard", DockyardBlock::new);

    public static final RegistryObject<EntityType<ShipEntity>> COG = ENTITY_TYPES.register("oak_cog", () -> type("oak_cog", ShipEntity::new, 4.0F, 2.0F));
    public static final RegistryObject<EntityType<GroundCannonEntity>> GROUND_CANNON = ENTITY_TYPES.register("ground_cannon", () -> type("ground_cannon", GroundCannonEntity::new, 1.5F, 1.2F));
    public static final RegistryObject<EntityType<CannonBallEntity>> CANNON_BALL_ENTITY = ENTITY_TYPES.register("cannon_ball", () -> type("cannon_ball", CannonBallEntity::new, 0.3F, 0.3F));

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> type(String name, EntityType.EntityFactory<T> factory, float width, float height) {
        return EntityType.Builder.m_20704_(factory, MobCategory.MISC).m_20699_(width, height).m_20712_(new ResourceLocation(MOD_ID, name).toString());
    }

    public SmallShips() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modBus);
        BLOCKS.register(modBus);
        ENTITY_TYPES.register(modBus);
    }
}
