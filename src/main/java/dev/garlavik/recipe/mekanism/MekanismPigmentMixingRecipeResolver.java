/*
 * Turns a Mekanism pigment mixing recipe into a ResolvedProcess, but only when it matches an AE2
 * processing pattern exactly. createAudited looks up the recipe type and serializer once in the
 * Forge registries. resolve then accepts only recipes of one implementation class whose m_6671_
 * and m_7707_ values are those same instances. exactInput rebuilds each side's ingredient as a
 * concrete PigmentStack from its JSON form, and patternInputs sums the pattern's inputs per key;
 * the two maps must be equal. The output must match the single output definition, must not depend
 * on input order, and must equal the pattern's one output, otherwise the result is an empty
 * Optional.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.pigment.Pigment;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.recipes.PigmentMixingRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

/** Exact pigment/pigment to pigment adapter for Mekanism 10.4.16 `pigment_mixing`. */
final class MekanismPigmentMixingRecipeResolver implements MekanismRecipeFamilyResolver {
    /**
     * Serves as the lookup id for both the recipe type and the serializer, and is passed twice to
     * ResolvedProcess.
     */
    private static final ResourceLocation TYPE_ID = id("pigment_mixing");
    private static final ResourceLocation MACHINE_ID = id("pigment_mixer");
    /**
     * Checked by exact class name rather than instanceof, so subclasses and other
     * PigmentMixingRecipe implementations are rejected.
     */
    private static final String RECIPE_CLASS =
            "mekanism.common.recipe.impl.PigmentMixingIRecipe";
    /**
     * exactInput accepts only ingredients of exactly this class; any other ingredient class makes
     * it return null.
     */
    private static final String SINGLE_PIGMENT_CLASS =
            "mekanism.common.recipe.ingredient.creator.PigmentStackIngredientCreator"
                    + "$SinglePigmentStackIngredient";
    private static final ProcessShapeId SHAPE =
            ProcessShapeId.of("applied_causality", "chemical_to_chemical");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    /**
     * Registry instances captured at construction; resolve compares recipes against them by
     * reference, not by equals.
     */
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;
    private MekanismPigmentMixingRecipeResolver(RecipeType<?> type, RecipeSerializer<?> serializer) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Throws IllegalStateException when either registry entry is missing, so building the bundled
     * adapter fails instead of producing a resolver that can never match.
     */
    static MekanismPigmentMixingRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException("Mekanism 10.4.16 pigment_mixing registry "
                    + "entry is unavailable");
        }
        return new MekanismPigmentMixingRecipeResolver(type, serializer);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return type;
    }

    @Override
    public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        // A true m_142505_ result also rejects the recipe.
        if (recipe == null || context == null || !(context.pattern()
                instanceof AEProcessingPattern)
                || !recipe.getClass().getName().equals(RECIPE_CLASS)
                || recipe.m_6671_() != type || recipe.m_7707_() != serializer
                || !(recipe instanceof PigmentMixingRecipe mixing)
                || mixing.m_142505_()) {
            return Optional.empty();
        }

        PigmentStack left = exactInput(mixing.getLeftInput());
        PigmentStack right = exactInput(mixing.getRightInput());
        // The pattern's inputs form an unordered map, so the recipe must accept the pair with the
        // pigments on either side.
        if (left == null || right == null || !mixing.test(left, right)
                || !mixing.test(right, left)) {
            return Optional.empty();
        }
        MekanismKey leftKey = MekanismKey.of(left);
        MekanismKey rightKey = MekanismKey.of(right);
        // Form 2 is the pigment form of MekanismKey.
        if (leftKey == null || rightKey == null || leftKey.getForm() != 2
                || rightKey.getForm() != 2) {
            return Optional.empty();
        }

        // Merging sums equal keys: if both sides are the same pigment with amount 2 each, the map
        // holds one entry with 4. If addExact overflows, the result is empty.
        Map<AEKey, Long> recipeInputs = new HashMap<>();
        try {
            recipeInputs.merge(leftKey, left.getAmount(), Math::addExact);
            recipeInputs.merge(rightKey, right.getAmount(), Math::addExact);
        } catch (ArithmeticException exception) {
            return Optional.empty();
        }
        // patternInputs returns null for any malformed pattern, and a HashMap never equals null,
        // so this check rejects those patterns too.
        if (!recipeInputs.equals(patternInputs(context.pattern()))) {
            return Optional.empty();
        }

        PigmentStack output = mixing.getOutput(left, right);
        List<PigmentStack> definition = mixing.getOutputDefinition();
        // The computed output must be non-empty and positive, must equal the one declared output
        // definition, and must be the same when the inputs are given in reverse order.
        if (output == null || output.isEmpty() || output.getAmount() <= 0L
                || definition == null || definition.size() != 1
                || !output.equals(definition.get(0))
                || !output.equals(mixing.getOutput(right, left))) {
            return Optional.empty();
        }
        MekanismKey outputKey = MekanismKey.of(output);
        GenericStack[] outputs = context.pattern().getOutputs();
        // The pattern must declare exactly one output, with the same pigment key and amount as the
        // recipe output.
        if (outputKey == null || outputKey.getForm() != 2
                || outputs == null || outputs.length != 1 || outputs[0] == null
                || !outputKey.equals(outputs[0].what())
                || outputs[0].amount() != output.getAmount()) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(recipe.m_6423_(), TYPE_ID, SHAPE,
                TYPE_ID, MACHINE_ID, recipeInputs,
                Map.of(outputKey, output.getAmount()), Map.of(), PROPERTIES));
    }

    /**
     * Rebuilds the one exact PigmentStack that an ingredient stands for by reading its serialized
     * JSON; returns null when the ingredient cannot be pinned to a single pigment and amount.
     */
    private static PigmentStack exactInput(
            ChemicalStackIngredient.PigmentStackIngredient ingredient) {
        if (ingredient == null || !ingredient.getClass().getName()
                .equals(SINGLE_PIGMENT_CLASS)) {
            return null;
        }
        JsonElement serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) {
            return null;
        }
        JsonObject object = serialized.getAsJsonObject();
        // The JSON object must have exactly the keys "amount" and "pigment", with a string pigment
        // and a numeric amount; any extra key rejects it.
        if (!object.keySet().equals(Set.of("amount", "pigment"))
                || !(object.get("pigment") instanceof JsonPrimitive name)
                || !name.isString()
                || !(object.get("amount") instanceof JsonPrimitive number)
                || !number.isNumber()) {
            return null;
        }
        ResourceLocation pigmentId = ResourceLocation.m_135820_(name.getAsString());
        if (pigmentId == null) {
            return null;
        }
        try {
            // longValueExact throws ArithmeticException for fractional or out-of-range amounts
            // such as 1.5 or 1e30, and the catch below turns that into null; zero and negative
            // amounts are rejected next.
            long amount = number.getAsBigDecimal().longValueExact();
            if (amount <= 0L) {
                return null;
            }
            Pigment pigment = MekanismAPI.pigmentRegistry().getValue(pigmentId);
            // The registry's key for the returned pigment must be pigmentId itself, so a lookup
            // that returns a pigment registered under another id is rejected.
            if (pigment == null || !pigmentId.equals(MekanismAPI.pigmentRegistry()
                    .getKey(pigment))) {
                return null;
            }
            PigmentStack stack = pigment.getStack(amount);
            PigmentStack matched = ingredient.getMatchingInstance(stack);
            // As a round-trip check, the ingredient must accept the rebuilt stack, need exactly
            // that amount, and report a matching instance of the same type and amount.
            return !stack.isEmpty()
                    && ingredient.test(stack) && ingredient.getNeededAmount(stack) == amount
                    && matched != null && !matched.isEmpty()
                    && matched.getAmount() == amount && matched.isTypeEqual(stack) ? stack : null;
        } catch (ArithmeticException | NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Returns each input key with its total amount, or null if the pattern has anything other than
     * one or two single-candidate positive pigment inputs with positive multipliers. One input can
     * only equal a one-key recipe map, which happens when both recipe sides are the same pigment.
     * Example: candidate amount 2 with multiplier 3 gives 6; equal keys are summed with addExact.
     */
    private static Map<AEKey, Long> patternInputs(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length < 1 || inputs.length > 2) {
            return null;
        }
        Map<AEKey, Long> amounts = new HashMap<>();
        for (IPatternDetails.IInput input : inputs) {
            if (input == null || input.getMultiplier() <= 0L) {
                return null;
            }
            GenericStack[] possible = input.getPossibleInputs();
            if (possible == null || possible.length != 1 || possible[0] == null
                    || possible[0].amount() <= 0L
                    || !(possible[0].what() instanceof MekanismKey key)
                    || key.getForm() != 2
                    || !(key.getStack() instanceof PigmentStack)) {
                return null;
            }
            try {
                long amount = Math.multiplyExact(possible[0].amount(), input.getMultiplier());
                amounts.merge(key, amount, Math::addExact);
            } catch (ArithmeticException exception) {
                return null;
            }
        }
        return amounts;
    }

    /**
     * Builds an id in the "mekanism" namespace for the registry lookups above.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
}
