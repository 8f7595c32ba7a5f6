// Stand-in for the host's net.minecraft.world.entity.Pose: the body pose an entity's size depends on.
package net.minecraft.world.entity;

public enum Pose {
    STANDING
}
