/*
 * A build: the builder raises the structure of a template in the box. When the build starts, the
 * template is turned from its own facing to the area's facing and laid out from the box corner;
 * the blocks to break (demolish targets, the cut and the headroom) and the blocks to place (the
 * fill under a foundation, then the structure) are listed. The lists shrink as the world catches
 * up; once both are empty the build is done and BuildEvent.Finished is posted. Every change of the
 * status posts BuildEvent.StatusChanged.
 */
package com.ixtavel.workers.entities.workarea;

import com.ixtavel.workers.BuildEvent;
import com.ixtavel.workers.config.WorkersServerConfig;
import com.ixtavel.workers.world.BuildBlock;
import com.ixtavel.workers.world.Foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;

public class BuildArea extends AbstractWorkAreaEntity {

    public enum BuildStatus {
        NOT_STARTED, WAITING_FOR_BUILDER, WAITING_FOR_MATERIALS, CLEARING, BUILDING, DONE;

        /** A builder is at work. */
        public boolean isWorking() {
            return this == CLEARING || this == BUILDING;
        }
    }

    /** Ticks between two checks of the lists against the world. */
    private static final int CHECK_INTERVAL = 20;

    /** The claim whose governor ordered the build, if any. */
    @Nullable
    public UUID governorClaim;
    /** Blocks above the structure that are cleared, 0 for none. */
    public int clearHeight;
    /** Whether the work areas of the template are spawned when the build is finished. */
    public boolean spawnWorkAreas;
    /** Blocks still to break, demolish targets first. */
    public List<BlockPos> stackToFree = new ArrayList<>();
    /** Blocks still to place, lowest first. */
    public List<BuildBlock> stackToPlace = new ArrayList<>();

    private CompoundTag structureNBT = new CompoundTag();
    private List<BlockPos> demolishTargets = new ArrayList<>();
    private BuildStatus buildStatus = BuildStatus.NOT_STARTED;
    private boolean foundation;
    private boolean fillWater;
    private boolean freeAreaDone;
    private boolean paidWithCurrency;
    /** Blocks to break and place when the build started, for the progress. */
    private int totalWork;

    public BuildArea(EntityType<?> type, Level level) {
        super(type, level);
    }

    public void setStructureNBT(CompoundTag nbt) {
        this.structureNBT = nbt;
    }

    public void setDemolishTargets(List<BlockPos> targets) {
        this.demolishTargets = new ArrayList<>(targets);
    }

    public boolean getFoundation() {
        return foundation;
    }

    /** Whether the ground is cut and filled to fit the structure. */
    public void setFoundation(boolean foundation) {
        this.foundation = foundation;
    }

    /** Whether water under the structure is filled like air. */
    public void setFillWater(boolean fillWater) {
        this.fillWater = fillWater;
    }

    public boolean isPaidWithCurrency() {
        return paidWithCurrency;
    }

    public void setPaidWithCurrency(boolean paid) {
        this.paidWithCurrency = paid;
    }

    public boolean getFreeAreaDone() {
        return freeAreaDone;
    }

    public void setFreeAreaDone(boolean done) {
        this.freeAreaDone = done;
    }

    public BuildStatus getBuildStatus() {
        return buildStatus;
    }

    /** Sets the status; a change is posted as BuildEvent.StatusChanged. */
    public void setBuildStatus(BuildStatus status) {
        if (status != buildStatus) {
            buildStatus = status;
            MinecraftForge.EVENT_BUS.post(new BuildEvent.StatusChanged(this, status));
        }
    }

