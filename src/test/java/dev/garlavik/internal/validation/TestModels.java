package dev.garlavik.internal.validation;

import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;

import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

/** Test fixtures: items in a test namespace and process models verified by ProcessModelValidator. */
public final class TestModels {
    public static final ResourceLocation RECIPE_TYPE = ResourceLocation.withDefaultNamespace("smelting");

    private TestModels() {
    }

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

    /** A deterministic one-step model, as ProcessModelValidator builds it for a matching pattern. */
    public static VerifiedProcessModel model(AEKey in, long inAmount, AEKey out, long outAmount) {
        return VerifiedProcessModel.validated(
                ResourceLocation.fromNamespaceAndPath("garlavik_test", "adapter"),
                ResourceLocation.fromNamespaceAndPath("garlavik_test", "recipe"),
                RECIPE_TYPE,
                ProcessShapeId.of("garlavik_test", "item_to_item"),
                ResourceLocation.fromNamespaceAndPath("garlavik_test", "family"),
                null,
                Map.of(in, inAmount),
                Map.of(out, outAmount),
                Map.of(),
                new ProcessProperties(true, true, true, true));
    }
}
