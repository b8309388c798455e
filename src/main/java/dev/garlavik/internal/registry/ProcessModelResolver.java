/*
 * Turns a pattern context into a validated process model by gathering candidates from registered
 * adapters and from configured recipe-type rules, validating each, and choosing one. The resolve
 * path collects candidates for each indexed recipe type and each configured profile, runs
 * ProcessModelValidator on every one and lets RecipeCandidateSelector pick among the valid ones.
 * When nothing is found, failures from configured rules that point at the pattern are reported
 * instead. findBindingTargets offers a sorted, de-duplicated menu of adapter and recipe pairs that
 * validate, and resolveBound later re-checks one stored pair against the current pattern
 * fingerprint and recipe. migrateLegacyBinding uses resolveBound to rewrite the three legacy alias
 * adapter ids to MEKANISM_ID.
 */
package dev.garlavik.internal.registry;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.api.process.ResolvedProcess;
import dev.garlavik.internal.binding.PatternFingerprint;
import dev.garlavik.internal.binding.ProcessBinding;
import dev.garlavik.internal.binding.ProcessBindingTarget;
import dev.garlavik.internal.bulk.BulkExecutionMetrics;
import dev.garlavik.internal.config.ConfiguredRuleService;
import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.validation.CandidateSelection;
import dev.garlavik.internal.validation.ProcessCandidate;
import dev.garlavik.internal.validation.ProcessModelValidator;
import dev.garlavik.internal.validation.ProcessRejection;
import dev.garlavik.internal.validation.RecipeCandidateSelector;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.internal.validation.ValidationResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;

public final class ProcessModelResolver {
    /**
     * The unified adapter id that the three legacy alias ids map onto in canonicalMekanismId and
     * migrateLegacyBinding.
     */
    private static final ResourceLocation MEKANISM_ID = ResourceLocation.fromNamespaceAndPath(
            "applied_causality", "mekanism");

    private ProcessModelResolver() {}

    /**
     * Public entry that uses the lifecycle-held registry and counts one resolution in
     * BulkExecutionMetrics before delegating; calls made straight to the package-private overloads
     * are not counted.
     */
    public static ValidationResult resolve(PatternContext context) {
        BulkExecutionMetrics.recipeResolution();
        return resolve(ProcessAdapterRegistrationLifecycle.registry(), context);
    }

    public static List<ProcessBindingTarget> findBindingTargets(PatternContext context) {
        Objects.requireNonNull(context, "context");
        return findBindingTargets(ProcessAdapterRegistrationLifecycle.registry(), context);
    }

    /**
     * Candidates from both sources are validated against the same context, and a candidate counts
     * only if validation yields a model, so rejected candidates leave no diagnostic here.
     * Configured candidates come from resolve rather than inspect, so no configured failures are
     * collected, unlike in resolve.
     */
    static List<ProcessBindingTarget> findBindingTargets(
            BulkRecipeAdapterRegistry registry, PatternContext context) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(context, "context");
        List<ProcessCandidate> candidates = new ArrayList<>(discoverCandidates(
                registry,
                recipeType -> recipesFor(context.recipeManager(), recipeType),
                (adapter, recipe) -> adapter.adapter().resolve(recipe, context)));
        candidates.addAll(discoverConfiguredCandidates(
                snapshot(context),
                recipeType -> recipesFor(context.recipeManager(), recipeType),
                (recipe, profile) -> ConfiguredStandardStaticItemResolver.resolve(
                        recipe, context.registryAccess(), context.pattern(), profile)));

