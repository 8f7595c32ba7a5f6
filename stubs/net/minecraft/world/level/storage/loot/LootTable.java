// Stand-in for the host's net.minecraft.world.level.storage.loot.LootTable: a number of rolls, each picking
// one weighted entry; luck moves an entry's weight by its quality (weight + quality * luck, never below 0).
package net.minecraft.world.level.storage.loot;

import java.util.List;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    /** EMPTY: no rolls. */
    public static final LootTable f_79105_ = new LootTable(0, List.of());

    /** One entry: the stack it gives, its weight and its quality. */
    public record Entry(ItemStack stack, int weight, int quality) {
    }

    private final int rolls;
    private final List<Entry> entries;

    public LootTable(int rolls, List<Entry> entries) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    /** fill(container, params, seed): the rolled stacks go into the container's empty slots, in order */
    public void m_287188_(net.minecraft.world.Container container, LootParams params, long seed) {
        int slot = 0;
        for (ItemStack stack : m_287195_(params)) {
            while (slot < container.m_6643_() && !container.m_8020_(slot).m_41619_()) slot++;
            if (slot >= container.m_6643_()) return;
            container.m_6836_(slot, stack);
        }
    }

    /** getRandomItems(params) */
    public ObjectArrayList<ItemStack> m_287195_(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        for (int r = 0; r < rolls; r++) {
            int[] weights = new int[entries.size()];
            int total = 0;
            for (int i = 0; i < weights.length; i++) {
                weights[i] = Math.max(0, (int) Math.floor(entries.get(i).weight() + entries.get(i).quality() * params.getLuck()));
                total += weights[i];
            }
            if (total <= 0) continue;
            int pick = params.getLevel().m_213780_().m_188503_(total);
            for (int i = 0; i < weights.length; i++) {
                pick -= weights[i];
                if (pick < 0) {
                    out.add(entries.get(i).stack().m_41777_());
                    break;
                }
            }
        }
        return out;
    }
}
