/*
 * Reports whether Advanced AE appears in the Forge loading mod list with a version string exactly
 * equal to SUPPORTED_VERSION.
 */
package dev.garlavik.internal.compat;

import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Compatibility is exact: only Advanced AE 1.3.5 for Minecraft 1.20.1 is accepted.
 */
public final class AdvancedAeCompatibility {
    public static final String MOD_ID = "advanced_ae";
    public static final String SUPPORTED_VERSION = "1.3.5-1.20.1";

    private AdvancedAeCompatibility() {
    }

    /**
     * Returns false when the loader has no mod list yet; otherwise one entry with the matching id
     * and exact version is enough.
     */
    public static boolean isLoadedAndCompatible() {
        LoadingModList loadingMods = LoadingModList.get();
        return loadingMods != null && loadingMods.getMods().stream()
                .filter(mod -> MOD_ID.equals(mod.getModId()))
                .map(mod -> mod.getVersion().toString())
                .anyMatch(AdvancedAeCompatibility::isCompatibleVersion);
    }

    /**
     * Plain string equality, so a version such as "1.3.5" without the suffix, or a null version,
     * is rejected.
     */
    public static boolean isCompatibleVersion(String version) {
        return SUPPORTED_VERSION.equals(version);
    }
}
