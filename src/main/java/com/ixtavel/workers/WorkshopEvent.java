/*
 * Events of a workshop's orders, posted on the Forge bus: an order was completed, or it is blocked
 * for want of the missing items.
 */
package com.ixtavel.workers;

import com.ixtavel.workers.entities.workarea.WorkshopArea;
import com.ixtavel.workers.world.CraftOrder;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/**
 * Both kinds carry the workshop and the order they concern. A listener on WorkshopEvent receives
 * both kinds, while a listener on a nested class receives only that kind.
 */
public abstract class WorkshopEvent extends Event {

    private final WorkshopArea workshop;
    private final CraftOrder order;

    protected WorkshopEvent(WorkshopArea workshop, CraftOrder order) {
        this.workshop = workshop;
        this.order = order;
    }

    public WorkshopArea getWorkshop() {
        return workshop;
    }

    public CraftOrder getOrder() {
        return order;
    }

    public static class OrderCompleted extends WorkshopEvent {
        public OrderCompleted(WorkshopArea workshop, CraftOrder order) {
            super(workshop, order);
        }
    }

    public static class OrderBlocked extends WorkshopEvent {
        /**
         * Stored as passed, not copied, so later changes the poster makes to this list show
         * through to listeners.
         */
        private final List<ItemStack> missing;

        public OrderBlocked(WorkshopArea workshop, CraftOrder order, List<ItemStack> missing) {
            super(workshop, order);
            this.missing = missing;
        }

        public List<ItemStack> getMissing() {
            return missing;
        }
    }
}
