/*
 * Turns a Mekanism pressurized reaction recipe (item, fluid and gas in; an item and/or gas out)
 * into a ResolvedProcess when it exactly matches an AE2 processing pattern. patternInputs sorts
 * the pattern's three inputs by key kind. The item amount comes from
 * MekanismItemToItemRecipeAdapter, the fluid from MekanismSeparatingRecipeResolver.exactInput
 * using the pattern's fluid key, and the gas from
 * MekanismChemicalInfusingRecipeResolver.exactInput. The rebuilt three-entry input map must equal
 * the pattern amounts. The recipe's output must match its single output definition and the
 * pattern's one or two outputs, and any mismatch yields an empty Optional.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEItemKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.PressurizedReactionRecipe;
import mekanism.api.recipes.PressurizedReactionRecipe.PressurizedReactionRecipeOutput;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Exact item+fluid+gas to item+optional gas adapter for Mekanism reactions. */
final class MekanismReactionRecipeResolver implements MekanismRecipeFamilyResolver {
    /**
     * Lookup id for both the recipe type and the serializer, also passed twice to ResolvedProcess.
     */
    private static final ResourceLocation TYPE_ID = id("reaction");
    private static final ResourceLocation MACHINE_ID =
            id("pressurized_reaction_chamber");
    /**
     * Matched by exact class name, so other implementations of PressurizedReactionRecipe are not
     * accepted.
     */
    private static final String RECIPE_CLASS =
            "mekanism.common.recipe.impl.PressurizedReactionIRecipe";
    private static final ProcessShapeId SHAPE = ProcessShapeId.of(
            "applied_causality", "item_fluid_gas_to_item_gas");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);
    /**
     * Registry instances captured once; resolve compares a recipe's m_6671_ and m_7707_ values
     * against them by reference.
     */
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;
    private MekanismReactionRecipeResolver(RecipeType<?> type, RecipeSerializer<?> serializer) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Throws IllegalStateException when either registry entry is missing;
     * MekanismRecipeAdapter.createBundled does not catch it.
     */
    static MekanismReactionRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException("Mekanism 10.4.16 reaction registry entry "
                    + "is unavailable");
        }
        return new MekanismReactionRecipeResolver(type, serializer);
    }
    @Override public RecipeType<?> supportedRecipeType() { return type; }
    /**
     * Checks run in a fixed order: recipe identity and a positive duration, pattern inputs, item,
     * fluid and gas, the combined input map, then outputs. Each later step relies on values
     * checked by the earlier ones.
     */
    @Override public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        if (recipe == null || context == null || !(context.pattern()
                instanceof AEProcessingPattern)
                || !recipe.getClass().getName().equals(RECIPE_CLASS)
                || recipe.m_6671_() != type
                || recipe.m_7707_() != serializer
                || !(recipe instanceof PressurizedReactionRecipe reaction)
                || reaction.m_142505_() || reaction.getDuration() <= 0) {
            return Optional.empty();
        }
        PatternInputs patternInputs = patternInputs(context.pattern());
        // The pattern's item stack is checked with hasUnsupportedState before it is used to work
        // out the required amount.
        if (patternInputs == null || MekanismItemToItemRecipeAdapter.hasUnsupportedState(
                patternInputs.itemStack())) {
            return Optional.empty();
        }
        // An empty result rejects the recipe; otherwise the value becomes the count passed to
        // m_255036_ to build the item input from the pattern stack.
        Optional<Integer> itemAmount = MekanismItemToItemRecipeAdapter
                .exactRequiredAmount(reaction.getInputSolid(), patternInputs.itemStack(),
                        MekanismItemToItemRecipeAdapter.SINGLE_INGREDIENT_CLASS);
        if (itemAmount.isEmpty()) {
            return Optional.empty();
        }
        ItemStack item = patternInputs.itemStack().m_255036_(itemAmount.orElseThrow());
        ItemStack matchedItem = reaction.getInputSolid().getMatchingInstance(item);
        // The solid ingredient must accept the built stack, and its matching instance must be
        // non-empty, equal in count, pass m_150942_ against it, and also pass hasUnsupportedState.
        if (!reaction.getInputSolid().test(item) || matchedItem.m_41619_()
                || matchedItem.m_41613_() != item.m_41613_()
                || !ItemStack.m_150942_(matchedItem, item)
                || MekanismItemToItemRecipeAdapter.hasUnsupportedState(matchedItem)) {
            return Optional.empty();
        }
        // The fluid is rebuilt from the recipe's fluid ingredient together with the pattern's
        // fluid key; a null result rejects the recipe below.
        FluidStack fluid = MekanismSeparatingRecipeResolver.exactInput(
                reaction.getInputFluid(), patternInputs.fluidKey());
        GasStack gas = MekanismChemicalInfusingRecipeResolver.exactInput(reaction.getInputGas());
        // The combined test confirms that the recipe accepts the item, fluid and gas together, not
        // only one at a time.
        if (fluid == null || gas == null || !reaction.test(item, fluid, gas)) {
            return Optional.empty();
        }
        AEItemKey itemKey = AEItemKey.of(item);
        AEFluidKey fluidKey = AEFluidKey.of(fluid);
        MekanismKey gasKey = MekanismKey.of(gas);
        // Form 0 is the gas form of MekanismKey.
        if (itemKey == null || fluidKey == null || gasKey == null
                || gasKey.getForm() != 0
                || !patternInputs.amounts().equals(Map.of(itemKey, (long) item.m_41613_(),
                fluidKey, (long) fluid.getAmount(), gasKey, gas.getAmount()))) {
            return Optional.empty();
        }
        PressurizedReactionRecipeOutput output = reaction.getOutput(item, fluid, gas);
        List<PressurizedReactionRecipeOutput> definitions = reaction.getOutputDefinition();
        // The recipe must declare exactly one output definition, and it must agree with the output
        // computed for these inputs.
        if (output == null || definitions == null || definitions.size() != 1
                || !sameOutput(output, definitions.get(0))) {
            return Optional.empty();
        }
        Map<AEKey, Long> outputs = new HashMap<>();
        // An empty item part or an empty gas part is left out of the map. If both are empty, the
        // map is empty and the recipe is rejected at the pattern comparison below.
        if (!output.item().m_41619_()) {
            if (MekanismItemToItemRecipeAdapter.hasUnsupportedState(output.item())) {
                return Optional.empty();
            }
            AEItemKey key = AEItemKey.of(output.item());
            if (key == null) {
                return Optional.empty();
            }
            outputs.put(key, (long) output.item().m_41613_());
        }
        if (!output.gas().isEmpty()) {
            MekanismKey key = MekanismKey.of(output.gas());
            if (key == null || key.getForm() != 0
                    || output.gas().getAmount() <= 0L) {
                return Optional.empty();
            }
            outputs.put(key, output.gas().getAmount());
        }
        // patternOutputs returns null for malformed patterns, and a HashMap never equals null, so
        // equality also covers those patterns.
        if (outputs.isEmpty() || !outputs.equals(patternOutputs(context.pattern()))) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(recipe.m_6423_(), TYPE_ID, SHAPE,
                TYPE_ID, MACHINE_ID,
                Map.of(itemKey, (long) item.m_41613_(), fluidKey, (long) fluid.getAmount(),
                        gasKey, gas.getAmount()),
                Map.copyOf(outputs), Map.of(), PROPERTIES));
    }
    /**
     * Two outputs count as equal only if each part is non-null, each part is empty in both or
     * non-empty in both, and each non-empty item or gas part compares equal.
     */
    private static boolean sameOutput(
            PressurizedReactionRecipeOutput first, PressurizedReactionRecipeOutput second) {
        if (second == null || first.item() == null || first.gas() == null
                || second.item() == null || second.gas() == null
                || first.item().m_41619_() != second.item().m_41619_()
                || first.gas().isEmpty() != second.gas().isEmpty()) {
            return false;
        }
        return (first.item().m_41619_() || MekanismItemToItemRecipeAdapter
                .sameStackAndAmount(first.item(), second.item()))
                && (first.gas().isEmpty() || first.gas().equals(second.gas()));
    }
    /**
     * Requires exactly three inputs, one item, one fluid and one gas key in any order, each with a
     * single positive candidate and a positive multiplier. A second input of an already-seen kind
     * falls to the else branch and returns null. Each amount is the candidate amount times the
     * multiplier, for example 500 × 2 = 1000; overflow returns null.
     */
    private static PatternInputs patternInputs(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 3) return null;
        ItemStack item = null;
        AEFluidKey fluid = null;
        MekanismKey gas = null;
        Map<AEKey, Long> amounts = new HashMap<>();
        for (IPatternDetails.IInput input : inputs) {
            if (input == null || input.getMultiplier() <= 0L) return null;
            GenericStack[] possible = input.getPossibleInputs();
            if (possible == null || possible.length != 1 || possible[0] == null
                    || possible[0].amount() <= 0L) return null;
            AEKey key = possible[0].what();
            if (key instanceof AEItemKey itemKey && item == null) {
                item = itemKey.getReadOnlyStack();
            } else if (key instanceof AEFluidKey fluidKey && fluid == null) {
                fluid = fluidKey;
            } else if (key instanceof MekanismKey chemicalKey && gas == null
                    && chemicalKey.getForm() == 0
                    && chemicalKey.getStack() instanceof GasStack) {
                gas = chemicalKey;
            } else {
                return null;
            }
            try {
                // A plain put is enough, because each kind is accepted only once, so no key can
                // repeat.
                amounts.put(key, Math.multiplyExact(possible[0].amount(),
                        input.getMultiplier()));
            } catch (ArithmeticException exception) {
                return null;
            }
        }
        return item == null || fluid == null || gas == null
                ? null : new PatternInputs(item, fluid, amounts);
    }
    /**
     * Requires one or two outputs with non-null keys and positive amounts. put returns the
     * previous value, which rejects a pattern that lists the same key twice.
     */
    private static Map<AEKey, Long> patternOutputs(IPatternDetails pattern) {
        GenericStack[] outputs = pattern.getOutputs();
        if (outputs == null || outputs.length < 1 || outputs.length > 2) return null;
        Map<AEKey, Long> amounts = new HashMap<>();
        for (GenericStack output : outputs) {
            if (output == null || output.what() == null || output.amount() <= 0L
                    || amounts.put(output.what(), output.amount()) != null) return null;
        }
        return amounts;
    }
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
    /**
     * Carries the pattern's read-only item stack and fluid key for the ingredient checks, plus the
     * per-key amounts; the gas key is kept only inside amounts.
     */
    private record PatternInputs(ItemStack itemStack, AEFluidKey fluidKey, Map<AEKey, Long> amounts) {}
}
