// Stand-in for Forge's ModConfig: a spec bound to a file in the config folder and to its mod.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    private final ForgeConfigSpec spec;
    private final FMLJavaModLoadingContext container;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, FMLJavaModLoadingContext container, String fileName) {
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    /** The file in the current config folder. */
    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    FMLJavaModLoadingContext getContainer() {
        return container;
    }

    public enum Type {
        COMMON
    }
}
