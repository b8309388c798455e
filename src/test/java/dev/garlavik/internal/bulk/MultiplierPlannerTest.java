/*
 * Checks that one bulk pass picks the smallest multiplier allowed by the task's remaining count,
 * the ore on hand and the room left in the ingot escrow. It also checks the inputs to extract and
 * the final delivery each multiplier produces. Each case builds a fresh planning state and plans
 * one smelting model of 2 ore into 3 ingots.
 */
package dev.garlavik.internal.bulk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.api.stacks.AEKey;

import dev.garlavik.internal.validation.TestModels;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** One bulk pass takes the largest multiplier that every limit allows. */
class MultiplierPlannerTest {
    private final AEKey ore = TestModels.key("ore");
    private final AEKey ingot = TestModels.key("ingot");
    /**
     * Each operation consumes 2 ore and yields 3 ingots, so every expected amount below is the
     * multiplier times 2 or times 3.
     */
    private final VerifiedProcessModel smelting = TestModels.model(ore, 2, ingot, 3);

    /**
     * Only the task count, the ore on hand and the escrow vary; the last argument is taskRemaining
     * times 3, the ingots that many operations would yield.
     */
    private MultiplierPlanner.PlanningState state(long taskRemaining, long availableOre, Map<AEKey, Long> escrow) {
        return new MultiplierPlanner.PlanningState(taskRemaining, Long.MAX_VALUE, Long.MAX_VALUE,
                Map.of(ore, availableOre), Map.of(), escrow, Map.of(), ingot, true, taskRemaining * 3);
    }

    @Test
    void takesTheSmallestOfTaskInputsAndOutputRoom() {
        // 100 ore allow 50 operations and the output room is nearly unbounded, so the task's 10
        // wins: 10 × 2 = 20 ore extracted and 10 × 3 = 30 ingots escrowed.
        BulkCommitPlan byTask = MultiplierPlanner.plan(smelting, state(10, 100, Map.of()));
        assertEquals(10, byTask.multiplier());
        assertEquals(Map.of(ore, 20L), byTask.inputsToExtract());
        assertEquals(30L, byTask.finalDelivery().orElseThrow().escrowAmount());

        // 7 ore feed only 3 operations of 2.
        assertEquals(3, MultiplierPlanner.plan(smelting, state(10, 7, Map.of())).multiplier());

        // Escrow already holding MAX - 7 ingots leaves room for 2 more operations of 3.
        BulkCommitPlan byOutput = MultiplierPlanner.plan(smelting, state(10, 100, Map.of(ingot, Long.MAX_VALUE - 7)));
        // Room for 7 more ingots divided by 3 per operation floors to 2, below both the task's 10
        // and the ore's 50.
        assertEquals(2, byOutput.multiplier());
        assertEquals(2, byOutput.limits().outputNumericLimit());

        // No room for one more product gives an empty plan.
        BulkCommitPlan plan = MultiplierPlanner.plan(smelting, state(10, 100, Map.of(ingot, Long.MAX_VALUE - 2)));
        // Room for 2 ingots is under the 3 one operation yields, so 2 / 3 floors to 0.
        assertEquals(0, plan.multiplier());
        assertTrue(plan.inputsToExtract().isEmpty());
        assertTrue(plan.finalDelivery().isEmpty());
    }
}
