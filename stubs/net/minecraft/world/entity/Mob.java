// Stand-in for the host's net.minecraft.world.entity.Mob: a living entity with AI: goal and target selectors,
// a navigation, move, look and jump controls, a target, and persistence. Each server tick runs the AI, then
// the controls; walking is straight, stepping up one block where the block ahead is in the way (as a jump
// would); the living entity's move by its motion then lets it fall.
package net.minecraft.world.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    /** goalSelector */
    public final GoalSelector f_21345_ = new GoalSelector();
    /** targetSelector */
    public final GoalSelector f_21346_ = new GoalSelector();
    private final MoveControl moveControl;
    private final LookControl lookControl;
    private final JumpControl jumpControl;
    private final Sensing sensing;
    protected PathNavigation navigation;
    @Nullable private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        lookControl = new LookControl(this);
        jumpControl = new JumpControl(this);
        sensing = new Sensing(this);
        navigation = m_6037_(level);
        if (level != null && !level.m_5776_()) m_8099_();
    }

    /** createMobAttributes() */
    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0D);
    }

    /** registerGoals(): subclasses add their goals here. */
    protected void m_8099_() {
    }

    /** createNavigation(level) */
    protected PathNavigation m_6037_(Level level) {
        return new GroundPathNavigation(this, level);
    }

    /** getNavigation() */
    public PathNavigation m_21573_() {
        return navigation;
    }

    /** getMoveControl() */
    public MoveControl m_21566_() {
        return moveControl;
    }

    /** getLookControl() */
    public LookControl m_21563_() {
        return lookControl;
    }

    /** getJumpControl() */
    public JumpControl m_21569_() {
        return jumpControl;
    }

    /** getSensing() */
    public Sensing m_21574_() {
        return sensing;
    }

    /** getMaxHeadXRot() */
    public int m_8132_() {
        return 40;
    }

    /** getTarget() */
    @Nullable
    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget(target) */
    public void m_6710_(@Nullable LivingEntity target) {
        this.target = target;
    }

    /** setPersistenceRequired() */
    public void m_21530_() {
        persistenceRequired = true;
    }

    /** doHurtTarget(target): a blow with its attack damage; false when the target took none. */
    public boolean m_7327_(Entity target) {
        return target instanceof LivingEntity living && m_9236_() instanceof net.minecraft.server.level.ServerLevel level
                && living.m_6469_(level.m_269111_().m_269333_(this), (float) m_21133_(Attributes.f_22281_));
    }

    /** wantsToPickUp(stack) */
    public boolean m_7243_(ItemStack stack) {
        return true;
    }

    /** mobInteract(player, hand) */
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** finalizeSpawn(level, difficulty, reason, data, tag): called when spawned; returns the group data. */
    @Nullable
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        return data;
    }

    // ── AI and movement ──

    @Override
    protected void m_6140_() {
        sensing.m_26789_();
        if ((f_19797_ + m_19879_()) % 2 == 0) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
        } else {
            f_21346_.m_186081_(false);
            f_21345_.m_186081_(false);
        }
        navigation.m_7638_();
        moveControl.m_8126_();
        lookControl.m_8128_();
        jumpControl.m_8124_();
    }

    /** Steps by dx, dz: up one block onto a block in the way when the two above it are free, else stopped there. */
    public void walk(double dx, double dz) {
        double x = m_20185_() + dx, y = m_20186_(), z = m_20189_() + dz;
        BlockPos feet = BlockPos.m_274561_(x, y, z);
        f_19862_ = f_185931_ = false;
        if (blocks(feet)) {
            if (blocks(feet.m_7494_()) || blocks(feet.m_6630_(2))) {
                f_19862_ = true;
                return;
            }
            y = feet.m_123342_() + 1;
        }
        m_6034_(x, y, z);
    }

    private boolean blocks(BlockPos pos) {
        return m_9236_().m_8055_(pos).m_280555_();
    }

    // ── NBT ──

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }

    /** The entity holding this mob's lead, or null. */
    @javax.annotation.Nullable
    private Entity leashHolder;

    /** isLeashed() */
    public boolean m_21523_() {
        return leashHolder != null;
    }

    /** getLeashHolder() */
    @javax.annotation.Nullable
    public Entity m_21524_() {
        return leashHolder;
    }

    /** dropLeash(broadcast, dropItem): the lead comes off, dropped as an item when asked. */
    public void m_21455_(boolean broadcast, boolean dropItem) {
        if (leashHolder == null) return;
        leashHolder = null;
        if (dropItem) m_19983_(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.f_42655_));
    }
}
