// Stand-in for the host's net.minecraft.world.entity.npc.VillagerTrades: the trade listings of each profession
// by level and of the wandering trader, for the stand-in's professions and items; the host (a mod, a test)
// may add more.
package net.minecraft.world.entity.npc;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;

public class VillagerTrades {
    public static final Map<VillagerProfession, Int2ObjectMap<ItemListing[]>> TRADES = new HashMap<>();
    public static final Int2ObjectMap<ItemListing[]> WANDERING_TRADER_TRADES = new Int2ObjectOpenHashMap<>();

    static {
        TRADES.put(VillagerProfession.ARMORER, byLevel(new EmeraldForItems(Items.f_42413_, 15)));
        TRADES.put(VillagerProfession.FISHERMAN, byLevel(new EmeraldForItems(Items.f_42413_, 10)));
        WANDERING_TRADER_TRADES.put(1, new ItemListing[] {new ItemsForEmeralds(Items.f_42404_, 1, 1)});
    }

    private static Int2ObjectMap<ItemListing[]> byLevel(ItemListing... novice) {
        Int2ObjectMap<ItemListing[]> levels = new Int2ObjectOpenHashMap<>();
        levels.put(1, novice);
        return levels;
    }

    /** One line of a trader's offers; each call may give a new offer. */
    public interface ItemListing {
        @Nullable
        MerchantOffer getOffer(Entity trader, RandomSource random);
    }

    /** The trader buys a number of an item for one emerald. */
    static class EmeraldForItems implements ItemListing {
        private final Item item;
        private final int cost;

        EmeraldForItems(Item item, int cost) {
            this.item = item;
            this.cost = cost;
        }

        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(item, cost), ItemStack.EMPTY, new ItemStack(Items.f_42616_));
        }
    }

    /** The trader sells a number of an item for a number of emeralds. */
    static class ItemsForEmeralds implements ItemListing {
        private final Item item;
        private final int emeralds;
        private final int count;

        ItemsForEmeralds(Item item, int emeralds, int count) {
            this.item = item;
            this.emeralds = emeralds;
            this.count = count;
        }

        public MerchantOffer getOffer(Entity trader, RandomSource random) {
            return new MerchantOffer(new ItemStack(Items.f_42616_, emeralds), ItemStack.EMPTY, new ItemStack(item, count));
        }
    }
}
