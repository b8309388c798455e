/*
 * Runs one Bulk Mode dispatch attempt for the job that a bridge exposes. It walks the job's
 * unfinished tasks and, for each task, the providers whose verified process model is present. For
 * each such pair it snapshots the planning state, plans a multiplier without and then with cost
 * limits, simulates final delivery and re-snapshots, then reserves a dispatch slot and commits.
 * The first selection that reaches reservation ends the call, so at most one operation is
 * committed per call. One BulkWorkCounter threads through every step and its counts go into each
 * BulkDispatchResult, while BulkExecutionMetrics counts lookups only for an active thread scope.
 */
package dev.garlavik.internal.bulk;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;
import appeng.crafting.inv.ICraftingInventory;

import dev.garlavik.internal.cost.BulkCostPreflight;
import dev.garlavik.internal.cost.BulkCostService;
import dev.garlavik.internal.cpu.IBulkDispatchBridge;
import dev.garlavik.internal.cpu.IBulkJobBridge;
import dev.garlavik.internal.cpu.IBulkTaskView;
import dev.garlavik.internal.provider.IBulkCraftingProvider;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

/** Realizes the select-preflight-reserve-commit pipeline for Bulk Mode. */
public final class BulkDispatchEngine {
    private BulkDispatchEngine() {
    }

    /**
     * Production entry point, using the cost service from BulkCostService.none().
     */
    public static BulkDispatchResult dispatch(IBulkDispatchBridge bridge) {
        // Delegates with the cost service returned by BulkCostService.none(); the package-private
        // overload below lets another cost service be supplied.
        return dispatch(bridge, BulkCostService.none());
    }

