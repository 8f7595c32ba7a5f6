/*
 * A mining area: the miner digs out its box. In CUSTOM mode the box runs widthSize blocks ahead
 * along the facing and depthSize blocks to its right, both counted past the first block, and
 * heightSize blocks up from heightOffset; the top layer is left as the roof. In STAIRS_DOWN mode
 * the box reaches from three blocks above the ground down, and only a two-high stair that sinks
 * one block per block ahead is dug.
 */
package com.ixtavel.workers.entities.workarea;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public class MiningArea extends AbstractWorkAreaEntity {

    public enum MiningMode {
        CUSTOM, STAIRS_DOWN;

        public int getIndex() {
            return ordinal();
        }
    }

    private MiningMode mode = MiningMode.CUSTOM;
    private int heightOffset;
    private boolean closeFluids;
    private boolean keepOn;

    public MiningArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public void createArea() {
        Direction facing = getFacing();
        BlockPos start = m_20097_().m_6630_(isStairs() ? 4 - getHeightSize() : heightOffset);
        BlockPos end = start.m_5484_(facing, getWidthSize()).m_5484_(facing.m_122427_(), getDepthSize())
                .m_6630_(getHeightSize() - 1);
        this.area = new AABB(start, end);
    }

    public void setMode(int index) {
        this.mode = MiningMode.values()[index];
    }

    public boolean isStairs() {
        return mode == MiningMode.STAIRS_DOWN;
    }

    /** On the stair: the two blocks above its step, which sinks one block per block ahead. */
    public boolean isStairsAir(BlockPos pos) {
        BlockPos base = m_20097_();
        Direction facing = getFacing();
        int ahead = (pos.m_123341_() - base.m_123341_()) * facing.m_122429_() + (pos.m_123343_() - base.m_123343_()) * facing.m_122431_();
        int step = base.m_123342_() + 2 - ahead;
        return ahead >= 0 && ahead <= getWidthSize() && (pos.m_123342_() == step || pos.m_123342_() == step + 1);
    }

    public void setHeightOffset(int offset) {
        this.heightOffset = offset;
    }

    public void setCloseFluids(boolean close) {
        this.closeFluids = close;
    }

    /** Whether the miner goes on after the box is dug out. */
    public boolean getKeepOn() {
        return keepOn;
    }

    /** Starts the digging over. */
    public void resetWork() {
        setDone(false);
    }

    public boolean isAir(BlockState state) {
        return state.m_60795_();
    }

    /** Blocks the miner cannot break. */
    public boolean shouldIgnore(BlockState state) {
        return state.m_60800_(m_9236_(), m_20183_()) < 0;
    }

    @Override
    public Item getRenderItem() {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "iron_pickaxe"));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        mode = MiningMode.values()[tag.m_128451_("Mode")];
        heightOffset = tag.m_128451_("HeightOffset");
        closeFluids = tag.m_128471_("CloseFluids");
        keepOn = tag.m_128471_("KeepOn");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Mode", mode.getIndex());
        tag.m_128405_("HeightOffset", heightOffset);
        tag.m_128379_("CloseFluids", closeFluids);
        tag.m_128379_("KeepOn", keepOn);
    }
}
