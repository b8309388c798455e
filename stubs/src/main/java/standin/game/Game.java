// Stand-in host: starts the mods on the class path as Forge does, and runs servers for it (inside the weaving class loader).
package standin.game;

import appeng.me.Grid;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.commands.Commands;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class Game {
    /** The optional mods the host can load, at the versions that the mod's compatibility parts accept. */
    private static final Map<String, String> OPTIONAL_MODS = Map.of("mekanism", "10.4.16", "appmek", "1.4.3",
            "advanced_ae", "1.3.5-1.20.1");
    private static boolean started;

    private Game() {
    }

    /**
     * Starts every mod of a META-INF/mods.toml on the class path once per class loader: the mod list
     * (ae2, the optional mods asked for and those mods), the bootstrap, each @Mod class built with a
     * loading context of its own and its @Mod.EventBusSubscriber classes, in class path order, then the
     * registry events, common setup, client setup and the creative tabs. A constructor that throws
     * stops the start with its own exception.
     */
    public static synchronized void start(String... optionalMods) {
        if (started) {
            return;
        }
        Map<String, String> mods = new LinkedHashMap<>(Map.of("minecraft", "1.20.1"));
        mods.put("forge", "47.4.0");
        mods.put("ae2", "15.2.1");
        for (String optional : optionalMods) {
            mods.put(optional, Objects.requireNonNull(OPTIONAL_MODS.get(optional), optional));
        }
        Map<String, URL> modFiles = new LinkedHashMap<>();
        try {
            for (URL modsToml : Collections.list(Game.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                try (InputStream in = modsToml.openStream()) {
                    for (Config mod : new TomlParser().parse(in).<List<Config>>get("mods")) {
                        mods.put(mod.get("modId"), mod.get("version"));
                        modFiles.put(mod.get("modId"), modsToml);
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        LoadingModList.of(mods);
        Bootstrap.bootStrap();

        modFiles.forEach((modId, modsToml) -> {
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
            Class<?> modClass = modClass(modsToml, modId);
            try {
                modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            } catch (InvocationTargetException exception) {
                if (exception.getCause() instanceof RuntimeException failure) {
                    throw failure;
                }
                throw new IllegalStateException(exception.getCause());
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
            AutomaticEventSubscriber.inject(context, modClass);
        });
        GameData.postRegisterEvents();
        ModLoader.get().postEventWrapContainerInModOrder(new FMLCommonSetupEvent());
        ModLoader.get().postEventWrapContainerInModOrder(new FMLClientSetupEvent());
        for (var tab : CreativeModeTabs.tabKeys()) {
            ModLoader.get().postEventWrapContainerInModOrder(new BuildCreativeModeTabContentsEvent(tab));
        }
        started = true;
    }

    /** Finds the class of the mod file that carries @Mod(modId), reading class bytes as Forge scans a mod file. */
    private static Class<?> modClass(URL modsToml, String modId) {
        String url = modsToml.toString();
        try {
            Path root;
            if (url.startsWith("jar:")) {
                root = FileSystems.newFileSystem(Path.of(new URL(url.substring(4, url.indexOf("!/"))).toURI())).getPath("/");
            } else {
                root = Path.of(modsToml.toURI()).getParent().getParent();
            }
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) {
                    String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6), false, Game.class.getClassLoader());
                    Mod annotation = type.getAnnotation(Mod.class);
                    if (annotation != null && annotation.value().equals(modId)) {
                        return type;
                    }
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException | ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class next to " + modsToml);
    }

    /** A server holding these recipes starts: the server starting event, then its commands are registered. */
    public static MinecraftServer startServer(List<? extends Recipe<?>> recipes) {
        RecipeManager recipeManager = new RecipeManager();
        recipeManager.replaceRecipes(recipes);
        MinecraftServer server = new MinecraftServer(recipeManager);
        ServerLifecycleHooks.handleServerStarting(server);
        server.setCommands(new Commands());
        return server;
    }

    /**
     * One server tick: the work handed to the server from other threads runs, AE2's grids start their
     * tick, the server's levels tick, then the grids end theirs.
     */
    public static void tick(MinecraftServer server) {
        server.runQueuedWork();
        List<Grid> grids = Grid.live();
        grids.forEach(Grid::onServerStartTick);
        server.levels().forEach(level -> level.m_8793_(() -> true));
        grids.forEach(Grid::onServerEndTick);
    }

    public static void stopServer(MinecraftServer server) {
        ServerLifecycleHooks.handleServerStopped(server);
    }
}
