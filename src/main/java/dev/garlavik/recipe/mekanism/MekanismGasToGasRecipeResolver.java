/*
 * Matches a centrifuging recipe to an AE2 processing pattern and yields a ResolvedProcess only
 * when the pattern has exactly one gas input and one gas output whose amounts agree with the
 * recipe. createAudited looks up the recipe type and serializer once from the Forge registries and
 * fails fast if either is missing. resolve checks the recipe's concrete class and its type and
 * serializer, and reads the exact input amount from the ingredient's serialized JSON through
 * exactGasAmount. That amount is then confirmed against the pattern multiplier, the ingredient's
 * matching instance and the recipe's own test. The output computed from that input must equal the
 * single output definition and the pattern's only output, and any mismatch gives an empty
 * Optional.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.crafting.pattern.AEProcessingPattern;

import com.google.gson.JsonPrimitive;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.GasToGasRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismGasToGasRecipeResolver implements MekanismRecipeFamilyResolver {
    /**
     * One id serves as the registry key for both the type and the serializer, and it fills two
     * slots of the ResolvedProcess.
     */
    private static final ResourceLocation TYPE_ID = id("centrifuging");
    private static final ResourceLocation MACHINE_ID = id("isotopic_centrifuge");
    private static final String RECIPE_CLASS =
            "mekanism.common.recipe.impl.CentrifugingIRecipe";
    private static final String SINGLE_GAS_CLASS =
            "mekanism.common.recipe.ingredient.creator.GasStackIngredientCreator$SingleGasStackIngredient";
    private static final ProcessShapeId SHAPE =
            ProcessShapeId.of("applied_causality", "chemical_to_chemical");
    private static final ProcessProperties PROPERTIES = new ProcessProperties(true, true, true, true);

    /**
     * Held so resolve can compare the recipe's type and serializer against these exact registry
     * objects by identity.
     */
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismGasToGasRecipeResolver(
            final RecipeType<?> type,
            final RecipeSerializer<?> serializer) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Throws IllegalStateException when either registry lookup returns null, so no resolver exists
     * whose stored type or serializer is null.
     */
    static MekanismGasToGasRecipeResolver createAudited() {
        var type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        var serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 centrifuging registry entry is unavailable");
        }
        return new MekanismGasToGasRecipeResolver(type, serializer);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return this.type;
    }

    @Override
    public Optional<ResolvedProcess> resolve(
            final Recipe<?> recipe,
            final PatternContext context) {
        // The exact class-name comparison rejects subclasses and other GasToGasRecipe
        // implementations that might share the centrifuging type.
        if (recipe == null || context == null
                || !(context.pattern() instanceof AEProcessingPattern)
                || !recipe.getClass().getName().equals(RECIPE_CLASS)
                || recipe.m_6671_() != this.type || recipe.m_7707_() != this.serializer
                || !(recipe instanceof GasToGasRecipe centrifuging)
                || centrifuging.m_142505_()) {
            return Optional.empty();
        }

        var pattern = context.pattern();
        var inputs = pattern.getInputs();
        // The pattern must have exactly one input slot, and the slot's multiplier must be
        // positive.
        if (inputs == null || inputs.length != 1 || inputs[0] == null
                || inputs[0].getMultiplier() <= 0L) {
            return Optional.empty();
        }
        // The slot must offer a single gas template with a positive amount, so there is no choice
        // between alternative inputs.
        var templates = inputs[0].getPossibleInputs();
        // Form 0 is the gas chemical form
        if (templates == null || templates.length != 1 || templates[0] == null
                || templates[0].amount() <= 0L
                || !(templates[0].what() instanceof MekanismKey inputKey)
                || inputKey.getForm() != 0
                || !(inputKey.getStack() instanceof GasStack gas)) {
            return Optional.empty();
        }

        var exactAmount = exactGasAmount(centrifuging, gas);
        // For example, if the ingredient declares 100 and the slot multiplier is 100, resolution
        // continues; a multiplier of 200 is rejected, so patterns that double a batch are not
        // resolved.
        if (exactAmount <= 0L || inputs[0].getMultiplier() != exactAmount) {
            return Optional.empty();
        }

        // The stack is rebuilt with the declared amount so the ingredient and recipe checks see
        // the recipe's own quantity, not the template's amount.
        var input = new GasStack(gas, exactAmount);
        var ingredient = centrifuging.getInput();
        var matching = ingredient.getMatchingInstance(input);
        // These checks cross-verify one another: the matching instance must be the same gas with
        // exactly the declared amount, and the whole recipe must also accept the input.
        if (!ingredient.test(input) || matching == null || matching.isEmpty()
                || matching.getAmount() != exactAmount || !matching.isTypeEqual(input)
                || !centrifuging.test(input)) {
            return Optional.empty();
        }

        var output = centrifuging.getOutput(input);
        var outputDefinition = centrifuging.getOutputDefinition();
        // The computed output must equal the single output definition, so recipes with several
        // possible outputs, or an output that depends on the input, are rejected.
        if (output == null || output.isEmpty() || output.getAmount() <= 0L
                || outputDefinition == null || outputDefinition.size() != 1
                || !output.equals(outputDefinition.get(0))) {
            return Optional.empty();
        }

        var outputKey = MekanismKey.of(output);
        // The output must also be a gas and must appear as the pattern's only output with the same
        // amount.
        if (outputKey == null || outputKey.getForm() != 0
                || !matchesSinglePatternOutput(pattern, outputKey, output.getAmount())) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(
                recipe.m_6423_(),
                TYPE_ID,
                SHAPE,
                TYPE_ID,
                MACHINE_ID,
                Map.of(inputKey, exactAmount),
                Map.of(outputKey, output.getAmount()),
                Map.of(),
                PROPERTIES));
    }

    /**
     * Returns 0 as the "no exact amount" result, and resolve rejects any result of 0 or less. Only
     * the single-gas ingredient class is read.
     */
    private static long exactGasAmount(
            final GasToGasRecipe recipe,
            final GasStack input) {
        var ingredient = recipe.getInput();
        if (!ingredient.getClass().getName().equals(SINGLE_GAS_CLASS)) {
            return 0L;
        }
        var serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) {
            return 0L;
        }
        var json = serialized.getAsJsonObject();
        // Exact key-set equality rejects any serialized form with extra or missing fields.
        if (!json.keySet().equals(Set.of("amount", "gas"))) {
            return 0L;
        }
        var chemicalElement = json.get("gas");
        var amountElement = json.get("amount");
        // The gas value must be a string that yields a non-null resource location, and the amount
        // must be a JSON number.
        if (!(chemicalElement instanceof JsonPrimitive chemical)
                || !chemical.isString()
                || ResourceLocation.m_135820_(chemical.getAsString()) == null
                || !(amountElement instanceof JsonPrimitive amount) || !amount.isNumber()) {
            return 0L;
        }
        try {
            // longValueExact throws for fractional or out-of-range amounts such as 2.5 or 1e20,
            // and both cases fall to the catch and return 0. The declared value counts only if the
            // ingredient also accepts the gas type and reports the same needed amount.
            long declared = amount.getAsBigDecimal().longValueExact();
            return declared > 0L && ingredient.testType(input)
                    && ingredient.getNeededAmount(input) == declared ? declared : 0L;
        } catch (ArithmeticException | NumberFormatException exception) {
            return 0L;
        }
    }

    /**
     * True only when the pattern has exactly one output, with the given key and exactly the given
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

    private static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
}
