// Stand-in for Forge's event bus: listeners by event type, posted in the order they were added.
package net.minecraftforge.eventbus;

import java.lang.invoke.SerializedLambda;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Registered<?>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public <T extends Event> void addListener(Listener<T> listener) {
        listeners.add(new Registered<>(eventType(listener), listener));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void register(Object target) {
        // Unlike Forge, which also registers an object's instance methods, this stub casts the
        // target to Class, so passing an instance throws ClassCastException; only static methods
        // taking one Event are kept.
        for (Method method : ((Class<?>) target).getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())
                    && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                Listener<Event> listener = event -> {
                    try {
                        method.invoke(null, event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                };
                listeners.add(new Registered<>((Class<Event>) method.getParameterTypes()[0], listener));
            }
        }
    }

    @Override
    public boolean post(Event event) {
        // Listeners run in the order they were added; Forge's priorities and receiveCanceled
        // filtering are not applied here.
        for (Registered<?> registered : listeners) {
            registered.offer(event);
        }
        return false;
    }

    /** The parameter type of the listener's method, read from its serialized form. */
    @SuppressWarnings("unchecked")
    private static <T> Class<T> eventType(Listener<T> listener) {
        try {
            Method writeReplace = listener.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(listener);
            String signature = lambda.getInstantiatedMethodType();
            String name = signature.substring(2, signature.indexOf(';')).replace('/', '.');
            return (Class<T>) Class.forName(name, false, listener.getClass().getClassLoader());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot read the event type of " + listener, exception);
        }
    }

    private record Registered<T>(Class<T> type, Listener<T> listener) {
        void offer(Event event) {
            if (type.isInstance(event)) {
                listener.accept(type.cast(event));
            }
        }
    }
}
