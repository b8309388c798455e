// Stand-in for Forge's ModInfo: a loaded mod's id and version.
package net.minecraftforge.fml.loading.moddiscovery;

public class ModInfo {
    private final String modId;
    private final String version;

    public ModInfo(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    /** The version as the mod declares it. */
    public String getVersion() {
        return version;
    }
}
