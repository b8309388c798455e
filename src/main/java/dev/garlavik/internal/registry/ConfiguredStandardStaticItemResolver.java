/*
 * Checks whether a recipe and an AE2 processing pattern describe the same plain item-to-item
 * process under a configured recipe-type profile, and if so builds a ResolvedProcess from them.
 * inspect runs a fixed chain of checks and stops at the first failure. It returns an Attempt
 * carrying either the process, or a diagnostic, a reason code and whether the failure is
 * attributable to the pattern; resolve keeps only the process. Pattern inputs are reduced to
 * distinct single-item keys, and each recipe ingredient must match exactly one of them. Input
 * counts come from the ingredient list, and the output comes from the recipe.
 */
package dev.garlavik.internal.registry;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;
import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.validation.ValidationDiagnostic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.registries.ForgeRegistries;

final class ConfiguredStandardStaticItemResolver {
    /**
     * BulkRecipeAdapterRegistry.register also rejects this as an adapter ID.
     */
    static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("applied_causality", "configured_standard_static_item");

    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    private ConfiguredStandardStaticItemResolver() {
    }

    static Optional<ResolvedProcess> resolve(
            Recipe<?> recipe,
            RegistryAccess access,
            IPatternDetails pattern,
            ConfiguredRuleSnapshot.RecipeTypeProfile profile
    ) {
        return inspect(recipe, access, pattern, profile).process();
    }

    /**
     * Early failures use rejected, which marks them not attributable to the pattern. Failures on
     * matched inputs use rejectedMatched, and for output failures outputItemCouldMatch decides.
     */
    static Attempt inspect(
            Recipe<?> recipe,
            RegistryAccess access,
            IPatternDetails pattern,
            ConfiguredRuleSnapshot.RecipeTypeProfile profile
    ) {
        if (recipe == null || access == null || pattern == null || profile == null) {
            return Attempt.rejected(ValidationDiagnostic.NO_RECIPE, "MISSING_RECIPE_CONTEXT");
        }
        if (!(pattern instanceof AEProcessingPattern)) {
            return Attempt.rejected(ValidationDiagnostic.UNSUPPORTED_PATTERN, "UNSUPPORTED_PATTERN");
        }
        if (profile.excludedRecipes().contains(recipe.m_6423_())) {
            return Attempt.rejected(ValidationDiagnostic.NO_RECIPE, "EXCLUDED_RECIPE");
        }
        // The type must agree in both directions. The registry entry for the profile's ID must be
        // the same object as the recipe's type, and the registry ID of the recipe's type must
        // equal the profile's ID.
        if (recipe.m_6671_() != BuiltInRegistries.f_256990_.m_7745_(profile.recipeType())
                || !profile.recipeType().equals(BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_()))) {
            return Attempt.rejected(ValidationDiagnostic.RECIPE_TYPE_MISMATCH, "RECIPE_TYPE_MISMATCH");
        }
        // The serializer must be present and have a key in Forge's RECIPE_SERIALIZERS registry.
        if (recipe.m_7707_() == null
                || ForgeRegistries.RECIPE_SERIALIZERS.getKey(recipe.m_7707_()) == null
        ) {
            return Attempt.rejected(ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED, "UNREGISTERED_SERIALIZER");
        }
        if (recipe.m_142505_()) {
            return Attempt.rejected(ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED, "RECIPE_INCOMPLETE");
        }

        // A failed inspection already carries its own diagnostic and reason, and these are passed
        // through unchanged.
        InputInspection patternInputs = concretePatternKeys(pattern);
        if (patternInputs.diagnostic() != ValidationDiagnostic.VALID) {
            return Attempt.rejected(patternInputs.diagnostic(), patternInputs.reason());
        }
        List<AEItemKey> patternKeys = patternInputs.keys();

        List<Ingredient> ingredients = recipe.m_7527_();
        if (ingredients == null || ingredients.isEmpty()) {
            return Attempt.rejected(ValidationDiagnostic.INPUT_MISMATCH, "EMPTY_INGREDIENTS");
        }

