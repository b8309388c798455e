package dev.garlavik;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.registries.ForgeRegistries;

import standin.game.Game;

/**
 * Test fixture: the mod started by the stand-in host (once per test class, as each runs in a weaving
 * class loader of its own) with its config folder "start", and servers started on it.
 */
public final class GameHost {
    public static final String MOD_ID = "applied_causality";
    /** The config folder of the start: its common config and the seeded default rules. */
    public static Path startConfig;

    private GameHost() {
    }

    /** Starts the mod with ae2 and the optional mods named (mekanism, appmek, advanced_ae) in the mod list. */
    public static synchronized void start(String... optionalMods) {
        if (startConfig != null) {
            Game.start();
            return;
        }
        String testConfigDir = System.getProperty("garlavik.configDir");
        startConfig = configDir("start");
        try {
            Game.start(optionalMods);
        } finally {
            if (testConfigDir != null) {
                System.setProperty("garlavik.configDir", testConfigDir);
            }
        }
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
        return Game.startServer(recipes);
    }

    public static void stopServer(MinecraftServer server) {
        Game.stopServer(server);
    }

    public static Item item(String id) {
        Bootstrap.bootStrap();
        return ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
    }
}
