/*
 * Turns a vanilla smelting recipe plus an AE processing pattern into a furnace ResolvedProcess
 * with one item in and the recipe's result count out. resolve passes the context's registry access
 * and pattern to resolveRecipe, which checks the recipe's exact class, type and serializer and its
 * single vanilla ingredient. It then picks the concrete input item from the pattern, filters out
 * stacks with extra state and builds the process. The pattern's own outputs and input amount are
 * not compared.
 */
package dev.garlavik.recipe.vanilla;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.garlavik.api.process.IBulkRecipeAdapter;
import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.level.block.Blocks;

/** Resolves exact unmodified vanilla {@code minecraft:smelting} item recipes. */
public final class VanillaSmeltingRecipeAdapter implements IBulkRecipeAdapter {
    /**
     * Returned by id() as this adapter's identifier.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "applied_causality", "vanilla_smelting");
    private static final ResourceLocation RECIPE_TYPE_ID = ResourceLocation.withDefaultNamespace("smelting");
    private static final ProcessShapeId PROCESS_SHAPE = ProcessShapeId.of(
            "applied_causality", "item_to_item");
    private static final ResourceLocation PROCESS_FAMILY = ResourceLocation.withDefaultNamespace("smelting");
    private static final ResourceLocation MACHINE_PROFILE = ResourceLocation.withDefaultNamespace("furnace");
    private static final ProcessProperties PROPERTIES = new ProcessProperties(true, true, true, true);

    @Override public ResourceLocation id() { return ID; }
    @Override public int priority() { return 0; }
    @Override public List<RecipeType<?>> supportedRecipeTypes() {
        return List.of(RecipeType.f_44108_);
    }

    /**
     * Null recipe or context returns empty before any context accessor is called.
     */
    @Override public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        if (recipe == null || context == null) return Optional.empty();
        return resolveRecipe(recipe, context.registryAccess(), context.pattern());
    }

    static Optional<ResolvedProcess> resolveRecipe(Recipe<?> recipe,
            RegistryAccess registryAccess, IPatternDetails pattern) {
        // Exact class equality rejects SmeltingRecipe subclasses, not only other recipe kinds.
        if (recipe == null || registryAccess == null || pattern == null
                || !(pattern instanceof AEProcessingPattern)
                || recipe.getClass() != SmeltingRecipe.class
                || recipe.m_6671_() != RecipeType.f_44108_
                || recipe.m_7707_() != RecipeSerializer.f_44091_) return Optional.empty();
        NonNullList<Ingredient> ingredients = recipe.m_7527_();
        if (ingredients.size() != 1) return Optional.empty();
        Ingredient ingredient = ingredients.get(0);
        // The serialized ingredient must be a JSON object, so an array of alternatives fails, and
        // isSupportedSingleIngredient then needs a lone "item" or "tag" key.
        JsonElement serializedIngredient = ingredient.m_43942_();
        if (!ingredient.isVanilla() || !serializedIngredient.isJsonObject()
                || !isSupportedSingleIngredient(serializedIngredient.getAsJsonObject()))
            return Optional.empty();

        // The concrete item comes from the pattern because a tag ingredient matches many items;
        // ingredient.test below confirms the chosen item belongs to it.
        ItemStack input = concretePatternInput(pattern).orElse(null);
        ItemStack output = recipe.m_8043_(registryAccess);
        // The pattern item is also rejected when it matches the item of Blocks.f_50057_.
        if (input == null || hasUnsupportedState(input) || hasUnsupportedState(output)
                || input.m_150930_(Blocks.f_50057_.m_5456_()) || !ingredient.test(input))
            return Optional.empty();
        AEItemKey inputKey = AEItemKey.of(input);
        AEItemKey outputKey = AEItemKey.of(output);
        if (inputKey == null || outputKey == null || output.m_41613_() <= 0)
            return Optional.empty();
        // Input is fixed at 1 per smelt and output uses the result count, e.g. a result count of 2
        // yields the output map {outputKey=2}.
        return Optional.of(new ResolvedProcess(recipe.m_6423_(), RECIPE_TYPE_ID, PROCESS_SHAPE,
                PROCESS_FAMILY, MACHINE_PROFILE, Map.of(inputKey, 1L), Map.of(outputKey, (long) output.m_41613_()),
                Map.of(), PROPERTIES));
    }

    /**
     * Example: an object with only "tag" passes, while one with "item" and any second key has size
     * 2 and fails.
     */
    private static boolean isSupportedSingleIngredient(JsonObject ingredient) {
        return ingredient.size() == 1 && (ingredient.has("item") || ingredient.has("tag"));
    }

    /**
     * Empty unless the pattern has one input with one possible stack whose key is an item key;
     * otherwise it returns that key's read-only stack.
     */
    private static Optional<ItemStack> concretePatternInput(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 1 || inputs[0] == null) return Optional.empty();
        GenericStack[] possibleInputs = inputs[0].getPossibleInputs();
        if (possibleInputs == null || possibleInputs.length != 1 || possibleInputs[0] == null
                || !(possibleInputs[0].what() instanceof AEItemKey itemKey)) return Optional.empty();
        return Optional.of(itemKey.getReadOnlyStack());
    }

    /**
     * True when any of the four checks holds, the last being a "ForgeCaps" entry in the tag the
     * stack writes into a fresh CompoundTag.
     */
    private static boolean hasUnsupportedState(ItemStack stack) {
        return stack.m_41619_() || stack.m_41782_() || stack.m_41763_()
                || stack.m_41739_(new CompoundTag()).m_128441_("ForgeCaps");
    }
}
