/*
 * Builds an immutable per-inventory view of which pattern items a provider may advertise and why
 * each slot was accepted or rejected. rebuild decodes every non-empty slot and groups decodable
 * slots by equal pattern details, keeping first-seen order. It validates each group once, through
 * the bound resolver when the group's slots share a binding or the plain resolver when none is
 * bound, and filters verified groups through the unlock policy. The verified patterns feed the
 * advertisement list, and every non-empty slot yields one status in slot order. Callers stamp each
 * cache with a generation and use the checked accessors to get empty results once a newer
 * generation is active.
 */
package dev.garlavik.internal.provider;

import appeng.api.crafting.IPatternDetails;
import appeng.api.inventories.InternalInventory;

import dev.garlavik.internal.binding.PatternFingerprint;
import dev.garlavik.internal.binding.ProcessBinding;
import dev.garlavik.internal.binding.ProviderBindingStore;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.internal.validation.ValidationResult;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable active-pattern snapshot rebuilt from one inventory observation.
 * Verified advertisements are kept separate from per-slot statuses.
 */
public final class ProviderPatternCache {
    /**
     * Uses generation -1, which no rebuild can produce because rebuild rejects negatives. The
     * checked accessors on it therefore match only when the active generation passed in is -1.
     */
    private static final ProviderPatternCache EMPTY = new ProviderPatternCache(-1L,
            List.of(), List.of());

    private final long generation;
    /**
     * Each entry pairs a group's pattern with its model. Since groups are keyed by pattern, no
     * pattern appears twice.
     */
    private final List<VerifiedPattern> verifiedPatterns;
    private final List<IPatternDetails> advertisedPatterns;
    private final List<ProviderPatternStatus> statuses;

    private ProviderPatternCache(final long generation,
            final List<VerifiedPattern> verifiedPatterns,
            final List<ProviderPatternStatus> statuses) {
        this.generation = generation;
        // List.copyOf rejects null elements and gives unmodifiable lists. The advertisement list
        // is derived once here so that it stays in step with verifiedPatterns.
        this.verifiedPatterns = List.copyOf(verifiedPatterns);
        this.advertisedPatterns = this.verifiedPatterns.stream()
                .map(VerifiedPattern::pattern)
                .toList();
        this.statuses = List.copyOf(statuses);
    }

    public static ProviderPatternCache empty() {
        return EMPTY;
    }

    /**
     * Uses generation 0 and an empty binding store. Its bound resolver throws if called, so this
     * overload relies on the empty store never yielding a binding.
     */
    public static ProviderPatternCache rebuild(final InternalInventory inventory,
            final PatternDecoder decoder,
            final PatternResolver resolver) {
        Objects.requireNonNull(inventory, "inventory");
        return rebuild(0L, inventory, decoder, resolver,
                ProviderBindingStore.empty(inventory.size()),
                (binding, pattern) -> {
                    throw new IllegalStateException("unreachable bound resolver");
                });
    }

    public static ProviderPatternCache rebuild(final InternalInventory inventory,
            final PatternDecoder decoder,
            final PatternResolver resolver,
            final ProviderBindingStore bindings,
            final BoundPatternResolver boundResolver) {
        return rebuild(0L, inventory, decoder, resolver, bindings, boundResolver);
    }

    /**
     * Admits every verified model and reports raw resolver diagnostics, because the policy always
     * returns true and showAvailability is false.
     */
    public static ProviderPatternCache rebuild(final long generation,
            final InternalInventory inventory,
            final PatternDecoder decoder,
            final PatternResolver resolver,
            final ProviderBindingStore bindings,
            final BoundPatternResolver boundResolver) {
        return rebuild(generation, inventory, decoder, resolver, bindings,
                boundResolver, ignored -> true, false);
    }

