/*
 * A single IBulkRecipeAdapter that passes each recipe to the MekanismRecipeFamilyResolver
 * registered for its m_6671_ value. createBundled gathers the resolvers, adding the chemical-based
 * ones only when AppliedMekanisticsCompatibility reports them loaded and compatible. The
 * constructor indexes the resolvers by RecipeType identity and keeps their declaration order for
 * supportedRecipeTypes. Null arguments or a type with no resolver yield an empty Optional.
 */
package dev.garlavik.recipe.mekanism;

import dev.garlavik.api.process.IBulkRecipeAdapter;
import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ResolvedProcess;
import dev.garlavik.internal.compat.AppliedMekanisticsCompatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Deterministic facade over bundled audited Mekanism recipe resolvers. */
public final class MekanismRecipeAdapter implements IBulkRecipeAdapter {
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("applied_causality", "mekanism");

    /**
     * Keyed by RecipeType reference through an IdentityHashMap and wrapped unmodifiable, so
     * lookups never depend on equals.
     */
    private final Map<RecipeType<?>, MekanismRecipeFamilyResolver> resolversByType;
    private final List<RecipeType<?>> types;
    /**
     * Throws IllegalArgumentException if two resolvers claim the same RecipeType, which keeps one
     * resolver per type. The type list keeps the order of the resolvers as given.
     */
    MekanismRecipeAdapter(List<? extends MekanismRecipeFamilyResolver> resolvers) {
        Map<RecipeType<?>, MekanismRecipeFamilyResolver> byType = new IdentityHashMap<>();
        for (MekanismRecipeFamilyResolver resolver : resolvers) {
            RecipeType<?> type = resolver.supportedRecipeType();
            if (byType.put(type, resolver) != null) {
                throw new IllegalArgumentException("Duplicate Mekanism recipe type: " + type);
            }
        }
        this.resolversByType = Collections.unmodifiableMap(byType);
        List<RecipeType<?>> declaredTypes = new ArrayList<>(resolvers.size());
        for (MekanismRecipeFamilyResolver resolver : resolvers) {
            declaredTypes.add(resolver.supportedRecipeType());
        }
        this.types = List.copyOf(declaredTypes);
    }

    public static MekanismRecipeAdapter createBundled() {
        List<MekanismRecipeFamilyResolver> resolvers = new ArrayList<>(
                MekanismItemToItemRecipeAdapter.createBundledResolvers());
        resolvers.add(MekanismCombiningRecipeResolver.createBundled());
        resolvers.add(MekanismDeterministicSawingResolver.createBundled());
        // These resolvers are added only when the compatibility check passes. The pigment mixing
        // and reaction createAudited factories throw IllegalStateException when their registry
        // entries are missing, and that exception propagates out of this method.
        if (AppliedMekanisticsCompatibility.isLoadedAndCompatible()) {
            resolvers.add(MekanismItemToChemicalRecipeResolver.createOxidizing());
            resolvers.add(MekanismItemToChemicalRecipeResolver.createGasConversion());
            resolvers.add(MekanismItemToChemicalRecipeResolver.createInfusionConversion());
            resolvers.add(MekanismItemToChemicalRecipeResolver.createPigmentExtracting());
            resolvers.add(MekanismMetallurgicInfusingRecipeResolver.createAudited());
            resolvers.add(MekanismGasToGasRecipeResolver.createAudited());
            resolvers.add(MekanismChemicalToItemRecipeResolver.createAudited());
            resolvers.add(MekanismChemicalInfusingRecipeResolver.createAudited());
            resolvers.add(MekanismPigmentMixingRecipeResolver.createAudited());
            resolvers.add(MekanismSeparatingRecipeResolver.createAudited());
            resolvers.add(MekanismWashingRecipeResolver.createAudited());
            resolvers.add(MekanismReactionRecipeResolver.createAudited());
            resolvers.add(MekanismRotaryRecipeResolver.createAudited());
        }
        return new MekanismRecipeAdapter(resolvers);
    }

    @Override public ResourceLocation id() { return ID; }
    @Override public int priority() { return 0; }
    @Override public List<RecipeType<?>> supportedRecipeTypes() { return types; }

    @Override
    public Optional<ResolvedProcess> resolve(Recipe<?> recipe, PatternContext context) {
        if (recipe == null || context == null) {
            return Optional.empty();
        }
        // The lookup uses the recipe's m_6671_ value by reference; the chosen resolver then
        // repeats its own exact checks.
        MekanismRecipeFamilyResolver resolver = resolversByType.get(recipe.m_6671_());
        return resolver == null ? Optional.empty() : resolver.resolve(recipe, context);
    }
}
