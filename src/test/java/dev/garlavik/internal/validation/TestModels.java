package dev.garlavik.internal.validation;

import appeng.api.stacks.AEKey;

import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A verified one-to-one smelting model, as the validator builds it for a furnace recipe. */
public final class TestModels {
    private TestModels() {
    }

    public static VerifiedProcessModel smelting(AEKey input, AEKey output) {
        return VerifiedProcessModel.validated(
                ResourceLocation.fromNamespaceAndPath("applied_causality", "vanilla_smelting"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "iron_ingot_from_smelting"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "smelting"),
                ProcessShapeId.of("applied_causality", "item_to_item"),
                ResourceLocation.fromNamespaceAndPath("minecraft", "smelting"),
                null,
                Map.of(input, 1L),
                Map.of(output, 1L),
                Map.of(),
                new ProcessProperties(true, true, true, true));
    }
}
