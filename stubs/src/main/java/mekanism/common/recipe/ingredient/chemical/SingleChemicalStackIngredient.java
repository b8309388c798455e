// Stand-in for Mekanism's SingleChemicalStackIngredient: one chemical at one amount, serialized as {"amount", <form key>: id}.
package mekanism.common.recipe.ingredient.chemical;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalType;
import mekanism.api.recipes.ingredients.ChemicalStackIngredient;

public abstract class SingleChemicalStackIngredient<CHEMICAL extends Chemical<CHEMICAL>, STACK extends ChemicalStack<CHEMICAL>>
        implements ChemicalStackIngredient<CHEMICAL, STACK> {
    private final STACK instance;
    private final STACK empty;

    protected SingleChemicalStackIngredient(STACK instance, STACK empty) {
        this.instance = instance;
        this.empty = empty;
    }

    @Override
    public boolean test(STACK stack) {
        return testType(stack) && stack.getAmount() >= instance.getAmount();
    }

    @Override
    public boolean testType(STACK stack) {
        return stack != null && !stack.isEmpty() && instance.isTypeEqual(stack);
    }

    @Override
    @SuppressWarnings("unchecked")
    public STACK getMatchingInstance(STACK stack) {
        return test(stack) ? (STACK) instance.copy() : empty;
    }

    @Override
    public long getNeededAmount(STACK stack) {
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
        json.addProperty(ChemicalType.getTypeFor(instance).m_7912_(), String.valueOf(instance.getType().getRegistryName()));
        return json;
    }
}