    public static ProviderPatternCache rebuild(final long generation,
            final InternalInventory inventory,
            final PatternDecoder decoder,
            final PatternResolver resolver,
            final ProviderBindingStore bindings,
            final BoundPatternResolver boundResolver,
            final Predicate<VerifiedProcessModel> unlockPolicy,
            final boolean showAvailability) {
        // Generations must be non-negative, which keeps rebuilt caches distinct from EMPTY's -1.
        if (generation < 0L) {
            throw new IllegalArgumentException("Negative cache generation");
        }
        Objects.requireNonNull(inventory, "inventory");
        Objects.requireNonNull(decoder, "decoder");
        Objects.requireNonNull(resolver, "resolver");
        Objects.requireNonNull(bindings, "bindings");
        Objects.requireNonNull(boundResolver, "boundResolver");
        Objects.requireNonNull(unlockPolicy, "unlockPolicy");

        // Indexed by slot so that statuses come out in slot order later. Entries stay null for
        // empty slots, and those slots get no status.
        final SlotEvaluation[] evaluations = new SlotEvaluation[inventory.size()];
        // Keys rely on IPatternDetails equality, so two slots holding equal patterns share one
        // validation. LinkedHashMap keeps groups in first-seen slot order, which fixes the order
        // of advertisements.
        final Map<IPatternDetails, List<SlotEvaluation>> groups = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.size(); slot++) {
            final ItemStack definition = inventory.getStackInSlot(slot);
            if (definition.m_41619_()) {
                continue;
            }
            // A stack the decoder cannot read is rejected at once with UNSUPPORTED_PATTERN and
            // joins no group, so it is never resolved or advertised.
            final IPatternDetails pattern = decoder.decode(definition);
            if (pattern == null) {
                evaluations[slot] = SlotEvaluation.rejected(slot,
                        ValidationDiagnostic.UNSUPPORTED_PATTERN);
                continue;
            }
            final var fingerprint = PatternFingerprint
                    .fromDefinition(definition);
            // The binding is looked up per slot from the slot index and the item's fingerprint, so
            // identical patterns in different slots can carry different bindings.
            final var binding = bindings.matching(slot, fingerprint);
            // The result starts null and is filled in for the whole group in the next loop.
            final SlotEvaluation evaluation = new SlotEvaluation(slot, binding, null);
            evaluations[slot] = evaluation;
            groups.computeIfAbsent(pattern, ignored -> new ArrayList<>()).add(evaluation);
        }

        final List<VerifiedPattern> verifiedPatterns = new ArrayList<>();
        for (final Map.Entry<IPatternDetails, List<SlotEvaluation>> group : groups.entrySet()) {
            final List<SlotEvaluation> slots = group.getValue();
            // Bindings are compared only by adapter id and recipe id. Two bindings that match on
            // both agree, even if they differ in other fields.
            final var selectedBinding = slots.get(0).binding().map(BindingIdentity::from);
            // An example of a conflict: slots 2 and 5 hold equal patterns, slot 2 is bound to
            // adapter a with recipe r1, and slot 5 is unbound. Optional.of differs from
            // Optional.empty, so both slots are rejected with CONFLICTING_BINDING.
            final boolean conflictingBinding = slots.stream().skip(1L)
                    .map(SlotEvaluation::binding)
                    .map(binding -> binding.map(BindingIdentity::from))
                    .anyMatch(binding -> !binding.equals(selectedBinding));
            // With no conflict, every slot shares the first slot's binding state, so checking the
            // first slot alone decides between the bound resolver and the plain resolver.
            final ValidationResult result = conflictingBinding
                    ? rejected(ValidationDiagnostic.CONFLICTING_BINDING)
                    : slots.get(0).binding().isPresent()
                    ? boundResolver.resolve(slots.get(0).binding().orElseThrow(), group.getKey())
                    : resolver.resolve(group.getKey());
            // A resolver that returns null fails the whole rebuild here instead of leaving a slot
            // without a result.
            Objects.requireNonNull(result, "validation result");
            for (final SlotEvaluation slot : slots) {
                slot.setResult(result);
            }
            // Availability is decided once per group, so every slot holding the pattern is either
            // advertised together or locked together. Groups without a model keep the default
            // false.
            if (result.model().isPresent()) {
                final VerifiedProcessModel model = result.model().orElseThrow();
                final boolean available = unlockPolicy.test(model);
                for (final SlotEvaluation slot : slots) {
                    slot.setAvailable(available);
                }
                // A locked model still counts as verified for its slot statuses, but it is left
                // out of verifiedPatterns. As a result it is neither advertised nor returned by
                // verifiedModel.
                if (available) {
                    verifiedPatterns.add(new VerifiedPattern(group.getKey(), model));
                }
            }
        }

