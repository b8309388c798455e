/*
 * Immutable record of a process, built through its validated factory, which ProcessModelValidator
 * calls once every check has passed. All fields are set once in the private constructor, and every
 * reference except machineProfile must be non-null. The three amount maps are stored as immutable
 * copies, so accessors hand them out directly and callers cannot alter the model through them.
 */
package dev.garlavik.internal.validation;

import appeng.api.stacks.AEKey;

import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public final class VerifiedProcessModel {

    private final ResourceLocation adapterId;
    private final ResourceLocation recipeId;
    private final ResourceLocation recipeTypeId;
    private final ProcessShapeId processShape;
    private final ResourceLocation processFamily;
    @Nullable
    private final ResourceLocation machineProfile;
    private final Map<AEKey, Long> inputsPerOperation;
    private final Map<AEKey, Long> outputsPerOperation;
    private final Map<AEKey, Long> remainingItemsPerOperation;
    private final ProcessProperties properties;

    /**
     * Map.copyOf takes a snapshot, so later changes to the caller's maps do not reach the model;
     * it also throws NullPointerException on any null key or value.
     */
    private VerifiedProcessModel(
            ResourceLocation adapterId,
            ResourceLocation recipeId,
            ResourceLocation recipeTypeId,
            ProcessShapeId processShape,
            ResourceLocation processFamily,
            @Nullable ResourceLocation machineProfile,
            Map<AEKey, Long> inputsPerOperation,
            Map<AEKey, Long> outputsPerOperation,
            Map<AEKey, Long> remainingItemsPerOperation,
            ProcessProperties properties) {
        this.adapterId = Objects.requireNonNull(adapterId, "adapterId");
        this.recipeId = Objects.requireNonNull(recipeId, "recipeId");
        this.recipeTypeId = Objects.requireNonNull(recipeTypeId, "recipeTypeId");
        this.processShape = Objects.requireNonNull(processShape, "processShape");
        this.processFamily = Objects.requireNonNull(processFamily, "processFamily");
        // machineProfile is the only field that may be null, which is why RecipeCandidateSelector
        // compares it with Objects.equals.
        this.machineProfile = machineProfile;
        this.inputsPerOperation = Map.copyOf(Objects.requireNonNull(inputsPerOperation, "inputsPerOperation"));
        this.outputsPerOperation = Map.copyOf(Objects.requireNonNull(outputsPerOperation, "outputsPerOperation"));
        this.remainingItemsPerOperation = Map.copyOf(
                Objects.requireNonNull(remainingItemsPerOperation, "remainingItemsPerOperation"));
        this.properties = Objects.requireNonNull(properties, "properties");
    }

    /**
     * Forwards its arguments unchanged to the private constructor and adds no checks of its own.
     * Being package-private, it keeps construction inside this package.
     */
    static VerifiedProcessModel validated(
            ResourceLocation adapterId,
            ResourceLocation recipeId,
            ResourceLocation recipeTypeId,
            ProcessShapeId processShape,
            ResourceLocation processFamily,
            @Nullable ResourceLocation machineProfile,
            Map<AEKey, Long> inputsPerOperation,
            Map<AEKey, Long> outputsPerOperation,
            Map<AEKey, Long> remainingItemsPerOperation,
            ProcessProperties properties) {
        return new VerifiedProcessModel(
                adapterId,
                recipeId,
                recipeTypeId,
                processShape,
                processFamily,
                machineProfile,
                inputsPerOperation,
                outputsPerOperation,
                remainingItemsPerOperation,
                properties);
    }

    public ResourceLocation adapterId() {
        return adapterId;
    }

    public ResourceLocation recipeId() {
        return recipeId;
    }

    public ResourceLocation recipeTypeId() {
        return recipeTypeId;
    }

    public ProcessShapeId processShape() {
        return processShape;
    }

    public ResourceLocation processFamily() {
        return processFamily;
    }

    @Nullable
    public ResourceLocation machineProfile() {
        return machineProfile;
    }

    /**
     * Amounts are totals per single operation, keyed by AE key; during validation these maps were
     * compared entry for entry with the pattern's totals.
     */
    public Map<AEKey, Long> inputsPerOperation() {
        return inputsPerOperation;
    }

    public Map<AEKey, Long> outputsPerOperation() {
        return outputsPerOperation;
    }

    public Map<AEKey, Long> remainingItemsPerOperation() {
        return remainingItemsPerOperation;
    }

    public ProcessProperties properties() {
        return properties;
    }

    /**
     * Derived from recipeId on each call instead of being stored, so it always agrees with the
     * recipe id.
     */
    public String sourceModId() {
        return recipeId.m_135827_();
    }
}
