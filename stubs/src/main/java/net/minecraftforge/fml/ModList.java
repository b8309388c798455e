// Stand-in for Forge's ModList: which mods are loaded, read from the LoadingModList.
package net.minecraftforge.fml;

import net.minecraftforge.fml.loading.LoadingModList;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        LoadingModList mods = LoadingModList.get();
        return mods != null && mods.getMods().stream().anyMatch(mod -> mod.getModId().equals(modId));
    }
}
