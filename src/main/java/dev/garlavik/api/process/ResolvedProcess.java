/*
 * Immutable result of resolving one recipe: identifiers, process shape and family, an optional
 * machine profile, per-operation quantities keyed by AE key, and process flags.
 */
package dev.garlavik.api.process;

import appeng.api.stacks.AEKey;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * A recipe resolved into per-operation inputs, outputs and remaining items.
 */
public record ResolvedProcess(
        ResourceLocation recipeId,
        ResourceLocation recipeTypeId,
        ProcessShapeId processShape,
        ResourceLocation processFamily,
        @Nullable ResourceLocation machineProfile,
        Map<AEKey, Long> inputsPerOperation,
        Map<AEKey, Long> outputsPerOperation,
        Map<AEKey, Long> remainingItemsPerOperation,
        ProcessProperties properties
) {
    /**
     * Every field except machineProfile is required. The three maps are replaced by unmodifiable
     * copies, so later changes to the caller's maps never show here. Map.copyOf also rejects null
     * keys or values.
     */
    public ResolvedProcess {
        Objects.requireNonNull(recipeId, "recipeId");
        Objects.requireNonNull(recipeTypeId, "recipeTypeId");
        Objects.requireNonNull(processShape, "processShape");
        Objects.requireNonNull(processFamily, "processFamily");
        inputsPerOperation = immutableCopy(inputsPerOperation, "inputsPerOperation");
        outputsPerOperation = immutableCopy(outputsPerOperation, "outputsPerOperation");
        remainingItemsPerOperation = immutableCopy(remainingItemsPerOperation, "remainingItemsPerOperation");
        Objects.requireNonNull(properties, "properties");
    }

    /**
     * Derives the source mod id from recipeId alone, not from recipeTypeId or the shape.
     */
    public String sourceModId() {
        return recipeId.m_135827_();
    }

    /**
     * Shared by the three map fields; passing the field name makes the null failure say which map
     * was missing.
     */
    private static Map<AEKey, Long> immutableCopy(Map<AEKey, Long> values, String name) {
        return Map.copyOf(Objects.requireNonNull(values, name));
    }
}
