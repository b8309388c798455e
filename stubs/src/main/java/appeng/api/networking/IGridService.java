// Stand-in for AE2's IGridService: the marker of a per-grid service.
package appeng.api.networking;

public interface IGridService {
}
