/*
 * Runs a pattern provider block that holds up to nine processing patterns, resolves each one into
 * a verified process model, and offers the permitted ones as crafting patterns on its grid.
 * Resolved results sit in a pattern cache tagged with the configured-rule generation; inventory
 * edits, binding edits, rule or recipe reloads and installer changes rebuild or blank that cache.
 * Pushed inputs go to a fallback transaction, and the server tick delivers its outputs into grid
 * storage. Per-slot process bindings, the fallback and the installers are saved under one
 * versioned tag. If the block is removed while the fallback still holds output, that state is
 * carried on a recovery item instead.
 */
package dev.garlavik.blockentity;

import appeng.api.config.Actionable;
import appeng.api.crafting.IPatternDetails;
import appeng.api.crafting.PatternDetailsHelper;
import appeng.api.inventories.InternalInventory;
import appeng.api.networking.GridFlags;
import appeng.api.networking.IGrid;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.KeyCounter;
import appeng.blockentity.grid.AENetworkInvBlockEntity;
import appeng.util.Platform;
import appeng.util.inv.AppEngInternalInventory;

import com.mojang.logging.LogUtils;

import dev.garlavik.api.process.PatternContext;
import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.binding.PatternFingerprint;
import dev.garlavik.internal.binding.ProcessBinding;
import dev.garlavik.internal.binding.ProcessBindingTarget;
import dev.garlavik.internal.binding.ProviderBindingStore;
import dev.garlavik.internal.bulk.BulkExecutionMetrics;
import dev.garlavik.internal.config.ConfiguredRuleService;
import dev.garlavik.internal.config.ConfiguredRuleSnapshot;
import dev.garlavik.internal.config.ConfiguredUnlockPolicy;
import dev.garlavik.internal.provider.FallbackTransaction;
import dev.garlavik.internal.provider.IBulkCraftingProvider;
import dev.garlavik.internal.provider.ProcessingPatternItemFilter;
import dev.garlavik.internal.provider.ProviderPatternCache;
import dev.garlavik.internal.provider.ProviderPatternStatus;
import dev.garlavik.internal.provider.ProviderReloadCoordinator;
import dev.garlavik.internal.provider.ProviderUnlockPolicy;
import dev.garlavik.internal.provider.ReloadAwareProvider;
import dev.garlavik.internal.provider.RetainedInstallerInventory;
import dev.garlavik.internal.registry.ProcessModelResolver;
import dev.garlavik.internal.validation.ValidationResult;
import dev.garlavik.internal.validation.VerifiedProcessModel;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/**
 * Registered on its main node as an ICraftingProvider, and also exposes verified models for bulk
 * execution and reacts to recipe reloads.
 */
