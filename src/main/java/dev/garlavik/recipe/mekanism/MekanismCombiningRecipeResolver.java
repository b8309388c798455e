/*
 * Resolves a Mekanism combining recipe into a ResolvedProcess when the pattern's item inputs fill
 * the recipe's main and extra roles in exactly one way. concreteInputKeys gathers one or two
 * distinct item keys from the pattern. uniqueAssignment tries the keys in the two roles through
 * exactRole, which derives the count each role needs from the recipe. resolve then checks the
 * output against the recipe's definitions and the pattern, and sums the two role counts per key.
 * Any ambiguous, missing or malformed match gives an empty Optional.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import mekanism.api.recipes.CombinerRecipe;
import mekanism.api.recipes.ingredients.ItemStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismCombiningRecipeResolver implements MekanismRecipeFamilyResolver {
    private static final ResourceLocation TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "combining");
    private static final String RECIPE_CLASS = "mekanism.common.recipe.impl.CombinerIRecipe";

    private static final ResourceLocation MACHINE_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "combiner");
    private static final ProcessShapeId SHAPE = ProcessShapeId.of(
            "applied_causality", "item_to_item");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismCombiningRecipeResolver(
            RecipeType<?> type,
            RecipeSerializer<?> serializer
    ) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * This throws IllegalStateException if the combining type or serializer is not registered, so
     * every instance holds non-null values.
     */
    static MekanismCombiningRecipeResolver createBundled() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer =
                ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 combining registry entry is unavailable");
        }
        return new MekanismCombiningRecipeResolver(type, serializer);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return type;
    }

    @Override
    public Optional<ResolvedProcess> resolve(
            Recipe<?> recipeValue,
            PatternContext context
    ) {
        // These are the same identity checks as the other resolvers: exact class name, identical
        // type and serializer, the CombinerRecipe interface, and m_142505_ false.
        if (recipeValue == null
                || context == null
                || !(context.pattern() instanceof AEProcessingPattern)
                || !recipeValue.getClass().getName().equals(RECIPE_CLASS)
                || recipeValue.m_6671_() != type
                || recipeValue.m_7707_() != serializer
                || !(recipeValue instanceof CombinerRecipe recipe)
                || recipe.m_142505_()) {
            return Optional.empty();
        }
        // One key means a single item fills both roles, and two keys mean one per role.
        List<AEItemKey> keys = concreteInputKeys(context.pattern());
        if (keys.isEmpty() || keys.size() > 2) {
            return Optional.empty();
        }

        RoleAssignment assignment = uniqueAssignment(recipe, keys).orElse(null);
        if (assignment == null) {
            return Optional.empty();
        }
        // The output is computed from the assigned role stacks. It must equal the single
        // definition and the m_8043_ result, carry no unsupported state, and be the pattern's only
        // output.
        ItemStack output = recipe.getOutput(assignment.main(), assignment.extra());
        List<ItemStack> definitions = recipe.getOutputDefinition();
        if (output == null
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(output)
                || definitions == null
                || definitions.size() != 1
                || !MekanismItemToItemRecipeAdapter.sameStackAndAmount(
                output,
                definitions.get(0)
                )
                || !MekanismItemToItemRecipeAdapter.sameStackAndAmount(
                output,
                recipe.m_8043_(context.registryAccess())
                )
                || !MekanismItemToItemRecipeAdapter.matchesSinglePatternOutput(
                context.pattern(),
                output
                )) {
            return Optional.empty();
        }
        AEItemKey outputKey = AEItemKey.of(output);
        if (outputKey == null) {
            return Optional.empty();
        }

        // Counts merge per key, so when one item fills both roles they add. For example, main 3
        // and extra 1 of the same item give one entry of 4. Overflow from addExact is caught and
        // rejects the recipe.
        Map<AEItemKey, Long> amounts = new HashMap<>();
        try {
            amounts.merge(
                    assignment.mainKey(),
                    (long) assignment.main().m_41613_(),
                    Math::addExact
            );
            amounts.merge(
                    assignment.extraKey(),
                    (long) assignment.extra().m_41613_(),
                    Math::addExact
            );
        } catch (ArithmeticException exception) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(
                recipeValue.m_6423_(),
                TYPE_ID,
                SHAPE,
                TYPE_ID,
                MACHINE_ID,
                Map.copyOf(amounts),
                Map.of(outputKey, (long) output.m_41613_()),
                Map.of(),
                PROPERTIES
        ));
    }

    /**
     * Every input must offer exactly one AEItemKey with a positive multiplier and amount and no
     * unsupported state, or the result is empty. Repeated keys collapse, and a third distinct key
     * returns an empty list. Pattern amounts are not kept here, because role counts come from the
     * recipe.
     */
    private static List<AEItemKey> concreteInputKeys(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length == 0) {
            return List.of();
        }
        List<AEItemKey> keys = new ArrayList<>(2);
        for (IPatternDetails.IInput input : inputs) {
            if (input == null
                    || input.getMultiplier() <= 0
                    || input.getPossibleInputs() == null
                    || input.getPossibleInputs().length != 1
                    || input.getPossibleInputs()[0] == null
                    || input.getPossibleInputs()[0].amount() <= 0
                    || !(input.getPossibleInputs()[0].what() instanceof AEItemKey key)
                    || MekanismItemToItemRecipeAdapter.hasUnsupportedState(key.getReadOnlyStack())) {
                return List.of();
            }
            if (!keys.contains(key)) {
                keys.add(key);
                if (keys.size() > 2) {
                    return List.of();
                }
            }
        }
        return List.copyOf(keys);
    }

    /**
     * With two keys, this tries each ordered pair of distinct keys. With one key, it pairs that
     * key with itself. A second passing pair returns empty, so if both roles accept both items A
     * and B, the pairs (A,B) and (B,A) make the result ambiguous.
     */
    private static Optional<RoleAssignment> uniqueAssignment(
            CombinerRecipe recipe,
            List<AEItemKey> keys
    ) {
        RoleAssignment found = null;
        for (AEItemKey mainKey : keys) {
            ItemStack main = exactRole(recipe.getMainInput(), mainKey).orElse(null);
            if (main == null) {
                continue;
            }
            for (AEItemKey extraKey : keys) {
                if (keys.size() == 2 && mainKey.equals(extraKey)) {
                    continue;
                }
                ItemStack extra = exactRole(recipe.getExtraInput(), extraKey).orElse(null);
                if (extra == null) {
                    continue;
                }
                if (found != null) {
                    return Optional.empty();
                }
                found = new RoleAssignment(mainKey, extraKey, main, extra);
            }
        }
        return Optional.ofNullable(found);
    }

    /**
     * exactRequiredAmount gives the count the ingredient needs of this item, and a stack of that
     * count is built. The ingredient must accept it, and its matching instance must have the same
     * count, pass ItemStack.m_150942_ against it, and carry no unsupported state.
     */
    private static Optional<ItemStack> exactRole(
            ItemStackIngredient ingredient,
            AEItemKey key
    ) {
        ItemStack concrete = key.getReadOnlyStack();
        Optional<Integer> amount =
                MekanismItemToItemRecipeAdapter.exactRequiredAmount(
                        ingredient,
                        concrete,
                        MekanismItemToItemRecipeAdapter.SINGLE_INGREDIENT_CLASS
                );
        if (amount.isEmpty()) {
            return Optional.empty();
        }
        ItemStack role = concrete.m_255036_(amount.orElseThrow());
        ItemStack matching = ingredient.getMatchingInstance(role);
        if (!ingredient.test(role)
                || matching.m_41619_()
                || matching.m_41613_() != role.m_41613_()
                || !ItemStack.m_150942_(role, matching)
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(matching)) {
            return Optional.empty();
        }
        return Optional.of(role);
    }

    /**
     * Pairs each role's pattern key with the sized stack that was tested for that role.
     */
    private record RoleAssignment(
            AEItemKey mainKey,
            AEItemKey extraKey,
            ItemStack main,
            ItemStack extra
    ) {
    }
}
