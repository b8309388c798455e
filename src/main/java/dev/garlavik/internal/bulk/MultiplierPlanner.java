/*
 * Plans how many times a verified process operation can be repeated in one bulk pass, and what
 * that pass moves. plan checks the process maps, sums outputs and remaining items per key, and
 * works out one multiplier limit per constraint from the PlanningState and the cost preflight. It
 * then builds a BulkCommitPlan from limits.minimum(). A zero result gives an empty plan; otherwise
 * per-operation amounts are scaled and each produced key goes either to intermediate transfers or
 * to the final delivery. Every per-key loop reports to an optional BulkWorkCounter.
 */
package dev.garlavik.internal.bulk;

import appeng.api.stacks.AEKey;

import dev.garlavik.internal.cost.BulkCostPreflight;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Converts one process operation into the largest pass whose checked limits are
 * simultaneously proven to hold.
 */
public final class MultiplierPlanner {
    private MultiplierPlanner() {
    }

    /**
     * Applies no cost limit and counts no work.
     */
    public static BulkCommitPlan plan(VerifiedProcessModel process, PlanningState state) {
        return plan(process, state, BulkCostPreflight.none(), null);
    }

    /**
     * Same as the main entry point, but without work counting.
     */
    public static BulkCommitPlan plan(
            VerifiedProcessModel process,
            PlanningState state,
            BulkCostPreflight costPreflight) {
        return plan(process, state, costPreflight, null);
    }

    /**
     * All three process maps are checked before any limit is computed, so null keys, null or
     * non-positive amounts, and an empty input or output map throw before anything is planned. The
     * remaining-items map may be empty, and the work counter may be null.
     */
    static BulkCommitPlan plan(
            VerifiedProcessModel process,
            PlanningState state,
            BulkCostPreflight costPreflight,
            BulkWorkCounter work) {
        Objects.requireNonNull(process, "process");
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(costPreflight, "costPreflight");
        validatePositiveAmounts(process.inputsPerOperation(), "process inputs", true, work);
        validatePositiveAmounts(process.outputsPerOperation(), "process outputs", true, work);
        validatePositiveAmounts(process.remainingItemsPerOperation(), "process remaining items", false, work);

        // Outputs and remaining items are summed under shared keys, so a key that appears in both
        // counts twice per operation; for example, output 4 plus remaining 1 gives 5.
        OutputAmounts outputAmounts = aggregateOutputsPerOperation(process, work);
        long inputLimit = inputAvailabilityLimit(process.inputsPerOperation(), state.inputAvailability(), work);
        // If the per-operation sum overflowed, the output, waiting and CPU inventory limits are
        // forced to zero. The plan then comes out empty instead of scaling an amount that cannot
        // be represented.
        long outputLimit = outputAmounts.overflowed()
                ? 0
                : outputNumericLimit(outputAmounts.amounts(), state.escrowAmounts(), work);
        long waitingLimit = outputAmounts.overflowed()
                ? 0
                : accumulationLimit(outputAmounts.amounts(), state.waitingForAmounts(), work);
        long cpuInventoryLimit = outputAmounts.overflowed()
                ? 0
                : cpuInventoryLimit(outputAmounts.amounts(), state, work);
        BulkCommitPlan.MultiplierLimits limits = new BulkCommitPlan.MultiplierLimits(
                state.taskRemaining(),
                state.providerLimit(),
                state.serverConfigLimit(),
                inputLimit,
                outputLimit,
                cpuInventoryLimit,
                waitingLimit,
                costPreflight.multiplierLimit());

        // A zero from any single limit, such as no task remaining or an input that is not
        // available, ends planning here.
        long multiplier = limits.minimum();
        if (multiplier == 0) {
            return emptyPlan(limits);
        }

        Map<AEKey, Long> inputsToExtract = multiplyAmounts(process.inputsPerOperation(), multiplier, work);
        Map<AEKey, Long> outputsToMaterialize = multiplyAmounts(outputAmounts.amounts(), multiplier, work);
        Map<AEKey, Long> intermediateTransfers = new LinkedHashMap<>();
        Map<AEKey, Long> inventoryReservations = new LinkedHashMap<>();
        BulkCommitPlan.FinalDelivery finalDelivery = null;

        // Escrow after this pass is the existing escrow plus the amount materialized now, added
        // with a checked add. That total is the target amount used for both transfers and
        // reservations.
        for (Map.Entry<AEKey, Long> entry : outputsToMaterialize.entrySet()) {
            recordPlannerKey(work);
            AEKey key = entry.getKey();
            long escrowAfterMaterialization = BulkLongMath.checkedAdd(
                    state.amountIn(state.escrowAmounts(), key),
                    entry.getValue());

            // Only the key equal to finalOutputKey builds a FinalDelivery. If that key is not
            // produced, finalDelivery stays null and the plan carries an empty Optional.
            boolean finalOutput = key.equals(state.finalOutputKey());
            if (!finalOutput) {
                intermediateTransfers.put(key, escrowAfterMaterialization);
                inventoryReservations.put(key, escrowAfterMaterialization);
                continue;
            }

            // Progress is capped by what the job still needs: escrow 3 plus 8 materialized gives
            // 11, and with 5 remaining the progress limit is 5.
            long progressLimit = Math.min(escrowAfterMaterialization, state.remainingFinalAmount());
            finalDelivery = new BulkCommitPlan.FinalDelivery(
                    key,
                    escrowAfterMaterialization,
                    progressLimit,
                    state.standaloneJob());
            inventoryReservations.put(key, escrowAfterMaterialization);
        }

        // The cost commitment is taken for the chosen multiplier, and the materialized output map
        // is passed in two argument positions.
        return new BulkCommitPlan(
                limits,
                multiplier,
                costPreflight.commitmentFor(multiplier),
                inputsToExtract,
                outputsToMaterialize,
                outputsToMaterialize,
                intermediateTransfers,
                inventoryReservations,
                Optional.ofNullable(finalDelivery));
    }

