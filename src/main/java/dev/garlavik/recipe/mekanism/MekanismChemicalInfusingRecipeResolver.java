/*
 * Turns a Mekanism chemical infusing recipe into a ResolvedProcess, but only when the AE2
 * processing pattern describes exactly that recipe. resolve first requires the expected concrete
 * recipe class, registered type and serializer. It then reduces both gas ingredients to fixed
 * stacks through their JSON form and checks that the recipe accepts them in either order and gives
 * the same single output both ways. The summed inputs must equal the pattern's summed inputs, and
 * the pattern must have one output of the same gas and amount. Every failed check gives an empty
 * Optional instead of an exception.
 */
package dev.garlavik.recipe.mekanism;

import appeng.api.crafting.IPatternDetails;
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

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.gas.Gas;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.recipes.ChemicalInfuserRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismChemicalInfusingRecipeResolver implements MekanismRecipeFamilyResolver {

  /**
   * One id names both the recipe type and the serializer in the registries, and it fills two slots
   * of each resolved process.
   */
  private static final ResourceLocation TYPE_ID = id("chemical_infusing");
  private static final ResourceLocation MACHINE_ID = id("chemical_infuser");
  private static final String RECIPE_CLASS =
      "mekanism.common.recipe.impl.ChemicalInfuserIRecipe";
  private static final String SINGLE_GAS_CLASS = "mekanism"
      + ".common.recipe.ingredient.creator.GasStackIngredientCreator$SingleGasStackIngredient";
  private static final ProcessShapeId SHAPE =
      ProcessShapeId.of("applied_causality", "chemical_to_chemical");
  private static final ProcessProperties PROPERTIES =
      new ProcessProperties(true, true, true, true);
  private final RecipeType<?> type;
  private final RecipeSerializer<?> serializer;

  private MekanismChemicalInfusingRecipeResolver(RecipeType<?> type, RecipeSerializer<?> serializer) {
    this.type = type;
    this.serializer = serializer;
  }

  /**
   * Looks up the type and serializer once. Throws when either is missing, so no resolver exists
   * without both.
   */
  static MekanismChemicalInfusingRecipeResolver createAudited() {
    RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
    RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
    if (type == null || serializer == null) {
      throw new IllegalStateException(
          "Mekanism 10.4.16 chemical_infusing registry entry is unavailable"
      );
    }
    return new MekanismChemicalInfusingRecipeResolver(type, serializer);
  }

  @Override
  public RecipeType<?> supportedRecipeType() {
    return type;
  }

  @Override
  public Optional<ResolvedProcess> resolve(Recipe<?> rawRecipe, PatternContext context) {
    // Identity comparison against the looked-up type and serializer, together with the exact class
    // name, rules out subclasses and other recipe kinds. Recipes for which m_142505_ is true are
    // also rejected.
    if (rawRecipe == null || context == null || !(context.pattern() instanceof AEProcessingPattern)
        || !rawRecipe.getClass().getName().equals(RECIPE_CLASS)
        || rawRecipe.m_6671_() != type
        || rawRecipe.m_7707_() != serializer
        || !(rawRecipe instanceof ChemicalInfuserRecipe infusing)
        || infusing.m_142505_()) {
      return Optional.empty();
    }
    GasStack leftStack = exactInput(infusing.getLeftInput());
    GasStack rightStack = exactInput(infusing.getRightInput());
    // The inputs end up in a map that keeps no order, so the recipe must accept the two stacks
    // with either one on the left.
    if (leftStack == null || rightStack == null
        || !infusing.test(leftStack, rightStack) || !infusing.test(rightStack, leftStack)) {
      return Optional.empty();
    }
    MekanismKey leftKey = MekanismKey.of(leftStack);
    MekanismKey rightKey = MekanismKey.of(rightStack);
    // Form 0 is required here, just as it is later for the output and for every pattern input.
    if (leftKey == null || rightKey == null
        || leftKey.getForm() != 0 || rightKey.getForm() != 0) {
      return Optional.empty();
    }
    // merge adds the amounts when both sides are the same gas. For example, two ingredients of 10
    // of one gas give a single entry of 20, and the pattern must total 20 as well. An overflow
    // gives empty.
    Map<AEKey, Long> recipeInputs = new HashMap<>();
    try {
      recipeInputs.merge(leftKey, leftStack.getAmount(), Math::addExact);
      recipeInputs.merge(rightKey, rightStack.getAmount(), Math::addExact);
    } catch (ArithmeticException exception) {
      return Optional.empty();
    }
    // Map equality needs the same keys with the same amounts. patternInputs returns null for a
    // malformed pattern, and null never equals the map, so such patterns stop here.
    if (!recipeInputs.equals(patternInputs(context.pattern()))) {
      return Optional.empty();
    }
    GasStack output = infusing.getOutput(leftStack, rightStack);
    List<GasStack> definition = infusing.getOutputDefinition();
    // The output must be positive, must be the only entry of the output definition, and must not
    // change when the input order is swapped.
    if (output == null || output.isEmpty() || output.getAmount() <= 0L
        || definition == null || definition.size() != 1 || !output.equals(definition.get(0))
        || !output.equals(infusing.getOutput(rightStack, leftStack))) {
      return Optional.empty();
    }
    MekanismKey outputKey = MekanismKey.of(output);
    GenericStack[] outputs = context.pattern().getOutputs();
    // For example, a recipe that yields 5 of a gas only matches a pattern with exactly one output,
    // of that gas, with amount 5.
    if (outputKey == null || outputKey.getForm() != 0 || outputs == null
        || outputs.length != 1 || outputs[0] == null || !outputKey.equals(outputs[0].what())
        || outputs[0].amount() != output.getAmount()) {
      return Optional.empty();
    }
    // Inputs carry the merged totals and outputs carry the single checked gas amount. The third
    // map is left empty.
    return Optional.of(new ResolvedProcess(
        rawRecipe.m_6423_(),
        TYPE_ID,
        SHAPE,
        TYPE_ID,
        MACHINE_ID,
        recipeInputs,
        Map.of(outputKey, output.getAmount()),
        Map.of(),
        PROPERTIES
    ));
  }

  /**
   * Accepts only the single-gas ingredient class and rebuilds its stack from the serialized JSON.
   * That JSON must hold exactly the keys amount and gas, with a string and a number.
   */
  static GasStack exactInput(ChemicalStackIngredient.GasStackIngredient ingredient) {
    if (ingredient == null || !ingredient.getClass().getName().equals(SINGLE_GAS_CLASS)) {
      return null;
    }
    JsonElement serialized = ingredient.serialize();
    if (serialized == null || !serialized.isJsonObject()) {
      return null;
    }
    JsonObject object = serialized.getAsJsonObject();
    if (!object.keySet().equals(Set.of("amount", "gas"))
        || !(object.get("gas") instanceof JsonPrimitive name) || !name.isString()
        || !(object.get("amount") instanceof JsonPrimitive number) || !number.isNumber()) {
      return null;
    }
    // A null result from m_135820_ makes the method return null.
    ResourceLocation gasId = ResourceLocation.m_135820_(name.getAsString());
    if (gasId == null) {
      return null;
    }
    try {
      // longValueExact throws ArithmeticException on a fraction or a value beyond the long range,
      // such as 1.5 or 1e30. The catch below turns either into null, as it does for amounts of
      // zero or less.
      long amount = number.getAsBigDecimal().longValueExact();
      if (amount <= 0L) {
        return null;
      }
      Gas gas = MekanismAPI.gasRegistry().getValue(gasId);
      // Requires the registry's key for the returned gas to equal gasId, so a lookup that hands
      // back a different gas than the one asked for is rejected.
      if (gas == null || !gasId.equals(MekanismAPI.gasRegistry().getKey(gas))) {
        return null;
      }
      GasStack stack = gas.getStack(amount);
      GasStack matched = ingredient.getMatchingInstance(stack);
      // The rebuilt stack counts only if the ingredient confirms it: it must test true, need
      // exactly amount, and pick a non-empty instance of the same type and amount.
      return !stack.isEmpty() && ingredient.test(stack)
          && ingredient.getNeededAmount(stack) == amount
          && matched != null && !matched.isEmpty() && matched.getAmount() == amount
          && matched.isTypeEqual(stack)
          ? stack : null;
    } catch (ArithmeticException | NumberFormatException exception) {
      return null;
    }
  }

  /**
   * Sums, per key, each input's single possible gas stack times its multiplier. Only one or two
   * inputs are allowed, and any other shape, a non-positive amount, a non-gas key or an overflow
   * returns null.
   */
  private static Map<AEKey, Long> patternInputs(IPatternDetails pattern) {
    IPatternDetails.IInput[] inputs = pattern.getInputs();
    if (inputs == null || inputs.length < 1 || inputs.length > 2) {
      return null;
    }
    Map<AEKey, Long> amounts = new HashMap<>();
    for (IPatternDetails.IInput input : inputs) {
      if (input == null || input.getMultiplier() <= 0L) {
        return null;
      }
      GenericStack[] possible = input.getPossibleInputs();
      if (possible == null || possible.length != 1 || possible[0] == null
          || possible[0].amount() <= 0L
          || !(possible[0].what() instanceof MekanismKey key)
          || key.getForm() != 0
          || !(key.getStack() instanceof GasStack)) {
        return null;
      }
      try {
        // For example, 10 per input with a multiplier of 3 adds 30. A gas key that repeats across
        // inputs adds up through addExact.
        long amount = Math.multiplyExact(possible[0].amount(), input.getMultiplier());
        amounts.merge(key, amount, Math::addExact);
      } catch (ArithmeticException exception) {
        return null;
      }
    }
    return amounts;
  }

  private static ResourceLocation id(String path) {
    return ResourceLocation.fromNamespaceAndPath("mekanism", path);
  }
}
