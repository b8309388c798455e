// Stand-in for AE2's IActionSource: who acts on grid storage.
package appeng.api.networking.security;

import java.util.Optional;

public interface IActionSource {
    Optional<IActionHost> machine();

    static IActionSource empty() {
        return Optional::empty;
    }

    static IActionSource ofMachine(IActionHost machine) {
        return () -> Optional.of(machine);
    }
}
