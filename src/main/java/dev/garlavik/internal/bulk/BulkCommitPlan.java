/*
 * Holds a validated, immutable description of one bulk start: the whole-craft count, the cost
 * evidence, and per-key amounts to extract, register as waiting, materialize, transfer or deliver.
 * The constructor requires the multiplier to equal the smallest of the MultiplierLimits and copies
 * each amount map into an unmodifiable, positive-only map. It then cross-checks the maps so every
 * materialized output has exactly one destination with a matching CPU reservation. Callers read
 * the plan through its accessors and carry it out in the fixed order returned by commitOrder.
 */
package dev.garlavik.internal.bulk;

import appeng.api.stacks.AEKey;

import dev.garlavik.internal.cost.BulkCostCommitment;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Immutable bulk-start value an installed runtime can perform with its own transfer APIs. */
public final class BulkCommitPlan {
    /** The only order a normal live bulk commit may satisfy. */
    private static final List<CommitStage> COMMIT_ORDER = List.of(
            CommitStage.CONSUME_COST,
            CommitStage.EXTRACT_INPUTS,
            CommitStage.REGISTER_WAITING,
            CommitStage.DECREMENT_TASK,
            CommitStage.MATERIALIZE_WAITING_TO_ESCROW,
            CommitStage.TRANSFER_INTERMEDIATE_OUTPUTS,
            CommitStage.DELIVER_FINAL_OUTPUT,
            CommitStage.MARK_CPU_DIRTY,
            CommitStage.ALLOW_JOB_COMPLETION,
            CommitStage.CLEAN_COMPLETED_TASKS);

    private final MultiplierLimits limits;
    private final long multiplier;
    /**
     * Stored separately but set equal to multiplier in the constructor.
     */
    private final long taskDecrement;
    private final BulkCostCommitment costCommitment;
    /**
     * Each amount map below is an insertion-ordered unmodifiable copy holding only positive
     * amounts, so later changes to the caller's maps do not reach the plan.
     */
    private final Map<AEKey, Long> inputsToExtract;
    private final Map<AEKey, Long> waitingToRegister;
    private final Map<AEKey, Long> outputsToMaterialize;
    private final Map<AEKey, Long> intermediateOutputsToTransfer;
    private final Map<AEKey, Long> cpuInventoryReservations;
    /**
     * Empty when no final output is delivered. When present, its key must be a materialized output
     * that is not also an intermediate transfer.
     */
    private final Optional<FinalDelivery> finalDelivery;

    BulkCommitPlan(
            MultiplierLimits limits,
            long multiplier,
            BulkCostCommitment costCommitment,
            Map<AEKey, Long> inputsToExtract,
            Map<AEKey, Long> waitingToRegister,
            Map<AEKey, Long> outputsToMaterialize,
            Map<AEKey, Long> intermediateOutputsToTransfer,
            Map<AEKey, Long> cpuInventoryReservations,
            Optional<FinalDelivery> finalDelivery) {
        this.limits = Objects.requireNonNull(limits, "limits");
        // A negative multiplier is reported as such before the limit comparison. Since every limit
        // is non-negative, minimum() is never negative.
        requireNonNegative(multiplier, "multiplier");
        // The multiplier is not chosen here but must match the limits exactly: limits whose
        // smallest value is 16 accept only 16, neither 15 nor 17.
        if (multiplier != limits.minimum()) {
            throw new IllegalArgumentException("multiplier must equal the minimum explicit limit");
        }
        this.multiplier = multiplier;
        this.taskDecrement = multiplier;
        this.costCommitment = Objects.requireNonNull(costCommitment, "costCommitment");
        this.inputsToExtract = immutablePositiveAmounts(inputsToExtract, "inputsToExtract");
        this.waitingToRegister = immutablePositiveAmounts(waitingToRegister, "waitingToRegister");
        this.outputsToMaterialize = immutablePositiveAmounts(outputsToMaterialize, "outputsToMaterialize");
        this.intermediateOutputsToTransfer =
                immutablePositiveAmounts(intermediateOutputsToTransfer, "intermediateOutputsToTransfer");
        this.cpuInventoryReservations =
                immutablePositiveAmounts(cpuInventoryReservations, "cpuInventoryReservations");
        this.finalDelivery = Objects.requireNonNull(finalDelivery, "finalDelivery");

        // A zero result is a no-op and must carry no commit work.
        if (multiplier == 0L && (!this.inputsToExtract.isEmpty() || !this.waitingToRegister.isEmpty()
                || !this.outputsToMaterialize.isEmpty() || !this.intermediateOutputsToTransfer.isEmpty()
                || !this.cpuInventoryReservations.isEmpty() || finalDelivery.isPresent())) {
            throw new IllegalArgumentException("a zero-multiplier plan must not contain commit work");
        }
        // Map equality ignores iteration order but needs the same keys with the same amounts. For
        // example, waiting {A=8, B=2} requires materialization {A=8, B=2}.
        if (!this.waitingToRegister.equals(this.outputsToMaterialize)) {
            throw new IllegalArgumentException("waiting and materialization quantities must match");
        }
        validateOutputDestinations();
    }