        final List<ProviderPatternStatus> statuses = new ArrayList<>();
        for (final SlotEvaluation evaluation : evaluations) {
            if (evaluation == null) {
                continue;
            }
            // Every non-null evaluation has a result by now: rejected slots got one when created
            // and grouped slots got one in the group loop.
            final ValidationResult result = Objects.requireNonNull(evaluation.result(),
                    "slot validation result");
            // When a model exists and showAvailability is on, the diagnostic becomes AVAILABLE or
            // LOCKED. Otherwise the resolver's own diagnostic is kept. The recipe id and model are
            // present only for verified results, which matches the rules that
            // ProviderPatternStatus enforces.
            statuses.add(new ProviderPatternStatus(evaluation.slot(),
                    result.model().isPresent() && showAvailability
                            ? evaluation.available()
                            ? ValidationDiagnostic.AVAILABLE
                            : ValidationDiagnostic.LOCKED
                            : result.diagnostic(),
                    result.model().map(VerifiedProcessModel::recipeId).orElse(null),
                    result.model().orElse(null),
                    result.rejection().orElse(null)));
        }
        return new ProviderPatternCache(generation, verifiedPatterns, statuses);
    }

    public boolean isCurrent(final long activeGeneration) {
        return generation == activeGeneration;
    }

    /**
     * Returns the advertisements without a generation check; see
     * {@link #advertisedPatterns(long)} for the checked variant.
     */
    public List<IPatternDetails> advertisedPatterns() {
        return advertisedPatterns;
    }

    /**
     * Returns an empty list when this cache belongs to an older or newer generation, so stale
     * advertisements are never served through this method.
     */
    public List<IPatternDetails> advertisedPatterns(final long activeGeneration) {
        return isCurrent(activeGeneration) ? advertisedPatterns : List.of();
    }

    public List<ProviderPatternStatus> statuses() {
        return statuses;
    }

    public List<ProviderPatternStatus> statuses(final long activeGeneration) {
        return isCurrent(activeGeneration) ? statuses : List.of();
    }

    /**
     * The generation is not compared. Status equality ignores model and rejection, so two caches
     * with the same advertised patterns and the same slot, diagnostic and recipe ids count as the
     * same even if their evidence differs.
     */
    public boolean hasSameStatusAndAvailability(final ProviderPatternCache other) {
        Objects.requireNonNull(other, "other");
        return advertisedPatterns.equals(other.advertisedPatterns) && statuses.equals(other.statuses);
    }

    /**
     * A linear search over the verified patterns by equals. Locked or rejected patterns give
     * empty.
     */
    public Optional<VerifiedProcessModel> verifiedModel(final IPatternDetails pattern) {
        Objects.requireNonNull(pattern, "pattern");
        for (final VerifiedPattern verifiedPattern : verifiedPatterns) {
            if (verifiedPattern.pattern().equals(pattern)) {
                return Optional.of(verifiedPattern.model());
            }
        }
        return Optional.empty();
    }

    public Optional<VerifiedProcessModel> verifiedModel(final IPatternDetails pattern,
            final long activeGeneration) {
        return isCurrent(activeGeneration) ? verifiedModel(pattern) : Optional.empty();
    }

    private static ValidationResult rejected(final ValidationDiagnostic diagnostic) {
        return new ValidationResult(diagnostic, Optional.empty());
    }

    @FunctionalInterface
    public interface PatternDecoder {
        /** Returns null for unsupported definitions. */
        @Nullable
        IPatternDetails decode(ItemStack definition);
    }

    @FunctionalInterface
    public interface PatternResolver {
        ValidationResult resolve(IPatternDetails pattern);
    }

    @FunctionalInterface
    public interface BoundPatternResolver {
        ValidationResult resolve(ProcessBinding binding, IPatternDetails pattern);
    }

    private record BindingIdentity(
            ResourceLocation adapterId,
            ResourceLocation recipeId) {
        /**
         * Reduces a binding to the two fields that the conflict check compares.
         */
        private static BindingIdentity from(final ProcessBinding binding) {
            return new BindingIdentity(binding.adapterId(), binding.recipeId());
        }
    }

    private record VerifiedPattern(IPatternDetails pattern,
            VerifiedProcessModel model) {
        private VerifiedPattern {
            Objects.requireNonNull(pattern, "pattern");
            Objects.requireNonNull(model, "model");
        }
    }

    /**
     * A mutable scratch record used only inside rebuild: its result and availability are set while
     * groups are processed, and available stays false unless a policy check sets it.
     */
    private static final class SlotEvaluation {
        private final int slot;
        private final Optional<ProcessBinding> binding;
        @Nullable
        private ValidationResult result;
        private boolean available;

        private SlotEvaluation(final int slot,
                final Optional<ProcessBinding> binding,
                @Nullable final ValidationResult result) {
            this.slot = slot;
            this.binding = Objects.requireNonNull(binding, "binding");
            this.result = result;
        }

        private static SlotEvaluation rejected(final int slot,
                final ValidationDiagnostic diagnostic) {
            return new SlotEvaluation(slot, Optional.empty(), ProviderPatternCache.rejected(diagnostic));
        }

        private int slot() {
            return slot;
        }

        private Optional<ProcessBinding> binding() {
            return binding;
        }

        @Nullable
        private ValidationResult result() {
            return result;
        }

        private void setResult(final ValidationResult result) {
            this.result = Objects.requireNonNull(result, "result");
        }

        private void setAvailable(final boolean available) {
            this.available = available;
        }

        private boolean available() {
            return available;
        }
    }
}
