// Stand-in for the host's net.minecraft.world.entity.ai.memory.MemoryModuleType: a kind of memory a brain
// keeps, such as a villager's home bed or its job site.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;

public class MemoryModuleType<U> {
    /** HOME: the villager's bed. */
    public static final MemoryModuleType<GlobalPos> f_26359_ = new MemoryModuleType<>("home");
    /** JOB_SITE: the villager's claimed workstation. */
    public static final MemoryModuleType<GlobalPos> f_26360_ = new MemoryModuleType<>("job_site");
    /** POTENTIAL_JOB_SITE: a workstation the villager heads for. */
    public static final MemoryModuleType<GlobalPos> f_26361_ = new MemoryModuleType<>("potential_job_site");
    /** MEETING_POINT: the village bell. */
    public static final MemoryModuleType<GlobalPos> f_26362_ = new MemoryModuleType<>("meeting_point");

    private final String id;

    private MemoryModuleType(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
