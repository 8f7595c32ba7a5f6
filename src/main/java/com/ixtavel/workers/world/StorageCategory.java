/*
 * Sorts an item stack into one of nine broad storage groups by testing it against item classes and
 * tags in a fixed order, where the first test that matches decides. isBadFood pulls edibles with a
 * likely harmful effect out ahead of the farming and food tests, and isPlantable widens the
 * farming test to block items whose block is IPlantable. Anything no test claims ends in BUILDING
 * if it is a block item, otherwise MISC.
 */
package com.ixtavel.workers.world;

import com.mojang.datafixers.util.Pair;

import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TieredItem;
import net.minecraft.world.item.TridentItem;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.Tags;

/**
 * The broad groups storage chests are organized by.
 * <p>
 * Chests are labelled with these groups - alongside the single-item chests
 * (see {@link StorageSorter}) - and loose items are routed to the matching chest.
 */
public enum StorageCategory {
    ARMOR,
    TOOLS,
    MOB_DROPS,
    FARMING,
    FOOD,
    ORES,
    WOOD,
    BUILDING,
    MISC;

    /**
     * Decides the broad group for a stack.
     * <p>
     * The order of the checks is the precedence: the first matching group wins.
     */
    public static StorageCategory of(ItemStack stack) {
        Item item = stack.m_41720_();

        // Armor is tested first, so an item carrying both an armor tag and a tool tag lands in
        // ARMOR.
        if (item instanceof ArmorItem
                || item instanceof HorseArmorItem
                || stack.m_204117_(Tags.Items.ARMORS)) {
            return ARMOR;
        }
        if (item instanceof TieredItem
                || item instanceof ProjectileWeaponItem
                || item instanceof ShieldItem
                || item instanceof TridentItem
                || stack.m_204117_(Tags.Items.TOOLS)
                || stack.m_204117_(ItemTags.f_13161_)) {
            return TOOLS;
        }
        // Harmful food is tested before FARMING and FOOD, so an edible with a 0.8 chance of a
        // harmful effect goes with the mob drops, not the food.
        if (isBadFood(stack)
                || stack.m_204117_(Tags.Items.BONES)
                || stack.m_204117_(Tags.Items.STRING)
                || stack.m_204117_(Tags.Items.LEATHER)
                || stack.m_204117_(Tags.Items.FEATHERS)
                || stack.m_204117_(Tags.Items.GUNPOWDER)
                || stack.m_204117_(Tags.Items.SLIMEBALLS)
                || stack.m_204117_(Tags.Items.ENDER_PEARLS)
                || stack.m_204117_(Tags.Items.RODS_BLAZE)
                || stack.m_204117_(Tags.Items.HEADS)) {
            return MOB_DROPS;
        }
        // Seeds, crops, saplings and anything that places an IPlantable block
        // belong with the farming goods.
        if (stack.m_204117_(Tags.Items.SEEDS)
                || stack.m_204117_(Tags.Items.CROPS)
                || stack.m_204117_(Tags.Items.MUSHROOMS)
                || stack.m_204117_(Tags.Items.EGGS)
                || stack.m_204117_(ItemTags.f_13180_)
                || stack.m_204117_(ItemTags.f_13149_)
                || item == Items.f_42499_
                || item == Items.f_42046_
                || item == Items.f_42028_
                || isPlantable(item)) {
            return FARMING;
        }
        // Harmful food was already taken as a mob drop: the remaining edibles are food.
        if (stack.m_41614_()) return FOOD;

        // Brick ingots are claimed for BUILDING here, ahead of the ORES test that accepts any
        // ingot tag, so a stack carrying both tags still counts as a building good.
        if (stack.m_204117_(Tags.Items.INGOTS_BRICK)
                || stack.m_204117_(Tags.Items.INGOTS_NETHER_BRICK)) {
            return BUILDING;
        }
        if (stack.m_204117_(Tags.Items.ORES)
                || stack.m_204117_(Tags.Items.RAW_MATERIALS)
                || stack.m_204117_(Tags.Items.INGOTS)
                || stack.m_204117_(Tags.Items.NUGGETS)
                || stack.m_204117_(Tags.Items.GEMS)
                || stack.m_204117_(Tags.Items.DUSTS)
                || stack.m_204117_(Tags.Items.STORAGE_BLOCKS)
                || stack.m_204117_(ItemTags.f_13160_)) {
            return ORES;
        }
        // Tested after ORES but before the generic block check, so tagged wooden blocks never fall
        // through to BUILDING.
        if (stack.m_204117_(ItemTags.f_13182_)
                || stack.m_204117_(ItemTags.f_13168_)
                || stack.m_204117_(ItemTags.f_13175_)
                || stack.m_204117_(ItemTags.f_13174_)
                || stack.m_204117_(Tags.Items.RODS_WOODEN)) {
            return WOOD;
        }
        // Only block items that failed every tag test reach this; storage blocks were already
        // taken as ORES.
        if (item instanceof BlockItem) {
            return BUILDING;
        }
        return MISC;
    }

    /** Edible, but with a harmful effect of at least 50% chance. */
    private static boolean isBadFood(ItemStack stack) {
        // Non-edibles return false at once; the null check covers edibles without food properties.
        if (!stack.m_41614_()) return false;
        FoodProperties food = stack.getFoodProperties(null);
        if (food == null) return false;
        // Each entry pairs an effect with its chance: a harmful effect needs at least 0.5, so 0.5
        // counts and 0.49 does not, and non-harmful effects never count however likely.
        for (Pair<MobEffectInstance, Float> entry : food.m_38749_()) {
            if (entry.getFirst().m_19544_().m_19483_() == MobEffectCategory.HARMFUL
                    && entry.getSecond() >= 0.5f) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlantable(Item item) {
        // Only block items qualify, and only when their block implements Forge's IPlantable.
        return item instanceof BlockItem blockItem
                && blockItem.m_40614_() instanceof IPlantable;
    }
}
