// Stand-in for AE2's MEStorage: keyed storage that inserts and extracts amounts.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

public interface MEStorage {
    /** Returns the amount taken in. */
    long insert(AEKey what, long amount, Actionable mode, IActionSource source);

    /** Returns the amount taken out. */
    long extract(AEKey what, long amount, Actionable mode, IActionSource source);

    void getAvailableStacks(KeyCounter out);

    default KeyCounter getAvailableStacks() {
        KeyCounter result = new KeyCounter();
        getAvailableStacks(result);
        return result;
    }
}
