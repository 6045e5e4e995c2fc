// Stand-in for the host (Forge): the event bus behind IEventBus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /**
     * A null type means the listener's event type is not known up front (see addListener).
     */
    private record Listener(Class<?> type, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // A lambda keeps no trace of its event type, so the listener is offered every event and
        // the cast inside the lambda turns the others away (see post).
        this.listeners.add(new Listener(null, (Consumer<Event>) consumer));
    }

    @Override
    public void register(Object target) {
        // A Class passed in is scanned as an ordinary object, not for static listeners as in
        // Forge.
        for (Method method : target.getClass().getMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterCount() == 1) {
                this.listeners.add(new Listener(method.getParameterTypes()[0], event -> invoke(method, target, event)));
            }
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : List.copyOf(this.listeners)) {
            if (listener.type() != null) {
                if (listener.type().isInstance(event)) {
                    listener.handler().accept(event);
                }
                continue;
            }
            try {
                listener.handler().accept(event);
            } catch (ClassCastException mismatch) {
                // The lambda's own cast fails before any listener code runs, so the failing frame
                // is this method; a cast failing inside the listener is a real fault.
                StackTraceElement[] trace = mismatch.getStackTrace();
                if (trace.length == 0 || !(trace[0].getClassName().equals(EventBus.class.getName()) || trace[0].getClassName().contains("$$Lambda"))) {
                    throw mismatch;
                }
            }
        }
        // Always false; Forge returns whether a cancelable event was canceled.
        return false;
    }

    private static void invoke(Method method, Object target, Event event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException error) {
            throw error.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(error.getCause());
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
