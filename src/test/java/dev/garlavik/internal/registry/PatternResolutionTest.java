/*
 * Checks that ProcessModelResolver turns an encoded processing pattern into a verified model, or
 * into the diagnostic that refuses it, using the recipes of a freshly started server. Each test
 * picks a config directory, may bind item tags, and then starts the server with its own recipe
 * list. It then resolves patterns through the resolve helper and compares the diagnostic or the
 * model's adapter, recipe, family, shape and per-operation amounts. The stop method runs after
 * every test to stop the server and empty the tag bindings, so no recipe or tag carries into the
 * next test.
 */
package dev.garlavik.internal.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;
import appeng.recipes.handlers.InscriberRecipe;

import dev.garlavik.GameHost;
import dev.garlavik.api.process.PatternContext;
import dev.garlavik.internal.validation.TestModels;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.internal.validation.ValidationResult;
import dev.garlavik.internal.validation.VerifiedProcessModel;
import dev.garlavik.recipe.vanilla.VanillaSmeltingRecipeAdapter;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Processing patterns resolve to verified models, or to the diagnostic that refuses them. */
class PatternResolutionTest {
    /**
     * Used both to build the smelting recipe and to check the model's recipeId, so the two cannot
     * drift apart.
     */
    private static final ResourceLocation SMELT_IRON = new ResourceLocation("minecraft:iron_ingot_from_smelting_raw_iron");
    /**
     * Set by start; resolve builds its Level from this server, so start must run before any
     * resolve call.
     */
    private MinecraftServer server;

    private static AEItemKey key(String id) {
        return AEItemKey.of(GameHost.item(id));
    }

    private static GenericStack stack(String id, long amount) {
        return new GenericStack(key(id), amount);
    }

    /**
     * Encodes the stacks into the tag of a test item, wraps that item as an AEProcessingPattern
     * and resolves it in a Level of the running server. Stack amounts count per operation: against
     * the 1 raw iron to 1 ingot recipe, {raw_iron 2} to {iron_ingot 1} gives INPUT_MISMATCH.
     */
    private ValidationResult resolve(GenericStack[] inputs, GenericStack... outputs) {
        ItemStack pattern = new ItemStack(TestModels.item("pattern"), 1, AEProcessingPattern.encode(inputs, outputs));
        return ProcessModelResolver.resolve(new PatternContext(new Level(server), new AEProcessingPattern(AEItemKey.of(pattern))));
    }

    private void start(Recipe<?>... recipes) {
        server = GameHost.startServer(List.of(recipes));
    }

    @AfterEach
    void stop() {
        GameHost.stopServer(server);
        // Empties the tags bound on this registry, so the logs tag bound in the tag test does not
        // reach later tests.
        BuiltInRegistries.f_257033_.bindTags(Map.of());
    }

    @Test
    void smeltingPatternsResolveToTheSmeltingRecipeOrToTheirMismatch() {
        // Each test points the host at its own config directory before the server starts.
        GameHost.configDir("smelting");
        start(new SmeltingRecipe(SMELT_IRON,
                Ingredient.of(GameHost.item("minecraft:raw_iron")), new ItemStack(GameHost.item("minecraft:iron_ingot"))));

        ValidationResult valid = resolve(new GenericStack[] {stack("minecraft:raw_iron", 1)}, stack("minecraft:iron_ingot", 1));
        assertEquals(ValidationDiagnostic.VALID, valid.diagnostic());
        VerifiedProcessModel model = valid.model().orElseThrow();
        assertEquals(VanillaSmeltingRecipeAdapter.ID, model.adapterId());
        assertEquals(SMELT_IRON, model.recipeId());
        assertEquals(Map.of(key("minecraft:raw_iron"), 1L), model.inputsPerOperation());
        assertEquals(Map.of(key("minecraft:iron_ingot"), 1L), model.outputsPerOperation());

        // Amounts must equal the recipe's per-operation counts: two raw iron for one ingot is
        // refused on the input side.
        assertEquals(ValidationDiagnostic.INPUT_MISMATCH,
                resolve(new GenericStack[] {stack("minecraft:raw_iron", 2)}, stack("minecraft:iron_ingot", 1)).diagnostic());
        // One raw iron for two ingots is refused on the output side.
        assertEquals(ValidationDiagnostic.OUTPUT_MISMATCH,
                resolve(new GenericStack[] {stack("minecraft:raw_iron", 1)}, stack("minecraft:iron_ingot", 2)).diagnostic());
    }

