/*
 * Owns the single registry for process adapters and drives it through its one-time lifecycle
 * during mod common setup. install only adds a listener, and the listener queues work through the
 * setup event. That work registers the bundled adapters, posts a RegisterProcessAdaptersEvent
 * whose callback feeds the same registry, and then freezes it. The package-private helpers take
 * their queue, registry or dispatcher as arguments and can be called with other ones.
 */
package dev.garlavik.internal.registry;

import dev.garlavik.api.process.RegisterProcessAdaptersEvent;
import dev.garlavik.internal.compat.MekanismCompatibility;
import dev.garlavik.recipe.mekanism.MekanismRecipeAdapter;
import dev.garlavik.recipe.vanilla.VanillaSmeltingRecipeAdapter;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

public final class ProcessAdapterRegistrationLifecycle {
    private static final BulkRecipeAdapterRegistry REGISTRY = new BulkRecipeAdapterRegistry();

    private ProcessAdapterRegistrationLifecycle() {
    }

    public static void install(IEventBus modEventBus) {
        Objects.requireNonNull(modEventBus, "modEventBus")
                .addListener(ProcessAdapterRegistrationLifecycle::onCommonSetup);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        enqueueRegistrationWork(
                event::enqueueWork,
                ProcessAdapterRegistrationLifecycle::postRegistrationEventAndFreeze
        );
    }

    /**
     * Bundled adapters are registered before the event is posted, so an external adapter that
     * reuses one of their IDs fails the duplicate check. Freezing comes last, and after it
     * register throws.
     */
    private static void postRegistrationEventAndFreeze() {
        registerBundledAdapters(REGISTRY);
        dispatchAndFreeze(
                REGISTRY,
                event -> ModLoader.get().postEventWrapContainerInModOrder(event)
        );
    }

    static void registerBundledAdapters(BulkRecipeAdapterRegistry registry) {
        Objects.requireNonNull(registry, "registry").register(new VanillaSmeltingRecipeAdapter());
        // The Mekanism adapter is added only when MekanismCompatibility reports it loaded and
        // compatible; otherwise the smelting adapter is the only bundled one.
        if (MekanismCompatibility.isLoadedAndCompatible()) {
            registry.register(MekanismRecipeAdapter.createBundled());
        }
    }

    static void dispatchAndFreeze(
            BulkRecipeAdapterRegistry registry,
            Consumer<RegisterProcessAdaptersEvent> dispatcher
    ) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(dispatcher, "dispatcher");
        // The event hands out registry::register, so external adapters pass the same reserved-ID,
        // duplicate and type checks. freeze runs only if the dispatcher returns without throwing.
        RegisterProcessAdaptersEvent event = new RegisterProcessAdaptersEvent(registry::register);
        dispatcher.accept(event);
        registry.freeze();
    }

    static void enqueueRegistrationWork(Consumer<Runnable> workQueue, Runnable registrationWork) {
        Objects.requireNonNull(workQueue, "workQueue")
                .accept(Objects.requireNonNull(registrationWork, "registrationWork"));
    }

    /**
     * Exposes the shared static registry to this package; it is the same instance that the queued
     * work fills and freezes.
     */
    static BulkRecipeAdapterRegistry registry() {
        return REGISTRY;
    }
}
