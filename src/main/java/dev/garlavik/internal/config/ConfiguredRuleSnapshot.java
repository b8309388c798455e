/*
 * Immutable set of configured rules tagged with a generation, together with the nested profile,
 * installer and unlock rule records it holds. Every construction path, including the with-copies,
 * ends in the canonical constructor. That constructor validates generation and installerSlots and
 * stores insertion-ordered unmodifiable copies of all four collections. ConfiguredRuleService
 * adopts these snapshots, and ConfiguredUnlockPolicy reads installers, unlockRules and
 * defaultAllow from them.
 */
package dev.garlavik.internal.config;

import dev.garlavik.internal.provider.RetainedInstallerInventory;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record ConfiguredRuleSnapshot(
        long generation,
        Map<ResourceLocation, RecipeTypeProfile> recipeTypes,
        Map<ResourceLocation, Installer> installers,
        Set<ResourceLocation> grants,
        Map<ResourceLocation, UnlockRule> unlockRules,
        boolean defaultAllow,
        int installerSlots) {
    /**
     * Null collections throw NullPointerException from the copy constructors. Because the
     * collections are copied, later changes to the caller's maps or sets do not reach the
     * snapshot.
     */
    public ConfiguredRuleSnapshot {
        if (generation < 0) {
            throw new IllegalArgumentException("Negative rule generation");
        }
        // Valid range is 1 to RetainedInstallerInventory.SLOT_COUNT inclusive, so
        // withInstallerSlots(0) throws IllegalArgumentException.
        if (installerSlots < 1 || installerSlots > RetainedInstallerInventory.SLOT_COUNT) {
            throw new IllegalArgumentException("Active Installer slot count out of range");
        }
        recipeTypes = Collections.unmodifiableMap(new LinkedHashMap<>(recipeTypes));
        installers = Collections.unmodifiableMap(new LinkedHashMap<>(installers));
        grants = Collections.unmodifiableSet(new LinkedHashSet<>(grants));
        unlockRules = Collections.unmodifiableMap(new LinkedHashMap<>(unlockRules));
    }

    /**
     * Defaults installerSlots to the full SLOT_COUNT.
     */
    public ConfiguredRuleSnapshot(
            long generation,
            Map<ResourceLocation, RecipeTypeProfile> recipeTypes,
            Map<ResourceLocation, Installer> installers,
            Set<ResourceLocation> grants,
            Map<ResourceLocation, UnlockRule> unlockRules,
            boolean defaultAllow) {
        this(generation, recipeTypes, installers, grants, unlockRules, defaultAllow,
                RetainedInstallerInventory.SLOT_COUNT);
    }

    /**
     * Defaults to allowing processes no rule matches and to every installer slot being active.
     */
    public ConfiguredRuleSnapshot(
            long generation,
            Map<ResourceLocation, RecipeTypeProfile> recipeTypes,
            Map<ResourceLocation, Installer> installers,
            Set<ResourceLocation> grants,
            Map<ResourceLocation, UnlockRule> unlockRules) {
        this(generation, recipeTypes, installers, grants, unlockRules, true,
                RetainedInstallerInventory.SLOT_COUNT);
    }

    /**
     * Sessions start from this value at generation 0, so their first adoption yields generation 1.
     */
    public static ConfiguredRuleSnapshot empty() {
        return new ConfiguredRuleSnapshot(
                0, Map.of(), Map.of(), Set.of(), Map.of());
    }

    /**
     * The with-methods copy every other component and pass back through validation; e.g.
     * withGeneration(-1) throws IllegalArgumentException.
     */
    public ConfiguredRuleSnapshot withGeneration(long next) {
        return new ConfiguredRuleSnapshot(
                next, recipeTypes, installers, grants, unlockRules, defaultAllow, installerSlots);
    }

    public ConfiguredRuleSnapshot withDefaultAllow(boolean next) {
        return new ConfiguredRuleSnapshot(
                generation, recipeTypes, installers, grants, unlockRules, next, installerSlots);
    }

    public ConfiguredRuleSnapshot withInstallerSlots(int next) {
        return new ConfiguredRuleSnapshot(
                generation, recipeTypes, installers, grants, unlockRules, defaultAllow, next);
    }

    public record RecipeTypeProfile(
            ResourceLocation id,
            ResourceLocation recipeType,
            ResourceLocation shape,
            ResourceLocation family,
            ResourceLocation machineProfile,
            Set<ResourceLocation> excludedRecipes) {
        /**
         * machineProfile is not checked and may be null, while excludedRecipes must not be null
         * because it is copied.
         */
        public RecipeTypeProfile {
            Objects.requireNonNull(id);
            Objects.requireNonNull(recipeType);
            Objects.requireNonNull(shape);
            Objects.requireNonNull(family);
            excludedRecipes = Collections.unmodifiableSet(
                    new LinkedHashSet<>(excludedRecipes));
        }
    }

    public record Installer(ResourceLocation id,
                            ResourceLocation item,
                            ResourceLocation itemTag,
                            Set<ResourceLocation> grants) {
        /**
         * Item-only form; a null item here fails the exactly-one check in the canonical
         * constructor.
         */
        public Installer(
                ResourceLocation id,
                ResourceLocation item,
                Set<ResourceLocation> grants) {
            this(id, item, null, grants);
        }

        public Installer {
            Objects.requireNonNull(id);
            // The two null tests must differ: an item with a null itemTag passes, while both set
            // or both null throw.
            if ((item == null) == (itemTag == null)) {
                throw new IllegalArgumentException(
                        "Installer needs exactly one item or item tag");
            }
            grants = Collections.unmodifiableSet(new LinkedHashSet<>(grants));
        }
    }

    public record UnlockRule(ResourceLocation id,
                             ResourceLocation recipeId,
                             ResourceLocation recipeType,
                             String sourceMod,
                             ResourceLocation processShape,
                             ResourceLocation processFamily,
                             ResourceLocation machineProfile,
                             List<ResourceLocation> requires) {
        /**
         * Only id is required; null matcher fields act as wildcards in
         * ConfiguredUnlockPolicy.matches. List.copyOf rejects a null list or null elements in
         * requires.
         */
        public UnlockRule {
            Objects.requireNonNull(id);
            requires = List.copyOf(requires);
        }
    }
}
