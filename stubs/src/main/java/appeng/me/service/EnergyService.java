// Stand-in for AE2's EnergyService: the grid's energy service (the stand-in grid never runs short).
package appeng.me.service;

import appeng.api.networking.IGridServiceProvider;
import appeng.api.networking.energy.IEnergyService;

public class EnergyService implements IEnergyService, IGridServiceProvider {
}
