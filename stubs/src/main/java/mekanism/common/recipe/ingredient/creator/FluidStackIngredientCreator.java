// Stand-in for Mekanism's FluidStackIngredientCreator: holds its single-fluid and tagged fluid ingredient classes.
package mekanism.common.recipe.ingredient.creator;

import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mekanism.api.recipes.ingredients.FluidStackIngredient;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class FluidStackIngredientCreator {
    private FluidStackIngredientCreator() {
    }

    /** One fluid at one amount: {"amount", "fluid"}. */
    public static final class SingleFluidStackIngredient extends FluidStackIngredient {
        private final FluidStack instance;

        public SingleFluidStackIngredient(FluidStack instance) {
            this.instance = instance;
        }

        @Override
        public boolean test(FluidStack stack) {
            return testType(stack) && stack.getAmount() >= instance.getAmount();
        }

        @Override
        public boolean testType(FluidStack stack) {
            return stack != null && !stack.isEmpty() && instance.isFluidEqual(stack);
        }

        @Override
        public FluidStack getMatchingInstance(FluidStack stack) {
            return test(stack) ? instance.copy() : FluidStack.EMPTY;
        }

        @Override
        public long getNeededAmount(FluidStack stack) {
            return testType(stack) ? instance.getAmount() : 0;
        }

        @Override
        public boolean hasNoMatchingInstances() {
            return instance.isEmpty();
        }

        @Override
        public JsonElement serialize() {
            JsonObject json = new JsonObject();
            json.addProperty("amount", instance.getAmount());
            json.addProperty("fluid", String.valueOf(ForgeRegistries.FLUIDS.getKey(instance.getFluid())));
            return json;
        }
    }

    /** Any fluid of a tag (given by its id and members) at one amount: {"amount", "tag"}. */
    public static final class TaggedFluidStackIngredient extends FluidStackIngredient {
        private final ResourceLocation tag;
        private final Set<Fluid> members;
        private final int amount;

        public TaggedFluidStackIngredient(ResourceLocation tag, Set<Fluid> members, int amount) {
            this.tag = tag;
            // Members are copied once here, so this ingredient never sees later changes to the
            // fluid tag, unlike Mekanism's class, which reads the tag from Forge's fluid registry
            // tags.
            this.members = Set.copyOf(members);
            this.amount = amount;
        }

        @Override
        public boolean test(FluidStack stack) {
            return testType(stack) && stack.getAmount() >= amount;
        }

        @Override
        public boolean testType(FluidStack stack) {
            return stack != null && !stack.isEmpty() && members.contains(stack.getFluid());
        }

        @Override
        public FluidStack getMatchingInstance(FluidStack stack) {
            return test(stack) ? new FluidStack(stack, amount) : FluidStack.EMPTY;
        }

        @Override
        public long getNeededAmount(FluidStack stack) {
            return testType(stack) ? amount : 0;
        }

        @Override
        public boolean hasNoMatchingInstances() {
            return members.isEmpty();
        }

        @Override
        public JsonElement serialize() {
            JsonObject json = new JsonObject();
            json.addProperty("amount", amount);
            json.addProperty("tag", tag.toString());
            return json;
        }
    }
}
