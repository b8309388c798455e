package dev.garlavik.testing;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import standin.host.MixinHost;
import standin.host.WeavingClassLoader;

/**
 * Runs a test method again on the copy of its class that the stand-in host's weaving class loader
 * defines (one loader per test class), so the mod's mixins are applied as in game.
 */
public final class Woven {
    /** One weaving loader per test class, so static state (registries, mod list) is its own. */
    private static final Map<String, ClassLoader> LOADERS = new HashMap<>();

    private Woven() {
    }

    public static ClassLoader loader() {
        return MixinHost.start("applied_causality.mixins.json", "applied_causality.advancedae.mixins.json");
    }

    /**
     * Call first in a test method: outside the weaving loader it runs the same method on the woven
     * copy and returns true (the caller then returns); on the woven copy it returns false.
     */
    public static boolean outside(Object test) {
        if (test.getClass().getClassLoader() instanceof WeavingClassLoader) {
            return false;
        }
        String name = StackWalker.getInstance().walk(frames -> frames.skip(1).findFirst()).orElseThrow().getMethodName();
        try {
            loader();
            ClassLoader loader = LOADERS.computeIfAbsent(test.getClass().getName(), key -> MixinHost.newLoader());
            Class<?> woven = Class.forName(test.getClass().getName(), true, loader);
            Method method = woven.getDeclaredMethod(name);
            method.setAccessible(true);
            var constructor = woven.getDeclaredConstructor();
            constructor.setAccessible(true);
            method.invoke(constructor.newInstance());
        } catch (InvocationTargetException exception) {
            sneakyThrow(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
