package dev.garlavik.internal.cpu;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;
import dev.garlavik.testing.Unwoven;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

/** The bridge checks on the plain classes, where no mixin was applied. */
@Unwoven
class Ae2BridgeTest {
    /** Without the mixins the start fails naming the bridge, before anything is registered. */
    @Test
    void theStartFailsNamingTheBridgeWhenNoMixinWasApplied() {
        IllegalStateException unwoven = assertThrows(IllegalStateException.class, GameHost::start);
        assertTrue(unwoven.getMessage().contains("IBulkCpuBridge"), unwoven.getMessage());
        assertNull(ForgeRegistries.BLOCKS.getValue(
                ResourceLocation.fromNamespaceAndPath(GameHost.MOD_ID, "singular_pattern_provider")));
    }

    /** The Advanced AE part of the bridge check: it runs only for Advanced AE at exactly 1.3.5-1.20.1. */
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
            LoadingModList.of(before);
        }
    }
}
