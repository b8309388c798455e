/*
 * Turns a Mekanism washing recipe plus an AE processing pattern into a ResolvedProcess, but only
 * when the pattern's one fluid input, one slurry input and one slurry output match the recipe
 * exactly in key and amount. createAudited reads the recipe type and serializer once from the
 * Forge registries, and resolve compares each recipe against them by identity. resolve then runs a
 * fixed chain: it parses the pattern's inputs with patternInputs, rebuilds the concrete fluid
 * through MekanismSeparatingRecipeResolver.exactInput and the concrete slurry through exactSlurry,
 * and checks amounts and output. Any failed check returns an empty Optional, so an unrecognised
 * recipe or pattern is declined rather than raising an error.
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

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.slurry.Slurry;
import mekanism.api.chemical.slurry.SlurryStack;
import mekanism.api.recipes.FluidSlurryToSlurryRecipe;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

/** Audited resolver for exact plain {@code mekanism:washing} recipes and typed FluidStack/slurry AE patterns. */
final class MekanismWashingRecipeResolver implements MekanismRecipeFamilyResolver {
    private static final ResourceLocation TYPE_ID = id("washing");
    private static final ResourceLocation MACHINE_ID = id("chemical_washer");
    private static final String RECIPE_CLASS
            = "mekanism.common.recipe.impl.FluidSlurryToSlurryIRecipe";
    private static final String SINGLE_SLURRY_CLASS
            = "mekanism.common.recipe.ingredient.creator.SlurryStackIngredientCreator$SingleSlurryStackIngredient";
    /**
     * Every process this resolver builds carries this shape and these properties; TYPE_ID also
     * serves as its process family.
     */
    private static final ProcessShapeId SHAPE
            = ProcessShapeId.of("applied_causality", "fluid_and_chemical_to_chemical");
    private static final ProcessProperties PROPERTIES
            = new ProcessProperties(true, true, true, true);
    /** {@link MekanismKey} form value used for slurry stacks. */
    private static final int SLURRY_FORM = 3;

    /**
     * Held for identity comparison in resolve; a recipe whose type or serializer is a different
     * instance is rejected even if it looks the same.
     */
    private final RecipeType<?> type;
    private final RecipeSerializer<?> serializer;

    private MekanismWashingRecipeResolver(RecipeType<?> type, RecipeSerializer<?> serializer) {
        this.type = type;
        this.serializer = serializer;
    }

    /**
     * Throws IllegalStateException when either registry entry is missing, so a resolver never
     * exists with a null type or serializer.
     */
    static MekanismWashingRecipeResolver createAudited() {
        RecipeType<?> type = ForgeRegistries.RECIPE_TYPES.getValue(TYPE_ID);
        RecipeSerializer<?> serializer = ForgeRegistries.RECIPE_SERIALIZERS.getValue(TYPE_ID);
        if (type == null || serializer == null) {
            throw new IllegalStateException("Mekanism 10.4.16 washing registry entry is unavailable");
        }
        return new MekanismWashingRecipeResolver(type, serializer);
    }

    @Override public RecipeType<?> supportedRecipeType() { return type; }

    @Override public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        // The class-name test uses exact string equality, so subclasses and other
        // FluidSlurryToSlurryRecipe implementations are rejected; a true result from the last call
        // on washing also rejects the recipe.
        if (recipe == null || context == null || !(context.pattern() instanceof AEProcessingPattern)
                || !recipe.getClass().getName().equals(RECIPE_CLASS)
                || recipe.m_6671_() != type || recipe.m_7707_() != serializer
                || !(recipe instanceof FluidSlurryToSlurryRecipe washing) || washing.m_142505_()) return Optional.empty();

        // Null unless the pattern has exactly one fluid input and one slurry input; the fluid key
        // is needed next to narrow the recipe's fluid input.
        PatternInputs patternInputs = patternInputs(context.pattern());
        if (patternInputs == null) return Optional.empty();
        FluidStack fluid = MekanismSeparatingRecipeResolver.exactInput(
                washing.getFluidInput(), patternInputs.fluidKey());
        SlurryStack slurry = exactSlurry(washing.getChemicalInput());
        // test re-checks the rebuilt fluid and slurry against the recipe, so a stack that only
        // passed the ingredient's own checks still has to satisfy the recipe.
        if (fluid == null || slurry == null || !washing.test(fluid, slurry)) return Optional.empty();

        AEFluidKey fluidKey = AEFluidKey.of(fluid);
        MekanismKey slurryKey = MekanismKey.of(slurry);
        // Map equality needs both keys, both amounts and nothing else; pattern amounts are already
        // multiplied, e.g. fluid 100 with multiplier 2 gives 200, which fails against a recipe
        // fluid amount of 100.
        if (fluidKey == null || slurryKey == null || slurryKey.getForm() != SLURRY_FORM
                || !patternInputs.amounts().equals(Map.of(
                        fluidKey, (long) fluid.getAmount(), slurryKey, slurry.getAmount()))) return Optional.empty();

