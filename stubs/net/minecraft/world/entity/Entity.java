// Stand-in for the host's net.minecraft.world.entity.Entity: an id, a UUID, the level it is in, its
// position, rotation, motion and box, a custom name, riding, its type, synched data, and its NBT save and load.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Team;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static int nextId;

    private final int id = ++nextId;
    @Nullable private final EntityType<?> type;
    /** entityData */
    protected final SynchedEntityData f_19804_;
    protected final RandomSource random = RandomSource.m_216327_();
    /** xo, yo, zo: the position at the start of this tick. */
    public double f_19854_, f_19855_, f_19856_;
    /** horizontalCollision, minorHorizontalCollision: the last move was stopped by a block in the way. */
    public boolean f_19862_, f_185931_;
    /** On the ground: the block under the feet stops motion. */
    protected boolean onGround;
    private CompoundTag persistentData = new CompoundTag();
    private boolean crouching;
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private boolean removed;
    private float yRot, xRot;
    /** The yaw at the start of this tick. */
    public float f_19859_;
    /** Ticks lived. */
    public int f_19797_;
    /** tickCount (Mojang name): kept equal to f_19797_. */
    public int tickCount;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private final float width, height;
    private AABB box;
    @Nullable private Component customName;
    @Nullable private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    protected Entity(Level level) {
        this(level, 0.6F, 1.8F);
    }

    protected Entity(Level level, float width, float height) {
        this(null, level, width, height);
    }

    /** An entity of a type, sized as the type says. */
    protected Entity(EntityType<?> type, Level level) {
        this(type, level, type.width(), type.height());
    }

    private Entity(@Nullable EntityType<?> type, Level level, float width, float height) {
        this.type = type;
        this.level = level;
        this.width = width;
        this.height = height;
        m_6034_(0, 0, 0);
        f_19804_ = new SynchedEntityData(this);
        m_8097_();
    }

    /** defineSynchedData(): subclasses define their data slots here. */
    protected void m_8097_() {
    }

    /** getEntityData() */
    public SynchedEntityData m_20088_() {
        return f_19804_;
    }

    /** getType() */
    public EntityType<?> m_6095_() {
        return type;
    }


    public int m_19879_() {
        return id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    /** setUUID(uuid) */
    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    /** getStringUUID() */
    public String m_20149_() {
        return uuid.toString();
    }

    public UUID getUUID() { return m_20148_(); }

    /** getScoreboardName(): the string UUID; a player's is its name. */
    public String m_6302_() {
        return m_20149_();
    }

    /** getTeam(): its team on the level's scoreboard, null for none. */
    @Nullable
    public Team m_5647_() {
        return m_9236_().m_6188_().m_83500_(m_6302_());
    }

    /** isAlliedTo(other): both on the same team. */
    public boolean m_7307_(Entity other) {
        Team team = m_5647_();
        return team != null && team == other.m_5647_();
    }

    /** Forge's hook: the entity was added to a level, spawned or loaded. */
    public void onAddedToWorld() {
    }

    /** Forge's hook: the entity left its level, removed or unloaded. */
    public void onRemovedFromWorld() {
    }

    /** Forge's getPersistentData(): data other code keeps on the entity, saved with it. */
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    /** getRandom() */
    public RandomSource m_217043_() {
        return random;
    }

    /** getServer(): null off a server level. */
    @Nullable
    public MinecraftServer m_20194_() {
        return level instanceof ServerLevel server ? server.m_7654_() : null;
    }

    public Level m_9236_() {
        return level;
    }

    public Level m_20193_() {
        return level;
    }

    public Level level() { return m_9236_(); }

    public int getId() { return m_19879_(); }

    public Vec3 position() { return m_20182_(); }

    public BlockPos blockPosition() { return m_20183_(); }

    public double getX() { return m_20185_(); }

    public double getY() { return m_20186_(); }

    public double getZ() { return m_20189_(); }

    public boolean isAlive() { return m_6084_(); }

    public Component getName() { return m_7755_(); }

    @Nullable
    public Team getTeam() { return m_5647_(); }

    @Nullable
    public Entity getVehicle() { return m_20202_(); }

    public int getBlockY() { return m_146904_(); }

    /** getPose() */
    public Pose m_20089_() {
        return Pose.STANDING;
    }

    /** getDimensions(pose) */
    public EntityDimensions m_6972_(Pose pose) {
        return new EntityDimensions(width, height);
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Vec3 m_20182_() {
        return position;
    }

    public BlockPos m_20183_() {
        return BlockPos.m_274446_(position);
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    /** getBlockX/Y/Z() */
    public int m_146903_() {
        return m_20183_().m_123341_();
    }

    public int m_146904_() {
        return m_20183_().m_123342_();
    }

    public int m_146907_() {
        return m_20183_().m_123343_();
    }

    /** getEyeY() */
    public double m_20188_() {
        return position.f_82480_ + height * 0.85F;
    }

    /** getEyePosition() */
    public Vec3 m_146892_() {
        return new Vec3(position.f_82479_, m_20188_(), position.f_82481_);
    }

    /** chunkPosition() */
    public ChunkPos m_146902_() {
        return new ChunkPos(m_20183_());
    }

    /** getOnPos(): the block under the feet. */
    public BlockPos m_20097_() {
        return BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.2, position.f_82481_);
    }

    /** onGround() */
    public boolean m_20096_() {
        return onGround;
    }

    /** isUnderWater(): the block at the eyes holds a fluid. */
    public boolean m_5842_() {
        return !level.m_6425_(BlockPos.m_274561_(position.f_82479_, m_20188_(), position.f_82481_)).m_76178_();
    }

    /** isInWall(): the block at the eyes stops motion. */
    public boolean m_5830_() {
        return level.m_8055_(BlockPos.m_274561_(position.f_82479_, m_20188_(), position.f_82481_)).m_280555_();
    }

    /** isInWater(): the block at the feet holds a fluid. */
    public boolean m_20069_() {
        return !level.m_6425_(m_20183_()).m_76178_();
    }

    /** setPos(vec) */
    public void m_20219_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** setPos: the box follows, centred on x/z with its base at y. */
    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        box = new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
    }

    /** moveTo(x, y, z, yaw, pitch) */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
        f_19859_ = yRot;
    }

    /** copyPosition(other): its position and rotation. */
    public void m_20359_(Entity other) {
        m_7678_(other.position.f_82479_, other.position.f_82480_, other.position.f_82481_, other.yRot, other.xRot);
    }

    /** moveTo(pos, yaw, pitch): centred on the block's bottom. */
    public void m_20035_(BlockPos pos, float yRot, float xRot) {
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot);
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    /** The host's own rotation setter, for subclasses (a boat's interpolation). */
    protected void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The host's rotation setters (Mojang names; the code does not call them). */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public void m_20334_(double x, double y, double z) {
        deltaMovement = new Vec3(x, y, z);
    }

    public AABB m_20191_() {
        return box;
    }

    public float m_20205_() {
        return width;
    }

    public float m_20206_() {
        return height;
    }

    public double m_20275_(double x, double y, double z) {
        return position.m_82531_(x, y, z);
    }

    public double m_20238_(Vec3 v) {
        return position.m_82557_(v);
    }

    public double m_20280_(Entity other) {
        return m_20238_(other.position);
    }

    public float m_20270_(Entity other) {
        return (float) Math.sqrt(m_20280_(other));
    }

    /** getName(): the custom name, else the type's name. */
    public Component m_7755_() {
        if (customName != null) return customName;
        return type != null ? type.m_20676_() : Component.m_237113_(getClass().getSimpleName());
    }

    @Nullable
    public Component m_7770_() {
        return customName;
    }

    public boolean m_8077_() {
        return customName != null;
    }

    public void m_6593_(@Nullable Component name) {
        customName = name;
    }

    // ── Riding ──

    @Nullable
    public Entity m_20202_() {
        return vehicle;
    }

    public boolean m_20159_() {
        return vehicle != null;
    }

    public List<Entity> m_20197_() {
        return List.copyOf(passengers);
    }

    public Entity m_20201_() {
        Entity root = this;
        while (root.vehicle != null) root = root.vehicle;
        return root;
    }

    /** getFirstPassenger() */
    @Nullable
    public Entity m_146895_() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    /** getControllingPassenger(): none unless the kind of entity is steered by a rider. */
    @Nullable
    public LivingEntity m_6688_() {
        return null;
    }

    /** getIndirectPassengers(): the passengers, theirs, and so on. */
    public Stream<Entity> m_146897_() {
        return passengers.stream().flatMap(Entity::m_20199_);
    }

    /** This entity, then its passengers and theirs, depth first. */
    public Stream<Entity> m_20199_() {
        return Stream.concat(Stream.of(this), passengers.stream().flatMap(Entity::m_20199_));
    }

    /** startRiding: false for itself, its own passengers or a vehicle not alive. */
    public boolean m_20329_(Entity vehicle) {
        if (vehicle == this.vehicle) return false;
        for (Entity v = vehicle; v != null; v = v.vehicle) if (v == this) return false;
        if (!vehicle.m_6084_()) return false;
        m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        return true;
    }

    /** addPassenger(passenger): the vehicle takes on a rider that starts riding it. */
    protected void m_20348_(Entity passenger) {
        passengers.add(passenger);
    }

    /** stopRiding */
    public void m_8127_() {
        if (vehicle == null) return;
        vehicle.passengers.remove(this);
        vehicle = null;
    }

    // ── Removal ──

    public boolean m_6084_() {
        return !removed;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean isRemoved() { return m_213877_(); }

    /** remove(reason): riders get off and it leaves its vehicle. */
    public void m_142687_(RemovalReason reason) {
        removed = true;
        m_8127_();
        for (Entity p : List.copyOf(passengers)) p.m_8127_();
    }

    /** discard */
    public void m_146870_() {
        m_142687_(RemovalReason.DISCARDED);
    }

    /** is(entity) */
    public boolean m_7306_(Entity other) {
        return this == other;
    }

    /** isCrouching(): the shift key held. */
    public boolean m_6047_() {
        return crouching;
    }

    /** setShiftKeyDown(down) */
    public void m_20260_(boolean down) {
        crouching = down;
    }

    /** canBeCollidedWith(): whether other entities are stopped by it (boats, say). */
    public boolean m_5829_() {
        return false;
    }

    /** isPickable(): whether a player's crosshair can pick the entity, to hit or right-click it. */
    public boolean m_6087_() {
        return false;
    }

    /** interact(player, hand): a player's right-click on the entity; passes unless the entity acts on it. */
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** isSpectator() */
    public boolean m_5833_() {
        return false;
    }

    /** getSoundSource(): the category its sounds play in. */
    public net.minecraft.sounds.SoundSource m_5720_() {
        return net.minecraft.sounds.SoundSource.NEUTRAL;
    }

    /** sendSystemMessage(message): entities other than players ignore it. */
    public void m_213846_(net.minecraft.network.chat.Component message) {
    }

    /** Forge: the capability the entity offers; plain entities offer none. */
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> capability) {
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    /** spawnAtLocation(stack): drops the stack where it stands; null for an empty stack or off a server level. */
    @Nullable
    public ItemEntity m_19983_(ItemStack stack) {
        if (stack.m_41619_() || !(level instanceof ServerLevel server)) return null;
        ItemEntity item = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, stack);
        item.m_32010_(10);
        server.m_7967_(item);
        return item;
    }

    public void m_8119_() {
        f_19854_ = position.f_82479_;
        f_19855_ = position.f_82480_;
        f_19856_ = position.f_82481_;
        f_19859_ = yRot;
        tickCount = ++f_19797_;
    }

    // ── NBT ──

    /** saveAsPassenger(tag): the type id, this entity and its passengers; false when removed or of no type. */
    public boolean m_20086_(CompoundTag tag) {
        if (removed || type == null) return false;
        tag.m_128359_("id", EntityType.m_20613_(type).toString());
        m_20240_(tag);
        return true;
    }

    /** saveWithoutId(tag): position, motion, rotation, UUID, custom name, passengers, then the subclass's data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(position.f_82479_, position.f_82480_, position.f_82481_));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(new FloatTag(yRot));
        rotation.add(new FloatTag(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128379_("OnGround", onGround);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (!persistentData.m_128456_()) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.m_20086_(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    /** load(tag): the reverse of saveWithoutId (passengers are loaded by EntityType.loadEntityRecursive). */
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6), motion = tag.m_128437_("Motion", 6), rotation = tag.m_128437_("Rotation", 5);
        if (motion.size() == 3) m_20334_(num(motion, 0), num(motion, 1), num(motion, 2));
        if (pos.size() == 3) m_6034_(num(pos, 0), num(pos, 1), num(pos, 2));
        if (rotation.size() == 2) {
            yRot = (float) num(rotation, 0);
            xRot = (float) num(rotation, 1);
            f_19859_ = yRot;
        }
        onGround = tag.m_128471_("OnGround");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128441_("CustomName") ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    /** addAdditionalSaveData(tag): the subclass's own data. */
    protected void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData(tag) */
    protected void m_7378_(CompoundTag tag) {
    }

    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(new DoubleTag(v));
        return list;
    }

    private static double num(ListTag list, int i) {
        return ((NumericTag) list.get(i)).num().doubleValue();
    }
}
