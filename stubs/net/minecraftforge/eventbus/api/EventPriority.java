// Stand-in for the host's net.minecraftforge.eventbus.api.EventPriority: handler order, highest first.
package net.minecraftforge.eventbus.api;

public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
