// Stand-in for the host's net.minecraft.world.level.block.Block: a block type with its state properties and
// default state; its id is its key in BuiltInRegistries.f_256975_.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private final List<Property<?>> stateProperties;
    private final BlockState defaultState;

    /** The default state takes the first value of every property. */
    public Block(Properties properties, Property<?>... stateProperties) {
        super(properties);
        this.stateProperties = List.of(stateProperties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : stateProperties) values.put(p, p.m_6908_().iterator().next());
        this.defaultState = new BlockState(this, values);
    }

    public Properties properties() {
        return properties;
    }

    /** defaultBlockState() */
    public BlockState m_49966_() {
        return defaultState;
    }

    public BlockState defaultBlockState() {
        return m_49966_();
    }

    /** Every combination of property values. */
    public List<BlockState> possibleStates() {
        List<BlockState> states = List.of(defaultState);
        for (Property<?> p : stateProperties) {
            List<BlockState> next = new ArrayList<>();
            for (BlockState s : states) for (Comparable<?> v : p.m_6908_()) next.add(with(s, p, v));
            states = next;
        }
        return states;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState with(BlockState state, Property p, Comparable v) {
        return state.m_61124_(p, v);
    }

    /** asItem(): the block item that places this block, air if there is none. */
    @Override
    public Item m_5456_() {
        for (Item item : BuiltInRegistries.f_257033_) {
            if (item instanceof BlockItem b && b.m_40614_() == this) return item;
        }
        return Items.f_41852_;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
