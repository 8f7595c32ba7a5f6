// Stand-in for the host's net.minecraft.world.level.Level: blocks in a map over a flat ground,
// game time and day time, game rules, the recipe manager and the registries.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.scores.Scoreboard;

public abstract class Level implements BlockGetter, EntityGetter {
    /** Top of the flat ground: grass at this height, stone below, air above. */
    public static final int GROUND_Y = 63;

    /** Bottom of the world and its height in blocks. */
    public static final int MIN_Y = -64, HEIGHT = 384;

    protected final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** The block entities of the blocks that keep one, by position. */
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Scoreboard scoreboard = new Scoreboard();
    /** OVERWORLD: the stand-in's only dimension. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.createRegistryKey(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
    /** Per column (BlockPos.asLong at y 0), the highest y a block was ever placed at. */
    private final Map<Long, Integer> placedTops = new HashMap<>();
    private final GameRules gameRules = new GameRules();
    private final RecipeManager recipeManager = new RecipeManager();
    private final RegistryAccess registryAccess = new RegistryAccess();
    /** The host's side: the world's difficulty. */
    public Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) return state;
        int y = pos.m_123342_();
        if (y > GROUND_Y) return Blocks.f_50016_.m_49966_();
        return (y == GROUND_Y ? Blocks.f_50440_ : Blocks.f_50069_).m_49966_();
    }

    /** setBlock(pos, state, flags) */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos.m_7949_(), state);
        BlockEntity old = blockEntities.remove(pos.m_7949_());
        if (old != null) old.setRemoved();
        if (state.m_60734_() instanceof EntityBlock block) blockEntities.put(pos.m_7949_(), block.m_142194_(pos.m_7949_(), state));
        placedTops.merge(BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_()), pos.m_123342_(), Math::max);
        return true;
    }

    public BlockState getBlockState(BlockPos pos) { return m_8055_(pos); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) { return m_7731_(pos, state, flags); }

    public FluidState getFluidState(BlockPos pos) { return m_6425_(pos); }

    public boolean isLoaded(BlockPos pos) { return m_46749_(pos); }

    /** isEmptyBlock(pos) */
    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /**
     * getRawBrightness(pos, skyDarken): the stand-in has sky light only: 15 where no block with collision
     * stands above the position, 0 under a roof; less the darkening.
     */
    public int m_45524_(BlockPos pos, int skyDarken) {
        int top = Math.max(GROUND_Y, placedTops.getOrDefault(BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_()), GROUND_Y));
        for (int y = pos.m_123342_() + 1; y <= top; y++) {
            if (m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_280555_()) return 0;
        }
        return Math.max(0, 15 - skyDarken);
    }

    /** blockEvent(pos, block, type, data): a block's animation (a chest lid) for clients; the stand-in shows none. */
    public void m_7696_(BlockPos pos, net.minecraft.world.level.block.Block block, int type, int data) {
    }

    /** getScoreboard() */
    public Scoreboard m_6188_() {
        return scoreboard;
    }

    /** addFreshEntity(entity): only a server level takes entities. */
    public boolean m_7967_(Entity entity) {
        return false;
    }

    /** getBlockEntity(pos) */
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** dimension() */
    public ResourceKey<Level> m_46472_() {
        return f_46428_;
    }

    public ResourceKey<Level> dimension() { return m_46472_(); }

    /** getFluidState(pos) */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getHeight(type, x, z): one above the top block the heightmap counts in the column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int y = Math.max(GROUND_Y, placedTops.getOrDefault(BlockPos.m_121882_(x, 0, z), GROUND_Y));
        for (; y >= MIN_Y; y--) {
            if (type.counts(m_8055_(pos.m_122178_(x, y, z)))) break;
        }
        return y + 1;
    }

    /** getMaxBuildHeight() */
    public int m_151558_() {
        return MIN_Y + HEIGHT;
    }

    /** The host's side: one tick of the block entities that tick (furnaces), at the positions ticking lets tick. */
    protected void tickBlockEntities(java.util.function.Predicate<BlockPos> ticking) {
        for (BlockEntity entity : java.util.List.copyOf(blockEntities.values())) {
            if (entity instanceof net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity furnace
                    && ticking.test(entity.m_58899_())) furnace.serverTick(this);
        }
    }

    /** The block entities in one chunk (LevelChunk's view). */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> in = new HashMap<>();
        blockEntities.forEach((pos, entity) -> {
            if (pos.m_123341_() >> 4 == chunk.f_45578_ && pos.m_123343_() >> 4 == chunk.f_45579_) in.put(pos, entity);
        });
        return in;
    }

    /** playSound(player, pos, sound, source, volume, pitch): the stand-in plays no sound. */
    public void m_5594_(@Nullable net.minecraft.world.entity.player.Player player, BlockPos pos,
                        net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** playSound(player, x, y, z, sound, source, volume, pitch): the stand-in plays no sound. */
    public void m_6263_(@Nullable net.minecraft.world.entity.player.Player player, double x, double y, double z,
                        net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }

    /** gameEvent(entity, event, pos): no listeners in the stand-in. */
    public void m_142346_(@Nullable Entity entity, net.minecraft.world.level.gameevent.GameEvent event, BlockPos pos) {
    }

    /** The host's side: the biome every position of this level lies in (plains unless the host sets another). */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome = new net.minecraft.core.Holder.Reference<>(
            ResourceKey.m_135785_(net.minecraft.core.registries.Registries.BIOME, new ResourceLocation("minecraft", "plains")),
            new net.minecraft.world.level.biome.Biome());

    /** getBiome(pos) */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(BlockPos pos) {
        return biome;
    }

    /** getSeaLevel() */
    public int m_5736_() {
        return GROUND_Y;
    }

    /** getMinBuildHeight() */
    public int m_141937_() {
        return MIN_Y;
    }

    public int getMinBuildHeight() { return m_141937_(); }

    public int getMaxBuildHeight() { return m_151558_(); }

    /** noCollision(entity, box): no block in the box stops motion. */
    public boolean m_45756_(@Nullable Entity entity, net.minecraft.world.phys.AABB box) {
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_); y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    if (m_8055_(new BlockPos(x, y, z)).m_280555_()) return false;
        return true;
    }

    /** getHeight() */
    public int m_141928_() {
        return HEIGHT;
    }

    /** The chunks (ChunkPos.asLong) the host has unloaded; every other chunk counts as loaded. */
    protected final java.util.Set<Long> unloadedChunks = new java.util.HashSet<>();

    /** hasChunk(x, z): every chunk counts as loaded unless the host unloaded it. */
    public boolean m_7232_(int x, int z) {
        return !unloadedChunks.contains(ChunkPos.m_45589_(x, z));
    }

    /** getServer(): none for a level that is not a server's */
    public net.minecraft.server.MinecraftServer m_7654_() {
        return null;
    }

    /** getRandom() */
    public net.minecraft.util.RandomSource m_213780_() {
        return f_46441_;
    }

    /** random */
    public final net.minecraft.util.RandomSource f_46441_ = net.minecraft.util.RandomSource.m_216327_();

    /** The host's side: whether this dimension has a ceiling (as the nether does). */
    public boolean hasCeiling;

    /** dimensionType() */
    public net.minecraft.world.level.dimension.DimensionType m_6042_() {
        return new net.minecraft.world.level.dimension.DimensionType(hasCeiling);
    }

    /** getHeightmapPos(type, pos): the column's position just above its top block of that heightmap. */
    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /** isLoaded(pos) */
    public boolean m_46749_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** hasChunkAt(pos) */
    public boolean m_46805_(BlockPos pos) {
        return m_46749_(pos);
    }

    /** getChunk(x, z) */
    public LevelChunk m_6325_(int x, int z) {
        return new LevelChunk(this, new ChunkPos(x, z));
    }

    public Difficulty m_46791_() {
        return difficulty;
    }

    /** The entities of this level (ServerLevel keeps them). */
    public java.util.List<net.minecraft.world.entity.Entity> getAllEntities() { return java.util.List.of(); }

    /** isClientSide. */
    public boolean m_5776_() {
        return false;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public RecipeManager m_7465_() {
        return recipeManager;
    }

    public RecipeManager getRecipeManager() { return m_7465_(); }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public RegistryAccess registryAccess() { return m_9598_(); }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** isDay(): the sun is up, from time of day 0 (sunrise) until 12000 (sunset). */
    public boolean m_46461_() {
        return m_46468_() % 24000L < 12000L;
    }
}
