/*
 * Registers the bulk dispatch budget with AE2's grid services during Forge common setup. install
 * subscribes onCommonSetup to the mod event bus, and that listener passes register through the
 * event's enqueueWork so registration runs as queued setup work rather than inside the listener.
 */
package dev.garlavik.internal.budget;

import appeng.api.networking.GridServices;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

/** Shared (not physical-side) AE2 grid-service registration for the bulk dispatch budget. */
public final class BulkDispatchBudgetRegistration {
    private BulkDispatchBudgetRegistration() {}

    public static void install(IEventBus modEventBus) {
        Objects.requireNonNull(modEventBus, "modEventBus")
                .addListener(BulkDispatchBudgetRegistration::onCommonSetup);
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        enqueueRegistrationWork(event::enqueueWork, BulkDispatchBudgetRegistration::register);
    }

    /**
     * Accepts any Consumer as the queue, so the same hand-off works without a setup event. Both
     * arguments are null-checked before anything is queued.
     */
    static void enqueueRegistrationWork(Consumer<Runnable> workQueue, Runnable registrationWork) {
        Objects.requireNonNull(workQueue, "workQueue").accept(
                Objects.requireNonNull(registrationWork, "registrationWork"));
    }

    private static void register() {
        GridServices.register(IBulkDispatchBudget.class, BulkDispatchBudgetService.class);
    }
}
