// Stand-in for Forge's ForgeConfigSpec: commented values with defaults, read from a TOML file.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Host: reads the values from the file, first writing it with the defaults where it is
     * missing. A value that is missing, of the wrong kind or out of range takes its default.
     */
    public void load(Path file) {
        try {
            // Only a missing file is written; unlike Forge, which writes corrected values back,
            // this stub leaves a file with invalid or missing entries unchanged and uses their
            // defaults only in memory.
            if (!Files.exists(file)) {
                Files.createDirectories(file.toAbsolutePath().getParent());
                StringBuilder text = new StringBuilder();
                for (ConfigValue<?> value : values) {
                    // Forge also adds a range line for int values and an allowed-values line for
                    // enums; this stub writes only the builder's comment lines.
                    value.comment.forEach(line -> text.append("# ").append(line).append('\n'));
                    text.append(value.path).append(" = ").append(value.writeDefault()).append("\n\n");
                }
                Files.writeString(file, text, StandardCharsets.UTF_8);
            }
            Config config;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config = new TomlParser().parse(reader);
            }
            for (ConfigValue<?> value : values) {
                value.load(config.get(value.path));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot load config " + file, exception);
        }
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private List<String> comment = List.of();

        /** The comment of the next value defined. */
        public Builder comment(String... lines) {
            comment = List.of(lines);
            return this;
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(path, defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(path, defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(values);
        }

        private <C extends ConfigValue<?>> C add(C value) {
            value.comment = comment;
            comment = List.of();
            values.add(value);
            return value;
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        List<String> comment = List.of();
        private T value;

        ConfigValue(String path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
        }

        /** Throws before the config is loaded, as Forge does. */
        @Override
        public T get() {
            if (value == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        private void load(Object raw) {
            T read = raw == null ? null : read(raw);
            value = read == null ? defaultValue : read;
        }

        /** The value in the file, or null where it is not valid. */
        abstract T read(Object raw);

        abstract String write(T value);

        private String writeDefault() {
            return write(defaultValue);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(String path, T defaultValue) {
            super(path, defaultValue);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        T read(Object raw) {
            for (T constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(raw.toString())) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        String write(T value) {
            return '"' + value.name() + '"';
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer read(Object raw) {
            return raw instanceof Integer number && number >= min && number <= max ? number : null;
        }

        @Override
        String write(Integer value) {
            return value.toString();
        }
    }
}
