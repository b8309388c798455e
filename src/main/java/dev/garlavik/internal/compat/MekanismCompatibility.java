/*
 * Reports whether Mekanism appears in the Forge loading mod list with a version string exactly
 * equal to SUPPORTED_VERSION.
 */
package dev.garlavik.internal.compat;

import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Compatibility is exact: only Mekanism 10.4.16 is accepted.
 */
public final class MekanismCompatibility {
    public static final String MOD_ID = "mekanism";
    public static final String SUPPORTED_VERSION = "10.4.16";

    private MekanismCompatibility() {
    }

    /**
     * Returns false when the loader has no mod list yet; any entry with the matching id and exact
     * version is enough.
     */
    public static boolean isLoadedAndCompatible() {
        LoadingModList loadingMods = LoadingModList.get();
        return loadingMods != null && loadingMods.getMods().stream()
                .filter(mod -> MOD_ID.equals(mod.getModId()))
                .map(mod -> mod.getVersion().toString())
                .anyMatch(MekanismCompatibility::isCompatibleVersion);
    }

    public static boolean isCompatibleVersion(String version) {
        return SUPPORTED_VERSION.equals(version);
    }
}