        List<AEItemKey> matchedKeys = new ArrayList<>(ingredients.size());
        // Each ingredient must be vanilla, with a single item or tag JSON form, and exactly one
        // distinct pattern key may satisfy it. If both X and Y pass ingredient.test the result is
        // AMBIGUOUS_INGREDIENT, and if none does it is INGREDIENT_NOT_IN_PATTERN.
        for (Ingredient ingredient : ingredients) {
            if (ingredient == null || !ingredient.isVanilla() || !supportedIngredient(ingredient.m_43942_())) {
                return Attempt.rejected(ValidationDiagnostic.SUBSTITUTION_UNSUPPORTED, "UNSUPPORTED_INGREDIENT");
            }
            AEItemKey match = null;
            for (AEItemKey key : patternKeys) {
                ItemStack stack = key.getReadOnlyStack();
                if (!ingredient.test(stack)) {
                    continue;
                }
                if (match != null && !match.equals(key)) {
                    return Attempt.rejected(ValidationDiagnostic.SUBSTITUTION_UNSUPPORTED, "AMBIGUOUS_INGREDIENT");
                }
                match = key;
            }
            if (match == null) {
                return Attempt.rejected(ValidationDiagnostic.INPUT_MISMATCH, "INGREDIENT_NOT_IN_PATTERN");
            }
            matchedKeys.add(match);
        }

        Map<AEKey, Long> inputs = new HashMap<>();
        for (AEItemKey match : matchedKeys) {
            ItemStack concrete = match.getReadOnlyStack();
            String inputState = unsupportedState(concrete, "PATTERN_INPUT");
            if (inputState != null) {
                return Attempt.rejectedMatched(ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED, inputState);
            }
            // Any matched input whose item reports a crafting remainder is rejected, and the
            // rejection is attributed to the pattern.
            if (concrete.hasCraftingRemainingItem()) {
                return Attempt.rejectedMatched(
                        ValidationDiagnostic.REMAINING_ITEMS_UNSUPPORTED,
                        "INPUT_HAS_CRAFTING_REMAINDER"
                );
            }
            try {
                inputs.merge(match, 1L, Math::addExact);
            } catch (ArithmeticException exception) {
                return Attempt.rejectedMatched(ValidationDiagnostic.NUMERICALLY_UNSAFE, "INPUT_COUNT_OVERFLOW");
            }
        }

        // The output is read through m_8043_ with the supplied RegistryAccess. A failed state
        // check maps to OUTPUT_MISMATCH only for the _EMPTY reason, and to
        // MUTABLE_STATE_UNSUPPORTED for every other reason.
        ItemStack output = recipe.m_8043_(access);
        String outputState = unsupportedState(output, "RECIPE_OUTPUT");
        if (outputState != null) {
            ValidationDiagnostic diagnostic = outputState.equals("RECIPE_OUTPUT_EMPTY")
                    ? ValidationDiagnostic.OUTPUT_MISMATCH
                    : ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED;
            return Attempt.rejectedForOutput(diagnostic, outputState, pattern, output);
        }
        // A count of zero or less is treated as numerically unsafe; a positive count becomes the
        // single output amount below.
        if (output.m_41613_() <= 0) {
            return Attempt.rejectedForOutput(
                    ValidationDiagnostic.NUMERICALLY_UNSAFE,
                    "RECIPE_OUTPUT_COUNT_UNSAFE",
                    pattern,
                    output
            );
        }
        AEItemKey outputKey = AEItemKey.of(output);
        // AEItemKey.of can return null, and that case is rejected here instead of being put in the
        // output map.
        if (outputKey == null) {
            return Attempt.rejectedForOutput(
                    ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED,
                    "RECIPE_OUTPUT_KEY_UNSUPPORTED",
                    pattern,
                    output
            );
        }

