// Stand-in host: starts Mixin as Forge would and hands out the class loader that weaves the mod's mixins.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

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
