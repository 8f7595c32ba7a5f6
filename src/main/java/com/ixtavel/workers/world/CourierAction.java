package com.ixtavel.workers.world;

/**
 * What a courier does at a stop of its route.
 */
public class CourierAction {

    /** The kinds of work areas a courier loads at or delivers to; sent by ordinal, so keep the order. */
    public enum SourceType {
        STORAGE, MARKET, KITCHEN, WORKSHOP
    }
}
