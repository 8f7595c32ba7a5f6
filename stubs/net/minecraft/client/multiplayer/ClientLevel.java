// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: the client's view of a level. As with
// an integrated server, it shows the server's own level: blocks, heights and time are read from it.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        this.server = server;
    }

    /** isClientSide */
    @Override
    public boolean m_5776_() {
        return true;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return server.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return server.m_7702_(pos);
    }

    @Override
    public List<Entity> getAllEntities() {
        return server.getAllEntities();
    }

    /** getEntity(id): the entity of that network id, as the server shows it to this client. */
    public Entity m_6815_(int id) {
        for (Entity entity : getAllEntities()) if (entity.m_19879_() == id) return entity;
        return null;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return server.m_6425_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        return server.m_6924_(type, x, z);
    }

    @Override
    public int m_141937_() {
        return server.m_141937_();
    }

    @Override
    public boolean m_7232_(int x, int z) {
        return server.m_7232_(x, z);
    }

    /** getRecipeManager: the server's recipes, as the server sends them to its clients */
    @Override
    public net.minecraft.world.item.crafting.RecipeManager m_7465_() {
        return server.m_7465_();
    }

    @Override
    public long m_46467_() {
        return server.m_46467_();
    }

    @Override
    public long m_46468_() {
        return server.m_46468_();
    }
}
