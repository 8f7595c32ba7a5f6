// Stand-in for the host's net.minecraft.world.item.TieredItem: a tool or weapon made of a tier of material, such as iron; stacks to one.
package net.minecraft.world.item;

public class TieredItem extends Item {
    protected Tier tier;

    public TieredItem() {
        super(1);
    }

    public TieredItem(Tier tier) {
        this();
        this.tier = tier;
    }

    /** getTier() */
    public Tier m_43314_() {
        return tier;
    }
}