    /** The single normal order; runtimes must not reorder or subdivide it. */
    public List<CommitStage> commitOrder() {
        // Every plan returns the same List.of instance, which is unmodifiable, so callers cannot
        // alter the shared order.
        return COMMIT_ORDER;
    }

    public MultiplierLimits limits() {
        return limits;
    }

    /** The selected whole-craft count: the only count to scale starts/inputs/tokens/outputs. */
    public long multiplier() {
        return multiplier;
    }

    /** Equal to {@link #multiplier()} so one task node decrements exactly once. */
    public long taskDecrement() {
        return taskDecrement;
    }

    /** Package-only evidence; runtimes perform the actual cost transaction themselves. */
    BulkCostCommitment costCommitment() {
        return costCommitment;
    }

    public Map<AEKey, Long> inputsToExtract() {
        return inputsToExtract;
    }

    public Map<AEKey, Long> waitingToRegister() {
        return waitingToRegister;
    }

    public Map<AEKey, Long> outputsToMaterialize() {
        return outputsToMaterialize;
    }

    public Map<AEKey, Long> intermediateOutputsToTransfer() {
        return intermediateOutputsToTransfer;
    }

    public Map<AEKey, Long> cpuInventoryReservations() {
        return cpuInventoryReservations;
    }

    public Optional<FinalDelivery> finalDelivery() {
        return finalDelivery;
    }

    /**
     * True only for a zero multiplier, and the constructor guarantees that such a plan carries no
     * amounts and no final delivery.
     */
    public boolean isEmpty() {
        return multiplier == 0L;
    }

    private void validateOutputDestinations() {
        // A materialized waiting-for reservation may be transferred/overwritten before later
        // destination classes, so the same key must never also be delivered or carried forward.
        HashSet<AEKey> destinationKeys = new HashSet<>(intermediateOutputsToTransfer.keySet());
        // Every intermediate transfer key must be one this plan materializes. The set starts with
        // those keys and collects each further destination.
        if (!outputsToMaterialize.keySet().containsAll(destinationKeys)) {
            throw new IllegalArgumentException("intermediate transfer key was not materialized by this plan");
        }
        for (Map.Entry<AEKey, Long> entry : intermediateOutputsToTransfer.entrySet()) {
            // Equality on the boxed amounts also fails when the key has no CPU reservation,
            // because get then returns null. A transfer of 5 needs a reservation of exactly 5.
            if (!Objects.equals(cpuInventoryReservations.get(entry.getKey()), entry.getValue())) {
                throw new IllegalArgumentException("intermediate transfer must reserve its full CPU amount");
            }
        }
        if (finalDelivery.isPresent()) {
            FinalDelivery delivery = finalDelivery.orElseThrow();
            // add returns false when the final key is already an intermediate transfer key, which
            // is how that overlap is caught.
            if (!outputsToMaterialize.containsKey(delivery.key()) || !destinationKeys.add(delivery.key())) {
                throw new IllegalArgumentException("final delivery must be one distinct materialized output key");
            }
            // The reservation must equal the full escrowAmount, not the smaller remaining progress
            // limit.
            if (!Objects.equals(cpuInventoryReservations.get(delivery.key()), delivery.escrowAmount())) {
                throw new IllegalArgumentException("final delivery must reserve its full cancel-transfer amount");
            }
        }
        // Together with the subset checks above, this equality means the materialized keys split
        // exactly into intermediate transfers plus at most one final delivery. A materialized key
        // with no destination fails here.
        if (!destinationKeys.equals(outputsToMaterialize.keySet())) {
            throw new IllegalArgumentException("every materialized output needs exactly one destination class");
        }
        // CPU reservations may only name keys that have a destination, and those are by now
        // exactly the materialized keys.
        if (!destinationKeys.containsAll(cpuInventoryReservations.keySet())) {
            throw new IllegalArgumentException("CPU reservation key was not materialized by this plan");
        }
    }

