/*
 * Picks one candidate from those offered for a recipe: candidates are sorted into a fixed order,
 * and the first is chosen only if every other candidate describes the same process. No candidates
 * gives NO_RECIPE and any disagreement gives AMBIGUOUS_RECIPE, so priority decides which candidate
 * is returned but never overrides a conflict.
 */
package dev.garlavik.internal.validation;

import dev.garlavik.api.process.ResolvedProcess;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class RecipeCandidateSelector {

    /**
     * Highest priority first, then adapter id text, then recipe id text, e.g. priorities 5 and 10
     * put 10 first. Candidates that differ in any of these keys sort the same way whatever the
     * collection's iteration order.
     */
    private static final Comparator<ProcessCandidate> STABLE_ORDER = Comparator
            .comparingInt(ProcessCandidate::adapterPriority)
            .reversed()
            .thenComparing(candidate -> candidate.adapterId().toString())
            .thenComparing(candidate -> candidate.process().recipeId().toString());

    private RecipeCandidateSelector() {}

    public static CandidateSelection select(Collection<ProcessCandidate> candidates) {
        List<ProcessCandidate> ordered = stableOrder(candidates);
        if (ordered.isEmpty()) {
            return CandidateSelection.rejected(ValidationDiagnostic.NO_RECIPE);
        }

        ResolvedProcess first = ordered.get(0).process();

        // sameSemantics ignores adapter id, priority and recipe id, so adapters that agree on
        // every modelled field are not ambiguous even when they differ in those.
        if (ordered.stream()
                .skip(1)
                .anyMatch(candidate -> !sameSemantics(first, candidate.process()))) {
            return CandidateSelection.rejected(ValidationDiagnostic.AMBIGUOUS_RECIPE);
        }

        return CandidateSelection.selected(ordered.get(0));
    }

    public static List<ProcessCandidate> stableOrder(Collection<ProcessCandidate> candidates) {
        Objects.requireNonNull(candidates, "candidates");

        return candidates.stream()
                .peek(candidate -> Objects.requireNonNull(candidate, "candidate"))
                .sorted(STABLE_ORDER)
                .toList();
    }

    private static boolean sameSemantics(ResolvedProcess left, ResolvedProcess right) {
        return left.recipeTypeId().equals(right.recipeTypeId())
                && left.processShape().equals(right.processShape())
                && left.processFamily().equals(right.processFamily())
                && Objects.equals(left.machineProfile(), right.machineProfile())
                && left.inputsPerOperation().equals(right.inputsPerOperation())
                && left.outputsPerOperation().equals(right.outputsPerOperation())
                && left.remainingItemsPerOperation().equals(right.remainingItemsPerOperation())
                && left.properties().equals(right.properties());
    }
}
