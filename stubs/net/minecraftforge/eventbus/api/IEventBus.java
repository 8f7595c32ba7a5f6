// Stand-in for the host's net.minecraftforge.eventbus.api.IEventBus: an event bus in one process.
// register(Object) takes the instance's @SubscribeEvent methods, register(Class) the static ones;
// post(event) calls every handler whose parameter type fits, highest priority first.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds the handlers in one list sorted by priority and calls them by reflection when an event is
 * posted. Unlike Forge's bus, it offers only register and post. It also does not check each
 * handler's parameter, which Forge rejects unless it is a single Event subtype.
 */
public interface IEventBus {
    void register(Object target);

    boolean post(Event event);

    static IEventBus create() {
        return new IEventBus() {
            private record Handler(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call) {}

            private final List<Handler> handlers = new ArrayList<>();
            private final List<Object> registered = new ArrayList<>();

            @Override
            public void register(Object target) {
                if (registered.contains(target)) throw new IllegalArgumentException("registered twice: " + target);
                registered.add(target);
                boolean statics = target instanceof Class<?>;
                Class<?> type = statics ? (Class<?>) target : target.getClass();
                for (Method m : type.getMethods()) {
                    SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                    if (sub == null || Modifier.isStatic(m.getModifiers()) != statics) continue;
                    Object self = statics ? null : target;
                    handlers.add(new Handler(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), e -> {
                        try {
                            m.invoke(self, e);
                        } catch (ReflectiveOperationException ex) {
                            throw new RuntimeException(ex.getCause() != null ? ex.getCause() : ex);
                        }
                    }));
                }
                handlers.sort(Comparator.comparing(Handler::priority));
            }

            @Override
            public boolean post(Event event) {
                for (Handler h : List.copyOf(handlers)) {
                    if (!h.type().isInstance(event)) continue;
                    if (event.isCanceled() && !h.receiveCanceled()) continue;
                    h.call().accept(event);
                }
                return event.isCanceled();
            }
        };
    }
}
