// Stand-in for the host's net.minecraft.world.entity.LivingEntity: an entity with attributes, health,
// equipment, and hurt and death (posting the Forge LivingAttackEvent, LivingHurtEvent and LivingDeathEvent); each
// server tick it moves by its motion, with gravity and ladders.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    /** Died, and is being removed. */
    protected boolean dead;
    /** The head's yaw. */
    public float yHeadRot;
    /** The arm swinging this tick, and which. */
    public boolean swinging;
    public InteractionHand swingingArm;
    @Nullable private InteractionHand usingHand;
    @Nullable private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable private DamageSource lastDamageSource;

    /** A living entity of no registered type (a player): the attributes every living entity has. */
    protected LivingEntity(Level level) {
        super(level);
        attributes = m_21183_().m_22265_().createMap();
        health = m_21233_();
    }

    /** Attributes from those the loader collected for the type (a type with none gets the living ones). */
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = (DefaultAttributes.m_22301_(type) ? DefaultAttributes.m_22297_(type) : m_21183_().m_22265_()).createMap();
        health = m_21233_();
    }

    /** createLivingAttributes() */
    public static AttributeSupplier.Builder m_21183_() {
        return new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_)
                .m_22266_(Attributes.f_22279_).m_22266_(Attributes.f_22284_);
    }

    // ── Attributes and health ──

    /** getAttribute(attribute): null when the type lacks it. */
    @Nullable
    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    /** getAttributeValue(attribute) */
    public double m_21133_(Attribute attribute) {
        return attributes.m_22181_(attribute);
    }

    public float m_21223_() {
        return health;
    }

    /** setHealth(health): kept within 0 and the maximum. */
    public void m_21153_(float health) {
        this.health = Mth.m_14036_(health, 0.0F, m_21233_());
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    /** getArmorValue() */
    public int m_21230_() {
        AttributeInstance armor = m_21051_(Attributes.f_22284_);
        return armor == null ? 0 : Mth.m_14107_(armor.m_22135_());
    }

    /** isDeadOrDying() */
    public boolean m_21224_() {
        return health <= 0.0F;
    }

    private final net.minecraft.world.entity.ai.Brain<?> brain = new net.minecraft.world.entity.ai.Brain<>();

    /** getBrain(): the mob's memories. */
    public net.minecraft.world.entity.ai.Brain<?> m_6274_() {
        return brain;
    }

    /** onClimbable(): the block at its feet is climbable (a ladder). */
    public boolean m_6147_() {
        return !m_5833_() && m_9236_().m_8055_(m_20183_()).m_204336_(net.minecraft.tags.BlockTags.f_13082_);
    }

    @Override
    public boolean m_6084_() {
        return super.m_6084_() && !m_21224_();
    }

    // ── Damage and death ──

    /** hurt(source, amount): false when it took no damage (dead, or an event handler canceled it). */
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_() || !m_6084_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != this) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        m_21153_(health - hurt.getAmount());
        if (m_21224_()) m_6667_(source);
        return true;
    }

    /** die(source): unless a LivingDeathEvent handler cancels it, the entity is dead and removed. */
    public void m_6667_(DamageSource source) {
        if (m_213877_() || dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        m_142687_(RemovalReason.KILLED);
    }

    /** getLastHurtByMob() */
    @Nullable
    public LivingEntity m_21188_() {
        return lastHurtByMob;
    }

    /** getLastHurtByMobTimestamp(): the tick count when it was last hurt by a mob. */
    public int m_21213_() {
        return lastHurtByMobTimestamp;
    }

    /** getLastDamageSource() */
    @Nullable
    public DamageSource m_21225_() {
        return lastDamageSource;
    }

    /** getKillCredit(): the mob that last hurt it. */
    @Nullable
    public LivingEntity m_21232_() {
        return lastHurtByMob;
    }

    /** canAttack(target): a target that is alive and no spectator. */
    public boolean m_6779_(LivingEntity target) {
        return target.m_6084_() && !target.m_5833_();
    }

    /** hasLineOfSight(entity): no motion-blocking block between the eyes, in the same level. */
    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = new Vec3(m_20185_(), m_20188_(), m_20189_());
        Vec3 to = new Vec3(other.m_20185_(), other.m_20188_(), other.m_20189_());
        double length = Math.sqrt(from.m_82557_(to));
        if (length > 128.0) return false;
        for (double d = 0; d < length; d += 0.25) {
            Vec3 at = from.m_82549_(to.m_82546_(from).m_82490_(d / length));
            if (m_9236_().m_8055_(net.minecraft.core.BlockPos.m_274446_(at)).m_280555_()) return false;
        }
        return true;
    }

    // ── Equipment ──

    /** getItemBySlot(slot) */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.f_41583_);
    }

    /** setItemSlot(slot, stack) */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** getMainHandItem() */
    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    /** getOffhandItem() */
    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    /** getItemInHand(hand) */
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    /** setItemInHand(hand, stack) */
    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** startUsingItem(hand): starts using the item in the hand (a shield is then raised). */
    public void m_6672_(InteractionHand hand) {
        if (!m_21120_(hand).m_41619_()) usingHand = hand;
    }

    /** stopUsingItem() */
    public void m_5810_() {
        usingHand = null;
    }

    /** isUsingItem() */
    public boolean m_6117_() {
        return usingHand != null;
    }

    /** swing(hand): the arm swings (seen by the client; no effect on the server). */
    public void m_6674_(InteractionHand hand) {
        swinging = true;
        swingingArm = hand;
    }

    // ── Tick ──

    @Override
    public void m_8119_() {
        super.m_8119_();
        swinging = false;
        m_8107_();
    }

    /** aiStep(): on the server, the AI step, then the move by its motion (not for a player: its client moves it). */
    public void m_8107_() {
        if (m_9236_().m_5776_()) return;
        m_6140_();
        if (!(this instanceof net.minecraft.world.entity.player.Player) && !m_20159_()) travel();
    }

    /** travel(): moves by its motion, stopped by the blocks in the way. Off the ground gravity pulls it down; on a
     * climbable block it sinks at most 0.15 a tick, and goes up at 0.2 while its last move pushed into something;
     * in water it sinks no further. Then the motion damps. */
    private void travel() {
        Vec3 v = m_20184_();
        double x = m_20185_(), y = m_20186_(), z = m_20189_(), vy = v.f_82480_;
        boolean climbing = m_6147_(), water = m_20069_();
        if (climbing) vy = f_19862_ ? 0.2 : Math.max(vy, -0.15);
        if (water) vy = Math.max(vy, 0.0);
        boolean blockedX = v.f_82479_ != 0 && inWay(x + v.f_82479_, y, z);
        if (!blockedX) x += v.f_82479_;
        boolean blockedZ = v.f_82481_ != 0 && inWay(x, y, z + v.f_82481_);
        if (!blockedZ) z += v.f_82481_;
        f_19862_ = blockedX || blockedZ;
        double to = y + vy, top = y + m_20206_();
        // up, the head stops under the first block in the way; down, the feet stop on it
        if (vy > 0) {
            for (int by = (int) Math.ceil(top - 1.0E-7); by < top + vy; by++) if (blocks(x, by, z)) { to = by - m_20206_(); vy = 0; break; }
        } else {
            for (int by = (int) Math.floor(y) - 1; by >= Math.floor(to); by--) if (blocks(x, by, z)) { to = by + 1; vy = 0; break; }
        }
        y = to;
        m_6034_(x, y, z);
        onGround = vy <= 0 && y == Math.floor(y) && blocks(x, y - 1, z);
        if (onGround) vy = 0;
        else if (!water) vy -= 0.08;
        double friction = onGround ? 0.546 : 0.91;
        m_20334_(blockedX ? 0 : v.f_82479_ * friction, vy * 0.98, blockedZ ? 0 : v.f_82481_ * friction);
    }

    /** A block stopping motion at the feet or anywhere up to the head, were it at x, y, z. */
    private boolean inWay(double x, double y, double z) {
        for (int by = (int) Math.floor(y); by < y + m_20206_() - 1.0E-7; by++) if (blocks(x, by, z)) return true;
        return false;
    }

    private boolean blocks(double x, double y, double z) {
        return m_9236_().m_8055_(net.minecraft.core.BlockPos.m_274561_(x, y, z)).m_280555_();
    }

    /** serverAiStep() */
    protected void m_6140_() {
    }

    // ── NBT ──

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Health", health);
        ListTag items = new ListTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) items.add(m_6844_(slot).m_41739_(new CompoundTag()));
        tag.m_128365_("Equipment", items);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        ListTag items = tag.m_128437_("Equipment", 10);
        EquipmentSlot[] slots = EquipmentSlot.values();
        for (int i = 0; i < items.size() && i < slots.length; i++) m_8061_(slots[i], ItemStack.m_41712_(items.m_128728_(i)));
    }

    /** The host's side: whether the entity lies asleep in a bed. */
    public boolean sleeping;

    /** isSleeping() */
    public boolean m_5803_() {
        return sleeping;
    }

    /** stopSleeping() */
    public void m_5796_() {
        sleeping = false;
    }
}