    static BulkDispatchResult dispatch(IBulkDispatchBridge bridge, BulkCostService costService) {
        Objects.requireNonNull(bridge, "bridge");
        Objects.requireNonNull(costService, "costService");

        // A fresh counter per call, so the metrics in the result cover only this attempt.
        var work = new BulkWorkCounter();
        var job = bridge.bulk$getJob();
        // These three checks run in order, so a missing job wins over cancellation, and
        // cancellation wins over lack of capacity.
        if (job == null) {
            return uncommitted(BulkDispatchResult.Status.NO_JOB, work);
        }
        if (job.bulk$isCanceled()) {
            return uncommitted(BulkDispatchResult.Status.JOB_CANCELED, work);
        }
        if (!bridge.bulk$hasDispatchCapacity()) {
            return uncommitted(BulkDispatchResult.Status.NO_CAPACITY, work);
        }

        var inventory = Objects.requireNonNull(bridge.bulk$getInventory(), "bridge inventory");
        // Separates two failure outcomes at the end: a verified model existed but nothing could be
        // planned, versus no provider had a verified model at all.
        boolean foundVerifiedProcess = false;
        for (var task : Objects.requireNonNull(job.bulk$tasks(), "job tasks")) {
            work.task();
            Objects.requireNonNull(task, "task");
            long remaining = task.remaining();
            if (remaining < 0) {
                throw new IllegalStateException("task remaining must be non-negative");
            }
            // A finished task is skipped without looking up providers, so it adds nothing to the
            // provider counts.
            if (remaining == 0) {
                continue;
            }

            var pattern = Objects.requireNonNull(task.pattern(), "task pattern");
            BulkExecutionMetrics.providerLookup();
            for (var provider : Objects.requireNonNull(bridge.bulk$getProviders(pattern), "providers")) {
                work.provider();
                Objects.requireNonNull(provider, "provider");
                BulkExecutionMetrics.verifiedModelCacheLookup();
                var modelResult = Objects.requireNonNull(provider.getVerifiedProcessModel(pattern), "verified model result");
                // An empty model result moves on to the next provider of the same task rather than
                // failing the call.
                if (modelResult.isEmpty()) {
                    continue;
                }

                foundVerifiedProcess = true;
                var selection = new Selection(task, pattern, provider, modelResult.orElseThrow());
                var initial = snapshot(selection, job, bridge, inventory, work);
                // The first snapshot can already see a cancellation or a changed model if the
                // provider lookup above was answered from stale state.
                if (initial.canceled()) {
                    return uncommitted(BulkDispatchResult.Status.JOB_CANCELED, work);
                }
                if (!initial.providerModelCurrent()) {
                    return uncommitted(BulkDispatchResult.Status.PREFLIGHT_CHANGED, work);
                }

                // The first pass uses no cost limit and finds the largest feasible multiplier.
                // Only that multiplier is passed to the cost service, and the second pass replans
                // under the resulting cost preflight, which may shrink the plan or empty it.
                var unrestrictedPlan = MultiplierPlanner.plan(
                        selection.model(),
                        initial.planningState(),
                        BulkCostPreflight.none(),
                        work);
                if (unrestrictedPlan.isEmpty()) {
                    continue;
                }

                var costPreflight = costService.preflight(selection.model(), unrestrictedPlan.multiplier());
                var plan = MultiplierPlanner.plan(
                        selection.model(),
                        initial.planningState(),
                        costPreflight,
                        work);
                if (plan.isEmpty()) {
                    continue;
                }

                // Throws if the destination claims to accept more than the escrow or a negative
                // amount. Its accepted count is otherwise not used here.
                simulateFinalDelivery(plan, bridge);
                // The simulation calls out of this class, so the bridge is checked for still
                // holding the same job and inventory instances before anything is reserved.
                if (bridge.bulk$getJob() != job || bridge.bulk$getInventory() != inventory) {
                    return uncommitted(BulkDispatchResult.Status.PREFLIGHT_CHANGED, work);
                }

                // Taken after planning and simulation. Record equality compares the model-current
                // flag, the cancel flag and the planning state with the first snapshot, so any
                // change in limits, stock, waiting or escrow between them aborts without mutating
                // anything.
                var immediatelyBeforeCommit = snapshot(selection, job, bridge, inventory, work);
                if (!initial.equals(immediatelyBeforeCommit)
                        || !immediatelyBeforeCommit.providerModelCurrent()
                        || immediatelyBeforeCommit.canceled()) {
                    return uncommitted(BulkDispatchResult.Status.PREFLIGHT_CHANGED, work);
                }

                // Every path past this point returns, so later providers and tasks are not tried
                // once a reservation has been attempted.
                var result = reserveAndCommit(selection.task(), job, plan, bridge, inventory, work);
                if (result.committed()) {
                    BulkExecutionMetrics.bulkDispatch(result.committedMultiplier());
                }
                return result;
            }
        }

        // Reached only when every selection was skipped because its model was missing or its plan
        // was empty.
        return uncommitted(foundVerifiedProcess
                ? BulkDispatchResult.Status.NO_CAPACITY
                : BulkDispatchResult.Status.NO_VERIFIED_PROCESS, work);
    }

    private static BulkDispatchResult reserveAndCommit(
            IBulkTaskView task,
            IBulkJobBridge job,
            BulkCommitPlan plan,
            IBulkDispatchBridge bridge,
            ICraftingInventory inventory,
            BulkWorkCounter work) {

        // A null reservation means the slot vanished since the capacity check above. A reservation
        // that is no longer current is released before reporting a change.
        var reservation = bridge.bulk$tryReserveDispatch();
        if (reservation == null) {
            return uncommitted(BulkDispatchResult.Status.NO_CAPACITY, work);
        }
        if (!reservation.isCurrent()) {
            reservation.release();
            return uncommitted(BulkDispatchResult.Status.PREFLIGHT_CHANGED, work);
        }

        try {
            var result = commit(task, job, plan, bridge, inventory, work);
            if (result.committed()) {
                reservation.commit();
            } else {
                reservation.release();
            }
            return result;
        } catch (RuntimeException | Error exception) {
            // The reservation is committed, not released, before rethrowing, because commit may
            // already have extracted inputs or changed the job before it threw.
            reservation.commit();
            throw exception;
        }
    }

