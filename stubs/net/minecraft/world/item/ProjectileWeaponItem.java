// Stand-in for the host's net.minecraft.world.item.ProjectileWeaponItem: a weapon that shoots projectiles, such as a bow; stacks to one.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem() {
        super(1);
    }
}
