package dev.garlavik.internal.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;
import dev.garlavik.recipe.vanilla.VanillaSmeltingRecipeAdapter;
import dev.garlavik.testaddon.TestAddon;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** Bundled adapters first, then other mods' adapters through the event on their mod buses, then frozen. */
class AdapterRegistrationTest {
    @Test
    void commonSetupRegistersBundledThenOtherModsAdaptersAndFreezes() {
        // The second mod on the class path, TestAddon, is started with this one and listens on its own mod bus.
        GameHost.start();

        BulkRecipeAdapterRegistry registry = ProcessAdapterRegistrationLifecycle.registry();
        assertTrue(registry.isFrozen());
        assertEquals(List.of("Duplicate process adapter ID: " + VanillaSmeltingRecipeAdapter.ID,
                        "Reserved process adapter ID: applied_causality:configured_standard_static_item",
                        "Reserved process adapter ID: applied_causality:mekanism_crushing"),
                TestAddon.REFUSED.stream().map(Throwable::getMessage).toList());
        // Mekanism is not in the mod list, so only the vanilla smelting adapter is bundled; priority 10 comes first.
        assertEquals(List.of(TestAddon.ADAPTER_ID, VanillaSmeltingRecipeAdapter.ID), registry.registeredAdapterIds());
        assertThrows(IllegalStateException.class,
                () -> registry.register(TestAddon.adapter(new ResourceLocation(TestAddon.MOD_ID, "late"), 0)));
    }
}
