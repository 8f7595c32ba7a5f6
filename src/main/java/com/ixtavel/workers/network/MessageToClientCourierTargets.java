/*
 * Client-bound reply carrying the result of a courier target scan. toBytes writes the waypoint,
 * the loaded flag and a count-prefixed list of Target entries, and fromBytes reads them back field
 * by field in the same order. On the client the data is handed to the open CourierScreen. If
 * another screen is open, the reply is dropped.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.client.gui.CourierScreen;
import com.ixtavel.workers.world.CourierAction;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class MessageToClientCourierTargets implements Message<MessageToClientCourierTargets> {

    /**
     * One candidate area: its UUID, the area type it was found under, a display name that may be
     * empty, its position and its summed container slot count.
     */
    public record Target(UUID id, CourierAction.SourceType type, String name, BlockPos pos, int slots) {
    }

    private BlockPos waypointPos;
    private boolean loaded;
    private List<Target> targets;

    /**
     * Starts with an empty list so the instance never holds a null list before fromBytes.
     */
    public MessageToClientCourierTargets() {
        this.targets = new ArrayList<>();
    }

    public MessageToClientCourierTargets(BlockPos waypointPos, boolean loaded, List<Target> targets) {
        this.waypointPos = waypointPos;
        this.loaded = loaded;
        this.targets = targets;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.CLIENT;
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void executeClientSide(NetworkEvent.Context context) {
        // The reply is ignored if the player has closed or replaced the CourierScreen since
        // sending the request.
        if (Minecraft.m_91087_().f_91080_ instanceof CourierScreen courierScreen) {
            courierScreen.onTargetsReceived(waypointPos, loaded, targets);
        }
    }

    @Override
    public MessageToClientCourierTargets fromBytes(FriendlyByteBuf buf) {
        this.waypointPos = buf.m_130135_();
        this.loaded = buf.readBoolean();
        // The size written first tells how many entries follow, and it presizes the list.
        int size = buf.m_130242_();
        this.targets = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            UUID id = buf.m_130259_();
            // Each field is read with the reader that matches its writer in toBytes, so both sides
            // must share the same SourceType constants.
            CourierAction.SourceType type = buf.m_130066_(CourierAction.SourceType.class);
            String name = buf.m_130277_();
            BlockPos pos = buf.m_130135_();
            int slots = buf.m_130242_();
            targets.add(new Target(id, type, name, pos, slots));
        }
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130064_(this.waypointPos);
        buf.writeBoolean(this.loaded);
        // The count goes before the entries so fromBytes knows how many to read. Each entry's
        // fields are then written in the order fromBytes reads them.
        buf.m_130130_(targets.size());

        for (Target target : targets) {
            buf.m_130077_(target.id());
            buf.m_130068_(target.type());
            buf.m_130070_(target.name());
            buf.m_130064_(target.pos());
            buf.m_130130_(target.slots());
        }
    }
}
