// Stand-in for Forge's FMLPaths: the config folder, set by the system property garlavik.configDir.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    /** Read at each call, so a run or a test can point it at a folder of its own. */
    public Path get() {
        return Path.of(System.getProperty("garlavik.configDir", "config")).toAbsolutePath();
    }
}
