package com.ixtavel.recruits.api.governor;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * One unit offered by a noble, with its price for the owner. A negative
 * price marks the offer as locked.
 */
public record HireOffer(UUID noble, String nobleName, ResourceLocation entityId, int price, int uses) {

    /**
     * Any negative price locks the offer. A price of zero is not locked.
     */
    public boolean isLocked() {
        return price < 0;
    }
}
