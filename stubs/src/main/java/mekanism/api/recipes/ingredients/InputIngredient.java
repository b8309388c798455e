// Stand-in for Mekanism's InputIngredient: a recipe input that tests stacks, tells the amount it needs and serializes to JSON.
package mekanism.api.recipes.ingredients;

import java.util.function.Predicate;

import com.google.gson.JsonElement;

public interface InputIngredient<TYPE> extends Predicate<TYPE> {
    /** Right kind and at least the needed amount. */
    @Override
    boolean test(TYPE stack);

    /** Right kind, whatever the amount. */
    boolean testType(TYPE stack);

    /** The stack that one operation takes from the given one, empty where it does not match. */
    TYPE getMatchingInstance(TYPE stack);

    /** The amount one operation needs of the given stack, 0 where its kind does not match. */
    long getNeededAmount(TYPE stack);

    /** True where nothing at all can match, which makes a recipe incomplete. */
    boolean hasNoMatchingInstances();

    JsonElement serialize();
}