        // Sorted by priority with the highest first, then by adapter id text, then by recipe id
        // text, so the output order is deterministic. The filter runs lazily after the stateful
        // sort, so validation stops once MAX_MENU_CHOICES distinct targets are found.
        return candidates.stream()
                .sorted(Comparator.comparingInt(ProcessCandidate::adapterPriority)
                        .reversed()
                        .thenComparing(candidate -> candidate.adapterId().toString())
                        .thenComparing(candidate -> candidate.process().recipeId().toString()))
                .filter(candidate -> ProcessModelValidator.validate(candidate, context)
                        .model()
                        .isPresent())
                .map(candidate -> new ProcessBindingTarget(
                        candidate.adapterId(), candidate.process().recipeId()))
                .distinct()
                .limit(ProcessBindingTarget.MAX_MENU_CHOICES)
                .toList();
    }

    static ValidationResult resolve(
            BulkRecipeAdapterRegistry registry, PatternContext context) {
        return resolve(registry, context, snapshot(context));
    }

    /**
     * Adapter candidates and configured candidates go into one list. Configured lookups use
     * inspect so that failures blamed on the pattern can be kept for reporting.
     */
    static ValidationResult resolve(
            BulkRecipeAdapterRegistry registry, PatternContext context,
            ConfiguredRuleSnapshot rules) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(rules, "rules");
        List<ProcessCandidate> candidates = new ArrayList<>(discoverCandidates(
                registry,
                recipeType -> recipesFor(context.recipeManager(), recipeType),
                (adapter, recipe) -> adapter.adapter().resolve(recipe, context)));
        // This list is filled from inside the resolver lambda as a side effect of discovery, so it
        // is complete only after discoverConfiguredCandidates returns.
        List<ConfiguredFailure> configuredFailures = new ArrayList<>();
        candidates.addAll(discoverConfiguredCandidates(
                rules,
                recipeType -> recipesFor(context.recipeManager(), recipeType),
                (recipe, profile) -> {
                    ConfiguredStandardStaticItemResolver.Attempt attempt =
                            ConfiguredStandardStaticItemResolver.inspect(
                                    recipe, context.registryAccess(), context.pattern(), profile);
                    // Only misses attributable to the pattern are recorded; other misses of a
                    // configured profile stay silent.
                    if (attempt.process().isEmpty() && attempt.attributableToPattern()) {
                        configuredFailures.add(new ConfiguredFailure(
                                attempt.diagnostic(),
                                new ProcessRejection(
                                        ConfiguredStandardStaticItemResolver.ID,
                                        recipe.m_6423_(),
                                        attempt.reason())));
                    }
                    return attempt.process();
                }));

        ValidationResult selected = selectValidatedCandidates(
                candidates, candidate -> ProcessModelValidator.validate(candidate, context));
        // A configured failure replaces the result only when nothing produced a model and the
        // selection ended with NO_RECIPE; a more specific diagnostic from a real candidate is
        // kept.
        if (!selected.model().isPresent()
                && selected.diagnostic() == ValidationDiagnostic.NO_RECIPE
                && !configuredFailures.isEmpty()) {
            // Picks the lowest specificity, then the smallest recipe id text. Example:
            // PATTERN_INPUT_X on one recipe and RECIPE_OUTPUT_Y on another gives the
            // RECIPE_OUTPUT_Y failure, since 0 is less than 1.
            ConfiguredFailure first = configuredFailures.stream()
                    .min(Comparator.comparingInt(ConfiguredFailure::specificity)
                            .thenComparing(failure -> failure.evidence().recipeId().toString()))
                    .orElseThrow();
            return new ValidationResult(first.diagnostic(), Optional.empty())
                    .withRejection(first.evidence());
        }
        return selected;
    }

    /**
     * Validates every candidate in RecipeCandidateSelector's stable order and keeps each result
     * paired with its candidate. Empty input gives NO_RECIPE; if none is valid, the first failure
     * in stable order is returned with evidence; otherwise the selector picks among the valid ones
     * and that candidate's own validation result is returned, keeping its model and diagnostic. A
     * null from the validator throws.
     */
    static ValidationResult selectValidatedCandidates(
            Collection<ProcessCandidate> candidates, Function<ProcessCandidate, ValidationResult> validator) {
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(validator, "validator");
        List<CandidateValidation> validations = RecipeCandidateSelector.stableOrder(candidates).stream()
                .map(candidate -> new CandidateValidation(
                        candidate, Objects.requireNonNull(validator.apply(candidate), "candidate validation")))
                .toList();
        if (validations.isEmpty()) {
            return rejectedNoRecipe();
        }

        List<ProcessCandidate> validCandidates = validations.stream()
                .filter(validation -> validation.result().model().isPresent())
                .map(CandidateValidation::candidate)
                .toList();
        if (validCandidates.isEmpty()) {
            // The first failure in stable order stands for all failures, so its reason is the one
            // reported.
            CandidateValidation first = validations.get(0);
            return withCandidateEvidence(first.result(), first.candidate());
        }

        CandidateSelection selection = RecipeCandidateSelector.select(validCandidates);
        // The selector may still choose none among valid candidates; its diagnostic is then
        // returned without a rejection.
        if (selection.candidate().isEmpty()) {
            return new ValidationResult(selection.diagnostic(), Optional.empty());
        }
        ProcessCandidate selected = selection.candidate().orElseThrow();
        // Candidates are matched by equals, and findFirst takes the first equal entry if
        // duplicates exist.
        return validations.stream()
                .filter(validation -> validation.candidate().equals(selected))
                .map(CandidateValidation::result)
                .findFirst()
                .orElseThrow();
    }

    public static ValidationResult resolveBound(
            PatternContext context, ProcessBinding binding) {
        BulkExecutionMetrics.recipeResolution();
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(binding, "binding");
        return resolveBound(ProcessAdapterRegistrationLifecycle.registry(), context, binding);
    }

    static ValidationResult resolveBound(
            BulkRecipeAdapterRegistry registry, PatternContext context,
            ProcessBinding binding) {
        return resolveBound(registry, context, binding, snapshot(context));
    }

    /**
     * Re-checks a stored binding step by step, each step failing with its own diagnostic: the
     * current pattern fingerprint, then whether the recipe exists, then either the configured path
     * or the adapter path.
     */
    static ValidationResult resolveBound(
            BulkRecipeAdapterRegistry registry, PatternContext context,
            ProcessBinding binding, ConfiguredRuleSnapshot rules) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(rules, "rules");
        // A pattern without a definition is treated as a mismatch, since there is nothing to
        // fingerprint.
        if (context.pattern().getDefinition() == null
                || !binding.fingerprint().equals(PatternFingerprint.fromDefinition(
                        context.pattern().getDefinition()))) {
            return new ValidationResult(
                    ValidationDiagnostic.PATTERN_FINGERPRINT_MISMATCH, Optional.empty());
        }
        Optional<? extends Recipe<?>> recipe =
                context.recipeManager().m_44043_(binding.recipeId());
        if (recipe.isEmpty()) {
            return rejectedNoRecipe().withRejection(new ProcessRejection(
                    binding.adapterId(), binding.recipeId(), "RECIPE_NOT_FOUND"));
        }
        Recipe<?> boundRecipe = recipe.orElseThrow();
        // Configured bindings skip the adapter registry; the recipe's type id must have a profile
        // in the supplied rules, else the rejection reason is UNCONFIGURED_RECIPE_TYPE.
        if (binding.adapterId().equals(ConfiguredStandardStaticItemResolver.ID)) {
            ResourceLocation typeId =
                    BuiltInRegistries.f_256990_.m_7981_(boundRecipe.m_6671_());
            ConfiguredRuleSnapshot.RecipeTypeProfile profile = rules.recipeTypes().get(typeId);
            if (profile == null) {
                return rejectedNoRecipe().withRejection(new ProcessRejection(
                        binding.adapterId(), binding.recipeId(), "UNCONFIGURED_RECIPE_TYPE"));
            }
            ConfiguredStandardStaticItemResolver.Attempt attempt =
                    ConfiguredStandardStaticItemResolver.inspect(
                            boundRecipe, context.registryAccess(), context.pattern(), profile);
            if (attempt.process().isEmpty()) {
                return new ValidationResult(attempt.diagnostic(), Optional.empty())
                        .withRejection(new ProcessRejection(
                                binding.adapterId(), binding.recipeId(), attempt.reason()));
            }
            // Priority 0 matches the priority that discoverConfiguredCandidates gives configured
            // candidates.
            ProcessCandidate candidate = new ProcessCandidate(
                    ConfiguredStandardStaticItemResolver.ID, 0,
                    attempt.process().orElseThrow());
            return withCandidateEvidence(
                    ProcessModelValidator.validate(candidate, context), candidate);
        }
        // A legacy alias id becomes MEKANISM_ID only when the recipe's type fits that alias;
        // otherwise the id is used unchanged and may not be registered, giving NO_RECIPE.
        ResourceLocation canonicalId = canonicalMekanismId(binding.adapterId(), boundRecipe);
        Optional<RegisteredProcessAdapter> registered = registry.adapterById(canonicalId);
        if (registered.isEmpty()) {
            return rejectedNoRecipe();
        }
        RegisteredProcessAdapter adapter = registered.orElseThrow();
        // The adapter must be registered for this exact recipe type, not merely exist; for example
        // the enriching alias bound to a smelting recipe stays unmapped, and if that id is
        // registered only for enriching the result is RECIPE_TYPE_MISMATCH.
        boolean supportsExactType = registry.adaptersFor(boundRecipe.m_6671_()).stream()
                .anyMatch(entry -> entry.id().equals(canonicalId));
        if (!supportsExactType) {
            return new ValidationResult(
                    ValidationDiagnostic.RECIPE_TYPE_MISMATCH, Optional.empty());
        }
        Optional<ResolvedProcess> resolved = adapter.adapter().resolve(boundRecipe, context);
        // The adapter must produce a process for the same recipe id the binding names; a process
        // for a different id counts as no recipe.
        if (resolved.isEmpty() || !resolved.orElseThrow().recipeId().equals(binding.recipeId())) {
            return rejectedNoRecipe();
        }
        ProcessCandidate candidate = new ProcessCandidate(
                adapter.id(), adapter.priority(), resolved.orElseThrow());
        return withCandidateEvidence(ProcessModelValidator.validate(candidate, context), candidate);
    }

    /**
     * Makes sure a failed result names its candidate: results with a model or an existing
     * rejection pass through, and otherwise the diagnostic name gets the CORE_ prefix, so
     * NO_RECIPE becomes the reason CORE_NO_RECIPE.
     */
    private static ValidationResult withCandidateEvidence(
            ValidationResult result, ProcessCandidate candidate) {
        if (result.model().isPresent() || result.rejection().isPresent()) {
            return result;
        }
        return result.withRejection(new ProcessRejection(
                candidate.adapterId(), candidate.process().recipeId(),
                "CORE_" + result.diagnostic().name()));
    }

    /**
     * Returns a rewritten binding only for legacy alias ids whose recipe still resolves to a model
     * from MEKANISM_ID, keeping slot, fingerprint and recipe id. It goes through the public
     * resolveBound, so it also counts a resolution in the metrics.
     */
    public static Optional<ProcessBinding> migrateLegacyBinding(
            PatternContext context, ProcessBinding binding) {
        Objects.requireNonNull(context);
        Objects.requireNonNull(binding);
        if (!legacyMekanismId(binding.adapterId())) return Optional.empty();
        ValidationResult result = resolveBound(context, binding);
        return result.model()
                .filter(model -> model.adapterId().equals(MEKANISM_ID))
                .map(model -> new ProcessBinding(
                        binding.slot(), binding.fingerprint(), MEKANISM_ID,
                        binding.recipeId()));
    }

    /**
     * True for exactly three alias ids; any other id, MEKANISM_ID included, gives false.
     */
    public static boolean legacyMekanismId(ResourceLocation id) {
        return id.equals(mekanismAlias("mekanism_enriching"))
                || id.equals(mekanismAlias("mekanism_crushing"))
                || id.equals(mekanismAlias("mekanism_energized_smelting"));
    }

    // Maps a legacy per-machine Mekanism adapter id to the unified one when the recipe type matches.
    private static ResourceLocation canonicalMekanismId(
            ResourceLocation id, Recipe<?> recipe) {
        ResourceLocation type =
                BuiltInRegistries.f_256990_.m_7981_(recipe.m_6671_());
        // Each alias is paired with one type id, so an alias whose recipe has any other type keeps
        // its own id.
        if ((id.equals(mekanismAlias("mekanism_enriching"))
                        && mekanismType("enriching").equals(type))
                || (id.equals(mekanismAlias("mekanism_crushing"))
                        && mekanismType("crushing").equals(type))
                || (id.equals(mekanismAlias("mekanism_energized_smelting"))
                        && mekanismType("smelting").equals(type))) {
            return MEKANISM_ID;
        }
        return id;
    }

    private static ResourceLocation mekanismAlias(String path) {
        return ResourceLocation.fromNamespaceAndPath("applied_causality", path);
    }
    private static ResourceLocation mekanismType(String path) {
        return ResourceLocation.fromNamespaceAndPath("mekanism", path);
    }

    /**
     * When the level's m_7654_ returns null, an empty snapshot is used, so no configured
     * candidates appear and bound configured recipes fail as unconfigured.
     */
    private static ConfiguredRuleSnapshot snapshot(PatternContext context) {
        return context.level().m_7654_() == null
                ? ConfiguredRuleSnapshot.empty()
                : ConfiguredRuleService.snapshot(context.level().m_7654_());
    }

    private static ValidationResult rejectedNoRecipe() {
        return new ValidationResult(ValidationDiagnostic.NO_RECIPE, Optional.empty());
    }

    /**
     * For each recipe type the registry indexes, every recipe from the source is offered to each
     * adapter registered for that type, and each present process becomes a candidate carrying the
     * adapter's id and priority. The result is an unmodifiable copy in loop order; a null list or
     * a null recipe from the source throws.
     */
    static List<ProcessCandidate> discoverCandidates(
            BulkRecipeAdapterRegistry registry, RecipeSource recipeSource,
            CandidateResolver resolver) {
        Objects.requireNonNull(registry, "registry");
        Objects.requireNonNull(recipeSource, "recipeSource");
        Objects.requireNonNull(resolver, "resolver");
        List<ProcessCandidate> candidates = new ArrayList<>();
        for (RecipeType<?> recipeType : registry.indexedRecipeTypes()) {
            List<? extends Recipe<?>> recipes = Objects.requireNonNull(
                    recipeSource.recipesFor(recipeType), "recipes for " + recipeType);
            List<RegisteredProcessAdapter> adapters = registry.adaptersFor(recipeType);
            for (Recipe<?> recipe : recipes) {
                Objects.requireNonNull(recipe, "recipe");
                // Skips recipes whose own type differs from the requested one, so a source
                // returning extra recipes cannot hand them to adapters of another type.
                if (recipe.m_6671_() != recipeType) continue;
                for (RegisteredProcessAdapter adapter : adapters) {
                    resolver.resolve(adapter, recipe).ifPresent(process ->
                            candidates.add(new ProcessCandidate(
                                    adapter.id(), adapter.priority(), process)));
                }
            }
        }
        return List.copyOf(candidates);
    }

    /**
     * Walks the configured profiles, turning each profile's type id into a RecipeType and offering
     * that type's recipes to the resolver.
     */
    static List<ProcessCandidate> discoverConfiguredCandidates(
            ConfiguredRuleSnapshot snapshot, RecipeSource recipeSource,
            ConfiguredCandidateResolver resolver) {
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(recipeSource);
        Objects.requireNonNull(resolver);
        List<ProcessCandidate> candidates = new ArrayList<>();
        for (ConfiguredRuleSnapshot.RecipeTypeProfile profile :
                snapshot.recipeTypes().values()) {
            RecipeType<?> type = BuiltInRegistries.f_256990_.m_7745_(profile.recipeType());
            // The profile is skipped unless the lookup gives a type whose id equals the configured
            // id, so a lookup that returns some other type is never used.
            if (type == null || !profile.recipeType()
                    .equals(BuiltInRegistries.f_256990_.m_7981_(type))) continue;
            for (Recipe<?> recipe : recipeSource.recipesFor(type)) {
                // Excluded recipe ids are filtered out before resolving; every configured
                // candidate shares ConfiguredStandardStaticItemResolver.ID and priority 0.
                if (recipe.m_6671_() != type
                        || profile.excludedRecipes().contains(recipe.m_6423_())) {
                    continue;
                }
                resolver.resolve(recipe, profile).ifPresent(process ->
                        candidates.add(new ProcessCandidate(
                                ConfiguredStandardStaticItemResolver.ID, 0, process)));
            }
        }
        return List.copyOf(candidates);
    }

    private static List<? extends Recipe<?>> recipesFor(
            RecipeManager recipeManager, RecipeType<?> recipeType) {
        return recipeManager.m_44013_(recipeType);
    }

    /**
     * Supplies recipes per type; production calls pass the recipe manager lookup, while the
     * package-private discovery methods accept any source.
     */
    @FunctionalInterface
    interface RecipeSource {
        List<? extends Recipe<?>> recipesFor(RecipeType<?> recipeType);
    }

    @FunctionalInterface
    interface CandidateResolver {
        Optional<ResolvedProcess> resolve(RegisteredProcessAdapter adapter, Recipe<?> recipe);
    }

    @FunctionalInterface
    interface ConfiguredCandidateResolver {
        Optional<ResolvedProcess> resolve(
                Recipe<?> recipe, ConfiguredRuleSnapshot.RecipeTypeProfile profile);
    }

    private record ConfiguredFailure(
            ValidationDiagnostic diagnostic, ProcessRejection evidence) {
        /**
         * Lower means more specific: reasons starting RECIPE_OUTPUT_ give 0, PATTERN_INPUT_ give 1
         * and anything else 2, and resolve reports the minimum.
         */
        int specificity() {
            String reason = evidence.reason();
            if (reason.startsWith("RECIPE_OUTPUT_")) return 0;
            if (reason.startsWith("PATTERN_INPUT_")) return 1;
            return 2;
        }
    }

    /**
     * Pairs a candidate with its non-null validation result so the selected candidate's result can
     * be found again after selection.
     */
    private record CandidateValidation(ProcessCandidate candidate, ValidationResult result) {
        private CandidateValidation {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(result, "result");
        }
    }
}
