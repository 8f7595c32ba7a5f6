// Stand-in for the host's net.minecraft.network.chat.HoverEvent: what hovering over a text shows.
package net.minecraft.network.chat;

public final class HoverEvent {
    public final Action<?> action;
    public final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public static final class Action<T> {
        /** SHOW_TEXT */
        public static final Action<Component> f_130831_ = new Action<>("show_text");

        public final String name;

        private Action(String name) { this.name = name; }
    }
}
