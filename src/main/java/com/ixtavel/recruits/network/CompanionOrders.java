package com.ixtavel.recruits.network;

import com.ixtavel.recruits.Main;
import com.ixtavel.recruits.RecruitEvents;
import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.governor.GovernorRemoteOrders;
import com.ixtavel.recruits.world.CompanionRecord;
import com.ixtavel.recruits.world.RecruitsCompanionManager;
import com.ixtavel.recruits.world.SimulatedTravelManager;

import de.maxhenkel.recruits.corelib.net.Message;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Routes orders to companions: to the live entity, to a travelling leader out of the world, or
 * queued until a travelling companion reappears. While a player plans orders for a distant
 * companion (a planning session), orders are collected instead and handed out when the session
 * ends; for a governor the player edits a draft of the claim's record.
 */
public final class CompanionOrders {

    private static final String CLASS = "Class";
    private static final String DATA = "Data";
    private static final String GOVERNOR = "Governor";

    /** Planning sessions by player. */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private CompanionOrders() {
    }

    private static final class Session {
        final UUID companion;
        final ListTag orders = new ListTag();
        @Nullable
        final GovernorRemoteOrders.Draft draft;

        Session(UUID companion, @Nullable GovernorRemoteOrders.Draft draft) {
            this.companion = companion;
            this.draft = draft;
        }
    }

    /** Starts the player's planning session for a companion; a governor in office gets a draft, which is returned. */
    @Nullable
    public static GovernorRemoteOrders.Draft begin(ServerPlayer player, UUID companion) {
        Session session = new Session(companion, GovernorRemoteOrders.begin(player, companion));
        SESSIONS.put(player.m_20148_(), session);
        return session.draft;
    }

    /** The companion of the player's planning session, or null without one. */
    @Nullable
    public static UUID planning(ServerPlayer player) {
        Session session = SESSIONS.get(player.m_20148_());
        return session == null ? null : session.companion;
    }

    /**
     * Ends the player's planning session and returns its orders (empty without a session or when
     * they are not sent), ready for {@link #applyAll}.
     */
    public static ListTag end(ServerPlayer player, boolean send) {
        Session session = SESSIONS.remove(player.m_20148_());
        ListTag orders = new ListTag();
        if (session == null || !send) return orders;
        orders.addAll(session.orders);
        CompoundTag governorOrder = session.draft == null ? null : GovernorRemoteOrders.collect(session.draft);
        if (governorOrder != null) {
            CompoundTag entry = new CompoundTag();
            entry.m_128365_(GOVERNOR, governorOrder);
            orders.add(entry);
        }
        return orders;
    }

    /** The player's governor draft for this claim while planning, otherwise null. */
    @Nullable
    public static GovernorRemoteOrders.Draft governorDraft(ServerPlayer player, @Nullable UUID claim) {
        Session session = SESSIONS.get(player.m_20148_());
        return session != null && session.draft != null && session.draft.claim.equals(claim) ? session.draft : null;
    }

    /** An order from the player: collected while planning, otherwise carried out where the companion is. */
    public static void handle(@Nullable ServerPlayer sender, CompanionOrder<?> order) {
        if (sender == null) return;
        UUID id = order.getCompanion();
        Session session = SESSIONS.get(sender.m_20148_());
        if (session != null && session.companion.equals(id)) {
            session.orders.add(pack(order));
            return;
        }
        for (ServerLevel level : sender.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) {
                apply(order, entity, sender, true);
                return;
            }
        }
        SimulatedTravelManager travel = SimulatedTravelManager.get();
        if (travel != null && travel.isOutOfWorld(id)) {
            travel.orderOutOfWorld(sender.m_284548_(), id, leader -> apply(order, leader, sender, true));
            return;
        }
        // A travelling companion gets the order when it is back, unless the order needs the world.
        RecruitsCompanionManager companions = RecruitEvents.recruitsCompanionManager;
        CompanionRecord record = companions == null ? null : companions.get(id);
        if (record != null && !order.needsWorld() && sender.m_20148_().equals(record.owner)) {
            ListTag queued = new ListTag();
            queued.add(pack(order));
            companions.addPending(id, queued);
        }
    }

    /**
     * Carries out packed orders on the companion. With tellOwner, refusals go to the owner while
     * online; otherwise the orders run without a player.
     */
    public static void applyAll(AbstractRecruitEntity companion, ListTag orders, boolean tellOwner) {
        ServerPlayer owner = tellOwner && companion.getOwnerUUID() != null && companion.m_20194_() != null
                ? companion.m_20194_().m_6846_().m_11259_(companion.getOwnerUUID()) : null;
        for (int i = 0; i < orders.size(); i++) {
            CompoundTag entry = orders.m_128728_(i);
            if (entry.m_128441_(GOVERNOR)) {
                if (companion.getOwnerUUID() != null)
                    GovernorRemoteOrders.apply(companion.getOwnerUUID(), companion.m_20148_(), entry.m_128469_(GOVERNOR));
                continue;
            }
            CompanionOrder<?> order = unpack(entry);
            if (order != null) apply(order, companion, owner, false);
        }
    }

    /** The companion's synced entity data, as the body of an entity data packet. */
    public static byte[] packSynced(AbstractRecruitEntity companion) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            List<SynchedEntityData.DataValue<?>> values = companion.m_20088_().m_252804_();
            new ClientboundSetEntityDataPacket(companion.m_19879_(), values != null ? values : List.of()).m_5779_(buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    /** Applies the order when the entity is of its companion type and, with checkOwner, the player's. */
    private static <T extends AbstractRecruitEntity> void apply(CompanionOrder<T> order, Entity entity,
                                                                 @Nullable ServerPlayer player, boolean checkOwner) {
        if (!order.getCompanionType().isInstance(entity)) return;
        T target = order.getCompanionType().cast(entity);
        if (checkOwner && (player == null || !player.m_20148_().equals(target.getOwnerUUID()))) return;
        order.applyTo(target, player);
    }

    private static CompoundTag pack(CompanionOrder<?> order) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            ((Message<?>) order).toBytes(buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            CompoundTag tag = new CompoundTag();
            tag.m_128359_(CLASS, order.getClass().getName());
            tag.m_128382_(DATA, bytes);
            return tag;
        } finally {
            buf.release();
        }
    }

    @Nullable
    private static CompanionOrder<?> unpack(CompoundTag tag) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(tag.m_128463_(DATA)));
        try {
            Object message = Class.forName(tag.m_128461_(CLASS)).getDeclaredConstructor().newInstance();
            return (CompanionOrder<?>) Objects.requireNonNull(((Message<?>) message).fromBytes(buf));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Main.LOGGER.warn("Recruits: a queued companion order could not be read: {}", tag.m_128461_(CLASS), e);
            return null;
        } finally {
            buf.release();
        }
    }
}
