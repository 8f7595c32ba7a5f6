// Stand-in for the host's net.minecraft.world.entity.player.Player: a living entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    /** containerMenu: the menu the player has open, or null */
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
    }

    /** getInventory() */
    public Inventory m_150109_() {
        return inventory;
    }

    public Inventory getInventory() { return m_150109_(); }

    /** closeContainer: the open menu is closed */
    public void m_6915_() {
        f_36096_ = null;
    }

    private final Abilities abilities = new Abilities();

    /** getAbilities() */
    public Abilities m_150110_() {
        return abilities;
    }

    /** experienceLevel */
    public int f_36078_;
    /** experienceProgress: the share of the next level reached, 0 to 1 */
    public float f_36080_;

    /** getXpNeededForNextLevel() */
    public int m_36323_() {
        return f_36078_ >= 30 ? 112 + (f_36078_ - 30) * 9 : f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    /** giveExperiencePoints(points): points move the progress, whole levels carry over; never below level 0. */
    public void m_6756_(int points) {
        f_36080_ += (float) points / m_36323_();
        while (f_36080_ < 0) {
            if (f_36078_ == 0) {
                f_36080_ = 0;
                break;
            }
            float missing = f_36080_ * m_36323_();
            f_36078_--;
            f_36080_ = 1 + missing / m_36323_();
        }
        while (f_36080_ >= 1) {
            float over = (f_36080_ - 1) * m_36323_();
            f_36078_++;
            f_36080_ = over / m_36323_();
        }
    }

    /** getLuck(): the luck attribute's base, 0; luck effects and gear are not modelled */
    public float m_36336_() {
        return 0;
    }

    /** isCreative() */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    public GameProfile m_36316_() {
        return profile;
    }

    /** A player is on the scoreboard by its name. */
    @Override
    public String m_6302_() {
        return profile.getName();
    }

    public Component m_7755_() {
        return Component.m_237113_(profile.getName());
    }

    /** The host's side: the system chat messages this player got, oldest first. */
    public final java.util.List<Component> systemMessages = new java.util.ArrayList<>();

    /** sendSystemMessage(message) */
    public void m_213846_(Component message) {
        systemMessages.add(message);
    }

    public void sendSystemMessage(Component message) { m_213846_(message); }

    /** drop(stack, traceItem): the stack falls where the player stands. */
    public net.minecraft.world.entity.item.ItemEntity m_36176_(net.minecraft.world.item.ItemStack stack, boolean traceItem) {
        return m_19983_(stack);
    }
}
