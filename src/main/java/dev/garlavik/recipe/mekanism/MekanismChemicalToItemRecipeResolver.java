/*
 * Turns a Mekanism crystallizing recipe and an AE2 processing pattern into a ResolvedProcess, but
 * only when the pattern has one chemical input and one item output that match the recipe exactly.
 * resolve first checks the recipe's identity. It then reads the pattern's single MekanismKey,
 * pairs the key's form number with its stack class through exactForm, and builds a FormGate from
 * that form. exactChemicalAmount uses the gate to read the amount the ingredient declares in its
 * serialized JSON. That amount must equal the pattern input's multiplier before the recipe is
 * tested and its output is compared with the definition, the recipe result and the pattern. Every
 * mismatch returns an empty Optional.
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

import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalType;
import mekanism.api.chemical.gas.GasStack;
import mekanism.api.chemical.infuse.InfusionStack;
import mekanism.api.chemical.merged.BoxedChemicalStack;
import mekanism.api.chemical.pigment.PigmentStack;
import mekanism.api.chemical.slurry.SlurryStack;
import mekanism.api.recipes.ChemicalCrystallizerRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

final class MekanismChemicalToItemRecipeResolver implements MekanismRecipeFamilyResolver {
    private static final ResourceLocation TYPE_ID = id("crystallizing");
    private static final ResourceLocation MACHINE_ID = id("chemical_crystallizer");
    /**
     * The recipe's exact runtime class name is compared, so other implementations or subclasses of
     * ChemicalCrystallizerRecipe are rejected.
     */
    private static final String RECIPE_CLASS = "mekanism.common.recipe.impl.ChemicalCrystallizerIRecipe";
    /**
     * FormGate appends a per-form suffix to this prefix to build the exact ingredient class name
     * it expects.
     */
    private static final String INGREDIENT_PACKAGE =
            "mekanism.common.recipe.ingredient.creator.";
    private static final ProcessShapeId SHAPE = ProcessShapeId.of(
            "applied_causality", "chemical_to_item");
    private static final ProcessProperties PROPERTIES =
            new ProcessProperties(true, true, true, true);

    /**
     * These are captured once at creation, and resolve compares them by identity against each
     * recipe's own type and serializer.
     */
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismChemicalToItemRecipeResolver(
            RecipeType<?> type,
            RecipeSerializer<?> serializer
    ) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * The type and serializer are both looked up under the same id. If either is absent, this
     * throws IllegalStateException, so every instance holds non-null values.
     */
    static MekanismChemicalToItemRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer =
                ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException(
                    "Mekanism 10.4.16 crystallizing registry entry is unavailable");
        }
        return new MekanismChemicalToItemRecipeResolver(type, serializer);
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
        // The recipe must have the exact class, the same type and serializer instances, and the
        // crystallizer interface, and m_142505_ must return false. The pattern must be an
        // AEProcessingPattern.
        if (recipeValue == null
                || context == null
                || !(context.pattern() instanceof AEProcessingPattern)
                || !recipeValue.getClass().getName().equals(RECIPE_CLASS)
                || recipeValue.m_6671_() != type
                || recipeValue.m_7707_() != serializer
                || !(recipeValue instanceof ChemicalCrystallizerRecipe recipe)
                || recipe.m_142505_()) {
            return Optional.empty();
        }

        IPatternDetails pattern = context.pattern();
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        // The pattern needs exactly one input slot offering exactly one stack, with a positive
        // multiplier and amount, keyed by a MekanismKey. A slot that offers two alternative
        // chemicals is rejected.
        if (inputs == null
                || inputs.length != 1
                || inputs[0] == null
                || inputs[0].getMultiplier() <= 0
                || inputs[0].getPossibleInputs() == null
                || inputs[0].getPossibleInputs().length != 1
                || inputs[0].getPossibleInputs()[0] == null
                || inputs[0].getPossibleInputs()[0].amount() <= 0
                || !(inputs[0].getPossibleInputs()[0].what()
                instanceof MekanismKey inputKey)) {
            return Optional.empty();
        }

        ChemicalStack<?> base = inputKey.getStack();
        if (base == null || base.isEmpty()) {
            return Optional.empty();
        }
        // exactForm returns a type only when the key's form number and the stack's class agree. So
        // FormGate.forKey, given the same form number, does not return null here.
        ChemicalType form = exactForm(inputKey.getForm(), base);
        if (form == null) {
            return Optional.empty();
        }
        FormGate gate = FormGate.forKey(inputKey.getForm(), form);
        long amount = exactChemicalAmount(recipe.getInput(), gate);
        // The pattern's multiplier must equal the amount the ingredient declares. For example, a
        // declared 200 passes with multiplier 200 and fails with 100. The ingredient's chemical
        // type must also equal the key's form.
        if (amount <= 0
                || inputs[0].getMultiplier() != amount
                || ChemicalType.getTypeFor(recipe.getInput()) != form) {
            return Optional.empty();
        }
        // The recipe is tested on base.copy() resized to the declared amount, rather than on the
        // key's own stack.
        ChemicalStack<?> input = base.copy();
        input.setAmount(amount);
        // The same sized stack must pass the ingredient check, and the recipe test both raw and
        // boxed.
        if (!matchesIngredient(recipe.getInput(), input, amount)
                || !recipe.test(input)
                || !recipe.test(BoxedChemicalStack.box(input))) {
            return Optional.empty();
        }

        // The output is computed from the boxed input. It must carry no unsupported state, equal
        // the single output definition and the m_8043_ result in item and count, and be the
        // pattern's only output.
        ItemStack output = recipe.getOutput(BoxedChemicalStack.box(input));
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
                pattern,
                output
                )) {
            return Optional.empty();
        }

        AEItemKey outputKey = AEItemKey.of(output);
        if (outputKey == null) {
            return Optional.empty();
        }
        // The input map keys the original MekanismKey to the declared amount, and the output map
        // keys the item to the output's count. TYPE_ID fills two argument slots, and the third map
        // is empty.
        return Optional.of(new ResolvedProcess(
                recipeValue.m_6423_(),
                TYPE_ID,
                SHAPE,
                TYPE_ID,
                MACHINE_ID,
                Map.of(inputKey, amount),
                Map.of(outputKey, (long) output.m_41613_()),
                Map.of(),
                PROPERTIES
        ));
    }

    /**
     * Returns 0 on any failure, and callers treat 0 as a rejection. The ingredient must have the
     * gate's exact class. Its JSON must be an object whose only keys are "amount" and the form
     * key, with a parseable resource-location string and a numeric amount.
     */
    private static long exactChemicalAmount(
            ChemicalStackIngredient<?, ?> ingredient,
            FormGate gate
    ) {
        if (!ingredient.getClass().getName().equals(gate.ingredientClass())) {
            return 0;
        }
        JsonElement serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) {
            return 0;
        }
        JsonObject object = serialized.getAsJsonObject();
        // The set equality means any extra key, or a missing key, returns 0.
        if (!object.keySet().equals(Set.of("amount", gate.serializedKey()))) {
            return 0;
        }
        JsonElement id = object.get(gate.serializedKey());
        JsonElement amount = object.get("amount");
        // A string for which ResourceLocation.m_135820_ returns null is rejected.
        if (!(id instanceof JsonPrimitive name)
                || !name.isString()
                || ResourceLocation.m_135820_(name.getAsString()) == null
                || !(amount instanceof JsonPrimitive number)
                || !number.isNumber()) {
            return 0;
        }
        try {
            // longValueExact throws on a fraction or a value outside the long range. For example,
            // 250 yields 250, 2.5 yields 0, and -5 yields 0 because of the sign check.
            long declared = number.getAsBigDecimal().longValueExact();
            return declared > 0 ? declared : 0;
        } catch (ArithmeticException | NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Form numbers 0 to 3 map to gas, infusion, pigment and slurry, but only when the stack is the
     * matching subclass. Any other number or class gives null.
     */
    private static ChemicalType exactForm(
            int keyForm,
            ChemicalStack<?> stack
    ) {
        if (keyForm == 0 && stack instanceof GasStack) {
            return ChemicalType.GAS;
        }
        if (keyForm == 1 && stack instanceof InfusionStack) {
            return ChemicalType.INFUSION;
        }
        if (keyForm == 2 && stack instanceof PigmentStack) {
            return ChemicalType.PIGMENT;
        }
        if (keyForm == 3 && stack instanceof SlurryStack) {
            return ChemicalType.SLURRY;
        }
        return null;
    }

    /**
     * Raw types let a wildcard chemical stack reach the ingredient's generic methods. The needed
     * amount must equal the declared amount, and the matching instance must be a non-empty
     * ChemicalStack with that amount and the same chemical.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static boolean matchesIngredient(
            ChemicalStackIngredient ingredient,
            ChemicalStack<?> input,
            long amount
    ) {
        if (!ingredient.test(input)
                || ingredient.getNeededAmount(input) != amount) {
            return false;
        }
        Object matched = ingredient.getMatchingInstance(input);
        return matched instanceof ChemicalStack<?> stack
                && !stack.isEmpty()
                && stack.getAmount() == amount
                && stack.getType().equals(input.getType());
    }

    // Serialized JSON key and single-ingredient class name expected for a chemical form.
    private record FormGate(String serializedKey, String ingredientClass) {
        /**
         * Returns null unless the form number belongs to the type. For example, GAS with 0 yields
         * INGREDIENT_PACKAGE + "GasStackIngredientCreator$SingleGasStackIngredient".
         */
        private static FormGate forKey(int keyForm, ChemicalType type) {
            String form = switch (type) {
                case GAS -> keyForm == 0 ? "Gas" : null;
                case INFUSION -> keyForm == 1
                        ? "Infusion" : null;
                case PIGMENT -> keyForm == 2
                        ? "Pigment" : null;
                case SLURRY -> keyForm == 3
                        ? "Slurry" : null;
            };
            if (form == null) {
                return null;
            }
            // The JSON key checked by exactChemicalAmount is whatever m_7912_ returns for the
            // type.
            String serialized = type.m_7912_();
            return new FormGate(
                    serialized,
                    INGREDIENT_PACKAGE + form + "StackIngredientCreator$Single"
                            + form + "StackIngredient"
            );
        }
    }

    /**
     * Every id used here is in the "mekanism" namespace.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
}
