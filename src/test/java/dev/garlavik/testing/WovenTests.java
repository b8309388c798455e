package dev.garlavik.testing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

import standin.host.MixinHost;

/**
 * Runs each of the mod's test classes in a weaving class loader of its own, as the stand-in host
 * runs the mod: the mixins applied, and a game of its own (registries, mod list, one mod start).
 * A class marked {@link Unwoven} runs on the plain classes. JUnit loads the test classes through
 * the context class loader set here; registered under META-INF/services.
 */
public final class WovenTests implements LauncherSessionListener {
    private ClassLoader plain;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        plain = Thread.currentThread().getContextClassLoader();
        MixinHost.start();
        Thread.currentThread().setContextClassLoader(new ClassLoader(plain) {
            private final Map<String, ClassLoader> loaders = new ConcurrentHashMap<>();

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                Class<?> type = super.loadClass(name, resolve);
                if (!name.startsWith("dev.garlavik.") || type.isAnnotationPresent(Unwoven.class)) {
                    return type;
                }
                String testClass = name.contains("$") ? name.substring(0, name.indexOf('$')) : name;
                return Class.forName(name, false, loaders.computeIfAbsent(testClass, key -> MixinHost.newLoader()));
            }
        });
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(plain);
    }
}
