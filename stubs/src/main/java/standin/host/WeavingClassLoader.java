// Stand-in host: the class loader that passes the mod's and the stand-ins' classes through the Mixin transformer.
package standin.host;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Parent-first prefixes aside, defines each class from its class-path bytes after Mixin's
 * transformer, and leaves resources to the parent.
 */
public final class WeavingClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Map<URL, ProtectionDomain> domains = new ConcurrentHashMap<>();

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
                    // Generated classes have no file, so classBytes gives null and Mixin creates
                    // them; a null result means no such class.
                    bytes = MixinHost.weave(name, MixinHost.classBytes(name));
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
                if (bytes == null) {
                    throw new ClassNotFoundException(name);
                }
                type = defineClass(name, bytes, 0, bytes.length, domainOf(name));
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }

    /** The class keeps the code source (class folder or jar) that it was read from; generated classes have none. */
    private ProtectionDomain domainOf(String name) {
        String path = name.replace('.', '/') + ".class";
        URL resource = getParent().getResource(path);
        if (resource == null) {
            return null;
        }
        String url = resource.toString();
        try {
            URL root = new URL(url.startsWith("jar:") ? url.substring(4, url.indexOf("!/"))
                    : url.substring(0, url.length() - path.length()));
            return domains.computeIfAbsent(root,
                    location -> new ProtectionDomain(new CodeSource(location, (Certificate[]) null), null, this, null));
        } catch (MalformedURLException exception) {
            return null;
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