    /**
     * An empty plan keeps the computed limits for reporting and uses multiplier 0. Its cost
     * commitment comes from a no-cost preflight for one operation, not from the caller's
     * preflight.
     */
    private static BulkCommitPlan emptyPlan(BulkCommitPlan.MultiplierLimits limits) {
        return new BulkCommitPlan(limits, 0, BulkCostPreflight.none().commitmentFor(1),
                Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), Optional.empty());
    }

    /**
     * The result keeps insertion order, with outputs first, and is unmodifiable. On overflow it is
     * replaced by an empty map flagged as overflowed.
     */
    private static OutputAmounts aggregateOutputsPerOperation(
            VerifiedProcessModel process,
            BulkWorkCounter work) {
        LinkedHashMap<AEKey, Long> result = new LinkedHashMap<>();
        if (!addAmounts(result, process.outputsPerOperation(), work)
                || !addAmounts(result, process.remainingItemsPerOperation(), work)) {
            return new OutputAmounts(Map.of(), true);
        }
        return new OutputAmounts(Collections.unmodifiableMap(result), false);
    }

    /**
     * Adds each amount into target and returns false at the first sum that would exceed
     * Long.MAX_VALUE. The comparison depends on the amounts having been validated as positive, and
     * entries added before the failure stay in target.
     */
    private static boolean addAmounts(
            Map<AEKey, Long> target,
            Map<AEKey, Long> additions,
            BulkWorkCounter work) {
        for (Map.Entry<AEKey, Long> entry : additions.entrySet()) {
            recordPlannerKey(work);
            long current = target.getOrDefault(entry.getKey(), 0L);
            long added = entry.getValue();
            if (current > Long.MAX_VALUE - added) {
                return false;
            }
            target.put(entry.getKey(), current + added);
        }
        return true;
    }

    /**
     * Each input key is bounded by what BulkLongMath.maxMultiplierForProduct returns for its
     * per-operation need and its availability; a key missing from availability counts as 0. The
     * smallest bound over all keys is the result.
     */
    private static long inputAvailabilityLimit(
            Map<AEKey, Long> inputsPerOperation,
            Map<AEKey, Long> availableInputs,
            BulkWorkCounter work) {
        long result = Long.MAX_VALUE;
        for (Map.Entry<AEKey, Long> entry : inputsPerOperation.entrySet()) {
            recordPlannerKey(work);
            result = Math.min(result, BulkLongMath.maxMultiplierForProduct(
                    entry.getValue(),
                    availableInputs.getOrDefault(entry.getKey(), 0L)));
        }
        return result;
    }

    /**
     * Combines two bounds per key: one from the per-operation amount alone against Long.MAX_VALUE,
     * and one from adding repeated amounts to the current escrow against Long.MAX_VALUE.
     */
    private static long outputNumericLimit(
            Map<AEKey, Long> outputsPerOperation,
            Map<AEKey, Long> currentEscrow,
            BulkWorkCounter work) {
        long result = Long.MAX_VALUE;
        for (Map.Entry<AEKey, Long> entry : outputsPerOperation.entrySet()) {
            recordPlannerKey(work);
            long perOperation = entry.getValue();
            result = Math.min(result, BulkLongMath.maxMultiplierForProduct(perOperation, Long.MAX_VALUE));
            result = Math.min(result, BulkLongMath.maxMultiplierForAccumulation(
                    currentEscrow.getOrDefault(entry.getKey(), 0L),
                    perOperation,
                    Long.MAX_VALUE));
        }
        return result;
    }

    /**
     * Bounds the multiplier so that each key's current waiting amount plus repeated per-operation
     * amounts stays within what maxMultiplierForAccumulation allows against Long.MAX_VALUE; a
     * missing key counts as 0.
     */
    private static long accumulationLimit(
            Map<AEKey, Long> amountsPerOperation,
            Map<AEKey, Long> currentAmounts,
            BulkWorkCounter work) {
        long result = Long.MAX_VALUE;
        for (Map.Entry<AEKey, Long> entry : amountsPerOperation.entrySet()) {
            recordPlannerKey(work);
            result = Math.min(result, BulkLongMath.maxMultiplierForAccumulation(
                    currentAmounts.getOrDefault(entry.getKey(), 0L),
                    entry.getValue(),
                    Long.MAX_VALUE));
        }
        return result;
    }

    /**
     * CPU inventory and escrow for the same key are treated as one total, and new output must fit
     * in the space left below Long.MAX_VALUE. For inventory 10 and escrow 5, the headroom is
     * Long.MAX_VALUE minus 15.
     */
    private static long cpuInventoryLimit(
            Map<AEKey, Long> outputsPerOperation,
            PlanningState state,
            BulkWorkCounter work) {
        long result = Long.MAX_VALUE;
        for (Map.Entry<AEKey, Long> entry : outputsPerOperation.entrySet()) {
            recordPlannerKey(work);
            AEKey key = entry.getKey();
            long currentInventory = state.amountIn(state.cpuInventoryAmounts(), key);
            long currentEscrow = state.amountIn(state.escrowAmounts(), key);
            // If inventory plus escrow would already exceed Long.MAX_VALUE, the whole limit is
            // zero. This check keeps the subtraction below from overflowing.
            if (currentEscrow > Long.MAX_VALUE - currentInventory) {
                return 0;
            }
            long maximumNewOutput = Long.MAX_VALUE - currentInventory - currentEscrow;
            result = Math.min(result, BulkLongMath.maxMultiplierForProduct(
                    entry.getValue(),
                    maximumNewOutput));
        }
        return result;
    }

    /**
     * Scales each amount with a checked multiply, keeps only positive products and preserves the
     * source key order.
     */
    private static Map<AEKey, Long> multiplyAmounts(
            Map<AEKey, Long> amountsPerOperation,
            long multiplier,
            BulkWorkCounter work) {
        LinkedHashMap<AEKey, Long> result = new LinkedHashMap<>(amountsPerOperation.size());
        for (Map.Entry<AEKey, Long> entry : amountsPerOperation.entrySet()) {
            recordPlannerKey(work);
            long amount = BulkLongMath.checkedMultiply(entry.getValue(), multiplier);
            if (amount > 0) {
                result.put(entry.getKey(), amount);
            }
        }
        return result;
    }

    /**
     * Rejects null maps, null keys or values, and amounts of zero or less; a required map must
     * also be non-empty. Each entry is counted as planner work before it is checked.
     */
    private static void validatePositiveAmounts(
            Map<AEKey, Long> amounts,
            String name,
            boolean required,
            BulkWorkCounter work) {
        Objects.requireNonNull(amounts, name);
        if (required && amounts.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        for (Map.Entry<AEKey, Long> entry : amounts.entrySet()) {
            recordPlannerKey(work);
            Objects.requireNonNull(entry.getKey(), name + " key");
            Long amount = Objects.requireNonNull(entry.getValue(), name + " amount");
            if (amount <= 0) {
                throw new IllegalArgumentException(name + " amounts must be positive");
            }
        }
    }

    private record OutputAmounts(Map<AEKey, Long> amounts, boolean overflowed) {
    }

    /**
     * Snapshot of task and storage state that the planner reads. The compact constructor rejects
     * negative scalar limits, a null final output key, and null or negative map entries, and
     * replaces each map with an unmodifiable copy.
     */
    public record PlanningState(
            long taskRemaining,
            long providerLimit,
            long serverConfigLimit,
            Map<AEKey, Long> inputAvailability,
            Map<AEKey, Long> waitingForAmounts,
            Map<AEKey, Long> escrowAmounts,
            Map<AEKey, Long> cpuInventoryAmounts,
            AEKey finalOutputKey,
            boolean standaloneJob,
            long remainingFinalAmount) {
        public PlanningState {
            requireNonNegative(taskRemaining, "taskRemaining");
            requireNonNegative(providerLimit, "providerLimit");
            requireNonNegative(serverConfigLimit, "serverConfigLimit");
            inputAvailability = immutableNonNegativeAmounts(inputAvailability, "inputAvailability");
            waitingForAmounts = immutableNonNegativeAmounts(waitingForAmounts, "waitingForAmounts");
            escrowAmounts = immutableNonNegativeAmounts(escrowAmounts, "escrowAmounts");
            cpuInventoryAmounts = immutableNonNegativeAmounts(cpuInventoryAmounts, "cpuInventoryAmounts");
            Objects.requireNonNull(finalOutputKey, "finalOutputKey");
            requireNonNegative(remainingFinalAmount, "remainingFinalAmount");
        }

        /**
         * Zero amounts are dropped from the copy, so an absent key and a zero amount look the same
         * to getOrDefault lookups.
         */
        private static Map<AEKey, Long> immutableNonNegativeAmounts(Map<AEKey, Long> amounts, String name) {
            Objects.requireNonNull(amounts, name);
            LinkedHashMap<AEKey, Long> copy = new LinkedHashMap<>(amounts.size());
            for (Map.Entry<AEKey, Long> entry : amounts.entrySet()) {
                AEKey key = Objects.requireNonNull(entry.getKey(), name + " key");
                Long amount = Objects.requireNonNull(entry.getValue(), name + " amount");
                requireNonNegative(amount, name + " amount");
                if (amount > 0) {
                    copy.put(key, amount);
                }
            }
            return Collections.unmodifiableMap(copy);
        }

        private long amountIn(Map<AEKey, Long> amounts, AEKey key) {
            return amounts.getOrDefault(key, 0L);
        }
    }

    private static long requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " must be non-negative");
        }
        return value;
    }

    /**
     * A null counter means planning work is not counted; both public overloads pass null.
     */
    private static void recordPlannerKey(BulkWorkCounter work) {
        if (work != null) {
            work.plannerKey();
        }
    }
}
