/*
 * Resolves a Mekanism sawing recipe only when it is deterministic. The secondary chance must be
 * exactly zero, there must be no secondary output definitions, and there must be exactly one main
 * output definition. The pattern's single concrete item input is sized to the count the ingredient
 * needs, and the ingredient's matching instance is checked against it. The recipe is then run, and
 * the result must have an empty secondary output and a main output matching both the definition
 * and the pattern's output. The input entry pairs the pattern's item key with the required count.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.stacks.AEItemKey;
import appeng.crafting.pattern.AEProcessingPattern;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import mekanism.api.recipes.SawmillRecipe;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismDeterministicSawingResolver implements MekanismRecipeFamilyResolver {
    private static final ResourceLocation TYPE_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "sawing");
    private static final String RECIPE_CLASS = "mekanism.common.recipe.impl.SawmillIRecipe";

    private static final ResourceLocation MACHINE_ID =
            ResourceLocation.fromNamespaceAndPath("mekanism", "precision_sawmill");
    private static final ProcessShapeId SHAPE = ProcessShapeId.of(
            "applied_causality", "item_to_item");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismDeterministicSawingResolver(
            RecipeType<?> type,
            RecipeSerializer<?> serializer
    ) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * This throws IllegalStateException if the sawing type or serializer is not registered.
     */
    static MekanismDeterministicSawingResolver createBundled() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer =
                ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 sawing registry entry is unavailable");
        }
        return new MekanismDeterministicSawingResolver(type, serializer);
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
        // On top of the shared identity checks, any nonzero secondary chance is rejected. The
        // comparison with 0d is exact.
        if (recipeValue == null
                || context == null
                || !(context.pattern() instanceof AEProcessingPattern)
                || !recipeValue.getClass().getName().equals(RECIPE_CLASS)
                || recipeValue.m_6671_() != type
                || recipeValue.m_7707_() != serializer
                || !(recipeValue instanceof SawmillRecipe recipe)
                || recipe.m_142505_()
                || recipe.getSecondaryChance() != 0d) {
            return Optional.empty();
        }
        // A non-empty secondary definition list fails even at zero chance, so a resolved process
        // has exactly one output kind.
        List<ItemStack> mainDefinitions = recipe.getMainOutputDefinition();
        List<ItemStack> secondaryDefinitions = recipe.getSecondaryOutputDefinition();
        if (mainDefinitions == null
                || mainDefinitions.size() != 1
                || secondaryDefinitions == null
                || !secondaryDefinitions.isEmpty()) {
            return Optional.empty();
        }
        // The pattern must supply one concrete item stack, and an empty result rejects the recipe.
        ItemStack input = MekanismItemToItemRecipeAdapter.concretePatternInput(
                context.pattern()
        ).orElse(null);
        if (input == null
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(input)) {
            return Optional.empty();
        }

        // Returns empty unless the ingredient's class and declared count can be read exactly.
        Optional<Integer> amount =
                MekanismItemToItemRecipeAdapter.exactRequiredAmount(
                        recipe.getInput(),
                        input,
                        MekanismItemToItemRecipeAdapter.SINGLE_INGREDIENT_CLASS
                );
        if (amount.isEmpty()) {
            return Optional.empty();
        }
        // The ingredient is tested on a stack of the input item with the required count. Its
        // matching instance must have that same count and pass ItemStack.m_150942_.
        ItemStack recipeInput = input.m_255036_(amount.orElseThrow());
        ItemStack matching = recipe.getInput().getMatchingInstance(recipeInput);
        if (!recipe.getInput().test(recipeInput)
                || matching.m_41619_()
                || matching.m_41613_() != recipeInput.m_41613_()
                || !ItemStack.m_150942_(recipeInput, matching)
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(matching)) {
            return Optional.empty();
        }

        // Running the recipe must leave the secondary output empty, and the main output must equal
        // the single definition in item and count.
        SawmillRecipe.ChanceOutput result = recipe.getOutput(recipeInput);
        ItemStack output = result.getMainOutput();
        if (output == null
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(output)
                || !result.getSecondaryOutput().m_41619_()
                || !MekanismItemToItemRecipeAdapter.sameStackAndAmount(
                output,
                mainDefinitions.get(0)
                )
                || !MekanismItemToItemRecipeAdapter.matchesSinglePatternOutput(
                context.pattern(),
                output
                )) {
            return Optional.empty();
        }

        // The key comes from the pattern's input stack, while its amount comes from the recipe's
        // required count.
        AEItemKey inputKey = AEItemKey.of(input);
        AEItemKey outputKey = AEItemKey.of(output);
        if (inputKey == null || outputKey == null) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(
                recipeValue.m_6423_(),
                TYPE_ID,
                SHAPE,
                TYPE_ID,
                MACHINE_ID,
                Map.of(inputKey, (long) amount.orElseThrow()),
                Map.of(outputKey, (long) output.m_41613_()),
                Map.of(),
                PROPERTIES
        ));
    }
}
