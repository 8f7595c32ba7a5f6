// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: the fixed registries; each fills
// itself from its constants class (Items, Blocks, ...) on first read.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_, "minecraft:air", () -> Blocks.f_50016_);
    public static final Registry<Fluid> FLUID = new Registry<>(Registries.FLUID, "minecraft:empty", () -> Fluids.EMPTY);
    /** ITEM */
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_, "minecraft:air", () -> Items.f_41852_);
    public static final Registry<Item> ITEM = f_257033_;
    /** ENTITY_TYPE: every EntityType registers itself here when made. */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_, null, () -> EntityType.VILLAGER);
    /** POINT_OF_INTEREST_TYPE */
    public static final Registry<PoiType> f_256941_ = new Registry<>(Registries.POINT_OF_INTEREST_TYPE, null, () -> PoiTypes.f_218060_);
    /** VILLAGER_PROFESSION */
    public static final Registry<VillagerProfession> f_256735_ =
            new Registry<>(Registries.VILLAGER_PROFESSION, "minecraft:none", () -> VillagerProfession.f_35585_);
    public static final Registry<VillagerProfession> VILLAGER_PROFESSION = f_256735_;
    /** MENU: the mods' menu types; the host's own are not used */
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = new Registry<>(Registries.MENU, null, () -> null);
}
