/*
 * Base of every work area: an entity without a body that marks a box of blocks in front of it.
 * The box starts at the block the entity stands on, runs widthSize blocks to the right of its
 * facing, depthSize blocks along the facing and heightSize blocks up. The area knows its owner,
 * the owner's team, whether team members may use it, and whether its work is done. While it is in
 * a server level it is listed in the WorkAreaIndex under its chunk.
 */
package com.ixtavel.workers.entities.workarea;

import com.ixtavel.workers.entities.AbstractWorkerEntity;
import com.ixtavel.workers.world.WorkAreaIndex;
import com.ixtavel.workers.world.simulation.WorkersSimulation;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

public abstract class AbstractWorkAreaEntity extends Entity {

    public static final EntityDataAccessor<Integer> WIDTH = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Integer> HEIGHT = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Integer> DEPTH = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135028_);
    /** The facing as its horizontal data value (0 south, 1 west, 2 north, 3 east). */
    public static final EntityDataAccessor<Integer> FACING = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Optional<UUID>> PLAYER_UUID = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135041_);
    public static final EntityDataAccessor<String> PLAYER_NAME = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135030_);
    public static final EntityDataAccessor<String> TEAM = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135030_);
    public static final EntityDataAccessor<Boolean> TEAM_ACCESS = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135035_);
    public static final EntityDataAccessor<Boolean> DONE = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135035_);
    public static final EntityDataAccessor<Boolean> BEING_WORKED_ON = SynchedEntityData.m_135353_(AbstractWorkAreaEntity.class, EntityDataSerializers.f_135035_);

    /** The box of the area; built by createArea, lazily by getArea. */
    @Nullable
    protected AABB area;
    /** Ticks since a worker last took the area; workers prefer the areas that waited longest. */
    private int time;
    /** The chunk the area is listed under in the WorkAreaIndex, or null while it is not listed. */
    @Nullable
    private Long indexedChunk;

    public AbstractWorkAreaEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(WIDTH, 16);
        this.f_19804_.m_135372_(HEIGHT, 8);
        this.f_19804_.m_135372_(DEPTH, 16);
        this.f_19804_.m_135372_(FACING, Direction.SOUTH.m_122416_());
        this.f_19804_.m_135372_(PLAYER_UUID, Optional.empty());
        this.f_19804_.m_135372_(PLAYER_NAME, "");
        this.f_19804_.m_135372_(TEAM, "");
        this.f_19804_.m_135372_(TEAM_ACCESS, false);
        this.f_19804_.m_135372_(DONE, false);
        this.f_19804_.m_135372_(BEING_WORKED_ON, false);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        setWidthSize(tag.m_128451_("width"));
        setHeightSize(tag.m_128451_("height"));
        setDepthSize(tag.m_128451_("depth"));
        setFacing(Direction.m_122407_(tag.m_128451_("facing")));
        setPlayerUUID(tag.m_128403_("playerUUID") ? tag.m_128342_("playerUUID") : null);
        setPlayerName(tag.m_128461_("playerName"));
        setTeamStringID(tag.m_128461_("team"));
        setTeamAccess(tag.m_128471_("teamAccess"));
        setDone(tag.m_128471_("done"));
        this.time = tag.m_128451_("time");
        this.area = null;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128405_("width", getWidthSize());
        tag.m_128405_("height", getHeightSize());
        tag.m_128405_("depth", getDepthSize());
        tag.m_128405_("facing", getFacing().m_122416_());
        if (getPlayerUUID() != null) {
            tag.m_128362_("playerUUID", getPlayerUUID());
        }
        tag.m_128359_("playerName", getPlayerName());
        tag.m_128359_("team", getTeamStringID());
        tag.m_128379_("teamAccess", getTeamAccess());
        tag.m_128379_("done", isDone());
        tag.m_128405_("time", time);
    }

    /** Moves the index entry along when the chunk changes, counts the idle time and feeds the simulation. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            return;
        }
        long chunk = ChunkPos.m_151388_(m_20183_());
        if (indexedChunk != null && indexedChunk != chunk) {
            WorkAreaIndex.move(this, indexedChunk, chunk);
            indexedChunk = chunk;
        }
        if (!isBeingWorkedOn()) {
            time++;
        }
        WorkersSimulation.onAreaTick(this);
    }

    /** Listed in the index as soon as it is in a level, whether spawned or loaded with its chunk. */
    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        indexedChunk = ChunkPos.m_151388_(m_20183_());
        WorkAreaIndex.add(this, indexedChunk);
    }

    /** Unlisted when it leaves the level, whether removed or unloaded. */
    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (indexedChunk != null) {
            WorkAreaIndex.remove(this, indexedChunk);
            indexedChunk = null;
        }
    }

    /** A killed or discarded area is forgotten by the simulation; an unloaded one is not. */
    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        if (reason == RemovalReason.KILLED || reason == RemovalReason.DISCARDED) {
            WorkersSimulation.forget(this);
        }
    }

    public abstract Item getRenderItem();

    /** The area's own screen; null for areas that have none. */
    @Nullable
    @OnlyIn(Dist.CLIENT)
    public Screen getScreen(Player player) {
        return null;
    }

    /** The area can be picked with the crosshair, so a player can right-click it. */
    @Override
    public boolean m_6087_() {
        return true;
    }

    /** A right-click by a player who may see the area opens its screen, if it has one, on that player's client. */
    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!canPlayerSee(player)) return InteractionResult.PASS;
        if (player.m_9236_().m_5776_()) {
            Screen screen = getScreen(player);
            if (screen == null) return InteractionResult.PASS;
            Minecraft.m_91087_().m_91152_(screen);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Maps every container in the box by position, a double chest once; furnaces are no storage
     * and go to the furnace map when one is given.
     */
    protected void collectContainers(Map<BlockPos, Container> containers,
                                     @Nullable Map<BlockPos, AbstractFurnaceBlockEntity> furnaces) {
        containers.clear();
        if (furnaces != null) {
            furnaces.clear();
        }
        Level level = m_9236_();
        BlockPos.m_121921_(getArea()).forEach(pos -> {
            BlockState state = level.m_8055_(pos);
            BlockEntity be = level.m_7702_(pos);
            Container container = state.m_60734_() instanceof ChestBlock chest
                    ? ChestBlock.m_51511_(chest, state, level, pos, false)
                    : be instanceof Container c && !be.m_58901_() ? c : null;
            if (be instanceof AbstractFurnaceBlockEntity furnace) {
                if (furnaces != null && !be.m_58901_()) {
                    furnaces.put(pos.m_7949_(), furnace);
                }
            } else if (container != null && !isAlreadyMapped(containers, container)) {
                containers.put(pos.m_7949_(), container);
            }
        });
    }

    /**
     * Whether the container is mapped already: the same one, or the other half's view of a
     * double chest, which holds the block entity of a mapped position.
     */
    protected boolean isAlreadyMapped(Map<BlockPos, Container> map, Container container) {
        for (Map.Entry<BlockPos, Container> entry : map.entrySet()) {
            if (entry.getValue() == container || container instanceof CompoundContainer both
                    && m_9236_().m_7702_(entry.getKey()) instanceof Container half && both.m_18927_(half)) {
                return true;
            }
        }
        return false;
    }

    // --- box ---

    /**
     * Builds the box from the position, facing and sizes; each size counts whole blocks, and the
     * box reaches to the far faces of its outer blocks.
     */
    public void createArea() {
        BlockPos start = m_20097_();
        Direction facing = getFacing();
        AABB blocks = new AABB(start, start.m_5484_(facing.m_122427_(), getWidthSize() - 1)
                .m_5484_(facing, getDepthSize() - 1)
                .m_6630_(getHeightSize() - 1));
        this.area = new AABB(blocks.f_82288_, blocks.f_82289_, blocks.f_82290_,
                blocks.f_82291_ + 1, blocks.f_82292_ + 1, blocks.f_82293_ + 1);
    }

    public AABB getArea() {
        if (this.area == null) {
            createArea();
        }
        return this.area;
    }

    public int getWidthSize() {
        return this.f_19804_.m_135370_(WIDTH);
    }

    public void setWidthSize(int width) {
        this.f_19804_.m_135381_(WIDTH, width);
    }

    public int getHeightSize() {
        return this.f_19804_.m_135370_(HEIGHT);
    }

    public void setHeightSize(int height) {
        this.f_19804_.m_135381_(HEIGHT, height);
    }

    public int getDepthSize() {
        return this.f_19804_.m_135370_(DEPTH);
    }

    public void setDepthSize(int depth) {
        this.f_19804_.m_135381_(DEPTH, depth);
    }

    public Direction getFacing() {
        return Direction.m_122407_(this.f_19804_.m_135370_(FACING));
    }

    public void setFacing(Direction facing) {
        this.f_19804_.m_135381_(FACING, facing.m_122416_());
    }

    // --- owner and state ---

    @Nullable
    public UUID getPlayerUUID() {
        return this.f_19804_.m_135370_(PLAYER_UUID).orElse(null);
    }

    public void setPlayerUUID(@Nullable UUID uuid) {
        this.f_19804_.m_135381_(PLAYER_UUID, Optional.ofNullable(uuid));
    }

    public String getPlayerName() {
        return this.f_19804_.m_135370_(PLAYER_NAME);
    }

    public void setPlayerName(String name) {
        this.f_19804_.m_135381_(PLAYER_NAME, name);
    }

    public String getTeamStringID() {
        return this.f_19804_.m_135370_(TEAM);
    }

    public void setTeamStringID(String team) {
        this.f_19804_.m_135381_(TEAM, team);
    }

    /** Whether members of the owner's team may use the area, not only the owner. */
    public boolean getTeamAccess() {
        return this.f_19804_.m_135370_(TEAM_ACCESS);
    }

    public void setTeamAccess(boolean access) {
        this.f_19804_.m_135381_(TEAM_ACCESS, access);
    }

    public boolean isDone() {
        return this.f_19804_.m_135370_(DONE);
    }

    public void setDone(boolean done) {
        this.f_19804_.m_135381_(DONE, done);
    }

    public boolean isBeingWorkedOn() {
        return this.f_19804_.m_135370_(BEING_WORKED_ON);
    }

    public void setBeingWorkedOn(boolean worked) {
        this.f_19804_.m_135381_(BEING_WORKED_ON, worked);
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    /** The owner sees the area; with team access so do the members of its team. */
    public boolean canPlayerSee(Player player) {
        return player.m_20148_().equals(getPlayerUUID()) || getTeamAccess() && player.m_5647_() != null
                && player.m_5647_().m_5758_().equals(getTeamStringID());
    }

    // --- needs the worker entities ---

    /** The owner's workers may work here; with team access so may the workers of its team. */
    public boolean canWorkHere(AbstractWorkerEntity worker) {
        return worker.getOwnerUUID() != null && worker.getOwnerUUID().equals(getPlayerUUID())
                || getTeamAccess() && worker.m_5647_() != null && worker.m_5647_().m_5758_().equals(getTeamStringID());
    }
}
