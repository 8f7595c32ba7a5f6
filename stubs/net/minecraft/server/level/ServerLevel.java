// Stand-in for the host's net.minecraft.server.level.ServerLevel: a level on the server with its
// entities and the saved data kept under <world>/data. Adding an entity posts EntityJoinLevelEvent (a
// handler may cancel it); a removed entity leaves at the next tick, posting EntityLeaveLevelEvent. Each tick
// runs the entities, then the block entities that tick, then the random ticks of the blocks, in loaded chunks.
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final List<Entity> entities = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DamageSources damageSources = new DamageSources();
    @Nullable private net.minecraft.world.entity.ai.village.poi.PoiManager poiManager;

    public ServerLevel(MinecraftServer server, File worldFolder) {
        this.server = server;
        this.dataStorage = new DimensionDataStorage(new File(worldFolder, "data"));
        this.levelDat = new File(worldFolder, "level.dat");
        if (levelDat.exists()) {
            try {
                net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.NbtIo.readCompressed(levelDat);
                gameTime = tag.m_128454_("Time");
                dayTime = tag.m_128454_("DayTime");
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }

    private final File levelDat;

    /** The host's side: keeps the level's game time and day time in level.dat. */
    public void saveLevelData() {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128356_("Time", gameTime);
        tag.m_128356_("DayTime", dayTime);
        try {
            net.minecraft.nbt.NbtIo.writeCompressed(tag, levelDat);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public MinecraftServer m_7654_() {
        return server;
    }

    /** getChunkSource() */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getPoiManager() */
    public net.minecraft.world.entity.ai.village.poi.PoiManager m_8904_() {
        if (poiManager == null) poiManager = new net.minecraft.world.entity.ai.village.poi.PoiManager(blocks);
        return poiManager;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    /** structureManager() */
    public net.minecraft.world.level.StructureManager m_215010_() {
        return structureManager;
    }

    public DimensionDataStorage getDataStorage() {
        return m_8895_();
    }

    @Override
    public List<Entity> getAllEntities() {
        return entities;
    }

    /** addFreshEntity(entity): false when an entity with its UUID is here already, or a join handler cancels. */
    public boolean m_7967_(Entity entity) {
        if (m_8791_(entity.m_20148_()) != null) return false;
        entity.setLevel(this);
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.add(entity);
        entity.onAddedToWorld();
        return true;
    }

    /** tryAddFreshEntityWithPassengers(entity): adds it and its passengers unless one of their UUIDs is here already. */
    public boolean m_8860_(Entity entity) {
        if (entity.m_20199_().anyMatch(e -> m_8791_(e.m_20148_()) != null)) return false;
        entity.m_20199_().forEach(this::m_7967_);
        return true;
    }

    /** getEntity(uuid): null when no loaded entity here has it (one in an unloaded chunk is not loaded). */
    @Nullable
    public Entity m_8791_(@Nullable UUID uuid) {
        for (Entity e : entities) if (!e.m_213877_() && e.m_20148_().equals(uuid) && m_46749_(e.m_20183_())) return e;
        return null;
    }

    @Nullable
    public Entity getEntity(@Nullable UUID uuid) { return m_8791_(uuid); }

    /** players(): the players in this level. */
    @Override
    public List<ServerPlayer> m_6907_() {
        return server.m_6846_().m_11314_().stream().filter(p -> p.m_9236_() == this).toList();
    }

    /** isPositionEntityTicking(pos): every chunk counts as loaded and ticking unless the host unloaded it. */
    public boolean m_143340_(BlockPos pos) {
        return m_46805_(pos);
    }

    /** areEntitiesLoaded(chunkPosLong): every chunk counts as loaded unless the host unloaded it. */
    public boolean m_143319_(long chunkPos) {
        return !unloadedChunks.contains(chunkPos);
    }

    /** The host's side: a chunk leaves the loaded range (ChunkEvent.Unload is posted first); its entities stop ticking. */
    public void unloadChunk(int x, int z) {
        if (!m_7232_(x, z)) return;
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Unload(m_6325_(x, z), this));
        unloadedChunks.add(net.minecraft.world.level.ChunkPos.m_45589_(x, z));
    }

    /** The host's side: a chunk enters the loaded range again (ChunkEvent.Load is posted after). */
    public void loadChunk(int x, int z) {
        if (unloadedChunks.remove(net.minecraft.world.level.ChunkPos.m_45589_(x, z)))
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.ChunkEvent.Load(m_6325_(x, z), this));
    }

    /** getAllEntities() */
    public Iterable<Entity> m_8583_() {
        return List.copyOf(entities);
    }

    private final net.minecraft.world.entity.raid.Raids raids = new net.minecraft.world.entity.raid.Raids();

    /** getRaids() */
    public net.minecraft.world.entity.raid.Raids m_8905_() {
        return raids;
    }

    /** getRaidAt(pos): the raid going on near the position, or null. */
    @Nullable
    public net.minecraft.world.entity.raid.Raid m_8832_(BlockPos pos) {
        return raids.at(pos);
    }

    /** The host's side: the particles sent to players, as "id x y z count". */
    public final List<String> sentParticles = new ArrayList<>();

    /** sendParticles(type, x, y, z, count, dx, dy, dz, speed): the number of players it was sent to. */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T type, double x, double y, double z, int count,
                                                                               double dx, double dy, double dz, double speed) {
        sentParticles.add(type + " " + x + " " + y + " " + z + " " + count);
        return m_6907_().size();
    }

    /** damageSources() */
    public DamageSources m_269111_() {
        return damageSources;
    }

    /** getCurrentDifficultyAt(pos) */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(m_46791_());
    }

    /** The host's side: one game tick of this level. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : List.copyOf(entities)) {
            if (!e.m_213877_()) {
                if (m_143340_(e.m_20183_())) e.m_8119_();
            }
            else {
                entities.remove(e);
                e.onRemovedFromWorld();
                MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
            }
        }
        tickBlockEntities(this::m_143340_);
        // Random ticks: each block gets randomTickSpeed of a section's 4096 a tick, as the host picks them.
        int speed = m_46469_().m_46215_(net.minecraft.world.level.GameRules.f_46143_);
        List<BlockPos> picked = new ArrayList<>();
        for (BlockPos pos : blocks.keySet()) if (f_46441_.m_188503_(4096) < speed) picked.add(pos);
        for (BlockPos pos : picked) if (m_143340_(pos)) m_8055_(pos).m_222972_(this, pos, f_46441_);
    }
}