    /**
     * Starts the build: lists what to break and what to place. With instant set, as for a
     * creative player, the structure is set into the world at once.
     */
    public void setStartBuild(boolean instant) {
        Level level = m_9236_();
        Map<BlockPos, BlockState> structure = collectStructureStates();
        stackToFree = new ArrayList<>(demolishTargets);
        if (foundation) {
            addFree(Foundation.computeCut(level, structure, WorkersServerConfig.FoundationMaxCutHeight.get()));
        }
        if (clearHeight > 0) {
            addFree(Foundation.computeClear(level, structure, clearHeight));
        }
        stackToPlace = new ArrayList<>();
        if (foundation) {
            stackToPlace.addAll(Foundation.computeFill(level, structure, null, WorkersServerConfig.FoundationMaxFillDepth.get(), fillWater));
        }
        structure.forEach((pos, state) -> stackToPlace.add(new BuildBlock(pos, state)));
        stackToPlace.sort((a, b) -> Integer.compare(a.getPos().m_123342_(), b.getPos().m_123342_()));
        if (instant) {
            stackToFree.forEach(pos -> level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3));
            stackToPlace.forEach(block -> level.m_7731_(block.getPos(), block.getState(), 3));
        }
        totalWork = stackToFree.size() + stackToPlace.size();
        freeAreaDone = stackToFree.isEmpty();
        setDone(false);
        setBuildStatus(BuildStatus.WAITING_FOR_BUILDER);
        checkWork();
    }

    private void addFree(List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            if (!stackToFree.contains(pos)) {
                stackToFree.add(pos);
            }
        }
    }

    /** Stops the build; nothing more is broken or placed. */
    public void cancelBuild() {
        stackToFree.clear();
        stackToPlace.clear();
        setBuildStatus(BuildStatus.NOT_STARTED);
    }

    /** Whether the build is started and has something left to do. */
    public boolean hasWork() {
        return buildStatus != BuildStatus.NOT_STARTED && !isDone();
    }

    /** The share of the work done, 0 to 1. */
    public float getProgress() {
        if (isDone()) {
            return 1.0F;
        }
        return totalWork == 0 ? 0.0F : 1.0F - (float) (stackToFree.size() + stackToPlace.size()) / totalWork;
    }

    public void removeBuildBlockToPlace(BlockPos pos) {
        stackToPlace.removeIf(block -> block.getPos().equals(pos));
    }

    /** The items the blocks still to place are made of. */
    public Map<Item, Integer> getRemainingMaterialMap() {
        Map<Item, Integer> materials = new LinkedHashMap<>();
        for (BuildBlock block : stackToPlace) {
            Item item = itemOf(block.getState());
            if (item != null) {
                materials.merge(item, 1, Integer::sum);
            }
        }
        return materials;
    }

    /** The items a template's blocks are made of, one stack per item with the whole count. */
    public static List<ItemStack> requiredMaterials(CompoundTag nbt, Level level) {
        Map<Item, Integer> counts = new LinkedHashMap<>();
        ListTag blocks = nbt.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            Item item = itemOf(NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), blocks.m_128728_(i).m_128469_("state")));
            if (item != null) {
                counts.merge(item, 1, Integer::sum);
            }
        }
        List<ItemStack> stacks = new ArrayList<>();
        counts.forEach((item, count) -> {
            ItemStack stack = new ItemStack(item);
            stack.m_41764_(count);
            stacks.add(stack);
        });
        return stacks;
    }

    @Nullable
    private static Item itemOf(BlockState state) {
        Item item = state.m_60734_().m_5456_();
        return state.m_60795_() || item == Items.f_41852_ ? null : item;
    }

    /**
     * The wanted state of every block of the structure at its place in the world. The template
     * is turned from its own facing to the area's: the box's width runs to the right of the
     * facing and its depth along it, from the block the area stands on.
     */
    public Map<BlockPos, BlockState> collectStructureStates() {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Direction own = Direction.m_122402_(structureNBT.m_128461_("facing"));
        if (own == null) {
            own = Direction.SOUTH;
        }
        Direction facing = getFacing();
        Rotation rotation = Rotation.values()[Math.floorMod(facing.m_122416_() - own.m_122416_(), 4)];
        int width = structureNBT.m_128451_("width");
        int depth = structureNBT.m_128451_("depth");
        BlockPos start = m_20097_();
        ListTag blocks = structureNBT.m_128437_("blocks", 10);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            BlockPos pos = place(start, own, facing, width, depth, block.m_128451_("x"), block.m_128451_("y"), block.m_128451_("z"));
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), block.m_128469_("state"));
            states.put(pos, state.m_60717_(rotation));
        }
        return states;
    }

    /** Where a template position lies: counted ahead and to the right in the template, then in the box. */
    private static BlockPos place(BlockPos start, Direction own, Direction facing, int width, int depth, int x, int y, int z) {
        int ahead = switch (own) {
            case NORTH -> depth - 1 - z;
            case EAST -> x;
            case WEST -> width - 1 - x;
            default -> z;
        };
        int right = switch (own) {
            case NORTH -> x;
            case EAST -> z;
            case WEST -> depth - 1 - z;
            default -> width - 1 - x;
        };
        return start.m_5484_(facing, ahead).m_5484_(facing.m_122427_(), right).m_6630_(y);
    }

    /** Ground a dirt path can be made of. */
    public static boolean isPathGround(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_152481_);
    }

    /** Whether the wanted block can be set over the present one without breaking it first. */
    public static boolean canDirectlyReplace(BlockState current, BlockState wanted) {
        return current.m_60734_() == wanted.m_60734_() || wanted.m_60713_(Blocks.f_152481_) && isPathGround(current);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().m_5776_() && hasWork() && f_19797_ % CHECK_INTERVAL == 0) {
            checkWork();
        }
    }

    /**
     * Drops what the world already shows from the lists, finishes the build when nothing is left,
     * and otherwise follows the builder in the status.
     */
    private void checkWork() {
        Level level = m_9236_();
        stackToFree.removeIf(pos -> level.m_46749_(pos) && level.m_8055_(pos).m_60795_());
        if (stackToFree.isEmpty()) {
            freeAreaDone = true;
        }
        stackToPlace.removeIf(block -> level.m_46749_(block.getPos()) && level.m_8055_(block.getPos()).equals(block.getState()));
        if (freeAreaDone && stackToPlace.isEmpty()) {
            setDone(true);
            setBuildStatus(BuildStatus.DONE);
            if (spawnWorkAreas) {
                spawnWorkAreas();
            }
            MinecraftForge.EVENT_BUS.post(new BuildEvent.Finished(this));
        } else if (!isBeingWorkedOn()) {
            setBuildStatus(BuildStatus.WAITING_FOR_BUILDER);
        } else if (buildStatus != BuildStatus.WAITING_FOR_MATERIALS) {
            setBuildStatus(freeAreaDone ? BuildStatus.BUILDING : BuildStatus.CLEARING);
        }
    }

    /**
     * Spawns the work areas the template holds, each entry with its type, its place in the
     * template and its saved data, for the owner of this build.
     */
    private void spawnWorkAreas() {
        Direction own = Direction.m_122402_(structureNBT.m_128461_("facing"));
        if (own == null) {
            own = Direction.SOUTH;
        }
        Direction facing = getFacing();
        int turns = Math.floorMod(facing.m_122416_() - own.m_122416_(), 4);
        ListTag entities = structureNBT.m_128437_("entities", 10);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag data = entities.m_128728_(i);
            Entity entity = EntityType.m_20632_(data.m_128461_("entity_type")).map(type -> type.m_20615_(m_9236_())).orElse(null);
            if (!(entity instanceof AbstractWorkAreaEntity area)) {
                continue;
            }
            area.m_7378_(data);
            BlockPos pos = place(m_20097_(), own, facing, structureNBT.m_128451_("width"), structureNBT.m_128451_("depth"),
                    data.m_128451_("x"), data.m_128451_("y"), data.m_128451_("z"));
            area.setFacing(Direction.m_122407_(area.getFacing().m_122416_() + turns));
            area.m_20035_(pos.m_7494_(), 0.0F, 0.0F);
            area.setPlayerUUID(getPlayerUUID());
            area.setPlayerName(getPlayerName());
            area.setTeamStringID(getTeamStringID());
            area.createArea();
            m_9236_().m_7967_(area);
        }
    }

    @Override
    public Item getRenderItem() {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft", "bricks"));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        structureNBT = tag.m_128469_("Structure");
        governorClaim = tag.m_128403_("GovernorClaim") ? tag.m_128342_("GovernorClaim") : null;
        clearHeight = tag.m_128451_("ClearHeight");
        spawnWorkAreas = tag.m_128471_("SpawnWorkAreas");
        foundation = tag.m_128471_("Foundation");
        fillWater = tag.m_128471_("FillWater");
        freeAreaDone = tag.m_128471_("FreeAreaDone");
        paidWithCurrency = tag.m_128471_("PaidWithCurrency");
        totalWork = tag.m_128451_("TotalWork");
        buildStatus = BuildStatus.valueOf(tag.m_128441_("Status") ? tag.m_128461_("Status") : BuildStatus.NOT_STARTED.name());
        stackToFree = new ArrayList<>();
        for (long pos : tag.m_128467_("Free")) {
            stackToFree.add(BlockPos.m_122022_(pos));
        }
        stackToPlace = new ArrayList<>();
        ListTag place = tag.m_128437_("Place", 10);
        for (int i = 0; i < place.size(); i++) {
            CompoundTag block = place.m_128728_(i);
            stackToPlace.add(new BuildBlock(BlockPos.m_122022_(block.m_128454_("Pos")),
                    NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), block.m_128469_("State"))));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Structure", structureNBT);
        if (governorClaim != null) {
            tag.m_128362_("GovernorClaim", governorClaim);
        }
        tag.m_128405_("ClearHeight", clearHeight);
        tag.m_128379_("SpawnWorkAreas", spawnWorkAreas);
        tag.m_128379_("Foundation", foundation);
        tag.m_128379_("FillWater", fillWater);
        tag.m_128379_("FreeAreaDone", freeAreaDone);
        tag.m_128379_("PaidWithCurrency", paidWithCurrency);
        tag.m_128405_("TotalWork", totalWork);
        tag.m_128359_("Status", buildStatus.name());
        tag.m_128388_("Free", stackToFree.stream().mapToLong(BlockPos::m_121878_).toArray());
        ListTag place = new ListTag();
        for (BuildBlock block : stackToPlace) {
            CompoundTag entry = new CompoundTag();
            entry.m_128356_("Pos", block.getPos().m_121878_());
            entry.m_128365_("State", NbtUtils.m_129202_(block.getState()));
            place.add(entry);
        }
        tag.m_128365_("Place", place);
    }
}