    private static void simulateFinalDelivery(BulkCommitPlan plan, IBulkDispatchBridge bridge) {
        plan.finalDelivery().ifPresent(delivery -> {
            long simulatedAccepted = bridge.bulk$simulateFinalDelivery(delivery.key(), delivery.escrowAmount());
            // Example: with an escrow amount of 64, a simulated acceptance of 0 through 64 passes,
            // and 65 or -1 throws.
            if (simulatedAccepted < 0 || simulatedAccepted > delivery.escrowAmount()) {
                throw new IllegalStateException("final destination returned an invalid simulated acceptance: " + simulatedAccepted);
            }
        });
    }

    private static PreflightSnapshot snapshot(
            Selection selection,
            IBulkJobBridge job,
            IBulkDispatchBridge bridge,
            ICraftingInventory inventory,
            BulkWorkCounter work) {

        // Each snapshot counts as one provider iteration because it queries the provider for its
        // model again.
        work.provider();
        BulkExecutionMetrics.verifiedModelCacheLookup();
        // Current means the provider returns the very same model instance (==). A newly verified
        // model that is equal but distinct counts as changed.
        boolean providerModelCurrent = selection.provider().getVerifiedProcessModel(selection.pattern())
                .filter(model -> model == selection.model())
                .isPresent();

        long taskRemaining = requireNonNegative(selection.task().remaining(), "task remaining");
        long providerLimit = requireNonNegative(selection.provider().getMaxBulkOperations(), "provider limit");
        long serverConfigLimit = requireNonNegative(bridge.bulk$getServerConfigLimit(), "server config limit");

        // Insertion-ordered maps keyed in the model's own key order keep two snapshots of the same
        // model in the same iteration order.
        var inputAvailability = new LinkedHashMap<AEKey, Long>();
        for (var key : selection.model().inputsPerOperation().keySet()) {
            work.snapshotKey();
            inputAvailability.put(key, inventoryAmount(inventory, key));
        }

        // Output and remaining-item keys are merged into one set. A key present in both is counted
        // twice as a snapshot key but looked up only once below.
        var outputKeys = new LinkedHashSet<AEKey>();
        for (var key : selection.model().outputsPerOperation().keySet()) {
            work.snapshotKey();
            outputKeys.add(key);
        }
        for (var key : selection.model().remainingItemsPerOperation().keySet()) {
            work.snapshotKey();
            outputKeys.add(key);
        }

        var waitingFor = new LinkedHashMap<AEKey, Long>();
        var escrow = new LinkedHashMap<AEKey, Long>();
        var cpuInventory = new LinkedHashMap<AEKey, Long>();
        for (var key : outputKeys) {
            work.snapshotKey();
            waitingFor.put(key, requireNonNegative(job.bulk$getWaitingFor(key), "waiting amount"));
            escrow.put(key, requireNonNegative(job.bulk$outputEscrow().get(key), "escrow amount"));
            cpuInventory.put(key, inventoryAmount(inventory, key));
        }

        // Standalone status and the remaining final amount let the planner limit delivery of the
        // job's final output key.
        var finalOutputKey = Objects.requireNonNull(job.bulk$getFinalOutputKey(), "final output key");
        long remainingFinal = requireNonNegative(job.bulk$getRemainingFinalAmount(), "remaining final amount");
        var planningState = new MultiplierPlanner.PlanningState(
                taskRemaining,
                providerLimit,
                serverConfigLimit,
                inputAvailability,
                waitingFor,
                escrow,
                cpuInventory,
                finalOutputKey,
                job.bulk$isStandalone(),
                remainingFinal);
        return new PreflightSnapshot(providerModelCurrent, job.bulk$isCanceled(), planningState);
    }

