// Stand-in for AE2's StorageService: grid storage that really stores, without a capacity limit; crafting CPUs awaiting an item take it first.
package appeng.me.service;

import appeng.api.config.Actionable;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridServiceProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.networking.storage.IStorageService;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;
import appeng.api.storage.MEStorage;

public class StorageService implements IStorageService, IGridServiceProvider {
    private final IGrid grid;
    private final KeyCounter stored = new KeyCounter();
    private final MEStorage inventory = new MEStorage() {
        @Override
        public long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
            // Crafting CPUs awaiting the item take it first, as AE2 routes it.
            long taken = amount > 0 ? ((CraftingService) grid.getCraftingService()).insertIntoCpus(what, amount, mode) : 0;
            if (amount > taken && mode == Actionable.MODULATE) {
                stored.add(what, amount - taken);
            }
            // Every positive amount is reported as fully inserted, whatever the CPUs took, while
            // AE2 reports only what its storage actually accepted.
            return Math.max(amount, 0);
        }

        @Override
        public long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
            long taken = Math.max(0, Math.min(amount, stored.get(what)));
            if (mode == Actionable.MODULATE) {
                stored.remove(what, taken);
                stored.removeZeros();
            }
            return taken;
        }

        @Override
        public void getAvailableStacks(KeyCounter out) {
            out.addAll(stored);
        }
    };

    public StorageService(IGrid grid) {
        this.grid = grid;
    }

    @Override
    public MEStorage getInventory() {
        return inventory;
    }
}
