package com.ixtavel.recruits.api.governor;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;
import com.ixtavel.recruits.world.RecruitsClaim;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

/**
 * The contract for a module that gives a {@link com.ixtavel.recruits.entities.GovernorEntity}
 * additional behavior. Modules receive the claim's state through
 * {@link GovernorContext}.
 */
public interface IGovernorModule {

    /** Unique identifier, also used as the module's storage key. */
    ResourceLocation id();

    /** Called on each interval tick. */
    default void onInterval(GovernorContext ctx) {
    }

    /** Called on each update tick. */
    default void onUpdate(GovernorContext ctx) {
    }

    /** Called on the daily check. */
    default void onDailyCheck(GovernorContext ctx) {
    }

    /** Whether the module is occupied by an ongoing behavior. */
    default boolean isBusy(GovernorContext ctx) {
        // By default a module is never busy. Only overriding modules can report otherwise.
        return false;
    }

    /** Called once per simulated day. */
    default void onSimulatedDay(GovernorContext ctx) {
    }

    /** Called when the claim is loaded. */
    default void onClaimLoaded(GovernorContext ctx) {
    }

    /** Called when the claim is unloaded. */
    default void onClaimUnloaded(GovernorContext ctx) {
    }

    /** Called when the siege state of the claim changes. */
    default void onSiegeChanged(GovernorContext ctx, boolean underSiege) {
    }

    /** Called when the claim changes owner. */
    default void onOwnerChanged(ServerLevel level, RecruitsClaim claim, @Nullable UUID oldOwner, @Nullable UUID newOwner) {
    }

    /** Write runtime state into the given tag. */
    default void writeSnapshot(GovernorContext ctx, CompoundTag tag) {
    }

    /**
     * Offer a unit to the module. Return true if the module took command of it.
     */
    default boolean onUnitHandedOver(GovernorContext ctx, AbstractRecruitEntity unit) {
        // By default every unit is declined. Only modules that override this and return true take
        // command of a unit.
        return false;
    }

    /** A unit this module governs has been released. */
    default void onUnitReleased(GovernorContext ctx, AbstractRecruitEntity unit) {
    }

    /** Add this module's lines to the owner's report. */
    default void appendReport(GovernorContext ctx, GovernorReport report) {
    }

    /** Add this module's village needs and mark urgent ones. */
    default void collectVillageNeeds(GovernorContext ctx, Map<ResourceLocation, Integer> needs,
                                     Set<ResourceLocation> urgent) {
    }

    /** Add the items this module keeps reserved. */
    default void collectReservedItems(GovernorContext ctx, Map<ResourceLocation, Integer> reserved) {
    }
}
