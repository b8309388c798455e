// Stand-in for AE2's StorageService: a grid storage that really stores; crafting CPUs waiting for an item take it first.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridServiceProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public class StorageService implements IStorageService, IGridServiceProvider, MEStorage {
    private final IGrid grid;
    private final KeyCounter stored = new KeyCounter();

    public StorageService(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public MEStorage getInventory() {
        return this;
    }

    @Override
    public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        long taken = grid.getService(CraftingService.class).insertIntoCpus(what, amount, mode);
        if (mode == Actionable.MODULATE && amount > taken) {
            stored.add(what, amount - taken);
        }
        return amount;
    }

    @Override
    public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        long extracted = Math.min(amount, stored.get(what));
        if (mode == Actionable.MODULATE && extracted > 0) {
            stored.remove(what, extracted);
            stored.removeZeros();
        }
        return extracted;
    }
}
