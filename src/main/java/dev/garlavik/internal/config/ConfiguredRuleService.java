/*
 * Keeps one rule session per running server and swaps validated rule snapshots into it. When a
 * server starts, a candidate is built through prepare and must be valid; a Session is then
 * registered and adopts it, and the session is dropped when the server stops. On a reload, the
 * current snapshot is kept and diagnostics are recorded if preparation throws, the candidate is
 * invalid or the generation counter is full; otherwise the candidate is adopted under the next
 * generation. Start and reload both require the server's own thread, and every reload outcome runs
 * the provider refresh callback.
 */
package dev.garlavik.internal.config;

import com.mojang.logging.LogUtils;

import dev.garlavik.internal.provider.ProviderReloadCoordinator;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ConfiguredRuleService {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ServerSessions<MinecraftServer> SESSIONS = new ServerSessions<>();
    private ConfiguredRuleService() {}

    public static void install(IEventBus forgeBus) {
        forgeBus.addListener(ConfiguredRuleService::onServerStarting);
        forgeBus.addListener(ConfiguredRuleService::onServerStopped);
    }

    /**
     * Reports 0 for a server without a session, the same value the empty snapshot carries; any
     * adopted session reports 1 or higher.
     */
    public static long generation(MinecraftServer server) {
        Session session = SESSIONS.get(server);
        return session == null ? 0 : session.snapshot().generation();
    }

    public static ConfiguredRuleSnapshot snapshot(MinecraftServer server) {
        Session session = SESSIONS.get(server);
        return session == null ? ConfiguredRuleSnapshot.empty() : session.snapshot();
    }

    /**
     * Empty when there is no session or when the latest outcome was an adoption, because adopt
     * clears the list.
     */
    public static List<String> lastRejectedDiagnostics(MinecraftServer server) {
        Session session = SESSIONS.get(server);
        return session == null ? List.of() : session.lastRejectedDiagnostics();
    }

    private static void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        requireServerThread(server);
        startSession(SESSIONS, server, () -> prepare(server),
                ProviderReloadCoordinator::refreshAfterSuccessfulReload);
    }

    /**
     * The candidate is validated before sessions are touched, so an invalid first load registers
     * nothing. The session is registered before adopt, so it is already visible while
     * refreshProviders runs. If adoption throws, the registration is undone and the failure
     * rethrown, leaving no session stuck on the empty default.
     */
    static <S> void startSession(
            ServerSessions<S> sessions,
            S server,
            Supplier<ConfiguredRuleLoader.LoadResult> candidateSupplier,
            Runnable refreshProviders) {
        Objects.requireNonNull(sessions);
        Objects.requireNonNull(candidateSupplier);
        Objects.requireNonNull(refreshProviders);
        var initial = requireInitialCandidate(candidateSupplier.get());
        Session session = new Session();
        sessions.put(server, session);
        try {
            session.adopt(initial, refreshProviders);
        } catch (RuntimeException adoptionFailure) {
            sessions.remove(server);
            throw adoptionFailure;
        }
    }

    /**
     * Unlike a reload, an invalid first load is fatal; the message joins the diagnostics with ";
     * ", so diagnostics [a, b] end the message with "a; b".
     */
    static ConfiguredRuleSnapshot requireInitialCandidate(
            ConfiguredRuleLoader.LoadResult candidate) {
        Objects.requireNonNull(candidate);
        if (!candidate.valid()) {
            throw new IllegalStateException("Invalid initial Applied Causality rules: "
                    + String.join("; ", candidate.diagnostics()));
        }
        return candidate.snapshot();
    }

    private static void onServerStopped(ServerStoppedEvent event) {
        SESSIONS.remove(event.getServer());
    }

    public static void reloadAfterResourceInstall(MinecraftServer server) {
        reloadAfterResourceInstall(server, () -> prepare(server));
    }

    static void reloadAfterResourceInstall(
            MinecraftServer server,
            Supplier<ConfiguredRuleLoader.LoadResult> candidateSupplier) {
        requireServerThread(server);
        reloadSessionAfterResourceInstall(
                SESSIONS.get(server),
                candidateSupplier,
                ProviderReloadCoordinator::refreshAfterSuccessfulReload);
    }

    /**
     * Runs refreshProviders on each of the four early returns; on success, adopt runs it after the
     * swap.
     */
    static void reloadSessionAfterResourceInstall(
            Session session,
            Supplier<ConfiguredRuleLoader.LoadResult> candidateSupplier,
            Runnable refreshProviders) {
        Objects.requireNonNull(candidateSupplier);
        Objects.requireNonNull(refreshProviders);
        // No session means the server never started one or has already stopped, so there are no
        // rules to replace, but providers are still refreshed.
        if (session == null) {
            refreshProviders.run();
            return;
        }
        ConfiguredRuleLoader.LoadResult candidate;
        // A throwing supplier, or one returning null, becomes a rejection that records only the
        // exception's simple class name, e.g. "Rule reload preparation failed:
        // NullPointerException"; the stack trace goes only to the log.
        try {
            candidate = Objects.requireNonNull(candidateSupplier.get(), "rule candidate");
        } catch (RuntimeException failure) {
            LOGGER.error("Applied Causality rules reload preparation failed", failure);
            session.reject(List.of("Rule reload preparation failed: "
                    + failure.getClass().getSimpleName()));
            refreshProviders.run();
            return;
        }
        if (!candidate.valid()) {
            LOGGER.error("Applied Causality rules reload rejected: {}", candidate.diagnostics());
            session.reject(candidate.diagnostics());
            refreshProviders.run();
            return;
        }
        // At Long.MAX_VALUE, Math.addExact in adopt would throw ArithmeticException, so the reload
        // is rejected here and the current rules are kept.
        if (session.snapshot().generation() == Long.MAX_VALUE) {
            LOGGER.error("Applied Causality rule generation exhausted; retaining current rules");
            session.reject(List.of("Rule generation exhausted"));
            refreshProviders.run();
            return;
        }
        // The candidate's own generation is ignored; adopt replaces it with the current generation
        // plus one.
        session.adopt(candidate.snapshot(), refreshProviders);
    }

    /**
     * A valid loader result gets defaultAllow and installerSlots overlaid from the common config,
     * so those config values replace whatever the loader set. An invalid result is returned
     * unchanged with its diagnostics.
     */
    private static ConfiguredRuleLoader.LoadResult prepare(MinecraftServer server) {
        var result = ConfiguredRuleLoader.loadWithMods(
                FMLPaths.CONFIGDIR.get(),
                BuiltInRegistries.f_256990_::m_7804_,
                BuiltInRegistries.f_257033_::m_7804_,
                recipeId -> server.m_129894_().m_44043_(recipeId)
                        .map(recipe -> BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_())),
                ModList.get()::isLoaded);
        return result.valid()
                ? new ConfiguredRuleLoader.LoadResult(result.snapshot()
                        .withDefaultAllow(ConfiguredUnlockSettings.defaultAllow())
                        .withInstallerSlots(ConfiguredUnlockSettings.installerSlots()),
                        result.diagnostics())
                : result;
    }

    /**
     * Throws NullPointerException for a null server and IllegalStateException when m_18695_
     * returns false.
     */
    private static void requireServerThread(MinecraftServer server) {
        Objects.requireNonNull(server);
        if (!server.m_18695_()) {
            throw new IllegalStateException("Rules adoption requires the owning server thread");
        }
    }

    /// Tracks the rule session of each started server, keyed by identity.
    static final class ServerSessions<S> {
        private final Map<S, Session> sessions = new IdentityHashMap<>();

        Session get(S server) {
            return sessions.get(server);
        }

        void put(S server, Session session) {
            sessions.put(
                    Objects.requireNonNull(server), Objects.requireNonNull(session));
        }

        void remove(S server) {
            sessions.remove(server);
        }
    }

    /**
     * Mutable per-server state: the adopted snapshot, which starts as the empty snapshot at
     * generation 0, and the diagnostics of the latest rejection.
     */
    static final class Session {
        private ConfiguredRuleSnapshot snapshot = ConfiguredRuleSnapshot.empty();
        private List<String> lastRejectedDiagnostics = List.of();

        ConfiguredRuleSnapshot snapshot() {
            return snapshot;
        }

        List<String> lastRejectedDiagnostics() {
            return lastRejectedDiagnostics;
        }

        /**
         * Only the diagnostics change; the adopted snapshot and its generation stay as they were.
         */
        void reject(List<String> diagnostics) {
            lastRejectedDiagnostics = List.copyOf(diagnostics);
        }

        /**
         * The new snapshot is stored and diagnostics are cleared before invalidateAndRebuild runs,
         * so the callback sees the new rules; e.g. generation 3 becomes 4. If the callback throws,
         * the new snapshot stays adopted.
         */
        void adopt(ConfiguredRuleSnapshot candidate, Runnable invalidateAndRebuild) {
            Objects.requireNonNull(candidate);
            Objects.requireNonNull(invalidateAndRebuild);
            long next = Math.addExact(snapshot.generation(), 1);
            snapshot = candidate.withGeneration(next);
            lastRejectedDiagnostics = List.of();
            invalidateAndRebuild.run();
        }
    }
}
