package com.ixtavel.recruits.network;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

public interface CompanionOrder<T extends AbstractRecruitEntity> {
    /** The companion this order is for. */
    UUID getCompanion();

    Class<T> getCompanionType();

    /**
     * Player may be null, so implementations must not depend on it.
     */
    void applyTo(T target, @Nullable ServerPlayer player);

    /** Whether applying this order needs the world. */
    default boolean needsWorld() {
        return false;
    }
}
