// Stand-in for Minecraft's Language: en_us of every assets/<namespace>/lang on the class path.
package net.minecraft.locale;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    private Language() {
        // The one entry of Minecraft's own en_us that the host's screens draw.
        entries.put("container.inventory", "Inventory");
        try {
            var roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URL root = roots.nextElement();
                if ("file".equals(root.getProtocol())) {
                    try (Stream<Path> namespaces = Files.list(Path.of(root.toURI()))) {
                        namespaces.forEach(ns -> read("assets/" + ns.getFileName() + "/lang/en_us.json"));
                    }
                } else if (root.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(e -> e.getName())
                            .filter(name -> name.matches("assets/[^/]+/lang/en_us\\.json")).forEach(this::read);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void read(String resource) {
        var stream = Language.class.getClassLoader().getResourceAsStream(resource);
        if (stream == null) {
            return;
        }
        try (var reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            new Gson().fromJson(reader, JsonObject.class).entrySet()
                    .forEach(entry -> entries.put(entry.getKey(), entry.getValue().getAsString()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** getInstance */
    public static synchronized Language m_128107_() {
        // Built once and never reloaded, unlike Minecraft, which replaces the instance when
        // resources or the language change.
        if (instance == null) {
            instance = new Language();
        }
        return instance;
    }

    /** getOrDefault: the key itself where no translation exists. */
    public String m_6834_(String key) {
        return entries.getOrDefault(key, key);
    }
}
