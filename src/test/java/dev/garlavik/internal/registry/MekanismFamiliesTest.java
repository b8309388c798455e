/*
 * Starts the game once with Mekanism and Applied Mekanistics and checks that the bundled Mekanism
 * adapter turns processing patterns into verified process models. RECIPES holds one recipe per
 * family, and shapes groups the families by process shape with the model each pattern must
 * produce; the parameterized test resolves every case against that list. Other tests change the
 * global mod list through MekanismFixture.mods, and restoreTheGamesModList puts the list saved at
 * startup back after each test. Those tests show which mod-list and version gates hold back
 * Mekanism families, and which recipe forms (a sawing chance, a tagged infusion, a one-way rotary)
 * give no model. One provider test shows that installing a crusher unlocks both a crushing and an
 * oxidizing pattern.
 */
package dev.garlavik.internal.registry;

import static dev.garlavik.ProviderWorld.POS;
import static dev.garlavik.internal.registry.MekanismFixture.*;
import static dev.garlavik.internal.validation.ValidationDiagnostic.AVAILABLE;
import static dev.garlavik.internal.validation.ValidationDiagnostic.LOCKED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.GenericStack;
import dev.garlavik.GameHost;
import dev.garlavik.ProviderWorld;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.internal.validation.ValidationResult;
import dev.garlavik.internal.validation.VerifiedProcessModel;
import dev.garlavik.recipe.mekanism.MekanismRecipeAdapter;
import dev.garlavik.recipe.vanilla.VanillaSmeltingRecipeAdapter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import mekanism.common.recipe.MekanismRecipeType;
import mekanism.common.recipe.impl.*;
import mekanism.common.recipe.ingredient.creator.InfusionStackIngredientCreator.SingleInfusionStackIngredient;
import mekanism.common.recipe.ingredient.creator.InfusionStackIngredientCreator.TaggedInfusionStackIngredient;
import mekanism.common.recipe.ingredient.creator.PigmentStackIngredientCreator.SinglePigmentStackIngredient;
import mekanism.common.recipe.ingredient.creator.SlurryStackIngredientCreator.SingleSlurryStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.loading.LoadingModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * In a game started with Mekanism and Applied Mekanistics, the Mekanism families resolve their
 * recipes to process models, behind the mod-list gates.
 */
class MekanismFamiliesTest {
    /**
     * Each recipe id lives in the mektest namespace through id(), and the parameterized cases find
     * their recipe by that id. The rotary recipe has both a fluid and a gas input, so it serves
     * two shapes, fluid_to_chemical and chemical_to_fluid. The sawing recipe's secondary chance is
     * 0, unlike the 0.25 recipe that sawingWithASecondaryChanceIsRefused expects to be refused.
     */
    private static final List<Recipe<?>> RECIPES = List.of(
            new CrushingIRecipe(id("crushing/ingot"), items(INGOT, 1), stack(DUST, 1)),
            new CombinerIRecipe(id("combining/ore"), items(RAW, 3), items(COAL, 1), stack(ORE, 1)),
            new SawmillIRecipe(id("sawing/log"), items(LOG, 1), stack(PLANKS, 6), ItemStack.f_41583_, 0),
            new ChemicalOxidizerIRecipe(id("oxidizing/sulfur"), items(SULFUR, 1), SULFUR_DIOXIDE.getStack(100)),
            new GasConversionIRecipe(id("gas_conversion/salt"), items(SALT, 1), CHLORINE.getStack(10)),
            new MetallurgicInfuserIRecipe(id("metallurgic_infusing/ingot"), items(INGOT, 1),
                    new SingleInfusionStackIngredient(CARBON.getStack(10)), stack(ENRICHED, 1)),
            new CentrifugingIRecipe(id("centrifuging/waste"), gas(WASTE, 10), PLUTONIUM.getStack(1)),
            new ChemicalInfuserIRecipe(id("chemical_infusing/hcl"), gas(HYDROGEN, 1), gas(CHLORINE, 1),
                    HYDROGEN_CHLORIDE.getStack(1)),
            new PigmentMixingIRecipe(id("pigment_mixing/purple"), new SinglePigmentStackIngredient(RED.getStack(1)),
                    new SinglePigmentStackIngredient(BLUE.getStack(1)), PURPLE.getStack(2)),
            new ChemicalCrystallizerIRecipe(id("crystallizing/clean"), new SingleSlurryStackIngredient(CLEAN.getStack(200)),
                    stack(CRYSTAL, 1)),
            new ElectrolysisIRecipe(id("separating/water"), fluids(WATER, 2), HYDROGEN.getStack(2), OXYGEN.getStack(1)),
            new RotaryIRecipe(id("rotary/hydrogen"), fluids(LIQUID_HYDROGEN, 1), gas(HYDROGEN, 1), HYDROGEN.getStack(1),
                    new FluidStack(LIQUID_HYDROGEN, 1)),
            new FluidSlurryToSlurryIRecipe(id("washing/dirty"), fluids(WATER, 5), new SingleSlurryStackIngredient(DIRTY.getStack(1)),
                    CLEAN.getStack(1)),
            new PressurizedReactionIRecipe(id("reaction/substrate"), items(SAWDUST, 1), fluids(WATER, 20), gas(HYDROGEN, 20), 100,
                    stack(SUBSTRATE, 1), ETHENE.getStack(10)));