        // The output computed from the exact inputs must equal the recipe's single declared
        // output, which rules out recipes with several possible outputs.
        SlurryStack output = washing.getOutput(fluid, slurry);
        List<SlurryStack> definition = washing.getOutputDefinition();
        if (output == null || output.isEmpty() || output.getAmount() <= 0
                || definition == null || definition.size() != 1 || !output.equals(definition.get(0)))
            return Optional.empty();
        MekanismKey outputKey = MekanismKey.of(output);
        GenericStack[] outputs = context.pattern().getOutputs();
        // The pattern must declare exactly one output equal to the recipe output in both key and
        // amount.
        if (outputKey == null || outputKey.getForm() != SLURRY_FORM
                || outputs == null || outputs.length != 1
                || outputs[0] == null || !outputKey.equals(outputs[0].what())
                || outputs[0].amount() != output.getAmount()) return Optional.empty();

        // Amounts describe one washing operation, taken from the recipe, which the earlier checks
        // have shown equal to the pattern's.
        return Optional.of(new ResolvedProcess(recipe.m_6423_(), TYPE_ID, SHAPE, TYPE_ID, MACHINE_ID,
                Map.of(fluidKey, (long) fluid.getAmount(), slurryKey, slurry.getAmount()),
                Map.of(outputKey, output.getAmount()), Map.of(), PROPERTIES));
    }

    /**
     * Accepts only the single-slurry ingredient class and reads it back through its JSON form,
     * which must hold exactly the keys "amount" and "slurry"; any other shape or class gives null.
     */
    private static SlurryStack exactSlurry(ChemicalStackIngredient.SlurryStackIngredient ingredient) {
        if (ingredient == null || !ingredient.getClass().getName().equals(SINGLE_SLURRY_CLASS))
            return null;
        JsonElement serialized = ingredient.serialize();
        if (serialized == null || !serialized.isJsonObject()) return null;
        JsonObject object = serialized.getAsJsonObject();
        if (!object.keySet().equals(Set.of("amount", "slurry"))
                || !(object.get("slurry") instanceof JsonPrimitive name) || !name.isString()
                || !(object.get("amount") instanceof JsonPrimitive number) || !number.isNumber())
            return null;
        // A null id means the name could not be parsed, so the ingredient is declined.
        ResourceLocation slurryId = ResourceLocation.m_135820_(name.getAsString());
        if (slurryId == null) return null;
        try {
            // longValueExact throws ArithmeticException for a fractional or out-of-range number
            // such as 2.5 or 1e30, which the catch turns into null.
            long amount = number.getAsBigDecimal().longValueExact();
            if (amount <= 0) return null;
            Slurry type = MekanismAPI.slurryRegistry().getValue(slurryId);
            // The id must map back to itself, so a registry value that belongs to a different key
            // is not accepted.
            if (type == null || !slurryId.equals(MekanismAPI.slurryRegistry().getKey(type))) return null;
            SlurryStack input = type.getStack(amount);
            SlurryStack matched = ingredient.getMatchingInstance(input);
            // The ingredient must accept the stack, need exactly that amount and give back a match
            // of the same type and amount; any mismatch makes the slurry unusable.
            return !input.isEmpty() && ingredient.test(input) && ingredient.getNeededAmount(input) == amount
                    && matched != null && !matched.isEmpty() && matched.getAmount() == amount
                    && matched.isTypeEqual(input) ? input : null;
        } catch (ArithmeticException | NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Requires exactly two inputs, each with one positive possible stack and a positive
     * multiplier; one must be a fluid key and the other a slurry-form Mekanism key, and a second
     * fluid or slurry fails its null guard and returns null.
     */
    private static PatternInputs patternInputs(IPatternDetails pattern) {
        IPatternDetails.IInput[] inputs = pattern.getInputs();
        if (inputs == null || inputs.length != 2) return null;
        AEFluidKey fluid = null;
        MekanismKey slurry = null;
        Map<AEKey, Long> amounts = new HashMap<>();
        for (IPatternDetails.IInput input : inputs) {
            if (input == null || input.getMultiplier() <= 0) return null;
            GenericStack[] possible = input.getPossibleInputs();
            if (possible == null || possible.length != 1 || possible[0] == null
                    || possible[0].amount() <= 0) return null;
            AEKey key = possible[0].what();
            if (key instanceof AEFluidKey fluidKey && fluid == null) fluid = fluidKey;
            else if (key instanceof MekanismKey chemicalKey && slurry == null
                    && chemicalKey.getForm() == SLURRY_FORM
                    && chemicalKey.getStack() instanceof SlurryStack) slurry = chemicalKey;
            else return null;
            // Stores stack amount times multiplier; multiplyExact throws on long overflow, which
            // is turned into null instead of a wrapped amount.
            try { amounts.put(key, Math.multiplyExact(possible[0].amount(), input.getMultiplier())); }
            catch (ArithmeticException exception) { return null; }
        }
        return fluid == null || slurry == null ? null : new PatternInputs(fluid, amounts);
    }

    /**
     * The fluid key is kept apart because exactInput needs it; the slurry key is found only inside
     * amounts.
     */
    private record PatternInputs(AEFluidKey fluidKey, Map<AEKey, Long> amounts) { }
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }
}
