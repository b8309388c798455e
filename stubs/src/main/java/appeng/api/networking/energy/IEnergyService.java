// Stand-in for AE2's IEnergyService: the grid's energy service, handed to the crafting CPUs' tick.
package appeng.api.networking.energy;

import appeng.api.networking.IGridService;

public interface IEnergyService extends IGridService {
}