    /** A family's pattern and the model it must give: family, machine (null for none), per-operation stacks. */
    record Case(String recipe, String family, String machine, List<GenericStack> in, List<GenericStack> out) {
    }

    /**
     * Each argument pairs a shape path, which becomes applied_causality:<shape> in the model, with
     * its cases. Stack order inside a case does not matter, because amounts() compares per-key
     * maps: separating lists oxygen before hydrogen, yet it still matches the recipe's hydrogen 2
     * and oxygen 1. Gas conversion has a null machine, so its model must have no machine profile.
     */
    static Stream<Arguments> shapes() {
        return Stream.of(
                Arguments.of("item_to_item", List.of(
                        new Case("crushing/ingot", "crushing", "crusher", List.of(of(INGOT, 1)), List.of(of(DUST, 1))),
                        new Case("combining/ore", "combining", "combiner", List.of(of(RAW, 3), of(COAL, 1)), List.of(of(ORE, 1))),
                        new Case("sawing/log", "sawing", "precision_sawmill", List.of(of(LOG, 1)), List.of(of(PLANKS, 6))))),
                Arguments.of("item_to_chemical", List.of(
                        new Case("oxidizing/sulfur", "oxidizing", "chemical_oxidizer", List.of(of(SULFUR, 1)),
                                List.of(of(SULFUR_DIOXIDE, 100))),
                        new Case("gas_conversion/salt", "gas_conversion", null, List.of(of(SALT, 1)), List.of(of(CHLORINE, 10))))),
                Arguments.of("item_and_infusion_to_item", List.of(
                        new Case("metallurgic_infusing/ingot", "metallurgic_infusing", "metallurgic_infuser",
                                List.of(of(CARBON, 10), of(INGOT, 1)), List.of(of(ENRICHED, 1))))),
                Arguments.of("chemical_to_chemical", List.of(
                        new Case("centrifuging/waste", "centrifuging", "isotopic_centrifuge", List.of(of(WASTE, 10)),
                                List.of(of(PLUTONIUM, 1))),
                        new Case("chemical_infusing/hcl", "chemical_infusing", "chemical_infuser",
                                List.of(of(CHLORINE, 1), of(HYDROGEN, 1)), List.of(of(HYDROGEN_CHLORIDE, 1))),
                        new Case("pigment_mixing/purple", "pigment_mixing", "pigment_mixer", List.of(of(RED, 1), of(BLUE, 1)),
                                List.of(of(PURPLE, 2))))),
                Arguments.of("chemical_to_item", List.of(
                        new Case("crystallizing/clean", "crystallizing", "chemical_crystallizer", List.of(of(CLEAN, 200)),
                                List.of(of(CRYSTAL, 1))))),
                Arguments.of("fluid_to_chemical", List.of(
                        new Case("separating/water", "separating", "electrolytic_separator", List.of(of(WATER, 2)),
                                List.of(of(OXYGEN, 1), of(HYDROGEN, 2))),
                        new Case("rotary/hydrogen", "rotary", "rotary_condensentrator", List.of(of(LIQUID_HYDROGEN, 1)),
                                List.of(of(HYDROGEN, 1))))),
                Arguments.of("chemical_to_fluid", List.of(
                        new Case("rotary/hydrogen", "rotary", "rotary_condensentrator", List.of(of(HYDROGEN, 1)),
                                List.of(of(LIQUID_HYDROGEN, 1))))),
                Arguments.of("fluid_and_chemical_to_chemical", List.of(
                        new Case("washing/dirty", "washing", "chemical_washer", List.of(of(DIRTY, 1), of(WATER, 5)),
                                List.of(of(CLEAN, 1))))),
                Arguments.of("item_fluid_gas_to_item_gas", List.of(
                        new Case("reaction/substrate", "reaction", "pressurized_reaction_chamber",
                                List.of(of(HYDROGEN, 20), of(SAWDUST, 1), of(WATER, 20)),
                                List.of(of(SUBSTRATE, 1), of(ETHENE, 10))))));
    }