    /**
     * Fails on the first null key, null amount, or amount of zero or less. An empty map yields an
     * empty unmodifiable map.
     */
    private static Map<AEKey, Long> immutablePositiveAmounts(Map<AEKey, Long> amounts, String name) {
        Objects.requireNonNull(amounts, name);
        LinkedHashMap<AEKey, Long> copy = new LinkedHashMap<>(amounts.size());
        for (Map.Entry<AEKey, Long> entry : amounts.entrySet()) {
            AEKey key = Objects.requireNonNull(entry.getKey(), name + " key");
            Long amount = Objects.requireNonNull(entry.getValue(), name + " amount");
            if (amount <= 0L) {
                throw new IllegalArgumentException(name + " amounts must be positive");
            }
            copy.put(key, amount);
        }
        return Collections.unmodifiableMap(copy);
    }

    private static long requireNonNegative(long value, String name) {
        if (value < 0L) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return value;
    }

    /**
     * Each component is a separate upper bound on the whole-craft count, and all must be zero or
     * more. Zero in any of them makes the minimum zero and so forces an empty plan.
     */
    public record MultiplierLimits(
            long taskRemaining,
            long providerLimit,
            long serverConfigLimit,
            long inputAvailabilityLimit,
            long outputNumericLimit,
            long cpuInventoryNumericLimit,
            long waitingForNumericLimit,
            long costPreflightLimit) {
        public MultiplierLimits {
            requireNonNegative(taskRemaining, "taskRemaining");
            requireNonNegative(providerLimit, "providerLimit");
            requireNonNegative(serverConfigLimit, "serverConfigLimit");
            requireNonNegative(inputAvailabilityLimit, "inputAvailabilityLimit");
            requireNonNegative(outputNumericLimit, "outputNumericLimit");
            requireNonNegative(cpuInventoryNumericLimit, "cpuInventoryNumericLimit");
            requireNonNegative(waitingForNumericLimit, "waitingForNumericLimit");
            requireNonNegative(costPreflightLimit, "costPreflightLimit");
        }

        /**
         * Folds the eight bounds with Math.min. For taskRemaining 64, providerLimit 16 and all
         * others 1000, the result is 16.
         */
        public long minimum() {
            long result = Math.min(taskRemaining, providerLimit);
            result = Math.min(result, serverConfigLimit);
            result = Math.min(result, inputAvailabilityLimit);
            result = Math.min(result, outputNumericLimit);
            result = Math.min(result, cpuInventoryNumericLimit);
            result = Math.min(result, waitingForNumericLimit);
            return Math.min(result, costPreflightLimit);
        }
    }

    /**
     * escrowAmount must be positive, and remainingProgressLimit must lie between zero and
     * escrowAmount inclusive.
     */
    public record FinalDelivery(
            AEKey key,
            long escrowAmount,
            long remainingProgressLimit,
            boolean standalone) {
        public FinalDelivery {
            Objects.requireNonNull(key, "key");
            if (escrowAmount <= 0L) {
                throw new IllegalArgumentException("escrowAmount must be positive");
            }
            requireNonNegative(remainingProgressLimit, "remainingProgressLimit");
            if (remainingProgressLimit > escrowAmount) {
                throw new IllegalArgumentException("remainingProgressLimit must not exceed escrowAmount");
            }
        }

        /** The CPU-held amount by which a completing crediting delivery populates storage. */
        public long cpuInventoryTransferIfProgressCompletes() {
            // A standalone delivery transfers the whole escrow. Otherwise only the part beyond the
            // remaining progress is transferred, so escrow 10 with limit 3 gives 7. The
            // constructor's bound keeps this difference non-negative.
            return standalone ? escrowAmount : BulkLongMath.checkedSubtract(escrowAmount, remainingProgressLimit);
        }
    }

    /**
     * The constants are declared in the same order as COMMIT_ORDER, but commitOrder returns that
     * list, not the ordinal order.
     */
    public enum CommitStage {
        CONSUME_COST,
        EXTRACT_INPUTS,
        REGISTER_WAITING,
        DECREMENT_TASK,
        MATERIALIZE_WAITING_TO_ESCROW,
        TRANSFER_INTERMEDIATE_OUTPUTS,
        DELIVER_FINAL_OUTPUT,
        MARK_CPU_DIRTY,
        ALLOW_JOB_COMPLETION,
        CLEAN_COMPLETED_TASKS
    }
}