    @Test
    void aConfiguredStandardStaticItemProfileResolvesItsRecipeType() {
        Path config = GameHost.configDir("inscriber");
        // Copies the bundled inscriber rule into this test's config directory; the adapter check
        // below expects ConfiguredStandardStaticItemResolver, not the vanilla adapter.
        GameHost.bundledRule(config, "ae2-inscriber.toml");
        ResourceLocation processor = new ResourceLocation("ae2:inscriber/logic_processor");
        // A pressing recipe uses up all three inputs; the printed circuit leaves its bottom slot
        // empty (the press stays in the machine) and is no static process.
        start(new InscriberRecipe(processor, Ingredient.of(GameHost.item("ae2:printed_logic_processor")),
                        Ingredient.of(GameHost.item("minecraft:redstone")), Ingredient.of(GameHost.item("ae2:printed_silicon")),
                        new ItemStack(GameHost.item("ae2:logic_processor"))),
                new InscriberRecipe(new ResourceLocation("ae2:inscriber/printed_silicon"), Ingredient.of(GameHost.item("ae2:silicon_press")),
                        Ingredient.of(GameHost.item("ae2:silicon")), null, new ItemStack(GameHost.item("ae2:printed_silicon"))));

        VerifiedProcessModel model = resolve(new GenericStack[] {stack("ae2:printed_logic_processor", 1),
                stack("minecraft:redstone", 1), stack("ae2:printed_silicon", 1)}, stack("ae2:logic_processor", 1)).model().orElseThrow();
        assertEquals(ConfiguredStandardStaticItemResolver.ID, model.adapterId());
        assertEquals(processor, model.recipeId());
        assertEquals(new ResourceLocation("ae2:inscriber"), model.processFamily());
        assertEquals(new ResourceLocation("applied_causality:item_to_item"), model.processShape().id());
        assertEquals(Map.of(key("ae2:printed_logic_processor"), 1L, key("minecraft:redstone"), 1L, key("ae2:printed_silicon"), 1L),
                model.inputsPerOperation());

        // A real recipe matches these two inputs and the output, yet the result is NO_RECIPE
        // rather than a mismatch, because that recipe takes no static process.
        assertEquals(ValidationDiagnostic.NO_RECIPE, resolve(new GenericStack[] {stack("ae2:silicon_press", 1),
                stack("ae2:silicon", 1)}, stack("ae2:printed_silicon", 1)).diagnostic());
    }

    @Test
    void tagIngredientsMatchTheirMembersAndWetSpongeIsNeverSmelted() {
        // The item-registry logs tag, bound on the next line to two logs, so Ingredient.of(logs)
        // matches each of them.
        TagKey<net.minecraft.world.item.Item> logs = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("minecraft:logs"));
        BuiltInRegistries.f_257033_.bindTags(Map.of(logs, List.of(GameHost.item("minecraft:oak_log"), GameHost.item("minecraft:birch_log"))));
        GameHost.configDir("rules");
        start(new SmeltingRecipe(new ResourceLocation("minecraft:charcoal"), Ingredient.of(logs), new ItemStack(GameHost.item("minecraft:charcoal"))),
                new SmeltingRecipe(new ResourceLocation("minecraft:sponge"), Ingredient.of(Blocks.f_50057_), new ItemStack(GameHost.item("minecraft:sponge"))));

        // Birch log is a bound member of the tag, so it matches the charcoal recipe; diamond is
        // not a member and finds no recipe.
        assertEquals(ValidationDiagnostic.VALID,
                resolve(new GenericStack[] {stack("minecraft:birch_log", 1)}, stack("minecraft:charcoal", 1)).diagnostic());
        assertEquals(ValidationDiagnostic.NO_RECIPE,
                resolve(new GenericStack[] {stack("minecraft:diamond", 1)}, stack("minecraft:charcoal", 1)).diagnostic());
        // The sponge recipe's ingredient is built from Blocks.f_50057_; a wet sponge input finds
        // no recipe.
        assertEquals(ValidationDiagnostic.NO_RECIPE,
                resolve(new GenericStack[] {stack("minecraft:wet_sponge", 1)}, stack("minecraft:sponge", 1)).diagnostic());
    }
}
