/*
 * Decides whether an AE2 processing pattern with one input and one output exactly reproduces one
 * Mekanism item-to-item recipe, and if it does, describes it as a ResolvedProcess with fixed input
 * and output amounts. Each adapter is bound to one recipe type, one serializer, one expected
 * recipe class name and one machine profile, and createBundledResolvers builds three of them from
 * the Forge registries. resolveRecipe returns an empty Optional at the first mismatch, checking in
 * this order: recipe identity, the pattern's single concrete input, the ingredient amount read
 * back from its JSON, the matched input, and the output. The static helpers are package-visible
 * and are reused by the metallurgic infusing resolver.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import mekanism.api.recipes.ItemStackToItemStackRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismItemToItemRecipeAdapter implements MekanismRecipeFamilyResolver {

    /**
     * This is a binary name with a $ for a nested class, compared against getClass().getName(), so
     * only that exact ingredient implementation passes; subclasses and other ingredient kinds are
     * rejected.
     */
    static final String SINGLE_INGREDIENT_CLASS =
            "mekanism.common.recipe.ingredient.creator.ItemStackIngredientCreator$SingleItemStackIngredient";

    private static final ProcessShapeId PROCESS_SHAPE =
            ProcessShapeId.of("applied_causality", "item_to_item");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    private final ResourceLocation recipeTypeId;
    private final RecipeType<?> recipeType;
    private final RecipeSerializer<?> recipeSerializer;
    private final String expectedRecipeClass;
    private final String expectedIngredientClass;
    private final ResourceLocation machineProfile;

    /**
     * Every argument is required, and a null throws NullPointerException carrying the parameter
     * name.
     */
    MekanismItemToItemRecipeAdapter(
            ResourceLocation recipeTypeId,
            RecipeType<?> recipeType,
            RecipeSerializer<?> recipeSerializer,
            String expectedRecipeClass,
            String expectedIngredientClass,
            ResourceLocation machineProfile
    ) {
        this.recipeTypeId = Objects.requireNonNull(recipeTypeId, "recipeTypeId");
        this.recipeType = Objects.requireNonNull(recipeType, "recipeType");
        this.recipeSerializer = Objects.requireNonNull(recipeSerializer, "recipeSerializer");
        this.expectedRecipeClass = Objects.requireNonNull(expectedRecipeClass, "expectedRecipeClass");
        this.expectedIngredientClass =
                Objects.requireNonNull(expectedIngredientClass, "expectedIngredientClass");
        this.machineProfile = Objects.requireNonNull(machineProfile, "machineProfile");
    }

    /**
     * Registry lookups happen when this is called, so it must run after Mekanism's recipe types
     * and serializers are registered; otherwise create throws IllegalStateException.
     */
    static List<MekanismItemToItemRecipeAdapter> createBundledResolvers() {
        return List.of(
                create(
                        "enriching",
                        "mekanism.common.recipe.impl.EnrichingIRecipe",
                        "enrichment_chamber"
                ),
                create(
                        "crushing",
                        "mekanism.common.recipe.impl.CrushingIRecipe",
                        "crusher"
                ),
                create(
                        "smelting",
                        "mekanism.common.recipe.impl.SmeltingIRecipe",
                        "energized_smelter"
                )
        );
    }

    private static MekanismItemToItemRecipeAdapter create(
            String recipePath,
            String recipeClass,
            String machinePath
    ) {
        // One id keys both registry lookups, so "crushing" gives mekanism:crushing as both the
        // recipe type and the serializer id.
        ResourceLocation recipeTypeId = ResourceLocation.fromNamespaceAndPath(
                "mekanism",
                recipePath
        );
        RecipeType<?> recipeType = ForgeRegistries.RECIPE_TYPES.getValue(recipeTypeId);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(recipeTypeId);
        // Failing here gives a message naming the missing id, rather than a bare
        // NullPointerException from the constructor.
        if (recipeType == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 recipe registry entry is unavailable: " + recipeTypeId
            );
        }

        // The machine profile lives in the mekanism namespace, so "crusher" becomes
        // mekanism:crusher.
        return new MekanismItemToItemRecipeAdapter(
                recipeTypeId,
                recipeType,
                serializer,
                recipeClass,
                SINGLE_INGREDIENT_CLASS,
                ResourceLocation.fromNamespaceAndPath("mekanism", machinePath)
        );
    }

    public List<RecipeType<?>> supportedRecipeTypes() {
        return List.of(recipeType);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return recipeType;
    }

    @Override
    public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        // Guards against null before context is dereferenced, then unpacks registry access and
        // pattern for resolveRecipe.
        if (recipe == null || context == null) {
            return Optional.empty();
        }

        return resolveRecipe(recipe, context.registryAccess(), context.pattern());
    }

    Optional<ResolvedProcess> resolveRecipe(
            Recipe<?> recipe,
            RegistryAccess registryAccess,
            IPatternDetails pattern
    ) {
        // Class name equality excludes subclasses, and the type and serializer are compared by
        // reference with the registered instances. The instanceof pattern binds itemRecipe before
        // m_142505_() is called on it, so this order must stay.
        if (recipe == null
                || registryAccess == null
                || pattern == null
                || !(pattern instanceof AEProcessingPattern)
                || !(recipe instanceof ItemStackToItemStackRecipe itemRecipe)
                || !recipe.getClass().getName().equals(expectedRecipeClass)
                || recipe.m_6671_() != recipeType
                || recipe.m_7707_() != recipeSerializer
                || itemRecipe.m_142505_()) {
            return Optional.empty();
        }

        // The pattern must name exactly one possible item input, and stacks carrying extra state
        // are rejected before the amount is worked out.
        ItemStack input = concretePatternInput(pattern).orElse(null);
        if (input == null || hasUnsupportedState(input)) {
            return Optional.empty();
        }

        ItemStackIngredient ingredient = itemRecipe.getInput();
        // Reads the amount from the ingredient's serialized form and cross-checks it against the
        // live ingredient, so recipes with ambiguous amounts are skipped.
        Optional<Integer> requiredAmount = exactRequiredAmount(
                ingredient,
                input,
                expectedIngredientClass
        );
        if (requiredAmount.isEmpty()) {
            return Optional.empty();
        }

        // recipeInput is derived from the pattern stack with the required amount, and the
        // ingredient must accept that exact stack.
        ItemStack recipeInput = input.m_255036_(requiredAmount.orElseThrow());
        if (!ingredient.test(recipeInput)) {
            return Optional.empty();
        }
        // The matched instance must equal recipeInput in count and under m_150942_ and carry no
        // extra state, so the stack the ingredient would consume is the one that was tested.
        ItemStack matchingInput = ingredient.getMatchingInstance(recipeInput);
        if (matchingInput.m_41619_()
                || matchingInput.m_41613_() != requiredAmount.orElseThrow()
                || !ItemStack.m_150942_(matchingInput, recipeInput)
                || hasUnsupportedState(matchingInput)) {
            return Optional.empty();
        }

        // The output is computed from recipeInput and must agree with the recipe's declared
        // output, its m_8043_ result and the pattern's single output.
        ItemStack output = itemRecipe.getOutput(recipeInput);
        if (!isExactDeterministicOutput(itemRecipe, registryAccess, output)
                || hasUnsupportedState(output)
                || !matchesSinglePatternOutput(pattern, output)) {
            return Optional.empty();
        }

        // AEItemKey.of can return null, and both keys become map keys below.
        AEItemKey inputKey = AEItemKey.of(input);
        AEItemKey outputKey = AEItemKey.of(output);
        if (inputKey == null || outputKey == null) {
            return Optional.empty();
        }

        // recipeTypeId fills two argument slots. For example, a recipe needing 1 input and
        // yielding 2 outputs gives inputs {inputKey: 1} and outputs {outputKey: 2}.
        return Optional.of(new ResolvedProcess(
                recipe.m_6423_(),
                recipeTypeId,
                PROCESS_SHAPE,
                recipeTypeId,
                machineProfile,
                Map.of(inputKey, (long) requiredAmount.orElseThrow()),
                Map.of(outputKey, (long) output.m_41613_()),
                Map.of(),
                PROPERTIES
        ));
    }

    /**
     * The ingredient JSON must have exactly the keys {ingredient} or {ingredient, amount}, and a
     * missing amount means 1. A declared 2.0 passes intValueExact as 2, while 2.5 or a value
     * beyond int range throws ArithmeticException and yields empty. The amount must then be
     * positive, the ingredient must accept the input's type, and getNeededAmount must agree with
     * it.
     */
    static Optional<Integer> exactRequiredAmount(
            ItemStackIngredient ingredient,
            ItemStack input,
            String expectedIngredientClass
    ) {
        if (ingredient == null || !ingredient.getClass().getName().equals(expectedIngredientClass)) {
            return Optional.empty();
        }

        JsonElement serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject object = serialized.getAsJsonObject();
        if (!object.keySet().equals(Set.of("ingredient"))
                && !object.keySet().equals(Set.of("ingredient", "amount"))) {
            return Optional.empty();
        }
        // Only a single item or tag ingredient is accepted, so alternative lists and ingredients
        // with extra fields fail.
        if (!isVanillaSingleIngredient(object.get("ingredient"))) {
            return Optional.empty();
        }

        int declaredAmount = 1;
        if (object.has("amount")) {
            JsonElement amountElement = object.get("amount");
            if (!(amountElement instanceof JsonPrimitive primitive) || !primitive.isNumber()) {
                return Optional.empty();
            }
            try {
                declaredAmount = primitive.getAsBigDecimal().intValueExact();
            } catch (ArithmeticException | NumberFormatException exception) {
                return Optional.empty();
            }
        }
        if (declaredAmount <= 0
                || !ingredient.testType(input)
                || ingredient.getNeededAmount(input) != declaredAmount) {
            return Optional.empty();
        }

        return Optional.of(declaredAmount);
    }

    /**
     * The JSON must be an object whose only key is "item" or "tag", and whose value is a string
     * for which m_135820_ returns non-null; an array or an added field such as nbt fails the exact
     * key-set check.
     */
    private static boolean isVanillaSingleIngredient(JsonElement serialized) {
        if (serialized == null || !serialized.isJsonObject()) {
            return false;
        }
        JsonObject object = serialized.getAsJsonObject();
        if (!object.keySet().equals(Set.of("item")) && !object.keySet().equals(Set.of("tag"))) {
            return false;
        }
        JsonElement id = object.has("item")
                ? object.get("item")
                : object.get("tag");
        return id instanceof JsonPrimitive primitive
                && primitive.isString()
                && ResourceLocation.m_135820_(primitive.getAsString()) != null;
    }

    /**
     * The output must be non-null, m_41619_() must be false and the count above zero. The recipe
     * must declare exactly one output definition, and the output must match both that definition
     * and the m_8043_ result in count and under m_150942_.
     */
    private static boolean isExactDeterministicOutput(
            ItemStackToItemStackRecipe recipe,
            RegistryAccess registryAccess,
            ItemStack output
    ) {
        if (output == null || output.m_41619_() || output.m_41613_() <= 0) {
            return false;
        }

        List<ItemStack> outputDefinition = recipe.getOutputDefinition();
        if (outputDefinition == null || outputDefinition.size() != 1) {
            return false;
        }
        ItemStack declaredOutput = outputDefinition.get(0);
        ItemStack resultItem = recipe.m_8043_(registryAccess);
        return sameStackAndAmount(output, declaredOutput)
                && sameStackAndAmount(output, resultItem);
    }

    /**
     * Returns false when second is null or m_41619_() holds for it, while first is dereferenced
     * without a check, so callers must pass a non-null first.
     */
    static boolean sameStackAndAmount(ItemStack first, ItemStack second) {
        return second != null
                && !second.m_41619_()
                && first.m_41613_() == second.m_41613_()
                && ItemStack.m_150942_(first, second);
    }

    /**
     * The pattern must have exactly one output, and it must be an item whose amount equals the
     * recipe output's count and whose key equals AEItemKey.of(recipeOutput). A pattern producing 2
     * where the recipe yields 1 returns false.
     */
    static boolean matchesSinglePatternOutput(IPatternDetails pattern, ItemStack recipeOutput) {
        GenericStack[] outputs = pattern.getOutputs();
        if (outputs == null
                || outputs.length != 1
                || outputs[0] == null
                || outputs[0].amount() != recipeOutput.m_41613_()
                || !(outputs[0].what() instanceof AEItemKey outputKey)) {
            return false;
        }
        AEItemKey recipeOutputKey = AEItemKey.of(recipeOutput);
        return recipeOutputKey != null && recipeOutputKey.equals(outputKey);
    }

    /**
     * Succeeds only for a pattern with exactly one input slot offering exactly one possible input
     * that is an item key.
     */
    static Optional<ItemStack> concretePatternInput(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 1 || inputs[0] == null) {
            return Optional.empty();
        }

        GenericStack[] possibleInputs = inputs[0].getPossibleInputs();
        if (possibleInputs == null
                || possibleInputs.length != 1
                || possibleInputs[0] == null
                || !(possibleInputs[0].what() instanceof AEItemKey itemKey)) {
            return Optional.empty();
        }

        return Optional.of(itemKey.getReadOnlyStack());
    }

    /**
     * Returns true when the stack is m_41619_(), or when m_41782_() or m_41763_() holds, or when
     * its serialized form has a "ForgeCaps" key, so stacks with extra state never reach a
     * ResolvedProcess.
     */
    static boolean hasUnsupportedState(ItemStack stack) {
        if (stack.m_41619_() || stack.m_41782_() || stack.m_41763_()) {
            return true;
        }

        // Writes into a fresh tag, so only data from this stack is inspected.
        CompoundTag capNbt = stack.m_41739_(new CompoundTag());
        return capNbt.m_128441_("ForgeCaps");
    }
}
