// Stand-in for Forge's IEventBus: listeners dispatched by the event type they take.
package net.minecraftforge.eventbus.api;

import java.io.Serializable;
import java.util.function.Consumer;

public interface IEventBus {
    /**
     * The listener's event type is read from the listener itself (a method reference or lambda),
     * as Forge does; the stand-in makes listeners serializable so that type can be read.
     */
    <T extends Event> void addListener(Listener<T> listener);

    /** Registers the @SubscribeEvent static methods of a class, each by the event type it takes. */
    void register(Object target);

    /** Hands the event to every listener whose type it is; true where it was cancelled (never here). */
    boolean post(Event event);

    /** A listener whose event type the bus can read back. */
    interface Listener<T> extends Consumer<T>, Serializable {
    }
}
