// Stand-in for AE2's GridFlags: only the flags this mod sets.
package appeng.api.networking;

public enum GridFlags {
    REQUIRE_CHANNEL
}
