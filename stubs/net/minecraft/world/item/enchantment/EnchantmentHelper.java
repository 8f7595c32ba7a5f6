// Stand-in for the host's net.minecraft.world.item.enchantment.EnchantmentHelper: reads the enchantments a stack
// keeps in its tag ("Enchantments": id and lvl).
package net.minecraft.world.item.enchantment;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public final class EnchantmentHelper {
    /** getFishingLuckBonus(stack): the level of luck of the sea. */
    public static int m_44904_(ItemStack stack) {
        return level(stack, "minecraft:luck_of_the_sea");
    }

    private static int level(ItemStack stack, String id) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0;
        ListTag list = tag.m_128437_("Enchantments", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (id.equals(e.m_128461_("id"))) return e.m_128451_("lvl");
        }
        return 0;
    }
}
