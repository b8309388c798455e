// Stand-in for Mekanism's TaggedChemicalStackIngredient: any chemical of a tag (given by its id and members) at one amount.
package mekanism.common.recipe.ingredient.chemical;

import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;
import net.minecraft.resources.ResourceLocation;

public abstract class TaggedChemicalStackIngredient<CHEMICAL extends Chemical<CHEMICAL>, STACK extends ChemicalStack<CHEMICAL>>
        implements ChemicalStackIngredient<CHEMICAL, STACK> {
    private final ResourceLocation tag;
    private final Set<CHEMICAL> members;
    private final long amount;
    private final STACK empty;

    protected TaggedChemicalStackIngredient(ResourceLocation tag, Set<CHEMICAL> members, long amount, STACK empty) {
        this.tag = tag;
        // The member set is copied once here, so later changes to the tag never reach test or
        // testType; Mekanism's class instead reads the tag's members from the chemical registry's
        // tags.
        this.members = Set.copyOf(members);
        this.amount = amount;
        this.empty = empty;
    }

    @Override
    public boolean test(STACK stack) {
        return testType(stack) && stack.getAmount() >= amount;
    }

    @Override
    public boolean testType(STACK stack) {
        return stack != null && !stack.isEmpty() && members.contains(stack.getType());
    }

    @Override
    @SuppressWarnings("unchecked")
    public STACK getMatchingInstance(STACK stack) {
        return test(stack) ? (STACK) stack.getType().getStack(amount) : empty;
    }

    @Override
    public long getNeededAmount(STACK stack) {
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
