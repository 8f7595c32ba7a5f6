/*
 * Handles an owner's request, on the server, for the areas a courier could deliver to around one
 * waypoint, and answers only the sender with a MessageToClientCourierTargets. toBytes writes the
 * courier UUID and the waypoint, and fromBytes reads them back in the same order before
 * executeServerSide runs. The handler finds the courier near the sender and checks ownership. It
 * then scans every type in AREA_TYPES with CourierWorkGoal.findTargetAreas and turns each area
 * into a Target with a display name and a container slot count. Nothing is sent when the sender is
 * missing or does not own the courier.
 */
package com.ixtavel.workers.network;

import com.ixtavel.workers.WorkersMain;
import com.ixtavel.workers.entities.CourierEntity;
import com.ixtavel.workers.entities.ai.CourierWorkGoal;
import com.ixtavel.workers.entities.workarea.AbstractWorkAreaEntity;
import com.ixtavel.workers.entities.workarea.MarketArea;
import com.ixtavel.workers.world.CourierAction;

import de.maxhenkel.workers.corelib.net.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Owner requests the possible target areas of a courier. The server looks up the areas around the courier's
 * waypoint and replies with the candidates. */
public class MessageRequestCourierTargets implements Message<MessageRequestCourierTargets> {

    /** The area types offered as courier targets. */
    private static final CourierAction.SourceType[] AREA_TYPES =
            {CourierAction.SourceType.STORAGE, CourierAction.SourceType.MARKET, CourierAction.SourceType.KITCHEN,
                    CourierAction.SourceType.WORKSHOP};

    /**
     * Both fields are null on an instance made by the no-arg constructor until fromBytes fills
     * them.
     */
    private UUID courierUuid;
    private BlockPos waypointPos;

    public MessageRequestCourierTargets() {
    }

    public MessageRequestCourierTargets(UUID courierUuid, BlockPos waypointPos) {
        this.courierUuid = courierUuid;
        this.waypointPos = waypointPos;
    }

    @Override
    public Dist getExecutingSide() {
        return Dist.DEDICATED_SERVER;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer player = context.getSender();
        if (player == null) {
            return;
        }
        ServerLevel level = player.m_284548_();

        // The courier is found only if it is alive and inside the sender's box grown by 32, so a
        // request for a courier farther away is dropped without a reply.
        CourierEntity courier = player.m_20193_()
                .m_6443_(CourierEntity.class, player.m_20191_().m_82400_(32),
                        w -> w.m_20148_().equals(courierUuid) && w.m_6084_())
                .stream().findAny().orElse(null);
        // The owned flag and a matching owner UUID are both required, so another player's courier
        // gets no reply.
        if (courier == null || !courier.isOwned() || !player.m_20148_().equals(courier.getOwnerUUID())) {
            return;
        }

        // Only loaded chunks are scanned; an unloaded waypoint chunk is reported as not loaded.
        boolean loaded = level.m_46749_(waypointPos) && level.m_143319_(ChunkPos.m_151388_(waypointPos));

        // The list stays empty when the waypoint is not loaded, so the client still gets a reply,
        // with loaded false and no targets.
        List<MessageToClientCourierTargets.Target> scan = new ArrayList<>();
        if (loaded) {
            // The order of AREA_TYPES sets the order of targets in the reply, and an area found
            // under two types appears twice, once for each type.
            for (CourierAction.SourceType type : AREA_TYPES) {
                for (AbstractWorkAreaEntity area : CourierWorkGoal.findTargetAreas(courier, level, waypointPos, type)) {
                    scan.add(new MessageToClientCourierTargets.Target(
                            area.m_20148_(), type, getAreaName(area), area.m_20183_(), countSlots(area)));
                }
            }
        }
        WorkersMain.SIMPLE_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new MessageToClientCourierTargets(waypointPos, loaded, scan));
    }

    /**
     * Prefers the area's custom name, and falls back to the market name for a MarketArea without
     * one. It never returns null, so the client always gets a string.
     */
    private static String getAreaName(AbstractWorkAreaEntity area) {
        String name = area.m_7770_() != null ? area.m_7770_().getString() : "";
        if (name.isEmpty() && area instanceof MarketArea market) {
            name = market.getMarketName();
        }
        return name != null ? name : "";
    }

    /**
     * Adds up the slot counts of every target container: two containers of 27 and 9 slots give 36,
     * and an area with no containers gives 0.
     */
    private static int countSlots(AbstractWorkAreaEntity area) {
        int slots = 0;
        for (Container container : CourierWorkGoal.getTargetContainersOf(area)) {
            slots += container.m_6643_();
        }
        return slots;
    }

    /**
     * Reads in the order toBytes writes, the UUID and then the position.
     */
    @Override
    public MessageRequestCourierTargets fromBytes(FriendlyByteBuf buf) {
        courierUuid = buf.m_130259_();
        waypointPos = buf.m_130135_();
        return this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(courierUuid);
        buf.m_130064_(waypointPos);
    }
}
