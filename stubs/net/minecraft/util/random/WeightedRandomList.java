// Stand-in for the host's net.minecraft.util.random.WeightedRandomList: a list of entries to draw from.
package net.minecraft.util.random;

import java.util.List;

public class WeightedRandomList<E> {
    private final List<E> items;

    private WeightedRandomList(List<E> items) {
        this.items = List.copyOf(items);
    }

    public static <E> WeightedRandomList<E> create(List<E> items) {
        return new WeightedRandomList<>(items);
    }

    /** unwrap() */
    public List<E> m_146338_() {
        return items;
    }
}
