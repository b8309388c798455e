/*
 * Builds shared fixtures: items that are registered on first use under the garlavik_test
 * namespace, and VerifiedProcessModel instances. The model method gets each model by passing a
 * one-input, one-output processing pattern and a matching ResolvedProcess through
 * ProcessModelValidator.
 */
package dev.garlavik.internal.validation;

import appeng.api.stacks.AEItemKey;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;

import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** Test fixtures: items in a test namespace and process models verified by ProcessModelValidator. */
public final class TestModels {
    /**
     * The recipe type of every fixture process, and also the answer of the validator's recipe-type
     * lookup for any id, so the two always agree.
     */
    public static final ResourceLocation RECIPE_TYPE = ResourceLocation.withDefaultNamespace("smelting");

    private TestModels() {
    }

    /**
     * Registers a plain Item on the first call for a path and returns that same instance
     * afterwards, so keys made for one path compare equal.
     */
    public static Item item(String path) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("garlavik_test", path);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            item = new Item(new Item.Properties());
            ForgeRegistries.ITEMS.register(id, item);
        }
        return item;
    }

    public static AEItemKey key(String path) {
        return AEItemKey.of(item(path));
    }

    /** The model ProcessModelValidator verifies for a one-step pattern and its resolved process. */
    public static VerifiedProcessModel model(AEKey in, long inAmount, AEKey out, long outAmount) {
        // Encodes the stacks to a pattern item and decodes them again, so the validator gets the
        // pattern as it is read back from an item.
        IPatternDetails pattern = PatternDetailsHelper.decodePattern(PatternDetailsHelper.encodeProcessingPattern(
                new GenericStack[] {new GenericStack(in, inAmount)},
                new GenericStack[] {new GenericStack(out, outAmount)}), null);
        // The process amounts mirror the pattern amounts: model(a, 2, b, 1) gives inputs {a: 2}
        // and outputs {b: 1}, which the validator accepts.
        ResolvedProcess process = new ResolvedProcess(
                ResourceLocation.fromNamespaceAndPath("garlavik_test", "recipe"),
                RECIPE_TYPE,
                ProcessShapeId.of("garlavik_test", "item_to_item"),
                ResourceLocation.fromNamespaceAndPath("garlavik_test", "family"),
                null,
                Map.of(in, inAmount),
                Map.of(out, outAmount),
                Map.of(),
                new ProcessProperties(true, true, true, true));
        // Uses a candidate of priority 0 with a lookup that always gives RECIPE_TYPE; orElseThrow
        // stops the calling test if the validator refuses.
        return ProcessModelValidator.validate(
                new ProcessCandidate(ResourceLocation.fromNamespaceAndPath("garlavik_test", "adapter"), 0, process),
                pattern,
                recipeId -> Optional.of(RECIPE_TYPE)).model().orElseThrow();
    }
}
