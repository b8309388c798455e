package dev.garlavik.internal.cpu;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.testing.Woven;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.LoadingModList;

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

    /** Job 18's part of the bridge check: it runs only for Advanced AE at exactly 1.3.5-1.20.1. */
    @Test
    void advancedAeBridgeCheckRunsOnlyAtTheSupportedVersion() {
        Map<String, String> before = new LinkedHashMap<>();
        if (LoadingModList.get() != null) {
            LoadingModList.get().getMods().forEach(mod -> before.put(mod.getModId(), mod.getVersion()));
        }
        try {
            LoadingModList.of(Map.of("advanced_ae", "1.3.5"));
            assertDoesNotThrow(AdvancedAeBridgeRuntimeVerifier::verifyIfLoaded);
            LoadingModList.of(Map.of("advanced_ae", "1.3.5-1.20.1"));
            IllegalStateException unwoven = assertThrows(IllegalStateException.class,
                    AdvancedAeBridgeRuntimeVerifier::verifyIfLoaded);
            assertTrue(unwoven.getMessage().contains("IBulkCpuBridge"), unwoven.getMessage());
        } finally {
            // This runs on the test JVM's own (unwoven) classes: other tests see the mod list again.
            LoadingModList.of(before);
        }
    }
}