public final class SingularPatternProviderBlockEntity extends AENetworkInvBlockEntity
        implements ICraftingProvider, IBulkCraftingProvider, ReloadAwareProvider {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pattern inventory size, also used as the slot range of the binding store and of every
     * slot-indexed method below.
     */
    public static final int PATTERN_SLOT_COUNT = 9;
    public static final int INSTALLER_SLOT_COUNT = 4;
    /**
     * Written into saved data. The loaders accept versions 1 to 4: bindings are read only from
     * version 2, a fallback entry is required from version 3, and an installer list is required
     * only at version 4.
     */
    public static final int DATA_VERSION = 4;
    private static final String PROVIDER_DATA_TAG = "applied_causality";
    private static final ResourceLocation CREATIVE_BLOCK_ID =
            ResourceLocation.fromNamespaceAndPath("applied_causality", "creative_singular_pattern_provider");
    private static final String DATA_VERSION_TAG = "dataVersion";
    private static final String BINDINGS_TAG = "bindings";
    private static final String FALLBACK_TAG = "fallback";
    private static final String INSTALLERS_TAG = "installers";
    /**
     * Fixed at construction from the block state, so it cannot change for the life of this block
     * entity.
     */
    private final boolean creative;
    private final AppEngInternalInventory patternInventory =
            new AppEngInternalInventory(this, PATTERN_SLOT_COUNT, 1, ProcessingPatternItemFilter.INSTANCE);
    /**
     * canInstall is the insert check, so what may be installed follows the live configured rules,
     * not a fixed item list.
     */
    private final RetainedInstallerInventory installers =
            new RetainedInstallerInventory(this, this::canInstall);
    /**
     * Starts empty and is blanked whenever it may be stale, so nothing is advertised until a
     * rebuild succeeds.
     */
    private ProviderPatternCache patternCache = ProviderPatternCache.empty();
    /**
     * The cache advertised before the first of a run of queued rebuilds, kept so the eventual
     * flush compares against it.
     */
    private ProviderPatternCache pendingPreviousCache;
    private boolean pendingInventoryRebuild;
    /**
     * Counter raised on every change that alters what the provider shows, so readers can compare
     * values to detect a change.
     */
    private long presentationVersion;
    private ProviderBindingStore bindings = ProviderBindingStore.empty(PATTERN_SLOT_COUNT);
    /**
     * True only inside loadTag, so inventory callbacks fired while loading do not trigger
     * rebuilds.
     */
    private boolean loading;
    private FallbackTransaction fallback = new FallbackTransaction();
    /**
     * Set when removal found the fallback mid-delivery; the tick drops the recovery item once
     * delivery ends.
     */
    private boolean deferredRecoveryDrop;
    /**
     * Stays true after removal has taken the recovery item, so replacesNormalBlockDrop still
     * reports true after the fallback was emptied.
     */
    private boolean recoveryReplacesBlockDrop;

    public SingularPatternProviderBlockEntity(BlockPos pos, BlockState blockState) {
        // Chooses the creative or normal block entity type from the block, matching the test that
        // sets the creative field.
        this(isCreativeState(blockState) ? GarlaVikContent.CREATIVE_SINGULAR_PATTERN_PROVIDER_BLOCK_ENTITY.get()
                : GarlaVikContent.SINGULAR_PATTERN_PROVIDER_BLOCK_ENTITY.get(), pos, blockState);
    }

    SingularPatternProviderBlockEntity(BlockEntityType<?> blockEntityType, BlockPos pos, BlockState blockState) {
        super(blockEntityType, pos, blockState);
        this.creative = isCreativeState(blockState);
        // The REQUIRE_CHANNEL flag means the node needs a channel, and isBusy reports busy while
        // the node is not active.
        this.getMainNode()
                .setFlags(GridFlags.REQUIRE_CHANNEL)
                .addService(ICraftingProvider.class, this);
    }

    public InternalInventory getInternalInventory() {
        return this.patternInventory;
    }

    public InternalInventory getInstallerInventory() {
        return this.installers.inventory();
    }

    public boolean isCreative() {
        return this.creative;
    }

    private static boolean isCreativeState(BlockState blockState) {
        // Creative is decided by the block's registry id alone, not by any state property.
        return CREATIVE_BLOCK_ID.equals(ForgeRegistries.BLOCKS.getKey(blockState.m_60734_()));
    }

    /**
     * Grants come from the installer stacks in the first installerSlots() slots, as counted by the
     * current rule snapshot.
     */
    public Set<ResourceLocation> installedGrants() {
        final ConfiguredRuleSnapshot rules = this.activeRules();
        return ConfiguredUnlockPolicy.grants(rules, this.installers.activeStacks(rules.installerSlots()));
    }

    public boolean canInstall(ItemStack upgrade) {
        // Checks against slot 0, so it passes only when the rules configure at least one installer
        // slot.
        return this.canInstall(0, upgrade);
    }

    public boolean canInstall(int slot, ItemStack upgrade) {
        // Returns false with no f_58857_ or no server from m_7654_(), so installs are refused
        // before the world and its server are ready.
        if (upgrade.m_41619_() || this.f_58857_ == null || this.f_58857_.m_7654_() == null) return false;
        final ConfiguredRuleSnapshot rules = this.activeRules();
        // The slot must lie below the rules' installer slot count, and the stack must match at
        // least one configured installer entry.
        return slot >= 0
                && slot < rules.installerSlots()
                && rules.installers().values().stream()
                .anyMatch(v -> ConfiguredUnlockPolicy.matchesInstaller(v, upgrade));
    }

    @Override
    public void onChangeInventory(InternalInventory inv, int slot) {
        // Loading replaces inventories in bulk; the cache is rebuilt later in onReady instead.
        if (this.loading) return;
        if (this.isClientSide()) {
            return;
        }
        // Installer changes alter grants, but the rebuild is deferred to the tick flush, and the
        // cache is blanked meanwhile.
        if (inv == this.installers.inventory()) {
            this.queueInventoryRebuild(this.patternCache);
        } else if (inv == this.patternInventory) {
            final ProviderPatternCache previous = this.patternCache;
            // Bumped even if the rebuild leaves availability unchanged, since slot contents
            // themselves changed.
            this.presentationVersion++;
            try {
                this.rebuildPatternCache();
            } catch (RuntimeException e) {
                // On failure the old cache is kept as the comparison base and the rebuild is
                // retried by flushPendingInventoryRebuild.
                this.queueInventoryRebuild(previous);
                LOGGER.error("Provider inventory cache rebuild failed; retrying after inventory save", e);
            }
        }
    }

    private void queueInventoryRebuild(ProviderPatternCache previous) {
        // Only the first queued call records the base. Two queues in a row keep the original
        // cache, not the empty one set by the first call.
        if (!this.pendingInventoryRebuild) this.pendingPreviousCache = previous;
        this.pendingInventoryRebuild = true;
        this.patternCache = ProviderPatternCache.empty();
        this.presentationVersion++;
    }

    /**
     * Called every server tick. It does nothing unless a rebuild is pending and the f_58857_ and
     * m_58901_ checks pass, so a queued rebuild waits until those hold.
     */
    public void flushPendingInventoryRebuild() {
        if (!this.pendingInventoryRebuild
                || this.f_58857_ == null
                || this.f_58857_.m_5776_()
                || this.m_58901_()) return;
        final ProviderPatternCache previous = this.pendingPreviousCache;
        this.pendingPreviousCache = null;
        this.pendingInventoryRebuild = false;
        try {
            this.rebuildPatternCache(previous);
        } catch (RuntimeException e) {
            // A second failure is not queued again. The cache stays empty until another inventory
            // change, binding edit or reload rebuilds it.
            this.patternCache = ProviderPatternCache.empty();
            LOGGER.error(
                    "Provider inventory cache rebuild failed after inventory save; provider remains unavailable",
                    e);
        }
    }

    public long presentationVersion() {
        return this.presentationVersion;
    }

    @Override
    public void onReady() {
        super.onReady();
        if (!this.isClientSide()) {
            // Registration lets the reload coordinator call the two reload hooks below. The first
            // cache build happens here, after loadTag has filled every inventory.
            ProviderReloadCoordinator.register(this);
            this.rebuildPatternCache();
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Unregistered on chunk unload and in m_7651_, so the coordinator stops calling this
        // provider once either runs.
        ProviderReloadCoordinator.unregister(this);
        super.onChunkUnloaded();
    }

    @Override
    public void m_7651_() {
        ProviderReloadCoordinator.unregister(this);
        super.m_7651_();
    }

    @Override
    public void loadTag(CompoundTag data) {
        // Pending rebuild state is cleared, so a rebuild queued before the load cannot run against
        // the loaded inventory.
        this.patternCache = ProviderPatternCache.empty();
        this.pendingInventoryRebuild = false;
        this.pendingPreviousCache = null;
        // The fallback and bindings are read before super.loadTag, so bindings already exist when
        // the patterns arrive. A malformed provider tag throws here, before any inventory is
        // touched.
        this.fallback = loadFallback(data);
        this.bindings = loadBindings(data);
        this.loading = true;
        try {
            // loading is reset in finally, so even a throwing installer load leaves inventory
            // callbacks working again.
            super.loadTag(data);
            loadInstallers(data);
        } finally {
            this.loading = false;
        }
        // Bindings whose fingerprint no longer matches the loaded pattern are dropped, and m_6596_
        // is called only if any were.
        if (this.removeMismatchedBindings()) this.m_6596_();
    }

    @Override
    public void m_183515_(CompoundTag data) {
        // Pruning before writing means the saved bindings always match the saved pattern slots.
        this.removeMismatchedBindings();
        super.m_183515_(data);
        CompoundTag root = new CompoundTag();
        root.m_128405_(DATA_VERSION_TAG, DATA_VERSION);
        root.m_128365_(BINDINGS_TAG, this.bindings.save());
        root.m_128365_(FALLBACK_TAG, this.fallback.save());
        root.m_128365_(INSTALLERS_TAG, this.installers.save());
        data.m_128365_(PROVIDER_DATA_TAG, root);
    }

    @Override
    public List<IPatternDetails> getAvailablePatterns() {
        // Only the cache entries valid for the current rule generation are advertised.
        return this.patternCache.advertisedPatterns(this.activeGeneration());
    }

    @Override
    public boolean pushPattern(IPatternDetails patternDetails, KeyCounter[] inputHolder) {
        // The counter is recorded before any check, so rejected pushes are counted too.
        BulkExecutionMetrics.normalPushPattern();
        if (this.f_58857_ == null || this.f_58857_.m_5776_() || this.m_58901_() || this.isBusy()) {
            return false;
        }
        VerifiedProcessModel model =
                this.getVerifiedProcessModel(patternDetails).orElse(null);
        // The current m_46467_() value is given to the fallback together with the inputs, and only
        // an accepted push calls m_6596_.
        if (!this.fallback.accept(model, inputHolder, this.f_58857_.m_46467_())) return false;
        this.m_6596_();
        return true;
    }

    @Override
    public boolean isBusy() {
        // Busy while the fallback holds a transaction, and also when m_58901_() is true or the
        // node is not active.
        return this.m_58901_() || this.fallback.isBusy() || !this.getMainNode().isActive();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SingularPatternProviderBlockEntity provider) {
        if (level.m_5776_() || provider.m_58901_()) return;
        // The pending rebuild is flushed before the node check, so a queued rebuild still runs
        // while the node is inactive.
        provider.flushPendingInventoryRebuild();
        if (!provider.getMainNode().isActive()) return;
        try {
            provider.fallback.deliver(level.m_46467_(), (key, amount) -> {
                IGrid grid = provider.getMainNode().getGrid();
                // Checked on each insert, since state can change mid-delivery. Returning 0 means
                // nothing was accepted for that key.
                if (provider.m_58901_() || !provider.getMainNode().isActive() || grid == null) return 0L;
                // Inserts into grid storage with MODULATE as this machine, and the amount actually
                // inserted goes back to the fallback.
                return grid.getStorageService()
                        .getInventory()
                        .insert(key, amount, Actionable.MODULATE, IActionSource.ofMachine(provider));
            }, provider::m_6596_);
        } finally {
            // In finally, so an exception during delivery still lets a deferred recovery drop
            // happen once delivery has stopped.
            if (provider.deferredRecoveryDrop && !provider.fallback.isDelivering()) {
                provider.deferredRecoveryDrop = false;
                Platform.spawnDrops(level, pos, List.of(provider.takeRecoveryItem()));
            }
        }
    }

    public boolean hasFallbackRecovery() {
        // True while the fallback holds output or is delivering it, that is, whenever removal must
        // produce a recovery item.
        return this.fallback.hasOutput() || this.fallback.isDelivering();
    }

    public boolean replacesNormalBlockDrop() {
        return this.recoveryReplacesBlockDrop || this.hasFallbackRecovery();
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        // Skipped while block snapshots are being restored, so no installer or recovery items are
        // duplicated.
        if (level.restoringBlockSnapshots) return;
        super.addAdditionalDrops(level, pos, drops);
        // Installers always drop as loose items, which is why the recovery item's own installer
        // list is written empty.
        drops.addAll(this.installers.drops());
        if (!this.hasFallbackRecovery()) return;
        this.recoveryReplacesBlockDrop = true;
        // Begins removal before the delivery check. If a delivery is running, the item is made
        // later by serverTick instead of being added to this drop list.
        this.fallback.beginRemoval();
        if (this.fallback.isDelivering()) {
            this.deferredRecoveryDrop = true;
        } else {
            drops.add(this.takeRecoveryItem());
        }
    }

    @Override
    public void m_6211_() {
        super.m_6211_();
        // Installers are cleared too, after the superclass clears its own contents.
        this.installers.clear();
    }

    private ItemStack takeRecoveryItem() {
        // The recovery item is a provider item of the same kind, creative or normal, as this
        // block.
        ItemStack item = new ItemStack(this.isCreative()
                ? GarlaVikContent.CREATIVE_SINGULAR_PATTERN_PROVIDER_ITEM.get()
                : GarlaVikContent.SINGULAR_PATTERN_PROVIDER_ITEM.get());
        CompoundTag root = new CompoundTag();
        root.m_128405_(DATA_VERSION_TAG, DATA_VERSION);
        // Takes the fallback state out of the live transaction, so the same output cannot be both
        // delivered and carried on the item.
        root.m_128365_(FALLBACK_TAG, this.fallback.takeForRemoval());
        // The root is written at the current version with an empty installer list and no bindings.
        // Placed again, it passes loadInstallers and loadFallback, and loadBindings gives an empty
        // store because the bindings tag is absent.
        root.m_128365_(INSTALLERS_TAG, new ListTag());
        CompoundTag blockEntityTag = new CompoundTag();
        blockEntityTag.m_128365_(PROVIDER_DATA_TAG, root);
        item.m_41700_("BlockEntityTag", blockEntityTag);
        this.m_6596_();
        return item;
    }

    private void loadInstallers(CompoundTag data) {
        // Without provider data, installers start empty.
        if (!data.m_128425_(PROVIDER_DATA_TAG, Tag.TAG_COMPOUND)) {
            this.installers.load(new ListTag());
            return;
        }
        CompoundTag root = data.m_128469_(PROVIDER_DATA_TAG);
        int version = root.m_128451_(DATA_VERSION_TAG);
        // Data older than version 4 never stored installers, so finding the tag there is an error,
        // not something to migrate.
        if (version < DATA_VERSION) {
            if (root.m_128441_(INSTALLERS_TAG)) {
                throw new IllegalArgumentException("Unexpected Installer inventory in legacy provider data");
            }
            this.installers.load(new ListTag());
            return;
        }
        if (!(root.m_128423_(INSTALLERS_TAG) instanceof ListTag installerTag)
                || installerTag.size() > 0 && installerTag.m_7264_() != Tag.TAG_COMPOUND) {
            throw new IllegalArgumentException("Missing Installer inventory");
        }
        this.installers.load(installerTag);
    }

    private static FallbackTransaction loadFallback(CompoundTag data) {
        // Blocks without provider data start with a fresh, idle transaction.
        if (!data.m_128441_(PROVIDER_DATA_TAG)) {
            return new FallbackTransaction();
        }
        if (!data.m_128425_(PROVIDER_DATA_TAG, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid provider data compound");
        }
        CompoundTag root = data.m_128469_(PROVIDER_DATA_TAG);
        int version = root.m_128451_(DATA_VERSION_TAG);
        // The version must be an int tag between 1 and DATA_VERSION. A missing tag reads
        // as 0 and is rejected.
        if (!root.m_128425_(DATA_VERSION_TAG, Tag.TAG_INT)
                || version < 1
                || version > DATA_VERSION) {
            throw new IllegalArgumentException("Unsupported provider data version: " + version);
        }
        // Version 1 and 2 data had no fallback and gets a fresh one; from version 3 on, a missing
        // fallback is an error.
        if (!root.m_128441_(FALLBACK_TAG)) {
            if (version >= 3) throw new IllegalArgumentException("Missing fallback transaction");
            return new FallbackTransaction();
        }
        if (!root.m_128425_(FALLBACK_TAG, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Invalid fallback compound");
        }
        return FallbackTransaction.load(root.m_128469_(FALLBACK_TAG));
    }

    @Override
    public Optional<VerifiedProcessModel> getVerifiedProcessModel(IPatternDetails pattern) {
        // Looks the model up in the cache under the current generation, so the result follows the
        // last successful rebuild.
        return this.patternCache.verifiedModel(pattern, this.activeGeneration());
    }

    @Override
    public long getMaxBulkOperations() {
        // No cap on bulk operations is applied here.
        return Long.MAX_VALUE;
    }

    public List<ProviderPatternStatus> getPatternStatuses() {
        return this.patternCache.statuses(this.activeGeneration());
    }

    public List<ProcessBindingTarget> findBindingTargets(int slot) {
        // Resolution runs only for a slot in range, with f_58857_ set, m_5776_() false and a
        // current cache.
        if (slot < 0 || slot >= PATTERN_SLOT_COUNT || this.f_58857_ == null || this.f_58857_.m_5776_()) {
            return List.of();
        }
        if (!this.cacheIsCurrent()) return List.of();
        ItemStack definition = this.patternInventory.getStackInSlot(slot);
        if (definition.m_41619_()) {
            return List.of();
        }
        IPatternDetails pattern =
                PatternDetailsHelper.decodePattern(definition, this.f_58857_);
        List<ProcessBindingTarget> targets = pattern == null
                ? List.of()
                : ProcessModelResolver.findBindingTargets(new PatternContext(this.f_58857_, pattern));
        // Checked again after resolution, so targets found while the cache stopped being current
        // are discarded.
        return this.cacheIsCurrent() ? targets : List.of();
    }

    public boolean matchesPatternFingerprint(int slot, Optional<PatternFingerprint> expected) {
        // An empty expectation never matches, and neither does an empty slot, even if the expected
        // fingerprint came from an empty slot.
        if (slot < 0 || slot >= PATTERN_SLOT_COUNT || expected.isEmpty()) return false;
        ItemStack definition = this.patternInventory.getStackInSlot(slot);
        return !definition.m_41619_() && expected.orElseThrow().equals(PatternFingerprint.fromDefinition(definition));
    }

    public Optional<PatternFingerprint> patternFingerprint(int slot) {
        if (slot < 0 || slot >= PATTERN_SLOT_COUNT) return Optional.empty();
        final ItemStack definition = this.patternInventory.getStackInSlot(slot);
        return definition.m_41619_()
                ? Optional.empty()
                : Optional.of(PatternFingerprint.fromDefinition(definition));
    }

    public Optional<ProcessBindingTarget> currentBindingTarget(int slot) {
        if (!this.cacheIsCurrent()) return Optional.empty();
        Optional<PatternFingerprint> fingerprint = this.patternFingerprint(slot);
        if (fingerprint.isEmpty()) return Optional.empty();
        // A binding counts only if it was saved for this exact pattern fingerprint. A pattern
        // swapped into the slot yields nothing.
        return this.bindings.matching(slot, fingerprint.orElseThrow())
                .map(binding -> new ProcessBindingTarget(binding.adapterId(), binding.recipeId()));
    }

    public boolean trySetProcessBinding(int slot, ResourceLocation adapterId, ResourceLocation recipeId) {
        Objects.requireNonNull(adapterId, "adapterId");
        Objects.requireNonNull(recipeId, "recipeId");
        if (slot < 0 || slot >= PATTERN_SLOT_COUNT || this.f_58857_ == null || this.f_58857_.m_5776_()) {
            return false;
        }
        if (!this.cacheIsCurrent()) return false;
        // Stale bindings are pruned first, so the conflict check below only sees bindings for
        // patterns still present.
        if (this.removeMismatchedBindings()) this.m_6596_();
        ItemStack definition = this.patternInventory.getStackInSlot(slot);
        if (definition.m_41619_()) return false;
        IPatternDetails pattern =
                PatternDetailsHelper.decodePattern(definition, this.f_58857_);
        if (pattern == null) return false;
        ProcessBinding binding = new ProcessBinding(slot, PatternFingerprint.fromDefinition(definition), adapterId, recipeId);
        // Adapter ids flagged as legacy by the resolver are refused for new bindings. They only
        // reach the store by being loaded and are then migrated.
        if (ProcessModelResolver.legacyMekanismId(adapterId)) return false;
        // A pattern with the same fingerprint in another slot must carry the same adapter and
        // recipe. An identical binding elsewhere is allowed.
        if (this.hasConflictingBindingInOtherSlot(binding)) return false;
        ValidationResult validation =
                ProcessModelResolver.resolveBound(new PatternContext(this.f_58857_, pattern), binding);
        // The binding is stored only if the bound resolution produced a model, so a stored binding
        // always resolved at least once.
        if (validation.model().isEmpty()) return false;
        this.bindings.put(binding);
        this.m_6596_();
        this.presentationVersion++;
        // Rebuilt right away, not queued, so the new binding takes effect in the same call.
        this.rebuildPatternCache();
        return true;
    }

    public boolean clearProcessBinding(int slot) {
        // Fails with a slot out of range, no f_58857_, m_5776_() true, or nothing bound in the
        // slot.
        if (slot < 0 || slot >= PATTERN_SLOT_COUNT
                || this.f_58857_ == null
                || this.f_58857_.m_5776_()
                || !this.bindings.remove(slot)) {
            return false;
        }
        this.m_6596_();
        this.presentationVersion++;
        this.rebuildPatternCache();
        return true;
    }

    @Override
    public void invalidateForRecipeReload() {
        // Any queued inventory rebuild is dropped, since rebuildAfterRecipeReload rebuilds from
        // the current inventory anyway.
        this.pendingInventoryRebuild = false;
        this.pendingPreviousCache = null;
        this.presentationVersion++;
        ProviderPatternCache previous = this.patternCache;
        // Blanked so nothing built from old recipes is advertised between the two reload hooks.
        // The update request fires only if this changes status or availability.
        this.patternCache = ProviderPatternCache.empty();
        this.requestProviderUpdateIfChanged(previous);
    }

    @Override
    public void rebuildAfterRecipeReload() {
        this.rebuildPatternCache();
    }

    private void rebuildPatternCache() {
        this.rebuildPatternCache(this.patternCache);
    }

    private void rebuildPatternCache(ProviderPatternCache previous) {
        // Pruning runs before the f_58857_ and m_5776_ checks, so stale bindings are removed even
        // when no rebuild follows.
        if (this.removeMismatchedBindings()) this.m_6596_();
        if (this.f_58857_ == null || this.f_58857_.m_5776_()) {
            return;
        }
        // Set before the try, so a failing rebuild leaves nothing advertised instead of the old
        // patterns.
        this.patternCache = ProviderPatternCache.empty();
        try {
            // Legacy bindings are rewritten before resolving, so the rebuild sees the migrated
            // bindings.
            this.migrateLegacyBindings();
            long generation = this.activeGeneration();
            ConfiguredRuleSnapshot rules = this.activeRules();
            // Rules and grants are read once, so every slot in one rebuild is judged against the
            // same snapshot.
            Set<ResourceLocation> grants =
                    ConfiguredUnlockPolicy.grants(rules, this.installers.activeStacks(rules.installerSlots()));
            boolean creative = this.isCreative();
            this.patternCache = ProviderPatternCache.rebuild(
                    generation,
                    this.patternInventory,
                    definition -> PatternDetailsHelper.decodePattern(
                            definition, this.f_58857_),
                    pattern -> ProcessModelResolver.resolve(new PatternContext(this.f_58857_, pattern)),
                    this.bindings,
                    (binding, pattern) -> ProcessModelResolver.resolveBound(
                            new PatternContext(this.f_58857_, pattern), binding),
                    model -> ProviderUnlockPolicy.allows(creative, rules, model, grants),
                    true);
            // If the rule generation moved on during the rebuild, the result is thrown away rather
            // than advertised under a stale generation.
            if (!this.cacheIsCurrent()) {
                this.patternCache = ProviderPatternCache.empty();
            }
        } finally {
            // Runs on success, failure or discard, so the grid hears of any change in what is
            // available.
            this.requestProviderUpdateIfChanged(previous);
        }
    }

    /**
     * Only bindings that still match their slot's fingerprint and carry a legacy adapter id are
     * tried. A pattern that fails to decode, or a migration that returns nothing, leaves the
     * binding as it is.
     */
    private void migrateLegacyBindings() {
        boolean changed = false;
        for (int slot = 0; slot < PATTERN_SLOT_COUNT; slot++) {
            final ItemStack definition = this.patternInventory.getStackInSlot(slot);
            if (definition.m_41619_()) continue;
            final PatternFingerprint fingerprint = PatternFingerprint.fromDefinition(definition);
            final Optional<ProcessBinding> binding = this.bindings.matching(slot, fingerprint);
            if (binding.isEmpty()
                    || !ProcessModelResolver.legacyMekanismId(binding.orElseThrow().adapterId())) continue;
            final IPatternDetails pattern = PatternDetailsHelper.decodePattern(
                    definition, this.f_58857_);
            if (pattern == null) continue;
            final Optional<ProcessBinding> migrated = ProcessModelResolver.migrateLegacyBinding(
                    new PatternContext(this.f_58857_, pattern), binding.orElseThrow());
            if (migrated.isEmpty()) continue;
            this.bindings.put(migrated.orElseThrow());
            changed = true;
        }
        if (changed) this.m_6596_();
    }

    private void requestProviderUpdateIfChanged(ProviderPatternCache previous) {
        // An unchanged status and availability needs no grid update and no version bump.
        if (previous.hasSameStatusAndAvailability(this.patternCache)) return;
        this.presentationVersion++;
        this.requestProviderUpdate();
    }

    private long activeGeneration() {
        // Without f_58857_ or a server, the generation reads as 0.
        return this.f_58857_ == null || this.f_58857_.m_7654_() == null
                ? 0L
                : ConfiguredRuleService.generation(this.f_58857_.m_7654_());
    }

    private ConfiguredRuleSnapshot activeRules() {
        // Without f_58857_ or a server, an empty rule snapshot is used, so nothing is unlocked by
        // rules.
        return this.f_58857_ == null || this.f_58857_.m_7654_() == null
                ? ConfiguredRuleSnapshot.empty()
                : ConfiguredRuleService.snapshot(this.f_58857_.m_7654_());
    }

    private boolean cacheIsCurrent() {
        // With f_58857_ set but no server, the cache counts as current; with f_58857_ null, the
        // cache is tested against generation 0.
        if (this.f_58857_ != null && this.f_58857_.m_7654_() == null) return true;
        return this.patternCache.isCurrent(this.activeGeneration());
    }

    private void requestProviderUpdate() {
        // Skipped until the node is ready; onReady builds the cache once the node can take a
        // request.
        if (this.getMainNode().isReady()) {
            ICraftingProvider.requestUpdate(this.getMainNode());
        }
    }

    private ProviderBindingStore loadBindings(CompoundTag data) {
        if (!data.m_128425_(PROVIDER_DATA_TAG, Tag.TAG_COMPOUND)) {
            return ProviderBindingStore.empty(PATTERN_SLOT_COUNT);
        }
        CompoundTag root = data.m_128469_(PROVIDER_DATA_TAG);
        int version = root.m_128451_(DATA_VERSION_TAG);
        // More lenient than loadFallback: a bad version or a missing bindings compound yields an
        // empty store instead of an error.
        if (version < 2 || version > DATA_VERSION || !root.m_128425_(BINDINGS_TAG, Tag.TAG_COMPOUND)) {
            return ProviderBindingStore.empty(PATTERN_SLOT_COUNT);
        }
        return ProviderBindingStore.load(root.m_128469_(BINDINGS_TAG), PATTERN_SLOT_COUNT);
    }

    /**
     * Returns whether any binding was removed, so callers call m_6596_ only when the store really
     * changed.
     */
    private boolean removeMismatchedBindings() {
        boolean changed = false;
        for (int slot = 0; slot < PATTERN_SLOT_COUNT; slot++) {
            ItemStack definition = this.patternInventory.getStackInSlot(slot);
            PatternFingerprint fingerprint =
                    definition.m_41619_() ? null : PatternFingerprint.fromDefinition(definition);
            changed |= this.bindings.removeIfFingerprintMismatch(slot, fingerprint);
        }
        return changed;
    }

    private boolean hasConflictingBindingInOtherSlot(ProcessBinding proposed) {
        // Example: slots 2 and 5 hold the same pattern, and slot 5 is bound to adapter A with
        // recipe R. Binding slot 2 to A and R passes, while A with any other recipe is a conflict.
        for (int slot = 0; slot < PATTERN_SLOT_COUNT; slot++) {
            if (slot == proposed.slot()) continue;
            Optional<ProcessBinding> existing = this.bindings.matching(slot, proposed.fingerprint());
            if (existing.isEmpty()) continue;
            ProcessBinding existingBinding = existing.orElseThrow();
            if (!existingBinding.adapterId().equals(proposed.adapterId())
                    || !existingBinding.recipeId().equals(proposed.recipeId())) {
                return true;
            }
        }
        return false;
    }
}
