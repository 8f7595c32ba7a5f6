// Stand-in for the host's net.minecraft.world.level.block.state.BlockState: an immutable block with values for
// its properties; equal when block and values are equal.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Each setValue and rotate builds a new state, and states are compared by block and values,
 * whereas the game shares one instance per combination and compares by identity. Shapes are
 * simplified: a block with collision gets a full collision shape, a sturdy face on every side and
 * counts as solid, else an empty shape, with level and position ignored. Rotation turns every
 * direction value itself instead of asking the block, and a liquid block gives only its fluid's
 * default state, not one matched to its level.
 */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    /** getBlock() */
    public Block m_60734_() {
        return block;
    }

    /** is(block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** is(tag) */
    public boolean m_204336_(TagKey<Block> tag) {
        Holder<Block> holder = BuiltInRegistries.f_256975_.holder(block);
        return holder != null && holder.m_203656_(tag);
    }

    public boolean is(TagKey<Block> tag) { return m_204336_(tag); }

    public boolean is(Block other) { return m_60713_(other); }

    /** randomTick(level, pos, random) */
    public void m_222972_(net.minecraft.server.level.ServerLevel level, BlockPos pos, net.minecraft.util.RandomSource random) {
        block.m_213898_(this, level, pos, random);
    }

    /** canSurvive(level, pos) */
    public boolean m_60710_(BlockGetter level, BlockPos pos) {
        return block.m_7898_(this, level, pos);
    }

    /** requiresCorrectToolForDrops() */
    public boolean m_60834_() {
        return block.properties().requiresTool;
    }

    public boolean requiresCorrectToolForDrops() { return m_60834_(); }

    /** getFluidState(): the fluid of a liquid block, empty for any other. */
    public FluidState m_60819_() {
        return (block instanceof LiquidBlock liquid ? liquid.getFluid() : Fluids.EMPTY).defaultFluidState();
    }

    /** getValue(property) */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " on " + block);
        return (T) value;
    }

    /** setValue(property, value) */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " on " + block);
        if (!property.m_6908_().contains(value)) throw new IllegalArgumentException(value + " is no value of " + property);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /** hasProperty(property) */
    public boolean m_61138_(Property<?> property) {
        return values.containsKey(property);
    }

    /** getProperties() */
    public Collection<Property<?>> m_61147_() {
        return values.keySet();
    }

    /** The property values, in the block's property order. */
    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    /** isAir() */
    public boolean m_60795_() {
        return block.properties().isAir;
    }

    public boolean isAir() { return m_60795_(); }

    /** blocksMotion() */
    public boolean m_280555_() {
        return block.hasCollision(this);
    }

    /** getCollisionShape(level, pos): the full block for blocks with collision, else empty. */
    public net.minecraft.world.phys.shapes.VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return new net.minecraft.world.phys.shapes.VoxelShape(!block.hasCollision(this));
    }

    /** isFaceSturdy(level, pos, face): a block with collision carries on every face. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        return block.properties().hasCollision;
    }

    /** isSolid() */
    public boolean m_280296_() {
        return block.properties().hasCollision;
    }

    /** rotate(rotation): the direction values turned; a turned value the property lacks stays. */
    public BlockState m_60717_(Rotation rotation) {
        Map<Property<?>, Comparable<?>> turned = new LinkedHashMap<>(values);
        values.forEach((property, value) -> {
            if (value instanceof Direction direction && property.m_6908_().contains(rotation.rotate(direction))) {
                turned.put(property, rotation.rotate(direction));
            }
        });
        return new BlockState(block, turned);
    }

    /** getDestroySpeed(level, pos): negative for a block that cannot be broken. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.properties().destroyTime;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return m_60800_(level, pos); }

    /** canBeReplaced() */
    public boolean m_247087_() {
        return block.properties().replaceable;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && block == s.block && values.equals(s.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(block, values);
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        return block + values.entrySet().stream().map(e -> e.getKey().m_61708_() + "=" + e.getValue())
                .collect(Collectors.joining(",", "[", "]"));
    }
}
