/*
 * Four flags describing a resolved process, carried by every ResolvedProcess.
 */
package dev.garlavik.api.process;

public record ProcessProperties(
        boolean deterministicOutputs,
        boolean exactInputSemantics,
        boolean remainingItemsFullyModeled,
        boolean machineStateIndependent
) {
}
