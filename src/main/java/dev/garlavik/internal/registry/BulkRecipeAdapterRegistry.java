/*
 * Collects process adapters during a mutable phase, then freezes them into read-only lookups by
 * recipe type and by ID. register validates an adapter fully before touching any map, then records
 * it by ID and appends it to the list of each recipe type it declares. freeze sorts each type's
 * list and swaps in the frozen fields. After that, register throws; before it, adaptersFor,
 * indexedRecipeTypes and adapterById throw. Every method is synchronized on the instance, so the
 * phase switch and all reads share one lock.
 */
package dev.garlavik.internal.registry;

import dev.garlavik.api.process.IBulkRecipeAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeType;

final class BulkRecipeAdapterRegistry {
    /**
     * Higher priority sorts first, and equal priorities fall back to the ID's m_135827_ string,
     * then its m_135815_ string. Priorities 10 and 0 therefore order as 10 then 0 whatever order
     * they were registered in.
     */
    private static final Comparator<Registration> REGISTRATION_ORDER =
            Comparator.comparingInt(Registration::priority)
                    .reversed()
                    .thenComparing(registration -> registration.id().m_135827_())
                    .thenComparing(registration -> registration.id().m_135815_());

    private final Map<ResourceLocation, Registration> registrationsById = new LinkedHashMap<>();
    /**
     * Keyed by identity, so two distinct RecipeType objects never share a list even if equals
     * would treat them as the same.
     */
    private final Map<RecipeType<?>, List<Registration>> mutableIndex = new IdentityHashMap<>();
    /**
     * Records each recipe type in the order any adapter first declared it; indexedRecipeTypes
     * later reports this order, not priority order.
     */
    private final List<RecipeType<?>> mutableRecipeTypes = new ArrayList<>();

    private Map<RecipeType<?>, List<RegisteredProcessAdapter>> frozenIndex = Map.of();
    private Map<ResourceLocation, RegisteredProcessAdapter> frozenAdaptersById = Map.of();
    private List<RecipeType<?>> frozenRecipeTypes = List.of();
    private List<ResourceLocation> frozenAdapterIds = List.of();
    private boolean frozen;

    /**
     * Registering after freeze fails with IllegalStateException before any argument is checked.
     * Reserved and duplicate IDs are rejected, and a type repeated in one adapter's list is kept
     * once at its first position, so [A, B, A] indexes as [A, B]. A null type or an empty list
     * throws, and because every check runs before the first put, a rejected adapter leaves no
     * partial entries.
     */
    synchronized void register(IBulkRecipeAdapter adapter) {
        this.ensureMutable();
        Objects.requireNonNull(adapter, "adapter");
        ResourceLocation id = Objects.requireNonNull(adapter.id(), "adapter.id()");
        if (id.equals(ConfiguredStandardStaticItemResolver.ID) || ProcessModelResolver.legacyMekanismId(id)) {
            throw new IllegalArgumentException("Reserved process adapter ID: " + id);
        }
        if (this.registrationsById.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate process adapter ID: " + id);
        }

        Collection<RecipeType<?>> declaredTypes =
                Objects.requireNonNull(adapter.supportedRecipeTypes(), "adapter.supportedRecipeTypes()");
        Set<RecipeType<?>> seenTypes = Collections.newSetFromMap(new IdentityHashMap<>());
        List<RecipeType<?>> supportedTypes = new ArrayList<>(declaredTypes.size());
        for (RecipeType<?> recipeType : declaredTypes) {
            Objects.requireNonNull(recipeType, "supported recipe type");
            if (seenTypes.add(recipeType)) {
                supportedTypes.add(recipeType);
            }
        }

        if (supportedTypes.isEmpty()) {
            throw new IllegalArgumentException("Process adapter must support at least one recipe type: " + id);
        }

        Registration registration = new Registration(
                adapter,
                id,
                adapter.priority(),
                List.copyOf(supportedTypes)
        );
        this.registrationsById.put(id, registration);
        for (RecipeType<?> recipeType : registration.supportedTypes()) {
            List<Registration> registrations = this.mutableIndex.get(recipeType);
            if (registrations == null) {
                registrations = new ArrayList<>();
                this.mutableIndex.put(recipeType, registrations);
                this.mutableRecipeTypes.add(recipeType);
            }
            registrations.add(registration);
        }
    }

