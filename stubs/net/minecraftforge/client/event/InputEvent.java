// Stand-in for Forge's net.minecraftforge.client.event.InputEvent: input of the client player while no
// screen is open.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class InputEvent extends Event {
    /** A key changed: action 1 is a press, 0 a release. */
    public static class Key extends InputEvent {
        private final int key, action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() {
            return key;
        }
    }
}
