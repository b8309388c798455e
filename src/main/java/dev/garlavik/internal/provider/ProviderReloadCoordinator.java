/*
 * Keeps a process-wide set of reload-aware providers and refreshes them in two passes. Every
 * provider is invalidated first, and providers are rebuilt only if all invalidations succeed. The
 * tag listener reacts only to server data loads and forwards them on the server thread to
 * ConfiguredRuleService. refreshForUpdateCause and refreshAfterSuccessfulReload run the provider
 * passes directly. The set is emptied when the server stops, so providers must register again
 * after a restart.
 */
package dev.garlavik.internal.provider;

import dev.garlavik.internal.config.ConfiguredRuleService;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Tracks reload-aware providers and runs their two-phase recipe reload
 * refresh.
 */
public final class ProviderReloadCoordinator {
    /**
     * The set is static and shared across calls. It ignores duplicate registrations and keeps
     * insertion order, so providers are refreshed in the order they first registered.
     */
    private static final Set<ReloadAwareProvider> PROVIDERS = new LinkedHashSet<>();

    private ProviderReloadCoordinator() {
    }

    public static void install(final IEventBus forgeEventBus) {
        forgeEventBus.addListener(ProviderReloadCoordinator::onTagsUpdated);
        forgeEventBus.addListener(ProviderReloadCoordinator::onServerStopped);
    }

    public static void register(final ReloadAwareProvider provider) {
        PROVIDERS.add(Objects.requireNonNull(provider, "provider"));
    }

    /** Removes a previously registered provider. */
    public static void unregister(final ReloadAwareProvider provider) {
        PROVIDERS.remove(Objects.requireNonNull(provider, "provider"));
    }

    /** Reacts only to server data loads, not to other tag updates. */
    private static void onTagsUpdated(final TagsUpdatedEvent event) {
        if (event.getUpdateCause() != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            return;
        }
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // This listener calls the rule service rather than refreshing providers itself.
        final Runnable refresh = () -> ConfiguredRuleService.reloadAfterResourceInstall(server);
        // Run directly when already on the server thread, otherwise schedule it there.
        if (server.m_18695_()) {
            refresh.run();
        } else {
            server.execute(refresh);
        }
    }

    /** Returns whether the observed lifecycle cause owns a recipe reload. */
    static boolean refreshForUpdateCause(final TagsUpdatedEvent.UpdateCause updateCause) {
        Objects.requireNonNull(updateCause, "updateCause");
        // Any cause other than a server data load returns false without touching providers. A data
        // load runs the full refresh synchronously, and its exceptions reach the caller before
        // true is returned.
        if (updateCause != TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
            return false;
        }
        refreshAfterSuccessfulReload();
        return true;
    }

    private static void onServerStopped(final ServerStoppedEvent event) {
        // Forgets every provider, so none carries over into the next server session.
        PROVIDERS.clear();
    }

    /**
     * Runs the two-phase provider refresh for an already successful reload:
     * every provider is invalidated before any provider is rebuilt.
     */
    public static void refreshAfterSuccessfulReload() {
        // The passes iterate over a copy, so providers that register or unregister during their
        // own callbacks cannot disturb the loops. They take effect on the next refresh.
        final List<ReloadAwareProvider> providers = List.copyOf(PROVIDERS);
        RuntimeException invalidationFailure = null;
        for (final ReloadAwareProvider provider : providers) {
            try {
                provider.invalidateForRecipeReload();
            } catch (final RuntimeException exception) {
                invalidationFailure = accumulate(invalidationFailure, exception);
            }
        }
        // Rebuilding is skipped entirely if any invalidation failed. For example, if provider B's
        // invalidation throws, providers A and C are still invalidated, then B's exception is
        // thrown and no provider is rebuilt.
        if (invalidationFailure != null) {
            throw invalidationFailure;
        }
        RuntimeException rebuildFailure = null;
        for (final ReloadAwareProvider provider : providers) {
            try {
                provider.rebuildAfterRecipeReload();
            } catch (final RuntimeException exception) {
                rebuildFailure = accumulate(rebuildFailure, exception);
            }
        }
        // Every provider gets a rebuild attempt before the first failure is thrown, with later
        // failures attached as suppressed.
        if (rebuildFailure != null) {
            throw rebuildFailure;
        }
    }

    private static RuntimeException accumulate(final RuntimeException current,
            final RuntimeException next) {
        if (current == null) {
            return next;
        }
        // Throwable.addSuppressed throws if an exception is asked to suppress itself, so the same
        // instance raised twice is recorded only once.
        if (current != next) {
            current.addSuppressed(next);
        }
        return current;
    }
}
