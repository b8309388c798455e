package dev.garlavik.internal.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.garlavik.GameHost;
import dev.garlavik.api.process.IBulkRecipeAdapter;
import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.RegisterProcessAdaptersEvent;
import dev.garlavik.api.process.ResolvedProcess;
import dev.garlavik.recipe.vanilla.VanillaSmeltingRecipeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.junit.jupiter.api.Test;

/** Job 5: bundled adapters first, then other mods' adapters through the event on their mod buses, then frozen. */
class AdapterRegistrationTest {
    private static IBulkRecipeAdapter adapter(String id, int priority) {
        return new IBulkRecipeAdapter() {
            @Override public ResourceLocation id() { return new ResourceLocation(id); }
            @Override public int priority() { return priority; }
            @Override public List<RecipeType<?>> supportedRecipeTypes() { return List.of(RecipeType.f_44108_); }
            @Override public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) { return Optional.empty(); }
        };
    }

    @Test
    void commonSetupRegistersBundledThenOtherModsAdaptersAndFreezes() {
        // Another mod, loaded before this one, listens on its own mod bus.
        List<Throwable> refused = new ArrayList<>();
        new FMLJavaModLoadingContext("garlavik_test_addon").getModEventBus().addListener((RegisterProcessAdaptersEvent event) -> {
            event.register(adapter("garlavik_test_addon:fast_smelting", 10));
            for (String id : List.of(VanillaSmeltingRecipeAdapter.ID.toString(),
                    "applied_causality:configured_standard_static_item", "applied_causality:mekanism_crushing")) {
                refused.add(assertThrows(IllegalArgumentException.class, () -> event.register(adapter(id, 0))));
            }
        });
        GameHost.start();

        BulkRecipeAdapterRegistry registry = ProcessAdapterRegistrationLifecycle.registry();
        assertTrue(registry.isFrozen());
        assertEquals(3, refused.size());
        // Mekanism is not in the mod list, so only the vanilla smelting adapter is bundled.
        ResourceLocation fast = new ResourceLocation("garlavik_test_addon:fast_smelting");
        assertEquals(List.of(fast, VanillaSmeltingRecipeAdapter.ID), registry.registeredAdapterIds());
        assertEquals(fast, registry.adaptersFor(RecipeType.f_44108_).get(0).id());
        assertThrows(IllegalStateException.class, () -> registry.register(adapter("garlavik_test_addon:late", 0)));
    }
}
