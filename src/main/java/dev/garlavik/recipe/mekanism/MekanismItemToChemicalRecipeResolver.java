/*
 * Matches Mekanism recipes that turn one item stack into a chemical against AE2 processing
 * patterns, with one resolver instance per recipe family. The four factory methods differ only in
 * the registry path, expected concrete recipe class, optional machine id and required output
 * chemical form they pass to createAudited. createAudited packs these into a Descriptor together
 * with the registered type and serializer. resolve checks the recipe against the descriptor and
 * gets the pattern's concrete item input and exact required count from the shared
 * MekanismItemToItemRecipeAdapter helpers. It returns a ResolvedProcess only when the ingredient
 * and output checks pass and the pattern's single output equals the recipe output.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.crafting.pattern.AEProcessingPattern;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.recipes.chemical.ItemStackToChemicalRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismItemToChemicalRecipeResolver implements MekanismRecipeFamilyResolver {
    private static final ProcessShapeId SHAPE =
            ProcessShapeId.of("applied_causality", "item_to_chemical");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    /**
     * Holds every value that differs between families, so one class serves oxidizing, infusion
     * conversion, gas conversion and pigment extracting.
     */
    private final Descriptor descriptor;

    private MekanismItemToChemicalRecipeResolver(final Descriptor descriptor) {
        this.descriptor = descriptor;
    }

    static MekanismItemToChemicalRecipeResolver createOxidizing() {
        return createAudited(
                "oxidizing",
                "mekanism.common.recipe.impl.ChemicalOxidizerIRecipe",
                "chemical_oxidizer",
                0);
    }

    static MekanismItemToChemicalRecipeResolver createInfusionConversion() {
        return createAudited(
                "infusion_conversion",
                "mekanism.common.recipe.impl.InfusionConversionIRecipe",
                "metallurgic_infuser",
                1);
    }

    /**
     * No machine path is given here, so resolved gas-conversion processes carry a null machine id.
     */
    static MekanismItemToChemicalRecipeResolver createGasConversion() {
        return createAudited(
                "gas_conversion",
                "mekanism.common.recipe.impl.GasConversionIRecipe",
                null,
                0);
    }

    static MekanismItemToChemicalRecipeResolver createPigmentExtracting() {
        return createAudited(
                "pigment_extracting",
                "mekanism.common.recipe.impl.PigmentExtractingIRecipe",
                "pigment_extractor",
                2);
    }

    /**
     * Throws IllegalStateException naming the type id when the registry has no type or serializer
     * for it. A non-null machine path is placed in the mekanism namespace.
     */
    private static MekanismItemToChemicalRecipeResolver createAudited(
            final String path,
            final String recipeClass,
            @Nullable final String machinePath,
            final int outputForm) {
        var typeId = ResourceLocation.fromNamespaceAndPath("mekanism", path);
        var type = ForgeRegistries.RECIPE_TYPES.getValue(typeId);
        var serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(typeId);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 recipe registry entry is unavailable: " + typeId);
        }
        return new MekanismItemToChemicalRecipeResolver(new Descriptor(
                typeId,
                type,
                serializer,
                recipeClass,
                machinePath == null
                        ? null
                        : ResourceLocation.fromNamespaceAndPath("mekanism", machinePath),
                outputForm));
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return this.descriptor.type();
    }

    @Override
    public Optional<ResolvedProcess> resolve(final Recipe<?> recipe,
                                             final PatternContext context) {
        // Identity comparison with the descriptor's type and serializer, plus the exact class
        // name, ties each instance to its own family.
        if (recipe == null || context == null
                || !(context.pattern() instanceof AEProcessingPattern)
                || !recipe.getClass().getName().equals(this.descriptor.recipeClass())
                || recipe.m_6671_() != this.descriptor.type()
                || recipe.m_7707_() != this.descriptor.serializer()
                || !(recipe instanceof ItemStackToChemicalRecipe<?, ?> conversion)
                || conversion.m_142505_()) {
            return Optional.empty();
        }

        var pattern = context.pattern();
        // Resolution stops when the adapter finds no concrete input or when it flags the input as
        // having unsupported state.
        var input = MekanismItemToItemRecipeAdapter.concretePatternInput(pattern).orElse(null);
        if (input == null || MekanismItemToItemRecipeAdapter.hasUnsupportedState(input)) {
            return Optional.empty();
        }
        // This is empty unless the ingredient is the single item stack ingredient named by
        // SINGLE_INGREDIENT_CLASS and its required amount can be determined exactly.
        var exactAmount = MekanismItemToItemRecipeAdapter.exactRequiredAmount(
                conversion.getInput(),
                input,
                MekanismItemToItemRecipeAdapter.SINGLE_INGREDIENT_CLASS);
        if (exactAmount.isEmpty()) {
            return Optional.empty();
        }
        // Builds the stack to test from the pattern input and the exact required count, so the
        // checks below use the recipe's quantity.
        var recipeInput = input.m_255036_(exactAmount.orElseThrow());
        var matching = conversion.getInput().getMatchingInstance(recipeInput);
        // The matching instance must be non-empty, hold exactly the required count, pass
        // ItemStack's comparison with recipeInput and carry no unsupported state.
        if (!conversion.getInput().test(recipeInput) || matching.m_41619_()
                || matching.m_41613_() != exactAmount.orElseThrow()
                || !ItemStack.m_150942_(recipeInput, matching)
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(matching)) {
            return Optional.empty();
        }

        var output = conversion.getOutput(recipeInput);
        var outputDefinition = conversion.getOutputDefinition();
        // Only a single fixed output definition equal to the computed output is accepted.
        if (output == null || output.isEmpty() || output.getAmount() <= 0L
                || outputDefinition == null || outputDefinition.size() != 1
                || !output.equals(outputDefinition.get(0))) {
            return Optional.empty();
        }

        var outputKey = MekanismKey.of(output);
        // The chemical form must match the family: 0 for oxidizing and gas conversion, 1 for
        // infusion conversion and 2 for pigment extracting.
        if (outputKey == null || outputKey.getForm() != this.descriptor.chemicalForm()
                || !matchesSinglePatternOutput(pattern, outputKey, output.getAmount())) {
            return Optional.empty();
        }
        // The key comes from the pattern input, but the recorded quantity is the exact required
        // amount; for example, a required count of 3 gives a map of that item to 3.
        var inputKey = AEItemKey.of(input);
        if (inputKey == null) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(
                recipe.m_6423_(),
                this.descriptor.typeId(),
                SHAPE,
                this.descriptor.typeId(),
                this.descriptor.machineId(),
                Map.of(inputKey, exactAmount.orElseThrow().longValue()),
                Map.of(outputKey, output.getAmount()),
                Map.of(),
                PROPERTIES));
    }

    /**
     * True only when the pattern declares exactly one output, with this key and exactly this
     * amount.
     */
    private static boolean matchesSinglePatternOutput(
            final IPatternDetails pattern,
            final MekanismKey key,
            final long amount) {
        var outputs = pattern.getOutputs();
        return outputs != null && outputs.length == 1 && outputs[0] != null
                && outputs[0].amount() == amount && key.equals(outputs[0].what());
    }

    /**
     * Per-family settings built once in createAudited. machineId is null only for gas conversion,
     * and chemicalForm is the form the output key must have.
     */
    private record Descriptor(
            ResourceLocation typeId,
            RecipeType<?> type,
            RecipeSerializer<?> serializer,
            String recipeClass,
            @Nullable ResourceLocation machineId,
            int chemicalForm) {
    }
}
