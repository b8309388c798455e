/*
 * Lets a provider offer a verified process model for a pattern, or none, and report its maximum
 * number of bulk operations.
 */
package dev.garlavik.internal.provider;

import appeng.api.crafting.IPatternDetails;

import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.Optional;

public interface IBulkCraftingProvider {

    Optional<VerifiedProcessModel> getVerifiedProcessModel(IPatternDetails pattern);

    long getMaxBulkOperations();
}
