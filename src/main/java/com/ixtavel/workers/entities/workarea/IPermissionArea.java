/*
 * An area that decides who may see and use it.
 */
package com.ixtavel.workers.entities.workarea;

import net.minecraft.world.entity.player.Player;

public interface IPermissionArea {

    boolean canPlayerSee(Player player);
}
