package com.ixtavel.recruits.world;

import net.minecraft.server.level.ServerPlayer;

/** The players' unit counts; the client keeps its copy, and no message in the tree carries it yet. */
public class RecruitsPlayerUnitManager {

    public void broadCastUnitInfoToPlayer(ServerPlayer player) {
    }
}
