// Stand-in for the host's net.minecraft.world.entity.ai.navigation.GroundPathNavigation: the navigation of
// walking mobs. Whether they may float in water is recorded; nothing here swims.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class GroundPathNavigation extends PathNavigation {
    private boolean canFloat;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    /** setCanFloat(canFloat) */
    public void m_7008_(boolean canFloat) {
        this.canFloat = canFloat;
    }
}
