// Stand-in for the host's net.minecraft.world.entity.npc.VillagerData: a villager's profession and its level
// in it (1 to 5).
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerProfession profession, int level) {
    /** getProfession() */
    public VillagerProfession m_35571_() {
        return profession;
    }

    /** getLevel() */
    public int m_35576_() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(profession, level);
    }
}
