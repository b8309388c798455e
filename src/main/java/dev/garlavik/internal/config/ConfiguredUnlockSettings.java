/*
 * Declares the common config that holds the default unlock policy and the number of active
 * installer slots, and feeds both values into rule preparation. Reloading this config triggers a
 * rule reload on the running server, if there is one.
 */
package dev.garlavik.internal.config;

import dev.garlavik.internal.provider.RetainedInstallerInventory;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ConfiguredUnlockSettings {
    public enum DefaultPolicy { ALLOW_ALL, DENY_ALL }

    private static final ForgeConfigSpec SPEC;
    private static final ForgeConfigSpec.EnumValue<DefaultPolicy> DEFAULT_POLICY;
    private static final ForgeConfigSpec.IntValue INSTALLER_SLOTS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        DEFAULT_POLICY = builder.comment(
                        "Policy when no unlock rule matches a verified process",
                        "Initial Smelting, AE2 Inscriber, and optional Mekanism Crushing rules",
                        "are generated in config/garlavik/rules/",
                        "and their machine Installers grant access")
                .defineEnum("defaultUnlockPolicy", DefaultPolicy.DENY_ALL);
        // The range 1 to SLOT_COUNT matches the range ConfiguredRuleSnapshot enforces, so a value
        // read here passes withInstallerSlots.
        INSTALLER_SLOTS = builder.comment(
                        "Active retained Installer slots; stored items in disabled slots are preserved")
                .defineInRange("installerSlots", 1, 1, RetainedInstallerInventory.SLOT_COUNT);
        SPEC = builder.build();
    }

    private ConfiguredUnlockSettings() {}

    public static void register(FMLJavaModLoadingContext context) {
        context.registerConfig(ModConfig.Type.COMMON, SPEC,
                "garlavik-common.toml");
        context.getModEventBus().addListener(ConfiguredUnlockSettings::onReload);
        ConfiguredRuleDefaults.install(FMLPaths.CONFIGDIR.get());
    }

    private static void onReload(ModConfigEvent.Reloading event) {
        // Reload events for other configs are ignored by comparing the spec by identity, and with
        // no running server there is nothing to reload.
        if (event.getConfig().getSpec() != SPEC) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            Runnable refresh = () -> ConfiguredRuleService.reloadAfterResourceInstall(server);
            // reloadAfterResourceInstall throws unless m_18695_ returns true, so in any other case
            // the reload is queued through server.execute instead of run directly.
            if (server.m_18695_()) refresh.run();
            else server.execute(refresh);
        }
    }

    /**
     * Any value other than ALLOW_ALL, including the DENY_ALL default, yields false.
     */
    public static boolean defaultAllow() {
        return DEFAULT_POLICY.get() == DefaultPolicy.ALLOW_ALL;
    }

    public static int installerSlots() {
        return INSTALLER_SLOTS.get();
    }
}
