package dev.garlavik.testaddon;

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
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * A second mod on the test class path (src/test/resources/META-INF/mods.toml), started by the host
 * like the real mod: it registers one adapter, for a recipe type of its own, from its mod bus, and
 * tries a duplicate and two reserved ids.
 */
@Mod(TestAddon.MOD_ID)
public final class TestAddon {
    public static final String MOD_ID = "garlavik_test_addon";
    public static final ResourceLocation ADAPTER_ID = new ResourceLocation(MOD_ID, "fast_cooking");
    /** The refusals of the tried ids. */
    public static final List<IllegalArgumentException> REFUSED = new ArrayList<>();
    private static final RecipeType<?> FAST_COOKING = RecipeType.simple(ADAPTER_ID);

    public TestAddon(FMLJavaModLoadingContext context) {
        context.getModEventBus().addListener(TestAddon::registerAdapters);
    }

    private static void registerAdapters(RegisterProcessAdaptersEvent event) {
        event.register(adapter(ADAPTER_ID, 10));
        for (String id : List.of(VanillaSmeltingRecipeAdapter.ID.toString(),
                "applied_causality:configured_standard_static_item", "applied_causality:mekanism_crushing")) {
            try {
                event.register(adapter(new ResourceLocation(id), 0));
            } catch (IllegalArgumentException refusal) {
                REFUSED.add(refusal);
            }
        }
    }

    public static IBulkRecipeAdapter adapter(ResourceLocation id, int priority) {
        return new IBulkRecipeAdapter() {
            @Override public ResourceLocation id() { return id; }
            @Override public int priority() { return priority; }
            @Override public List<RecipeType<?>> supportedRecipeTypes() { return List.of(FAST_COOKING); }
            @Override public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) { return Optional.empty(); }
        };
    }
}
