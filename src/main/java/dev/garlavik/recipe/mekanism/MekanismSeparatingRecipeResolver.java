/*
 * Turns an electrolysis recipe plus an AE processing pattern into a fluid-to-chemical
 * ResolvedProcess, and succeeds only when the two agree exactly. resolve identifies the recipe by
 * class name and by the type and serializer instances captured in createAudited. It then builds a
 * concrete FluidStack with exactInput and checks the pattern's single input against it. Next it
 * computes the two-gas output and merges it into a key-to-amount map, which must equal the map
 * built from the pattern's outputs. exactInput is package-visible and also serves the rotary
 * resolver; every failed check here yields an empty Optional or null rather than an exception.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEFluidKey;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.GenericStack;
import appeng.crafting.pattern.AEProcessingPattern;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ProcessProperties;
import dev.garlavik.api.process.ProcessShapeId;
import dev.garlavik.api.process.ResolvedProcess;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.ramidzkh.mekae2.ae2.MekanismKey;

import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ElectrolysisRecipe;
import mekanism.api.recipes.ingredients.FluidStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Resolves Mekanism's one-to-two-gas electrolysis row to the shared fluid/chemical shape. */
final class MekanismSeparatingRecipeResolver implements MekanismRecipeFamilyResolver {
    private static final ResourceLocation TYPE_ID = id("separating");
    private static final ResourceLocation MACHINE_ID = id("electrolytic_separator");
    private static final String RECIPE_CLASS = "mekanism.common.recipe.impl.ElectrolysisIRecipe";
    /**
     * exactInput recognises ingredient implementations by class name, accepts only these two, and
     * maps each one to the JSON key that names its fluid or tag.
     */
    private static final String DIRECT_FLUID_CLASS =
        "mekanism.common.recipe.ingredient.creator.FluidStackIngredientCreator$SingleFluidStackIngredient";
    private static final String TAGGED_FLUID_CLASS =
        "mekanism.common.recipe.ingredient.creator.FluidStackIngredientCreator$TaggedFluidStackIngredient";
    private static final ProcessShapeId SHAPE =
        ProcessShapeId.of("applied_causality", "fluid_to_chemical");
    private static final ProcessProperties PROPERTIES =
        new ProcessProperties(true, true, true, true);

    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismSeparatingRecipeResolver(RecipeType<?> type, RecipeSerializer<?> serializer) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Throws when either registry lookup returns null, so resolve always has non-null instances to
     * compare against by identity.
     */
    static MekanismSeparatingRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                "Mekanism 10.4.16 separating registry entry is unavailable"
            );
        }
        return new MekanismSeparatingRecipeResolver(type, serializer);
    }

    @Override
    public RecipeType<?> supportedRecipeType() {
        return type;
    }

    @Override
    public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        // Applies the same gatekeeping as the rotary resolver: exact class name, audited type and
        // serializer, a processing pattern, and m_142505_ false.
        if (recipe == null || context == null
            || !(context.pattern() instanceof AEProcessingPattern)
            || !recipe.getClass().getName().equals(RECIPE_CLASS)
            || recipe.m_6671_() != type || recipe.m_7707_() != serializer
            || !(recipe instanceof ElectrolysisRecipe separating)
            || separating.m_142505_()) {
            return Optional.empty();
        }
        // The pattern's sole fluid key is passed so a tagged ingredient can be made concrete; a
        // direct fluid ingredient ignores it.
        FluidStack input = exactInput(separating.getInput(), solePatternFluidKey(context.pattern()));
        if (input == null || !separating.test(input)) {
            return Optional.empty();
        }
        AEFluidKey inputKey = AEFluidKey.of(input);
        // matchesInput compares this key and the ingredient amount against the pattern's one
        // input, with the multiplier included.
        if (inputKey == null || !matchesInput(context.pattern(), inputKey, input.getAmount())) {
            return Optional.empty();
        }
        ElectrolysisRecipe.ElectrolysisRecipeOutput output =
            separating.getOutput(input);
        List<ElectrolysisRecipe.ElectrolysisRecipeOutput> definition =
            separating.getOutputDefinition();
        // Only recipes with exactly one declared output pair are accepted, and the output computed
        // for this input must equal it.
        if (output == null || definition == null || definition.size() != 1
            || !output.equals(definition.get(0))) {
            return Optional.empty();
        }
        // Both gases share one map; if left and right are the same gas, their amounts are summed,
        // so 100 and 50 become a single entry of 150. A null from patternOutputs makes the equals
        // check fail.
        Map<AEKey, Long> outputAmounts = new HashMap<>();
        if (!addGas(outputAmounts, output.left()) || !addGas(outputAmounts, output.right())
            || !outputAmounts.equals(patternOutputs(context.pattern()))) {
            return Optional.empty();
        }
        return Optional.of(new ResolvedProcess(
            recipe.m_6423_(), TYPE_ID, SHAPE, TYPE_ID, MACHINE_ID,
            Map.of(inputKey, (long)input.getAmount()), outputAmounts, Map.of(), PROPERTIES
        ));
    }

    /**
     * Returns the single concrete FluidStack the ingredient stands for, or null. The serialized
     * JSON must name a fluid or tag by string and give a numeric amount that is a positive int. A
     * direct fluid must exist in the registry under that exact id, while a tag takes its fluid
     * from patternKey. The built stack is returned only if the ingredient accepts it and needs
     * exactly that amount.
     */
    static FluidStack exactInput(FluidStackIngredient ingredient, AEFluidKey patternKey) {
        if (ingredient == null) {
            return null;
        }
        String className = ingredient.getClass().getName();
        String keyName = className.equals(DIRECT_FLUID_CLASS)
            ? "fluid"
            : className.equals(TAGGED_FLUID_CLASS) ? "tag" : null;
        if (keyName == null) {
            return null;
        }
        JsonElement serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) {
            return null;
        }
        JsonObject object = serialized.getAsJsonObject();
        // The key set must be exactly amount plus the name key, so any ingredient that serializes
        // extra fields is refused.
        if (!object.keySet().equals(Set.of("amount", keyName))
            || !(object.get(keyName) instanceof JsonPrimitive name) || !name.isString()
            || !(object.get("amount") instanceof JsonPrimitive number) || !number.isNumber()) {
            return null;
        }
        ResourceLocation declaredId = ResourceLocation.m_135820_(name.getAsString());
        if (declaredId == null) {
            return null;
        }
        int amount;
        try {
            // intValueExact rejects fractions and values outside the int range, such as 1000.5 or
            // 3000000000, so only whole int amounts pass.
            amount = number.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException | NumberFormatException error) {
            return null;
        }
        if (amount <= 0) {
            return null;
        }
        FluidStack input;
        if (keyName.equals("fluid")) {
            Fluid fluid = ForgeRegistries.FLUIDS.getValue(declaredId);
            // The reverse lookup must give back the same id, so a name that the registry resolves
            // to a different entry is refused.
            if (fluid == null || !declaredId.equals(ForgeRegistries.FLUIDS.getKey(fluid))) {
                return null;
            }
            input = new FluidStack(fluid, amount);
        } else {
            // For a tag, the fluid comes from the pattern key, and a key whose getTag() is
            // non-null is refused.
            if (patternKey == null || patternKey.getTag() != null) {
                return null;
            }
            input = patternKey.toStack(amount);
        }
        // The final checks run the built stack back through the ingredient, which rejects a tag
        // that does not contain the pattern's fluid or an ingredient that would ask for a
        // different amount.
        FluidStack matched = ingredient.getMatchingInstance(input);
        return !input.isEmpty() && ingredient.testType(input) && ingredient.test(input)
            && ingredient.getNeededAmount(input) == amount
            && matched != null && !matched.isEmpty() && matched.getAmount() == amount
            && matched.isFluidEqual(input)
            ? input
            : null;
    }

    /**
     * Yields a key only when there is one input slot with one possible stack that is a fluid;
     * amounts and the multiplier are checked later in matchesInput.
     */
    private static AEFluidKey solePatternFluidKey(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 1 || inputs[0] == null) {
            return null;
        }
        GenericStack[] possible = inputs[0].getPossibleInputs();
        return possible == null || possible.length != 1 || possible[0] == null
            ? null
            : possible[0].what() instanceof AEFluidKey key ? key : null;
    }

    private static boolean matchesInput(IPatternDetails pattern, AEFluidKey key, long amount) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 1 || inputs[0] == null
            || inputs[0].getMultiplier() <= 0L) {
            return false;
        }
        GenericStack[] possible = inputs[0].getPossibleInputs();
        if (possible == null || possible.length != 1 || possible[0] == null
            || possible[0].amount() <= 0L
            || !(possible[0].what() instanceof AEFluidKey patternKey)
            || !key.equals(patternKey)) {
            return false;
        }
        try {
            // The total input is the stack amount times the multiplier; for example, 250 times 4
            // equals 1000 and matches, while an overflowing product counts as no match.
            return Math.multiplyExact(possible[0].amount(), inputs[0].getMultiplier()) == amount;
        } catch (ArithmeticException error) {
            return false;
        }
    }

    /**
     * Returns false for an empty or non-positive stack, a null or non-form-0 key, or a long
     * overflow while summing, and resolve treats any of these as no match.
     */
    private static boolean addGas(Map<AEKey, Long> amounts, GasStack stack) {
        if (stack == null || stack.isEmpty() || stack.getAmount() <= 0L) {
            return false;
        }
        MekanismKey key = MekanismKey.of(stack);
        if (key == null || key.getForm() != 0) {
            return false;
        }
        try {
            amounts.merge(key, stack.getAmount(), Math::addExact);
        } catch (ArithmeticException error) {
            return false;
        }
        return true;
    }

    /**
     * Builds a key-to-sum map of the same kind from the pattern's one or two outputs, accepting
     * only positive form-0 gas keys. It returns null for any other shape, which never equals the
     * recipe map.
     */
    private static Map<AEKey, Long> patternOutputs(IPatternDetails pattern) {
        GenericStack[] outputs = pattern.getOutputs();
        if (outputs == null || outputs.length < 1 || outputs.length > 2) {
            return null;
        }
        Map<AEKey, Long> amounts = new HashMap<>();
        for (GenericStack output : outputs) {
            if (output == null || output.amount() <= 0L
                || !(output.what() instanceof MekanismKey key)
                || key.getForm() != 0
                || !(key.getStack() instanceof GasStack)) {
                return null;
            }
            try {
                amounts.merge(key, output.amount(), Math::addExact);
            } catch (ArithmeticException error) {
                return null;
            }
        }
        return amounts;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
}
