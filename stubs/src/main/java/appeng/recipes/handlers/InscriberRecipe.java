// Stand-in for AE2's InscriberRecipe: top, middle and bottom inputs (an absent one matches nothing) pressed into one result, under ae2:inscriber.
package appeng.recipes.handlers;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public class InscriberRecipe implements Recipe<Container> {
    public static final ResourceLocation TYPE_ID = ResourceLocation.fromNamespaceAndPath("ae2", "inscriber");
    public static final RecipeType<InscriberRecipe> TYPE = RecipeType.simple(TYPE_ID);
    /**
     * This serializer has an empty body and reads or writes no recipes, unlike AE2's inscriber
     * serializer, which decodes recipes from JSON and network data.
     */
    public static final RecipeSerializer<InscriberRecipe> SERIALIZER = new RecipeSerializer<>() {
    };

    static {
        ForgeRegistries.RECIPE_TYPES.register(TYPE_ID, TYPE);
        ForgeRegistries.RECIPE_SERIALIZERS.register(TYPE_ID, SERIALIZER);
    }

    private final ResourceLocation id;
    private final List<Ingredient> ingredients;
    private final ItemStack output;

    /** Host: a recipe of the middle input with a top and optional bottom; null stands for an empty slot. */
    public InscriberRecipe(ResourceLocation id, Ingredient top, Ingredient middle, @Nullable Ingredient bottom, ItemStack output) {
        this.id = id;
        this.ingredients = List.of(top, middle, bottom == null ? Ingredient.of() : bottom);
        this.output = output;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return TYPE;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return output;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return NonNullList.copyOf(ingredients);
    }
}
