/*
 * Carries a registrar callback to mod-bus listeners. Each register call checks the adapter for
 * null and passes it straight to that callback. Where adapters end up and how duplicates are
 * handled is up to whoever constructs the event.
 */
package dev.garlavik.api.process;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Mod bus event through which process adapters are registered.
 */
public final class RegisterProcessAdaptersEvent extends Event implements IModBusEvent {
    private final Consumer<IBulkRecipeAdapter> registrar;

    public RegisterProcessAdaptersEvent(Consumer<IBulkRecipeAdapter> registrar) {
        this.registrar = Objects.requireNonNull(registrar, "registrar");
    }

    public void register(IBulkRecipeAdapter adapter) {
        this.registrar.accept(Objects.requireNonNull(adapter, "adapter"));
    }
}
