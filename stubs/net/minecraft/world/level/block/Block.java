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

    /** Whether the block in this state stops motion: as its properties say. */
    public boolean hasCollision(BlockState state) {
        return properties.hasCollision;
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

    /** randomTick(state, level, pos, random): plain blocks do nothing on a random tick. */
    public void m_213898_(BlockState state, net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos,
                          net.minecraft.util.RandomSource random) {
    }

    /** canSurvive(state, level, pos): plain blocks stand anywhere. */
    public boolean m_7898_(BlockState state, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos pos) {
        return true;
    }

    /** getId(state): the state's number, counted over every registered block's states in registry order. */
    public static int m_49956_(BlockState state) {
        int id = 0;
        for (Block block : BuiltInRegistries.f_256975_) {
            List<BlockState> states = block.possibleStates();
            if (block == state.m_60734_()) return id + Math.max(0, states.indexOf(state));
            id += states.size();
        }
        return 0;
    }

    public static int getId(BlockState state) { return m_49956_(state); }

    /** stateById(id): air for an unknown number. */
    public static BlockState m_49803_(int id) {
        for (Block block : BuiltInRegistries.f_256975_) {
            List<BlockState> states = block.possibleStates();
            if (id >= 0 && id < states.size()) return states.get(id);
            id -= states.size();
        }
        return Blocks.f_50016_.m_49966_();
    }

    public static BlockState stateById(int id) { return m_49803_(id); }

    /** getDrops(state, level, pos, blockEntity) with no breaker and no tool. */
    public static List<net.minecraft.world.item.ItemStack> m_49869_(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, @javax.annotation.Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return m_49874_(state, level, pos, blockEntity, null, net.minecraft.world.item.ItemStack.f_41583_);
    }

    /**
     * getDrops(state, level, pos, blockEntity, breaker, tool): rolls the block's loot table blocks/&lt;id&gt;;
     * a block the host gave no table drops its own item, as the plain vanilla tables do.
     */
    public static List<net.minecraft.world.item.ItemStack> m_49874_(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, @javax.annotation.Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            @javax.annotation.Nullable net.minecraft.world.entity.Entity breaker, net.minecraft.world.item.ItemStack tool) {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        var table = level.m_7654_().m_278653_().m_278676_(new net.minecraft.resources.ResourceLocation(id.m_135827_(), "blocks/" + id.m_135815_()));
        if (table != net.minecraft.world.level.storage.loot.LootTable.f_79105_) {
            return table.m_287195_(new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(pos))
                    .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81463_, tool)
                    .m_287235_(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.f_81421_));
        }
        Item item = state.m_60734_().m_5456_();
        return item == Items.f_41852_ ? new ArrayList<>() : new ArrayList<>(List.of(new net.minecraft.world.item.ItemStack(item)));
    }

    public static List<net.minecraft.world.item.ItemStack> getDrops(BlockState state, net.minecraft.server.level.ServerLevel level,
            net.minecraft.core.BlockPos pos, @javax.annotation.Nullable net.minecraft.world.level.block.entity.BlockEntity blockEntity,
            @javax.annotation.Nullable net.minecraft.world.entity.Entity breaker, net.minecraft.world.item.ItemStack tool) {
        return m_49874_(state, level, pos, blockEntity, breaker, tool);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
