// Stand-in for Forge's LoadingModList: the mods the host loads, with their versions.
package net.minecraftforge.fml.loading;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraftforge.fml.loading.moddiscovery.ModInfo;

public class LoadingModList {
    @Nullable
    private static volatile LoadingModList current;

    private final List<ModInfo> mods;

    private LoadingModList(List<ModInfo> mods) {
        this.mods = mods;
    }

    /** Host: sets the loaded mods (mod id to version, in load order), replacing the earlier list. */
    public static LoadingModList of(Map<String, String> versionsByModId) {
        current = new LoadingModList(versionsByModId.entrySet().stream()
                .map(entry -> new ModInfo(entry.getKey(), entry.getValue()))
                .toList());
        return current;
    }

    /** Null until the host has set the mod list. */
    @Nullable
    public static LoadingModList get() {
        return current;
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
