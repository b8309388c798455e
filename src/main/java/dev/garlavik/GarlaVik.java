/*
 * Entry point the mod loader builds for the mod id below. It first runs the two bridge verifiers.
 * It then hands the mod event bus to the content, adapter-registration and budget installers,
 * installs networking, and attaches the provider reload, diagnostics-command and rule-service
 * handlers to the global Forge event bus.
 */
package dev.garlavik;

import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.budget.BulkDispatchBudgetRegistration;
import dev.garlavik.internal.config.ConfiguredRuleService;
import dev.garlavik.internal.config.ConfiguredUnlockSettings;
import dev.garlavik.internal.cpu.AdvancedAeBridgeRuntimeVerifier;
import dev.garlavik.internal.cpu.Ae2BridgeRuntimeVerifier;
import dev.garlavik.internal.provider.ProviderDiagnosticsCommand;
import dev.garlavik.internal.provider.ProviderReloadCoordinator;
import dev.garlavik.internal.registry.ProcessAdapterRegistrationLifecycle;
import dev.garlavik.network.GarlaVikNetwork;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(GarlaVik.MOD_ID)
public final class GarlaVik {
    public static final String MOD_ID = "applied_causality";

    public GarlaVik(FMLJavaModLoadingContext loadingContext) {
        // Both verifiers run before any registration, so what they check is settled before content
        // or listeners exist.
        Ae2BridgeRuntimeVerifier.verify();
        AdvancedAeBridgeRuntimeVerifier.verifyIfLoaded();

        var modBus = loadingContext.getModEventBus();
        ConfiguredUnlockSettings.register(loadingContext);
        GarlaVikContent.register(modBus);
        ProcessAdapterRegistrationLifecycle.install(modBus);
        BulkDispatchBudgetRegistration.install(modBus);
        GarlaVikNetwork.install();
        ProviderReloadCoordinator.install(MinecraftForge.EVENT_BUS);
        ProviderDiagnosticsCommand.install(MinecraftForge.EVENT_BUS);
        ConfiguredRuleService.install(MinecraftForge.EVENT_BUS);
    }
}
