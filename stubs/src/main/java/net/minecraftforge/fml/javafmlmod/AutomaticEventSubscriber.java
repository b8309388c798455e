// Stand-in for Forge's AutomaticEventSubscriber: registers a mod's @Mod.EventBusSubscriber classes for the running dist on their bus.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class AutomaticEventSubscriber {
    private static final String ANNOTATION = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private AutomaticEventSubscriber() {
    }

    /**
     * Scans the class folder or jar holding modClass, as Forge scans a mod file: only classes whose bytes
     * name the annotation are loaded, so no other class (a mixin, say) is touched.
     */
    public static void inject(FMLJavaModLoadingContext context, Class<?> modClass) {
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(root)) {
                root = FileSystems.newFileSystem(root).getPath("/");
            }
            List<Path> classes;
            try (Stream<Path> files = Files.walk(root)) {
                classes = files.filter(file -> file.toString().endsWith(".class")).toList();
            }
            for (Path file : classes) {
                if (!new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(ANNOTATION)) {
                    continue;
                }
                String name = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), ".");
                // Each class naming the annotation is loaded and initialised before its dist is
                // checked, whereas Forge reads the dist from scan data and loads only matching
                // classes.
                Class<?> subscriber = Class.forName(name.substring(0, name.length() - 6), true, modClass.getClassLoader());
                Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
                // A subscriber that leaves modid out is skipped here, unlike Forge, which then
                // uses the mod of its file.
                if (annotation != null && annotation.modid().equals(context.getModId())
                        && Arrays.asList(annotation.value()).contains(FMLEnvironment.dist)) {
                    (annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : MinecraftForge.EVENT_BUS)
                            .register(subscriber);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
