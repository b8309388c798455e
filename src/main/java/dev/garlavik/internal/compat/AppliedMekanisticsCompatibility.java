/*
 * Reports whether the appmek mod appears in the Forge loading mod list with a version string
 * exactly equal to SUPPORTED_VERSION.
 */
package dev.garlavik.internal.compat;

import net.minecraftforge.fml.loading.LoadingModList;

/**
 * Compatibility is exact: only the supported Applied Mekanistics release is accepted.
 */
public final class AppliedMekanisticsCompatibility {
    public static final String MOD_ID = "appmek";
    public static final String SUPPORTED_VERSION = "1.4.3";

    private AppliedMekanisticsCompatibility() {
    }

    /**
     * A missing mod list gives false, and versions are compared by exact equality, so no range or
     * prefix match is accepted.
     */
    public static boolean isLoadedAndCompatible() {
        LoadingModList loadingMods = LoadingModList.get();
        return loadingMods != null && loadingMods.getMods().stream()
                .filter(mod -> MOD_ID.equals(mod.getModId()))
                .map(mod -> mod.getVersion().toString())
                .anyMatch(SUPPORTED_VERSION::equals);
    }
}
