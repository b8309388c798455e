package dev.garlavik;

import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.budget.BulkDispatchBudgetRegistration;
import dev.garlavik.internal.config.ConfiguredRuleService;
import dev.garlavik.internal.config.ConfiguredUnlockSettings;
import dev.garlavik.internal.provider.ProviderDiagnosticsCommand;
import dev.garlavik.internal.provider.ProviderReloadCoordinator;
import dev.garlavik.internal.registry.ProcessAdapterRegistrationLifecycle;
import dev.garlavik.network.GarlaVikNetwork;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Test fixture: the stand-in host loading the mod once per JVM as Forge would (mod list, config
 * folder, the mod's start for the parts in the build, common setup), and servers started on it.
 */
public final class GameHost {
    public static final String MOD_ID = "applied_causality";
    private static FMLJavaModLoadingContext context;

    private GameHost() {
    }

    /** Loads the mod with ae2 (and no Mekanism) in the mod list; its config folder is "start". */
    public static synchronized FMLJavaModLoadingContext start() {
        if (context == null) {
            Bootstrap.bootStrap();
            Map<String, String> mods = new LinkedHashMap<>();
            mods.put("minecraft", "1.20.1");
            mods.put("forge", "47.2.0");
            mods.put("ae2", "15.2.1");
            mods.put(MOD_ID, "1.0.0");
            LoadingModList.of(mods);
            String testConfigDir = System.getProperty("garlavik.configDir");
            configDir("start");
            context = new FMLJavaModLoadingContext(MOD_ID);
            // What GarlaVik's constructor does, for the parts in the build.
            ConfiguredUnlockSettings.register(context);
            GarlaVikContent.register(context.getModEventBus());
            ProcessAdapterRegistrationLifecycle.install(context.getModEventBus());
            BulkDispatchBudgetRegistration.install(context.getModEventBus());
            GarlaVikNetwork.install();
            ProviderReloadCoordinator.install(MinecraftForge.EVENT_BUS);
            ProviderDiagnosticsCommand.install(MinecraftForge.EVENT_BUS);
            ConfiguredRuleService.install(MinecraftForge.EVENT_BUS);
            // Then Forge: the annotated subscribers, the registry events and the setup events.
            AutomaticEventSubscriber.inject(context, GarlaVikContent.class);
            GameData.postRegisterEvents();
            context.getModEventBus().post(new FMLCommonSetupEvent());
            context.getModEventBus().post(new FMLClientSetupEvent());
            if (testConfigDir != null) {
                System.setProperty("garlavik.configDir", testConfigDir);
            }
        }
        return context;
    }

    /** A fresh config folder that FMLPaths.CONFIGDIR points at from now on. */
    public static Path configDir(String name) {
        try {
            Path dir = Files.createTempDirectory("garlavik-" + name);
            System.setProperty("garlavik.configDir", dir.toString());
            return dir;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Writes config/garlavik/rules/name. */
    public static void rule(Path configDir, String name, String toml) {
        try {
            Path rules = Files.createDirectories(configDir.resolve("garlavik/rules"));
            Files.writeString(rules.resolve(name), toml);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Copies a bundled default rule file into config/garlavik/rules. */
    public static void bundledRule(Path configDir, String name) {
        try (var in = GameHost.class.getResourceAsStream("/applied_causality/config_defaults/garlavik/rules/" + name)) {
            rule(configDir, name, new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Starts a server holding these recipes on the calling thread; the caller stops it. */
    public static MinecraftServer startServer(List<? extends Recipe<?>> recipes) {
        start();
        RecipeManager recipeManager = new RecipeManager();
        recipeManager.replaceRecipes(recipes);
        MinecraftServer server = new MinecraftServer(recipeManager);
        ServerLifecycleHooks.handleServerStarting(server);
        return server;
    }

    public static void stopServer(MinecraftServer server) {
        ServerLifecycleHooks.handleServerStopped(server);
    }

    public static Item item(String id) {
        Bootstrap.bootStrap();
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }
}