        // The third map is left empty, and PROPERTIES is the one instance shared by every process
        // this resolver builds.
        return Attempt.resolved(new ResolvedProcess(
                recipe.m_6423_(),
                profile.recipeType(),
                new ProcessShapeId(profile.shape()),
                profile.family(),
                profile.machineProfile(),
                inputs,
                Map.of(outputKey, (long) output.m_41613_()),
                Map.of(),
                PROPERTIES
        ));
    }

    /**
     * Each pattern input must have a positive multiplier and exactly one possible input. That
     * input must be an item key with a positive amount, an accepted stack state and no remaining
     * key, and the first bad input ends the scan. Keys are collected once each in first-seen
     * order, so inputs [A, B, A] give [A, B].
     */
    private static InputInspection concretePatternKeys(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length == 0) {
            return InputInspection.rejected(ValidationDiagnostic.INPUT_MISMATCH, "PATTERN_INPUT_EMPTY");
        }
        List<AEItemKey> keys = new ArrayList<>(inputs.length);
        for (IPatternDetails.IInput input : inputs) {
            if (input == null || input.getMultiplier() <= 0) {
                return InputInspection.rejected(
                        ValidationDiagnostic.NUMERICALLY_UNSAFE,
                        "PATTERN_INPUT_MULTIPLIER_UNSAFE"
                );
            }
            GenericStack[] choices = input.getPossibleInputs();
            if (choices == null
                    || choices.length != 1
                    || choices[0] == null
                    || choices[0].amount() <= 0
                    || !(choices[0].what() instanceof AEItemKey key)
            ) {
                return InputInspection.rejected(
                        ValidationDiagnostic.SUBSTITUTION_UNSUPPORTED,
                        "PATTERN_INPUT_NOT_ONE_ITEM"
                );
            }
            String state = unsupportedState(key.getReadOnlyStack(), "PATTERN_INPUT");
            if (state != null) {
                return InputInspection.rejected(ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED, state);
            }
            if (input.getRemainingKey(key) != null) {
                return InputInspection.rejected(
                        ValidationDiagnostic.REMAINING_ITEMS_UNSUPPORTED,
                        "PATTERN_INPUT_HAS_REMAINDER"
                );
            }
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return InputInspection.valid(keys);
    }

    /**
     * Accepts only a JSON object with exactly one member, named item or tag, whose value is a
     * string that m_135820_ parses to non-null. {"item":"a:b"} passes, while an array, a second
     * member such as count, or a lone member with another name fails.
     */
    private static boolean supportedIngredient(JsonElement json) {
        if (!(json instanceof JsonObject object) || object.size() != 1) {
            return false;
        }
        JsonElement id = object.has("item") ? object.get("item") : object.get("tag");
        return id != null
                && id.isJsonPrimitive()
                && id.getAsJsonPrimitive().isString()
                && ResourceLocation.m_135820_(id.getAsString()) != null;
    }

    /**
     * Returns the prefix joined to a suffix naming the first failed check, tested in this order:
     * null or m_41619_, m_41782_, m_41763_, then a ForgeCaps key in the stack's m_41739_ output.
     * Null means every check passed; an m_41782_ stack under PATTERN_INPUT gives
     * PATTERN_INPUT_NBT.
     */
    private static String unsupportedState(ItemStack stack, String prefix) {
        if (stack == null || stack.m_41619_()) {
            return prefix + "_EMPTY";
        }
        if (stack.m_41782_()) {
            return prefix + "_NBT";
        }
        if (stack.m_41763_()) {
            return prefix + "_DAMAGEABLE";
        }
        CompoundTag serialized = stack.m_41739_(new CompoundTag());
        if (serialized.m_128441_("ForgeCaps")) {
            return prefix + "_FORGE_CAPABILITY";
        }
        return null;
    }

    /**
     * Decides attribution for output failures. A null or m_41619_ output counts as a possible
     * match, and null declared outputs do not. Otherwise any declared item output whose m_41720_
     * is the same object as the output's counts, regardless of amounts.
     */
    private static boolean outputItemCouldMatch(IPatternDetails pattern, ItemStack output) {
        if (output == null || output.m_41619_()) {
            return true;
        }
        GenericStack[] declared = pattern.getOutputs();
        if (declared == null) {
            return false;
        }
        for (GenericStack stack : declared) {
            if (stack != null
                    && stack.what() instanceof AEItemKey key
                    && key.getReadOnlyStack().m_41720_() == output.m_41720_()
            ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Result of inspect. process is present only when built by resolved, which pairs it with
     * VALID; every rejection leaves it empty.
     */
    record Attempt(
            Optional<ResolvedProcess> process,
            ValidationDiagnostic diagnostic,
            String reason,
            boolean attributableToPattern
    ) {
        static Attempt resolved(ResolvedProcess process) {
            return new Attempt(Optional.of(process), ValidationDiagnostic.VALID, "VALID", true);
        }

        static Attempt rejected(ValidationDiagnostic diagnostic, String reason) {
            return new Attempt(Optional.empty(), diagnostic, reason, false);
        }

        static Attempt rejectedMatched(ValidationDiagnostic diagnostic, String reason) {
            return new Attempt(Optional.empty(), diagnostic, reason, true);
        }

        static Attempt rejectedForOutput(
                ValidationDiagnostic diagnostic,
                String reason,
                IPatternDetails pattern,
                ItemStack output
        ) {
            return new Attempt(
                    Optional.empty(),
                    diagnostic,
                    reason,
                    ConfiguredStandardStaticItemResolver.outputItemCouldMatch(pattern, output)
            );
        }
    }

    /**
     * Internal result of concretePatternKeys: keys is empty on rejection and an unmodifiable copy
     * on success.
     */
    private record InputInspection(List<AEItemKey> keys, ValidationDiagnostic diagnostic, String reason) {
        static InputInspection valid(List<AEItemKey> keys) {
            return new InputInspection(List.copyOf(keys), ValidationDiagnostic.VALID, "VALID");
        }

        static InputInspection rejected(ValidationDiagnostic diagnostic, String reason) {
            return new InputInspection(List.of(), diagnostic, reason);
        }
    }
}
