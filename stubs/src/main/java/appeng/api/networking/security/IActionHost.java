// Stand-in for AE2's IActionHost: a machine acting through its grid node.
package appeng.api.networking.security;

import appeng.api.networking.IGridNode;

import javax.annotation.Nullable;

public interface IActionHost {
    @Nullable
    IGridNode getActionableNode();
}
