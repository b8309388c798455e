/*
 * Checks that a candidate's resolved process describes exactly what an AE processing pattern does,
 * and on success turns it into a VerifiedProcessModel. validate runs a fixed chain: pattern kind,
 * recipe existence and type, four declared property flags, and positivity of the declared amounts.
 * It then compares the declared maps with the pattern's own inputs, remaining items and outputs,
 * which collectInputs and collectOutputs total per key. The first failing check decides the
 * diagnostic, so a process that fails several checks reports only the earliest one.
 */
package dev.garlavik.internal.validation;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ResolvedProcess;
import dev.garlavik.internal.bulk.BulkLongMath;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ProcessModelValidator {

    private ProcessModelValidator() {}

    /**
     * Builds the RecipeLookup from the context: the recipe manager's m_44043_ result is mapped to
     * the key that ForgeRegistries.RECIPE_TYPES holds for the recipe's m_6671_ value. If either
     * step yields nothing, the Optional is empty and the overload reports NO_RECIPE.
     */
    public static ValidationResult validate(ProcessCandidate candidate, PatternContext context) {
        Objects.requireNonNull(context, "context");
        return validate(candidate, context.pattern(),
                recipeId -> context.recipeManager().m_44043_(recipeId)
                        .map(recipe -> ForgeRegistries.RECIPE_TYPES.getKey(recipe.m_6671_())));
    }

    static ValidationResult validate(
            ProcessCandidate candidate,
            IPatternDetails pattern,
            RecipeLookup recipeLookup) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(pattern, "pattern");
        Objects.requireNonNull(recipeLookup, "recipeLookup");

        if (!(pattern instanceof AEProcessingPattern)) {
            return ValidationResult.rejected(ValidationDiagnostic.UNSUPPORTED_PATTERN);
        }

        ResolvedProcess process = candidate.process();

        Optional<ResourceLocation> actualTypeId = recipeLookup.findRecipeTypeId(process.recipeId());
        if (actualTypeId.isEmpty()) {
            return ValidationResult.rejected(ValidationDiagnostic.NO_RECIPE);
        }

        // The recipe must exist, and its registered type must equal the type the process declares;
        // a wrong type rejects the process even if everything else matches.
        if (!actualTypeId.get().equals(process.recipeTypeId())) {
            return ValidationResult.rejected(ValidationDiagnostic.RECIPE_TYPE_MISMATCH);
        }

        ProcessProperties properties = process.properties();

        // Each flag must be true. This order decides the diagnostic when several are false, e.g. a
        // process that is both non-deterministic and substitution-based reports NON_DETERMINISTIC.
        if (!properties.deterministicOutputs()) {
            return ValidationResult.rejected(ValidationDiagnostic.NON_DETERMINISTIC);
        }

        if (!properties.exactInputSemantics()) {
            return ValidationResult.rejected(ValidationDiagnostic.SUBSTITUTION_UNSUPPORTED);
        }

        if (!properties.remainingItemsFullyModeled()) {
            return ValidationResult.rejected(ValidationDiagnostic.REMAINING_ITEMS_UNSUPPORTED);
        }

        if (!properties.machineStateIndependent()) {
            return ValidationResult.rejected(ValidationDiagnostic.MUTABLE_STATE_UNSUPPORTED);
        }

        // Declared inputs and outputs need at least one entry each, while remaining items may be
        // empty; every declared amount must be positive.
        if (!hasSafePositiveAmounts(process.inputsPerOperation(), false)
                || !hasSafePositiveAmounts(process.outputsPerOperation(), false)
                || !hasSafePositiveAmounts(process.remainingItemsPerOperation(), true)) {
            return ValidationResult.rejected(ValidationDiagnostic.NUMERICALLY_UNSAFE);
        }

        // Pattern totals are compared with Map.equals, so key sets and amounts must match exactly;
        // e.g. a pattern needing A=6 against a declared A=4 gives INPUT_MISMATCH.
        PatternAmounts patternInputs = collectInputs(pattern);
        if (patternInputs.diagnostic() != ValidationDiagnostic.VALID) {
            return ValidationResult.rejected(patternInputs.diagnostic());
        }

        if (!patternInputs.amounts().equals(process.inputsPerOperation())) {
            return ValidationResult.rejected(ValidationDiagnostic.INPUT_MISMATCH);
        }

        // An empty declared map matches only a pattern whose slots report no remaining keys.
        if (!patternInputs.remainingItems().equals(process.remainingItemsPerOperation())) {
            return ValidationResult.rejected(ValidationDiagnostic.REMAINING_ITEMS_UNSUPPORTED);
        }

        PatternAmounts patternOutputs = collectOutputs(pattern);
        if (patternOutputs.diagnostic() != ValidationDiagnostic.VALID) {
            return ValidationResult.rejected(patternOutputs.diagnostic());
        }

        if (!patternOutputs.amounts().equals(process.outputsPerOperation())) {
            return ValidationResult.rejected(ValidationDiagnostic.OUTPUT_MISMATCH);
        }

        return ValidationResult.verified(VerifiedProcessModel.validated(
                candidate.adapterId(),
                process.recipeId(),
                process.recipeTypeId(),
                process.processShape(),
                process.processFamily(),
                process.machineProfile(),
                process.inputsPerOperation(),
                process.outputsPerOperation(),
                process.remainingItemsPerOperation(),
                properties));
    }

    /**
     * Totals each slot's single stack times the slot multiplier, per key, and counts remaining
     * items per key. Example: slots (A×2, multiplier 3) and (A×4, multiplier 1) give A=10; if the
     * first slot reports remaining key R, R=3.
     */
    private static PatternAmounts collectInputs(IPatternDetails pattern) {
        Map<AEKey, Long> inputs = new HashMap<>();
        Map<AEKey, Long> remainingItems = new HashMap<>();

        IPatternDetails.IInput[] patternInputs = pattern.getInputs();
        if (patternInputs == null) {
            return PatternAmounts.rejected(ValidationDiagnostic.INPUT_MISMATCH);
        }

        for (IPatternDetails.IInput input : patternInputs) {
            if (input == null) {
                return PatternAmounts.rejected(ValidationDiagnostic.INPUT_MISMATCH);
            }

            GenericStack[] possibleInputs = input.getPossibleInputs();
            // A slot must offer exactly one non-null stack; a null array, several alternatives or
            // a null stack are all reported as SUBSTITUTION_UNSUPPORTED.
            if (possibleInputs == null || possibleInputs.length != 1 || possibleInputs[0] == null) {
                return PatternAmounts.rejected(ValidationDiagnostic.SUBSTITUTION_UNSUPPORTED);
            }

            GenericStack stack = possibleInputs[0];

            // Both factors are checked before multiplying, so a zero or negative slot is rejected
            // instead of adding nothing.
            if (stack.amount() <= 0 || input.getMultiplier() <= 0) {
                return PatternAmounts.rejected(ValidationDiagnostic.NUMERICALLY_UNSAFE);
            }

            try {
                // Both the slot product and the merge into a running total go through
                // BulkLongMath. An ArithmeticException or IllegalArgumentException anywhere in
                // this block rejects the whole pattern.
                long amount = BulkLongMath.checkedMultiply(stack.amount(), input.getMultiplier());
                addExact(inputs, stack.what(), amount);

                // One remaining item is left per multiplier unit of the input slot.
                AEKey remaining = input.getRemainingKey(stack.what());
                if (remaining != null) {
                    addExact(remainingItems, remaining, input.getMultiplier());
                }
            } catch (ArithmeticException | IllegalArgumentException exception) {
                return PatternAmounts.rejected(ValidationDiagnostic.NUMERICALLY_UNSAFE);
            }
        }

        return PatternAmounts.valid(inputs, remainingItems);
    }

    /**
     * Sums the pattern outputs per key, merging duplicates, e.g. A×2 and A×3 give A=5. An absent
     * or empty output array is reported as OUTPUT_MISMATCH.
     */
    private static PatternAmounts collectOutputs(IPatternDetails pattern) {
        Map<AEKey, Long> outputs = new HashMap<>();

        GenericStack[] patternOutputs = pattern.getOutputs();
        if (patternOutputs == null || patternOutputs.length == 0) {
            return PatternAmounts.rejected(ValidationDiagnostic.OUTPUT_MISMATCH);
        }

        try {
            for (GenericStack output : patternOutputs) {
                // Unlike a bad input slot, a null or non-positive output is reported as
                // OUTPUT_MISMATCH, not NUMERICALLY_UNSAFE.
                if (output == null || output.amount() <= 0) {
                    return PatternAmounts.rejected(ValidationDiagnostic.OUTPUT_MISMATCH);
                }

                addExact(outputs, output.what(), output.amount());
            }
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return PatternAmounts.rejected(ValidationDiagnostic.NUMERICALLY_UNSAFE);
        }

        return PatternAmounts.valid(outputs, Map.of());
    }

    /**
     * Returns false for an empty map unless mayBeEmpty is set, and for any null key, null value or
     * amount of zero or less; e.g. {A=1, B=0} fails because of B.
     */
    private static boolean hasSafePositiveAmounts(Map<AEKey, Long> amounts, boolean mayBeEmpty) {
        if (!mayBeEmpty && amounts.isEmpty()) {
            return false;
        }

        for (Map.Entry<AEKey, Long> entry : amounts.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Merges amount into the key's running total with BulkLongMath.checkedAdd; a new key takes
     * amount unchanged, and a null key throws NullPointerException.
     */
    private static void addExact(Map<AEKey, Long> amounts, AEKey key, long amount) {
        amounts.merge(Objects.requireNonNull(key, "key"), amount, BulkLongMath::checkedAdd);
    }

    @FunctionalInterface
    interface RecipeLookup {
        Optional<ResourceLocation> findRecipeTypeId(ResourceLocation recipeId);
    }

    /**
     * Carries the collected totals. On VALID it holds immutable copies of the maps; on rejection
     * both maps are empty and only the diagnostic is read.
     */
    private record PatternAmounts(
            ValidationDiagnostic diagnostic,
            Map<AEKey, Long> amounts,
            Map<AEKey, Long> remainingItems) {
        private static PatternAmounts valid(Map<AEKey, Long> amounts, Map<AEKey, Long> remainingItems) {
            return new PatternAmounts(
                    ValidationDiagnostic.VALID,
                    Map.copyOf(amounts),
                    Map.copyOf(remainingItems));
        }

        private static PatternAmounts rejected(ValidationDiagnostic diagnostic) {
            return new PatternAmounts(diagnostic, Map.of(), Map.of());
        }
    }
}
