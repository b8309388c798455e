// Stand-in host: starts Mixin as Forge would and hands out the class loader that weaves the mod's mixins.
package standin.host;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinHost {
    /** Classes that the parent loader gives: the JDK, Mixin and ASM, JUnit and this host. */
    private static final List<String> PARENT_FIRST = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.asm.", "org.objectweb.asm.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "standin.host.", "org.slf4j.", "com.google.");

    private static IMixinTransformer transformer;
    private static List<String> configs;
    private static WeavingClassLoader loader;

    private MixinHost() {
    }

    /**
     * Boots Mixin with the given configs on the first call (one transformer per JVM, every config added
     * before the first class is transformed) and returns the weaving class loader.
     */
    public static synchronized WeavingClassLoader start(String... mixinConfigs) {
        if (transformer == null) {
            System.setProperty("mixin.env.disableRefMap", "true");
            MixinBootstrap.init();
            Mixins.addConfigurations(mixinConfigs);
            HostMixinService.enterDefaultPhase();
            transformer = ((HostMixinService) MixinService.getService()).createTransformer();
            configs = List.of(mixinConfigs);
            loader = new WeavingClassLoader(MixinHost.class.getClassLoader());
        } else if (!configs.containsAll(List.of(mixinConfigs))) {
            throw new IllegalStateException("Mixin already started with " + configs);
        }
        return loader;
    }

    /**
     * Boots Mixin with the configs that the mods on the class path (each with a META-INF/mods.toml)
     * name in their manifest's MixinConfigs entry, where Forge 1.20.1 reads them.
     */
    public static WeavingClassLoader start() {
        List<String> names = new ArrayList<>();
        try {
            for (URL mod : Collections.list(MixinHost.class.getClassLoader().getResources("META-INF/mods.toml"))) {
                String url = mod.toString();
                try (InputStream in = new URL(url.substring(0, url.length() - "mods.toml".length()) + "MANIFEST.MF").openStream()) {
                    String listedConfigs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                    if (listedConfigs != null) {
                        Arrays.stream(listedConfigs.split(",")).map(String::trim).forEach(names::add);
                    }
                } catch (FileNotFoundException noManifest) {
                    // A mod without a manifest names no mixin configs.
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return start(names.toArray(String[]::new));
    }

    /** The launcher: starts Mixin, then runs the main class named first, with the other arguments, woven. */
    public static void main(String[] args) throws Throwable {
        WeavingClassLoader loader = start();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(args[0], true, loader).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    /** A fresh weaving loader (new static state) sharing the one transformer. */
    public static synchronized WeavingClassLoader newLoader() {
        if (transformer == null) {
            throw new IllegalStateException("Mixin host not started");
        }
        return new WeavingClassLoader(MixinHost.class.getClassLoader());
    }

    static WeavingClassLoader loader() {
        return loader;
    }

    static boolean parentFirst(String name) {
        if (name.startsWith("org.spongepowered.asm.synthetic.")) {
            return false;
        }
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = MixinHost.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    /** Untransformed bytes go through the transformer; null bytes let Mixin generate the class. */
    static synchronized byte[] weave(String name, byte[] bytes) {
        return transformer.transformClassBytes(name, name, bytes);
    }
}