    /**
     * Calling freeze a second time returns at once and keeps the first snapshot.
     */
    synchronized void freeze() {
        if (this.frozen) {
            return;
        }

        // One RegisteredProcessAdapter is built per ID here, and the per-type lists look them up
        // from this map. The same instance therefore appears in adapterById and in every
        // adaptersFor list it belongs to.
        Map<ResourceLocation, RegisteredProcessAdapter> adaptersById = new LinkedHashMap<>();
        for (Registration registration : this.registrationsById.values()) {
            adaptersById.put(registration.id(), registration.registeredAdapter());
        }

        Map<RecipeType<?>, List<RegisteredProcessAdapter>> index = new IdentityHashMap<>();
        for (Map.Entry<RecipeType<?>, List<Registration>> entry : this.mutableIndex.entrySet()) {
            List<RegisteredProcessAdapter> adapters = entry.getValue().stream()
                    .sorted(REGISTRATION_ORDER)
                    .map(candidate -> adaptersById.get(candidate.id()))
                    .toList();
            index.put(entry.getKey(), adapters);
        }

        this.frozenIndex = Collections.unmodifiableMap(index);
        this.frozenAdaptersById = Collections.unmodifiableMap(adaptersById);
        this.frozenRecipeTypes = List.copyOf(this.mutableRecipeTypes);
        this.frozenAdapterIds = this.registrationsById.values().stream()
                .sorted(REGISTRATION_ORDER)
                .map(Registration::id)
                .toList();
        // frozen is set before the working structures are cleared, and the frozen copies no longer
        // depend on them.
        this.frozen = true;
        this.mutableIndex.clear();
        this.mutableRecipeTypes.clear();
    }

    /**
     * A recipe type that no adapter declared yields an empty list rather than null.
     */
    synchronized List<RegisteredProcessAdapter> adaptersFor(RecipeType<?> recipeType) {
        Objects.requireNonNull(recipeType, "recipeType");
        this.ensureFrozen();
        return this.frozenIndex.getOrDefault(recipeType, List.of());
    }

    synchronized List<RecipeType<?>> indexedRecipeTypes() {
        this.ensureFrozen();
        return this.frozenRecipeTypes;
    }

    synchronized boolean isFrozen() {
        return this.frozen;
    }

    /**
     * Callable in either phase: before freeze the sorted ID list is rebuilt on each call, and
     * afterwards the cached list is returned.
     */
    synchronized List<ResourceLocation> registeredAdapterIds() {
        if (this.frozen) {
            return this.frozenAdapterIds;
        }
        return this.registrationsById.values().stream()
                .sorted(REGISTRATION_ORDER)
                .map(Registration::id)
                .toList();
    }

    /**
     * An unknown ID gives an empty Optional.
     */
    synchronized Optional<RegisteredProcessAdapter> adapterById(ResourceLocation adapterId) {
        Objects.requireNonNull(adapterId, "adapterId");
        this.ensureFrozen();
        return Optional.ofNullable(this.frozenAdaptersById.get(adapterId));
    }

    private void ensureMutable() {
        if (this.frozen) {
            throw new IllegalStateException("Process adapter registry is frozen");
        }
    }

    private void ensureFrozen() {
        if (!this.frozen) {
            throw new IllegalStateException("Process adapter registry is not frozen");
        }
    }

    /**
     * Mutable-phase record of one adapter, holding the priority read once at registration and its
     * de-duplicated, unmodifiable type list.
     */
    private record Registration(
            IBulkRecipeAdapter adapter,
            ResourceLocation id,
            int priority,
            List<RecipeType<?>> supportedTypes
    ) {
        private RegisteredProcessAdapter registeredAdapter() {
            return new RegisteredProcessAdapter(this.adapter, this.id, this.priority);
        }
    }
}
