package com.ixtavel.recruits.api.governor;

import com.ixtavel.recruits.entities.AbstractRecruitEntity;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

/**
 * A request to hire one unit, placed via
 * {@link GovernorContext#requestHire(HireRequest)}.
 */
public class HireRequest {

    private final String key;
    private final ResourceLocation entityId;
    private final int priority;
    private final Consumer<AbstractRecruitEntity> onHired;
    private final int validDays;
    /**
     * Long.MAX_VALUE means no expiry until setExpiresDay() is called. This class never derives it
     * from validDays.
     */
    private long expiresDay = Long.MAX_VALUE;
    private boolean garrison;
    /**
     * New requests start with the status "waiting".
     */
    private String status = "waiting";

    /** A request valid for a single day. */
    public HireRequest(String key, ResourceLocation entityId, int priority,
                       Consumer<AbstractRecruitEntity> onHired) {
        this(key, entityId, priority, 1, onHired);
    }

    /**
     * @param key identifier of the request
     * @param onHired called with the hired unit
     * @param validDays how many in-game days the request stays valid; at least one
     */
    public HireRequest(String key, ResourceLocation entityId, int priority, int validDays,
                       Consumer<AbstractRecruitEntity> onHired) {
        this.key = key;
        this.entityId = entityId;
        this.priority = priority;
        // Values below 1, including 0 and negatives, become 1.
        this.validDays = Math.max(1, validDays);
        this.onHired = onHired;
    }

    /** Marks the request as a garrison unit. */
    public HireRequest asGarrison() {
        // Returns this for chaining. There is no way to clear the flag again.
        this.garrison = true;
        return this;
    }

    public boolean isGarrison() {
        return garrison;
    }

    public String getKey() {
        return key;
    }

    public ResourceLocation getEntityId() {
        return entityId;
    }

    public int getPriority() {
        return priority;
    }

    public Consumer<AbstractRecruitEntity> getOnHired() {
        return onHired;
    }

    /** Free-form progress note of the request. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /** In-game days the request stays valid. */
    public int getValidDays() {
        return validDays;
    }

    /** Day on which the request expires. */
    public long getExpiresDay() {
        return expiresDay;
    }

    public void setExpiresDay(long day) {
        // Stored as given. It is not checked against validDays.
        this.expiresDay = day;
    }
}
