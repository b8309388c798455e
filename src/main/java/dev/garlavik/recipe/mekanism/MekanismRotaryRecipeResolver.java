/*
 * Turns a rotary recipe plus an AE processing pattern into a ResolvedProcess, picking the
 * fluid-to-gas or gas-to-fluid shape from which side of the pattern holds a fluid key and which
 * holds a form-0 gas key. createAudited looks up the rotary type and serializer in the Forge
 * registries, and resolve accepts a recipe only if it carries those exact instances and the exact
 * recipe class name. patternPair reduces the pattern to one input key and amount and one output
 * key and amount. Each direction helper then compares these with the recipe's exact input,
 * computed output and single output definition, returning an empty Optional on any mismatch.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.RotaryRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Resolves Mekanism's rotary condensentrator fluid/chemical process in either direction. */
final class MekanismRotaryRecipeResolver implements MekanismRecipeFamilyResolver {
    /**
     * One id names both the recipe type and serializer registry entries, and it is also passed
     * twice into each ResolvedProcess.
     */
    private static final ResourceLocation TYPE_ID = id("rotary");
    private static final ResourceLocation MACHINE_ID = id("rotary_condensentrator");
    private static final String RECIPE_CLASS = "mekanism.common.recipe.impl.RotaryIRecipe";
    private static final ProcessShapeId FLUID_TO_GAS =
        ProcessShapeId.of("applied_causality", "fluid_to_chemical");
    private static final ProcessShapeId GAS_TO_FLUID =
        ProcessShapeId.of("applied_causality", "chemical_to_fluid");
    private static final ProcessProperties PROPERTIES =
        new ProcessProperties(true, true, true, true);

    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismRotaryRecipeResolver(RecipeType<?> type, RecipeSerializer<?> serializer) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Throws IllegalStateException when either lookup returns null, so a built resolver holds
     * non-null instances for the identity checks in resolve.
     */
    static MekanismRotaryRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                "Mekanism 10.4.16 rotary registry entry is unavailable"
            );
        }
        return new MekanismRotaryRecipeResolver(type, serializer);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return type;
    }

    @Override
    public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        // Rejects null arguments, non-processing patterns, any recipe whose class name, type or
        // serializer differ from the audited ones, and any recipe whose m_142505_ returns true;
        // the instanceof also binds rotary for the helpers.
        if (recipe == null || context == null
            || !(context.pattern() instanceof AEProcessingPattern)
            || !recipe.getClass().getName().equals(RECIPE_CLASS)
            || recipe.m_6671_() != type || recipe.m_7707_() != serializer
            || !(recipe instanceof RotaryRecipe rotary) || rotary.m_142505_()) {
            return Optional.empty();
        }
        PatternPair pair = patternPair(context.pattern());
        if (pair == null) {
            return Optional.empty();
        }
        // The direction comes only from the kinds of keys: fluid in with form-0 gas out, or the
        // reverse. Any other pairing, such as fluid to fluid, falls through to empty.
        if (pair.inputKey() instanceof AEFluidKey fluidKey
            && pair.outputKey() instanceof MekanismKey gasKey
            && gasKey.getForm() == 0 && gasKey.getStack() instanceof GasStack) {
            return fluidToGas(recipe, rotary, pair, fluidKey, gasKey);
        }
        if (pair.inputKey() instanceof MekanismKey gasKey
            && gasKey.getForm() == 0 && gasKey.getStack() instanceof GasStack
            && pair.outputKey() instanceof AEFluidKey fluidKey) {
            return gasToFluid(recipe, rotary, pair, gasKey, fluidKey);
        }
        return Optional.empty();
    }

    private static Optional<ResolvedProcess> fluidToGas(
        Recipe<?> recipe, RotaryRecipe rotary, PatternPair pair,
        AEFluidKey fluidKey, MekanismKey gasKey
    ) {
        // A rotary recipe can have either half disabled, so the requested direction must be
        // enabled before its input is read.
        if (!rotary.hasFluidToGas()) {
            return Optional.empty();
        }
        // Reuses the separating resolver's reader, which accepts only a single-fluid or tagged
        // ingredient with a fixed amount; the pattern's fluid key supplies the concrete fluid when
        // the ingredient is a tag.
        FluidStack input = MekanismSeparatingRecipeResolver.exactInput(
            rotary.getFluidInput(), fluidKey
        );
        // The pattern's total input must equal the ingredient amount exactly: for example, stack
        // amount 500 with multiplier 2 gives 1000 and matches a 1000 ingredient, while multiplier
        // 3 gives 1500 and is rejected.
        if (input == null || !rotary.test(input) || !fluidKey.equals(AEFluidKey.of(input))
            || pair.inputAmount() != input.getAmount()) {
            return Optional.empty();
        }
        GasStack output = rotary.getGasOutput(input);
        List<GasStack> definitions = rotary.getGasOutputDefinition();
        // The output computed for this input must equal the recipe's only declared output, so
        // recipes with several declared outputs are refused; its key and amount must also match
        // the pattern output.
        if (output == null || output.isEmpty() || output.getAmount() <= 0L
            || definitions == null || definitions.size() != 1
            || !output.equals(definitions.get(0))
            || !gasKey.equals(MekanismKey.of(output))
            || pair.outputAmount() != output.getAmount()) {
            return Optional.empty();
        }
        // The fluid amount is an int, so it is widened to long to match the gas amount map; no
        // extra entries are recorded.
        return Optional.of(new ResolvedProcess(
            recipe.m_6423_(), TYPE_ID, FLUID_TO_GAS, TYPE_ID, MACHINE_ID,
            Map.of(fluidKey, (long)input.getAmount()), Map.of(gasKey, output.getAmount()),
            Map.of(), PROPERTIES
        ));
    }

    private static Optional<ResolvedProcess> gasToFluid(
        Recipe<?> recipe, RotaryRecipe rotary, PatternPair pair,
        MekanismKey gasKey, AEFluidKey fluidKey
    ) {
        if (!rotary.hasGasToFluid()) {
            return Optional.empty();
        }
        // The gas ingredient is read by the chemical infusing resolver's helper, which takes no
        // pattern key, so there is no tag-to-pattern path in this direction.
        GasStack input = MekanismChemicalInfusingRecipeResolver.exactInput(
            rotary.getGasInput()
        );
        if (input == null || !rotary.test(input)
            || !gasKey.equals(MekanismKey.of(input))
            || pair.inputAmount() != input.getAmount()) {
            return Optional.empty();
        }
        FluidStack output = rotary.getFluidOutput(input);
        List<FluidStack> definitions = rotary.getFluidOutputDefinition();
        // The output is compared with the sole definition by amount and then by fluid, and its key
        // and amount are then compared with the pattern output.
        if (output == null || output.isEmpty() || output.getAmount() <= 0
            || definitions == null || definitions.size() != 1
            || definitions.get(0) == null
            || output.getAmount() != definitions.get(0).getAmount()
            || !output.isFluidEqual(definitions.get(0))
            || !fluidKey.equals(AEFluidKey.of(output))
            || pair.outputAmount() != output.getAmount()) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(
            recipe.m_6423_(), TYPE_ID, GAS_TO_FLUID, TYPE_ID, MACHINE_ID,
            Map.of(gasKey, input.getAmount()), Map.of(fluidKey, (long)output.getAmount()),
            Map.of(), PROPERTIES
        ));
    }

    /**
     * Returns null, not an exception, unless the pattern has exactly one input slot with one
     * possible stack and exactly one output, all with non-null keys and positive amounts.
     */
    private static PatternPair patternPair(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        GenericStack[] outputs = pattern.getOutputs();
        if (inputs == null || inputs.length != 1 || inputs[0] == null
            || inputs[0].getMultiplier() <= 0L || outputs == null || outputs.length != 1
            || outputs[0] == null || outputs[0].what() == null || outputs[0].amount() <= 0L) {
            return null;
        }
        GenericStack[] possible = inputs[0].getPossibleInputs();
        if (possible == null || possible.length != 1 || possible[0] == null
            || possible[0].what() == null || possible[0].amount() <= 0L) {
            return null;
        }
        try {
            // multiplyExact turns an overflowing product into null rather than a wrapped value
            // that could happen to equal a recipe amount.
            long inputAmount = Math.multiplyExact(possible[0].amount(), inputs[0].getMultiplier());
            return new PatternPair(
                possible[0].what(), inputAmount, outputs[0].what(), outputs[0].amount()
            );
        } catch (ArithmeticException error) {
            return null;
        }
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }

    /**
     * The pattern reduced to its single input and output; inputAmount already includes the slot
     * multiplier.
     */
    private record PatternPair(
        AEKey inputKey, long inputAmount, AEKey outputKey, long outputAmount
    ) {
    }
}
