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

    private final net.minecraft.world.entity.ai.Brain<Villager> brain = new net.minecraft.world.entity.ai.Brain<>();
    private final net.minecraft.world.SimpleContainer inventory = new net.minecraft.world.SimpleContainer(8);
    /** The host's side: the villager's trading experience. */
    public int villagerXp;

    /** getBrain() */
    public net.minecraft.world.entity.ai.Brain<Villager> m_6274_() {
        return brain;
    }

    /** releasePoi(type): the point of interest held in that memory is freed and the memory erased. */
    public void m_35428_(net.minecraft.world.entity.ai.memory.MemoryModuleType<net.minecraft.core.GlobalPos> type) {
        brain.m_21952_(type).ifPresent(pos -> {
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level && level.m_46472_().equals(pos.m_122640_())
                    && level.m_8904_().isTaken(pos.m_122646_())) level.m_8904_().m_27154_(pos.m_122646_());
        });
        brain.m_21936_(type);
    }

    /** getVillagerXp() */
    public int m_7809_() {
        return villagerXp;
    }

    /** getInventory() */
    public net.minecraft.world.SimpleContainer m_35311_() {
        return inventory;
    }
}
