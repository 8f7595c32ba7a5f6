// Stand-in for the host's net.minecraft.world.entity.npc.Villager: a villager with its villager data; it
// starts jobless at level 1.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData = new VillagerData(VillagerProfession.f_35585_, 1);

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** getVillagerData() */
    public VillagerData m_7141_() {
        return villagerData;
    }

    public VillagerData getVillagerData() { return m_7141_(); }

    public void setVillagerData(VillagerData data) {
        this.villagerData = data;
    }
}
