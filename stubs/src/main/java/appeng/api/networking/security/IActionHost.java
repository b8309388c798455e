// Stand-in for AE2's IActionHost: a machine acting through its grid node.
package appeng.api.networking.security;

public interface IActionHost {
}