    private static BulkDispatchResult commit(
            IBulkTaskView task,
            IBulkJobBridge job,
            BulkCommitPlan plan,
            IBulkDispatchBridge bridge,
            ICraftingInventory inventory,
            BulkWorkCounter work) {

        bridge.bulk$beginCommit();
        // Stays false if commitMutations throws, so bulk$endCommit learns whether the commit
        // finished normally; the finally block runs it on both paths.
        boolean outcomeKnown = false;
        CommitMutationResult mutationResult;
        try {
            mutationResult = commitMutations(task, job, plan, bridge, inventory, work);
            outcomeKnown = true;
        } finally {
            bridge.bulk$endCommit(outcomeKnown);
        }

        if (!mutationResult.committed()) {
            // A rejected mutation has already restored its inputs and cost, so the reservation is
            // released by the caller.
            return uncommitted(BulkDispatchResult.Status.COMMIT_REJECTED, work);
        }

        work.commitStage();
        // Job completion is attempted only if the bridge still holds this job and no task has any
        // remaining count. Short-circuiting means bulk$tryFinishJob is never called otherwise.
        boolean jobCompleted = bridge.bulk$getJob() == job
                && allTasksComplete(job, work)
                && bridge.bulk$tryFinishJob();
        work.commitStage();
        // Runs after every successful commit, whether or not the job finished.
        bridge.bulk$cleanCompletedTasks();
        return new BulkDispatchResult(
                BulkDispatchResult.Status.COMMITTED,
                plan.multiplier(),
                mutationResult.finalAccepted(),
                1,
                jobCompleted,
                work.snapshot());
    }

    private static CommitMutationResult commitMutations(
            IBulkTaskView task,
            IBulkJobBridge job,
            BulkCommitPlan plan,
            IBulkDispatchBridge bridge,
            ICraftingInventory inventory,
            BulkWorkCounter work) {

        work.commitStage();
        // Cost is consumed first; every later rejection calls restore() on it, so a rejected
        // commit leaves cost unchanged.
        if (!plan.costCommitment().tryConsume()) {
            return CommitMutationResult.rejected();
        }

        work.commitStage();
        var extractedInputs = new ArrayList<ExtractedInput>(plan.inputsToExtract().size());
        for (var entry : plan.inputsToExtract().entrySet()) {
            work.commitKey();
            // Each input is extracted for real in plan order. A short extraction rolls back
            // everything taken so far, including any partial amount of this key.
            long extracted = inventory.extract(entry.getKey(), entry.getValue(), Actionable.MODULATE);
            if (extracted < 0 || extracted > entry.getValue()) {
                throw new IllegalStateException("inventory returned an invalid extracted amount: " + extracted);
            }
            // Only positive amounts are recorded, because ExtractedInput rejects zero.
            if (extracted > 0) {
                extractedInputs.add(new ExtractedInput(entry.getKey(), extracted));
            }
            if (extracted != entry.getValue()) {
                restoreInputs(extractedInputs, inventory, work);
                plan.costCommitment().restore();
                return CommitMutationResult.rejected();
            }
        }

        // Rechecked after extraction: the bridge must still hold the job, the job must not be
        // canceled, and the task's remaining count must equal the one the plan was built from.
        // Otherwise inputs and cost are rolled back.
        if (bridge.bulk$getJob() != job
                || job.bulk$isCanceled()
                || task.remaining() != plan.limits().taskRemaining()) {
            restoreInputs(extractedInputs, inventory, work);
            plan.costCommitment().restore();
            return CommitMutationResult.rejected();
        }

        work.commitStage();
        // From here on nothing is rolled back. The order is waiting registration, task decrement,
        // materializing waiting outputs into escrow, intermediate transfer, then final delivery.
        for (var entry : plan.waitingToRegister().entrySet()) {
            work.commitKey();
            job.bulk$addWaitingFor(entry.getKey(), entry.getValue());
        }

        work.commitStage();
        task.decrement(plan.taskDecrement());

        work.commitStage();
        for (var entry : plan.outputsToMaterialize().entrySet()) {
            work.commitKey();
            job.bulk$materializeWaitingToEscrow(entry.getKey(), entry.getValue());
        }

        work.commitStage();
        for (var entry : plan.intermediateOutputsToTransfer().entrySet()) {
            work.commitKey();
            bridge.bulk$acceptIntermediateFromEscrow(entry.getKey(), entry.getValue());
        }

        work.commitStage();
        // With no final delivery, the accepted amount is 0.
        long finalAccepted = plan.finalDelivery().map(delivery -> {
            work.commitKey();
            return bridge.bulk$deliverFinalFromEscrow(delivery.key(), delivery.escrowAmount());
        }).orElse(0L);
        // With a delivery, the accepted amount must lie in 0 through its escrow amount. Without
        // one, it must be exactly 0.
        if (finalAccepted < 0 || plan.finalDelivery()
                .map(delivery -> finalAccepted > delivery.escrowAmount())
                .orElse(finalAccepted != 0)) {
            throw new IllegalStateException("final destination returned an invalid committed acceptance: " + finalAccepted);
        }

        work.commitStage();
        bridge.bulk$markDirty();
        return new CommitMutationResult(true, finalAccepted);
    }

