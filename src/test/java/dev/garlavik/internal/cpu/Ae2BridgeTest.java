package dev.garlavik.internal.cpu;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.testing.Woven;

import org.junit.jupiter.api.Test;

class Ae2BridgeTest {
    /** Job 1's bridge check: it passes on the woven AE2 classes and names the bridge on unwoven ones. */
    @Test
    void bridgeCheckPassesOnlyOnWovenClasses() throws Exception {
        IllegalStateException unwoven = assertThrows(IllegalStateException.class, Ae2BridgeRuntimeVerifier::verify);
        assertTrue(unwoven.getMessage().contains("IBulkCpuBridge"), unwoven.getMessage());
        Class<?> woven = Class.forName(Ae2BridgeRuntimeVerifier.class.getName(), true, Woven.loader());
        assertDoesNotThrow(() -> woven.getMethod("verify").invoke(null));
    }
}