    private static Map<String, String> gameMods;

    @BeforeAll
    static void startWithMekanismAndAppliedMekanistics() {
        GameHost.start("mekanism", "appmek");
        // Saved right after startup, before any test calls mods(), so it is the list the game was
        // started with.
        gameMods = currentMods();
    }

    @AfterEach
    void restoreTheGamesModList() {
        // mods() replaces the process-wide mod list, so without this reset a test that ran earlier
        // would change the gates seen by the tests after it.
        LoadingModList.of(gameMods);
    }

    @Test
    void aProviderAdvertisesItsMekanismPatternsOnceTheCrusherIsInstalled() {
        // The bundled crushing rule, and one that has the crusher's grant unlock oxidizing too.
        try (ProviderWorld world = new ProviderWorld(RECIPES, config -> {
            // The bundled crushing rule file is copied into this world's config next to the test's
            // oxidizing rule, so both rules load together.
            GameHost.bundledRule(config, "mekanism-crushing.toml");
            GameHost.rule(config, "oxidizing.toml", """
                    version = 1
                    [[unlock_rules]]
                    id = "test:oxidizing_needs_crusher"
                    recipe_type = "mekanism:oxidizing"
                    requires = ["applied_causality:mekanism_crushing"]
                    """);
        })) {
            world.place(POS, false);
            // Two patterns are installed, crushing an ingot to dust and oxidizing sulfur to sulfur
            // dioxide 100, which match the first and fourth entries of RECIPES.
            var provider = world.install(POS,
                    PatternDetailsHelper.encodeProcessingPattern(new GenericStack[] {of(INGOT, 1)}, new GenericStack[] {of(DUST, 1)}),
                    PatternDetailsHelper.encodeProcessingPattern(new GenericStack[] {of(SULFUR, 1)},
                            new GenericStack[] {of(SULFUR_DIOXIDE, 100)}));
            // Before any installer item is present, both slots are LOCKED.
            assertEquals(List.of(LOCKED, LOCKED), ProviderWorld.diagnostics(provider));

            // The crusher is shift-clicked in, and the tick lets the provider recompute both slots
            // before they are checked.
            world.shiftClick(2, ProviderWorld.stack("mekanism:crusher"));
            world.tick();
            assertEquals(List.of(AVAILABLE, AVAILABLE), ProviderWorld.diagnostics(provider));
            // Both slots turning AVAILABLE is what lets the provider advertise both patterns, not
            // just the crushing one.
            assertEquals(2, provider.getAvailablePatterns().size());
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("shapes")
    void eachFamilyResolvesItsRecipeToItsModel(String shape, List<Case> cases) {
        // Every case in a shape goes through the same checks, and c.recipe() labels each failure
        // with the case it came from.
        for (Case c : cases) {
            // Resolves with the started game's registry and an empty rule snapshot, so only the
            // adapters decide the model.
            ValidationResult result = resolve(context(pattern(c.in(), c.out()), RECIPES));
            // If no model comes back, the error shows the whole result, diagnostic included.
            VerifiedProcessModel model = result.model().orElseThrow(() -> new AssertionError(c.recipe() + ": " + result));
            assertEquals(MekanismRecipeAdapter.ID, model.adapterId(), c.recipe());
            assertEquals(id(c.recipe()), model.recipeId(), c.recipe());
            assertEquals(ProcessShapeId.of("applied_causality", shape), model.processShape(), c.recipe());
            assertEquals(mekanism(c.family()), model.processFamily(), c.recipe());
            // A null machine in the case expects a null profile, not mekanism:null.
            assertEquals(c.machine() == null ? null : mekanism(c.machine()), model.machineProfile(), c.recipe());
            // Both sides are per-key sums, so order and split stacks do not affect the comparison.
            assertEquals(amounts(c.in()), model.inputsPerOperation(), c.recipe());
            assertEquals(amounts(c.out()), model.outputsPerOperation(), c.recipe());
        }
    }

    /**
     * Mekanism 10.4.16 without Applied Mekanistics: the fresh registry indexes the first vanilla
     * entry and five Mekanism item types, and no chemical type. A centrifuging pattern resolved
     * through that registry therefore finds no recipe, even though RECIPES holds one. This test
     * must use bundledRegistry() because resolve() reads the registry built at game start, which
     * still has Applied Mekanistics.
     */
    @Test
    void chemicalFamiliesAreOfferedOnlyWithAppliedMekanistics() {
        mods("10.4.16", false);
        BulkRecipeAdapterRegistry registry = bundledRegistry();
        assertEquals(List.of(RecipeType.f_44108_, MekanismRecipeType.ENRICHING, MekanismRecipeType.CRUSHING,
                MekanismRecipeType.SMELTING, MekanismRecipeType.COMBINING, MekanismRecipeType.SAWING),
                registry.indexedRecipeTypes());
        ValidationResult centrifuging = ProcessModelResolver.resolve(registry,
                context(pattern(List.of(of(WASTE, 10)), List.of(of(PLUTONIUM, 1))), RECIPES), ConfiguredRuleSnapshot.empty());
        assertEquals(ValidationDiagnostic.NO_RECIPE, centrifuging.diagnostic());
    }

    @Test
    void anotherMekanismVersionRegistersNoMekanismAdapter() {
        // Applied Mekanistics is present here, so the missing Mekanism adapter comes from version
        // 10.4.15 alone, while 10.4.16 passes in the test above.
        mods("10.4.15", true);
        assertEquals(List.of(VanillaSmeltingRecipeAdapter.ID), bundledRegistry().registeredAdapterIds());
    }

    @Test
    void sawingWithASecondaryChanceIsRefused() {
        // The same log-to-planks shape as the sawing case, but with sawdust as a secondary output
        // at chance 0.25.
        Recipe<?> chance = new SawmillIRecipe(id("sawing/log_chance"), items(LOG, 1), stack(PLANKS, 6), stack(SAWDUST, 1), 0.25);
        ValidationResult result = resolve(context(pattern(List.of(of(LOG, 1)), List.of(of(PLANKS, 6))), List.of(chance)));
        // The pattern names only the planks, and the recipe has a chance output, so it gives
        // NO_RECIPE rather than a model.
        assertEquals(ValidationDiagnostic.NO_RECIPE, result.diagnostic());
    }

    @Test
    void aTaggedInfusionIsRefusedWhereASingleOneIsRequired() {
        // One tagged ingredient, 10 carbon, is shared by both recipes, so the only difference
        // between the two checks is the recipe family.
        TaggedInfusionStackIngredient carbons = new TaggedInfusionStackIngredient(id("carbons"), Set.of(CARBON), 10);
        Recipe<?> crystallizing = new ChemicalCrystallizerIRecipe(id("crystallizing/carbon"), carbons, stack(CRYSTAL, 1));
        Recipe<?> infusing = new MetallurgicInfuserIRecipe(id("metallurgic_infusing/tagged"), items(INGOT, 1), carbons,
                stack(ENRICHED, 1));
        List<Recipe<?>> recipes = List.of(crystallizing, infusing);
        // The crystallizer, given the tagged infusion, yields no model for carbon 10 to crystal.
        assertFalse(resolve(context(pattern(List.of(of(CARBON, 10)), List.of(of(CRYSTAL, 1))), recipes)).model().isPresent());
        // The metallurgic infuser takes a tagged infusion: the pattern's infusion stands for the tag.
        assertTrue(resolve(context(pattern(List.of(of(INGOT, 1), of(CARBON, 10)), List.of(of(ENRICHED, 1))), recipes))
                .model().isPresent());
    }

    @Test
    void aOneWayRotaryRecipeDoesNotResolveTheOtherWay() {
        // Liquid hydrogen turns into hydrogen gas; with a null gas input and an empty fluid
        // output, only the fluid-to-gas direction is defined.
        Recipe<?> condensing = new RotaryIRecipe(id("rotary/one_way"), fluids(LIQUID_HYDROGEN, 1), null, HYDROGEN.getStack(1),
                FluidStack.EMPTY);
        // The pattern asks for the reverse, gas to fluid, which this recipe does not define, so
        // the result is NO_RECIPE.
        ValidationResult gasToFluid = resolve(context(
                pattern(List.of(of(HYDROGEN, 1)), List.of(of(LIQUID_HYDROGEN, 1))), List.of(condensing)));
        assertEquals(ValidationDiagnostic.NO_RECIPE, gasToFluid.diagnostic());
    }

    /**
     * Expected families and machines are in the mekanism namespace, while the test recipe ids use
     * mektest.
     */
    private static ResourceLocation mekanism(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
}
