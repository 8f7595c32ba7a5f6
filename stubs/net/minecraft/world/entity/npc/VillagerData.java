// Stand-in for the host's net.minecraft.world.entity.npc.VillagerData: a villager's biome type, profession and
// its level in it (1 to 5).
package net.minecraft.world.entity.npc;

public record VillagerData(VillagerType type, VillagerProfession profession, int level) {
    /** A plains villager. */
    public VillagerData(VillagerProfession profession, int level) {
        this(new VillagerType("plains"), profession, level);
    }

    /** getType() */
    public VillagerType m_35560_() {
        return type;
    }

    /** getProfession() */
    public VillagerProfession m_35571_() {
        return profession;
    }

    /** getLevel() */
    public int m_35576_() {
        return level;
    }

    public VillagerData setProfession(VillagerProfession profession) {
        return new VillagerData(type, profession, level);
    }
}
