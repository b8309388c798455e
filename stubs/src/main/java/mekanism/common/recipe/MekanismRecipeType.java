// Stand-in for Mekanism's recipe types, each with its serializer: one per family, registered under mekanism:<family>.
package mekanism.common.recipe;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.recipes.MekanismRecipe;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

public final class MekanismRecipeType implements RecipeType<MekanismRecipe> {
    private static final List<MekanismRecipeType> ALL = new ArrayList<>();

    public static final MekanismRecipeType ENRICHING = new MekanismRecipeType("enriching");
    public static final MekanismRecipeType CRUSHING = new MekanismRecipeType("crushing");
    public static final MekanismRecipeType SMELTING = new MekanismRecipeType("smelting");
    public static final MekanismRecipeType COMBINING = new MekanismRecipeType("combining");
    public static final MekanismRecipeType SAWING = new MekanismRecipeType("sawing");
    public static final MekanismRecipeType OXIDIZING = new MekanismRecipeType("oxidizing");
    public static final MekanismRecipeType GAS_CONVERSION = new MekanismRecipeType("gas_conversion");
    public static final MekanismRecipeType INFUSION_CONVERSION = new MekanismRecipeType("infusion_conversion");
    public static final MekanismRecipeType PIGMENT_EXTRACTING = new MekanismRecipeType("pigment_extracting");
    public static final MekanismRecipeType METALLURGIC_INFUSING = new MekanismRecipeType("metallurgic_infusing");
    public static final MekanismRecipeType CENTRIFUGING = new MekanismRecipeType("centrifuging");
    public static final MekanismRecipeType CRYSTALLIZING = new MekanismRecipeType("crystallizing");
    public static final MekanismRecipeType CHEMICAL_INFUSING = new MekanismRecipeType("chemical_infusing");
    public static final MekanismRecipeType PIGMENT_MIXING = new MekanismRecipeType("pigment_mixing");
    public static final MekanismRecipeType SEPARATING = new MekanismRecipeType("separating");
    public static final MekanismRecipeType WASHING = new MekanismRecipeType("washing");
    public static final MekanismRecipeType REACTION = new MekanismRecipeType("reaction");
    public static final MekanismRecipeType ROTARY = new MekanismRecipeType("rotary");

    private final ResourceLocation id;
    /**
     * Each type gets its own serializer, an anonymous one with an empty body, so nothing reads or
     * writes recipe JSON or network data, unlike Mekanism's serializers, which do both.
     */
    private final RecipeSerializer<MekanismRecipe> serializer = new RecipeSerializer<>() {
    };

    private MekanismRecipeType(String path) {
        this.id = ResourceLocation.fromNamespaceAndPath("mekanism", path);
        ALL.add(this);
    }

    public RecipeSerializer<MekanismRecipe> getSerializer() {
        return serializer;
    }

    /** Host: puts every type and serializer into Forge's registries, as Mekanism's registration does; once only. */
    public static void registerAll() {
        for (MekanismRecipeType type : ALL) {
            if (!ForgeRegistries.RECIPE_TYPES.containsKey(type.id)) {
                ForgeRegistries.RECIPE_TYPES.register(type.id, type);
                ForgeRegistries.RECIPE_SERIALIZERS.register(type.id, type.serializer);
            }
        }
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
