// Stand-in for the host's net.minecraft.world.entity.LivingEntity: an entity with attributes, health,
// equipment, and hurt and death (posting the Forge LivingAttackEvent, LivingHurtEvent and LivingDeathEvent).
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

    /** aiStep(): on the server, the AI step. */
    public void m_8107_() {
        if (!m_9236_().m_5776_()) m_6140_();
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
