// Stand-in host: the class loader that passes the mod's and the stand-ins' classes through the Mixin transformer.
package standin.host;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;

public final class WeavingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    WeavingClassLoader(ClassLoader parent) {
        super("weaving", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (MixinHost.parentFirst(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes;
                try {
                    bytes = MixinHost.weave(name, MixinHost.classBytes(name));
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    @Override
    public URL getResource(String name) {
        return getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return getParent().getResources(name);
    }
}