    private static void restoreInputs(
            List<ExtractedInput> extractedInputs,
            ICraftingInventory inventory,
            BulkWorkCounter work) {
        // Reinserts in reverse order of extraction, undoing the last extraction first.
        for (int i = extractedInputs.size() - 1; i >= 0; i--) {
            work.commitKey();
            var extracted = extractedInputs.get(i);
            inventory.insert(extracted.key(), extracted.amount(), Actionable.MODULATE);
        }
    }

    private static boolean allTasksComplete(IBulkJobBridge job, BulkWorkCounter work) {
        for (var task : Objects.requireNonNull(job.bulk$tasks(), "job tasks")) {
            work.task();
            long remaining = Objects.requireNonNull(task, "task").remaining();
            if (remaining < 0) {
                throw new IllegalStateException("task remaining must be non-negative");
            }
            if (remaining > 0) {
                return false;
            }
        }
        return true;
    }

    private static long inventoryAmount(ICraftingInventory inventory, AEKey key) {
        // Available stock is read as a simulated extraction of Long.MAX_VALUE, so nothing leaves
        // the inventory.
        long amount = inventory.extract(
                Objects.requireNonNull(key, "inventory key"),
                Long.MAX_VALUE,
                Actionable.SIMULATE);
        return requireNonNegative(amount, "inventory amount");
    }

    private static BulkDispatchResult uncommitted(BulkDispatchResult.Status status, BulkWorkCounter work) {
        // Zero multiplier, accepted amount and operations, plus a false completion flag, which are
        // the only values BulkDispatchResult allows for a status other than COMMITTED.
        return new BulkDispatchResult(status, 0, 0, 0, false, work.snapshot());
    }

    private static long requireNonNegative(long value, String name) {
        if (value < 0) {
            throw new IllegalStateException(name + " must be non-negative");
        }
        return value;
    }

    /**
     * The task, pattern, provider and model pair chosen for one attempt. The model is the instance
     * that later snapshots compare against by identity.
     */
    private record Selection(
            IBulkTaskView task,
            IPatternDetails pattern,
            IBulkCraftingProvider provider,
            VerifiedProcessModel model) {
    }

    /**
     * Pre-commit view whose record equality decides whether the state changed between planning and
     * commit.
     */
    private record PreflightSnapshot(
            boolean providerModelCurrent,
            boolean canceled,
            MultiplierPlanner.PlanningState planningState) {
        private PreflightSnapshot {
            Objects.requireNonNull(planningState, "planningState");
        }
    }

    /**
     * committed is false only for rejected(), which also carries a zero accepted amount.
     */
    private record CommitMutationResult(boolean committed, long finalAccepted) {
        private static CommitMutationResult rejected() {
            return new CommitMutationResult(false, 0);
        }
    }

    /**
     * One positive amount actually taken from the inventory, kept so a rejected commit can put it
     * back.
     */
    private record ExtractedInput(AEKey key, long amount) {
        private ExtractedInput {
            Objects.requireNonNull(key, "key");
            if (amount <= 0) {
                throw new IllegalArgumentException("extracted amount must be positive");
            }
        }
    }
}
