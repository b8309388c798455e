/*
 * Matches a Mekanism metallurgic infusing recipe to an AE2 processing pattern with one item input
 * and one infusion chemical input, and produces a ResolvedProcess whose input map holds both the
 * item key and the chemical key. createAudited builds the instance from the Forge registries and
 * binds it to the registered type and serializer. resolve follows the item adapter's checks and
 * reuses its static helpers for the item amount, extra stack state and output comparison, while
 * exactChemicalAmount reads the infusion amount from the chemical ingredient's JSON. A mismatch
 * yields an empty Optional.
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
import java.util.Optional;
import java.util.Set;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.recipes.MetallurgicInfuserRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismMetallurgicInfusingRecipeResolver implements MekanismRecipeFamilyResolver {

    private static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath(
            "mekanism",
            "metallurgic_infusing"
    );
    private static final ResourceLocation MACHINE_ID = ResourceLocation.fromNamespaceAndPath(
            "mekanism",
            "metallurgic_infuser"
    );
    private static final String RECIPE_CLASS =
            "mekanism.common.recipe.impl.MetallurgicInfuserIRecipe";
    /**
     * This class and the tagged one below are the only infusion ingredient implementations
     * accepted, matched by exact binary name, and each selects the JSON key that holds the id.
     */
    private static final String SINGLE_INFUSION_CLASS =
            "mekanism.common.recipe.ingredient.creator.InfusionStackIngredientCreator$SingleInfusionStackIngredient";
    private static final String TAGGED_INFUSION_CLASS =
            "mekanism.common.recipe.ingredient.creator.InfusionStackIngredientCreator$TaggedInfusionStackIngredient";
    private static final ProcessShapeId SHAPE =
            ProcessShapeId.of("applied_causality", "item_and_infusion_to_item");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    /**
     * No null checks are needed because the only caller, createAudited, rejects nulls before
     * constructing.
     */
    private MekanismMetallurgicInfusingRecipeResolver(
            RecipeType<?> type,
            RecipeSerializer<?> serializer
    ) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Must run after Mekanism's recipe types and serializers are registered, because one id keys
     * both lookups and a missing entry throws.
     */
    static MekanismMetallurgicInfusingRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 metallurgic infusing registry entry is unavailable"
            );
        }
        return new MekanismMetallurgicInfusingRecipeResolver(type, serializer);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return type;
    }

    @Override
    public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        // The pattern type is checked before concreteInputs reads it, and the instanceof binding
        // must come before m_142505_() is called on infusing.
        if (recipe == null
                || context == null
                || !(context.pattern() instanceof AEProcessingPattern)
                || !recipe.getClass().getName().equals(RECIPE_CLASS)
                || recipe.m_6671_() != type
                || recipe.m_7707_() != serializer
                || !(recipe instanceof MetallurgicInfuserRecipe infusing)
                || infusing.m_142505_()) {
            return Optional.empty();
        }

        // concreteInputs accepts exactly one item and one infusion input, in either order.
        Inputs inputs = concreteInputs(context.pattern()).orElse(null);
        if (inputs == null || MekanismItemToItemRecipeAdapter.hasUnsupportedState(inputs.item())) {
            return Optional.empty();
        }
        // The item ingredient is held to the same single-ingredient rules as the item-to-item
        // recipes.
        Optional<Integer> itemAmount = MekanismItemToItemRecipeAdapter.exactRequiredAmount(
                infusing.getItemInput(),
                inputs.item(),
                MekanismItemToItemRecipeAdapter.SINGLE_INGREDIENT_CLASS
        );
        if (itemAmount.isEmpty()) {
            return Optional.empty();
        }
        // The test, count and m_150942_ comparisons together ensure the ingredient would consume
        // exactly this item stack.
        ItemStack item = inputs.item().m_255036_(itemAmount.orElseThrow());
        ItemStack matchedItem = infusing.getItemInput().getMatchingInstance(item);
        if (!infusing.getItemInput().test(item)
                || matchedItem.m_41619_()
                || matchedItem.m_41613_() != item.m_41613_()
                || !ItemStack.m_150942_(matchedItem, item)
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(matchedItem)) {
            return Optional.empty();
        }

        // The cast holds because concreteInputs only keeps keys whose getStack() is an
        // InfusionStack; the amount from base is replaced below.
        InfusionStack base = (InfusionStack) inputs.infusionKey().getStack();
        long chemicalAmount = exactChemicalAmount(infusing, base);
        if (chemicalAmount <= 0L) {
            return Optional.empty();
        }
        // Copies the infusion type from base with the recipe's amount, so a base of any amount
        // against a recipe needing 10 gives a stack of 10.
        InfusionStack infusion = new InfusionStack(base, chemicalAmount);
        InfusionStack matchedInfusion = infusing.getChemicalInput().getMatchingInstance(infusion);
        // Beyond the separate ingredient checks, the whole recipe must also accept this item and
        // infusion pair.
        if (!infusing.getChemicalInput().test(infusion)
                || matchedInfusion.isEmpty()
                || matchedInfusion.getAmount() != chemicalAmount
                || !matchedInfusion.isTypeEqual(infusion)
                || !infusing.test(item, infusion)) {
            return Optional.empty();
        }
        ItemStack output = infusing.getOutput(item, infusion);
        List<ItemStack> definitions = infusing.getOutputDefinition();
        // The output needs no extra state, exactly one output definition, equality with both that
        // definition and the m_8043_ result, and a match with the pattern's single output.
        if (output == null
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(output)
                || definitions == null
                || definitions.size() != 1
                || !MekanismItemToItemRecipeAdapter.sameStackAndAmount(output, definitions.get(0))
                || !MekanismItemToItemRecipeAdapter.sameStackAndAmount(
                output,
                infusing.m_8043_(context.registryAccess())
        )
                || !MekanismItemToItemRecipeAdapter.matchesSinglePatternOutput(
                context.pattern(),
                output
        )) {
            return Optional.empty();
        }

        AEItemKey itemKey = AEItemKey.of(item);
        AEItemKey outputKey = AEItemKey.of(output);
        if (itemKey == null || outputKey == null) {
            return Optional.empty();
        }
        // For example, 1 item plus 10 infusion gives inputs {itemKey: 1, infusionKey: 10}, with
        // the infusion key kept as given by the pattern.
        return Optional.of(new ResolvedProcess(
                recipe.m_6423_(),
                TYPE_ID,
                SHAPE,
                TYPE_ID,
                MACHINE_ID,
                Map.of(itemKey, (long) itemAmount.orElseThrow(), inputs.infusionKey(), chemicalAmount),
                Map.of(outputKey, (long) output.m_41613_()),
                Map.of(),
                PROPERTIES
        ));
    }

    /**
     * Requires exactly two inputs, each with a positive multiplier and a single possible input of
     * positive amount. One must be an item key and the other a form-1 MekanismKey holding an
     * InfusionStack; a second item or a second infusion falls to the else branch and rejects the
     * pattern.
     */
    private static Optional<Inputs> concreteInputs(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 2) {
            return Optional.empty();
        }
        ItemStack item = null;
        MekanismKey infusion = null;
        for (IPatternDetails.IInput input : inputs) {
            if (input == null || input.getMultiplier() <= 0L) {
                return Optional.empty();
            }
            GenericStack[] possible = input.getPossibleInputs();
            if (possible == null
                    || possible.length != 1
                    || possible[0] == null
                    || possible[0].amount() <= 0L) {
                return Optional.empty();
            }
            if (possible[0].what() instanceof AEItemKey itemKey && item == null) {
                item = itemKey.getReadOnlyStack();
            } else if (possible[0].what() instanceof MekanismKey chemicalKey
                    && infusion == null
                    // form 1 is the infusion chemical form
                    && chemicalKey.getForm() == 1
                    && chemicalKey.getStack() instanceof InfusionStack) {
                infusion = chemicalKey;
            } else {
                return Optional.empty();
            }
        }
        if (item == null || infusion == null) {
            return Optional.empty();
        }
        return Optional.of(new Inputs(item, infusion));
    }

    /**
     * Returns 0 to mean no exact amount, and callers reject any result of 0 or less. The class
     * name picks the id key, "infuse_type" or "tag", and the JSON keys must then be exactly that
     * key plus "amount".
     */
    private static long exactChemicalAmount(
            MetallurgicInfuserRecipe recipe,
            InfusionStack input
    ) {
        ChemicalStackIngredient.InfusionStackIngredient ingredient = recipe.getChemicalInput();
        String className = ingredient.getClass().getName();
        JsonElement serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) {
            return 0L;
        }
        JsonObject object = serialized.getAsJsonObject();
        String key = className.equals(SINGLE_INFUSION_CLASS)
                ? "infuse_type"
                : className.equals(TAGGED_INFUSION_CLASS) ? "tag" : null;
        if (key == null || !object.keySet().equals(Set.of("amount", key))) {
            return 0L;
        }
        JsonElement id = object.get(key);
        JsonElement amountElement = object.get("amount");
        if (!(id instanceof JsonPrimitive name)
                || !name.isString()
                || ResourceLocation.m_135820_(name.getAsString()) == null
                || !(amountElement instanceof JsonPrimitive number)
                || !number.isNumber()) {
            return 0L;
        }
        // A declared 10 returns 10 only if it is positive, the ingredient accepts the input's type
        // and getNeededAmount agrees. 10.5 or a value beyond long range throws and returns 0.
        try {
            long declared = number.getAsBigDecimal().longValueExact();
            return declared > 0L
                    && ingredient.testType(input)
                    && ingredient.getNeededAmount(input) == declared
                    ? declared
                    : 0L;
        } catch (ArithmeticException | NumberFormatException exception) {
            return 0L;
        }
    }

    /**
     * Pairs the read-only item stack with the infusion key, so resolve can use the key as-is in
     * the input map.
     */
    private record Inputs(ItemStack item, MekanismKey infusionKey) {}
}
