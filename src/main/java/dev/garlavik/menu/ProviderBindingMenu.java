/*
 * Builds the menu for a pattern provider, holding its processing-pattern slots, its installer
 * slots and the player inventory, plus one binding snapshot per pattern slot (diagnostic,
 * candidate targets, selected binding). On the server the snapshots are built from the provider,
 * trimmed to a byte budget by capSnapshotsForWire, and sent either in the opening buffer or later
 * as ProviderBindingSnapshotPacket. Button presses and slot clicks change provider state on the
 * server. The snapshots are then rebuilt and compared, and a revisioned packet goes out only when
 * they differ. Button ids encode a slot and a candidate index, so the client's candidate lists
 * must stay prefixes of the server's.
 */
package dev.garlavik.menu;

import appeng.api.stacks.AEItemKey;
import appeng.core.definitions.AEItems;

import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.content.GarlaVikContent;
import dev.garlavik.internal.binding.PatternFingerprint;
import dev.garlavik.internal.binding.ProcessBindingTarget;
import dev.garlavik.internal.provider.ProviderPatternStatus;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.network.GarlaVikNetwork;
import dev.garlavik.network.ProviderBindingSnapshotPacket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class ProviderBindingMenu extends AbstractContainerMenu {
    /**
     * Cap on candidates per slot, enforced by the record and by readSnapshots. It is also the
     * stride of select-button ids: candidate c of slot s is button s * 32 + c.
     */
    public static final int MAX_CANDIDATES_PER_SLOT = 32;
    /**
     * Clear buttons follow the select range directly, so the clear button for slot s has id
     * CLEAR_BUTTON_BASE + s.
     */
    public static final int CLEAR_BUTTON_BASE =
            MAX_CANDIDATES_PER_SLOT * SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT;
    /**
     * Byte budget for one serialized snapshot list. writeSnapshots and readSnapshots enforce it,
     * and capSnapshotsForWire trims to it using the same byte count as serializedSnapshotBytes.
     */
    static final int MAX_SNAPSHOT_WIRE_BYTES = 32_000;
    /**
     * Upper bound on the UTF-8 size of a fallback label. Longer labels are cut by
     * abbreviateWireLabel, and the record rejects any label above it.
     */
    private static final int MAX_SELECTED_BINDING_LABEL_WIRE_BYTES = 256;
    public static final int PATTERN_SLOT_X = 47;
    public static final int PATTERN_SLOT_Y = 30;
    public static final int INSTALLER_SLOT_X = 230;
    public static final int INSTALLER_SLOT_Y = 30;
    public static final int PLAYER_INVENTORY_X = 47;
    public static final int PLAYER_INVENTORY_Y = 159;
    public static final int PLAYER_HOTBAR_Y = 213;
    /**
     * Menu slot index ranges used by quick move: pattern slots [0, 9), installer slots [9, 13),
     * player slots [13, 49). They depend on the order in which the constructor adds slots.
     */
    private static final int PROVIDER_SLOT_START = 0;
    private static final int INSTALLER_SLOT_START = 9;
    private static final int PLAYER_SLOT_START = 13;
    private static final int PLAYER_SLOT_END = 49;

    /**
     * Null on the client, where the menu is built from the network buffer; every server-only path
     * checks for it.
     */
    @Nullable
    private final SingularPatternProviderBlockEntity provider;
    private final Inventory playerInventory;
    private final BlockPos providerPos;
    private final boolean creative;
    /**
     * On the server this holds the full, uncapped snapshots and their revision. On the client it
     * holds the last capped snapshots received.
     */
    private SnapshotState snapshotState;
    /**
     * Provider presentation version seen at the last refresh; m_38946_ compares against it to spot
     * changes made outside this menu.
     */
    private long observedPresentationVersion;

    /**
     * Server-side entry: the creative flag is taken from the provider and is false when there is
     * none.
     */
    private ProviderBindingMenu(int containerId, Inventory playerInventory,
                                @Nullable SingularPatternProviderBlockEntity provider,
                                BlockPos providerPos, List<SlotSnapshot> snapshots) {
        this(containerId, playerInventory, provider, providerPos, snapshots,
                provider != null && provider.isCreative());
    }

    private ProviderBindingMenu(int containerId, Inventory playerInventory,
                                @Nullable SingularPatternProviderBlockEntity provider,
                                BlockPos providerPos, List<SlotSnapshot> snapshots, boolean creative) {
        super(GarlaVikContent.PROVIDER_BINDING_MENU.get(), containerId);
        this.provider = provider;
        this.playerInventory = playerInventory;
        this.providerPos = providerPos.m_7949_();
        this.creative = creative;
        // Starts at revision 0. On the client the snapshots are those decoded from the opening
        // buffer.
        this.snapshotState = new SnapshotState(snapshots, 0);
        this.observedPresentationVersion = provider == null ? 0 : provider.presentationVersion();

        // Without a provider (client side) the slots are backed by placeholder containers.
        Container patternInventory = provider == null
                ? new SimpleContainer(SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT)
                : provider.getInternalInventory().toContainer();
        // Pattern slots sit in one row, 18 pixels apart.
        for (int slot = 0; slot < SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT; slot++) {
            m_38897_(new ProcessingPatternSlot(patternInventory, slot, PATTERN_SLOT_X + slot * 18, PATTERN_SLOT_Y));
        }
        Container installerInventory = provider == null
                ? new SimpleContainer(SingularPatternProviderBlockEntity.INSTALLER_SLOT_COUNT)
                : provider.getInstallerInventory().toContainer();
        // Installer slots form a single column, 18 pixels apart.
        for (int slot = 0; slot < SingularPatternProviderBlockEntity.INSTALLER_SLOT_COUNT; slot++) {
            m_38897_(new InstallerSlot(installerInventory, slot,
                    INSTALLER_SLOT_X, INSTALLER_SLOT_Y + slot * 18, provider));
        }

        // Player inventory indices 9 to 35 go in as three rows and the hotbar 0 to 8 after them,
        // giving the 36 slots between PLAYER_SLOT_START and PLAYER_SLOT_END.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(playerInventory, column + row * 9 + 9,
                        PLAYER_INVENTORY_X + column * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, PLAYER_INVENTORY_X + column * 18, PLAYER_HOTBAR_Y));
        }
    }

    /**
     * The menu keeps the uncapped server snapshots, and only the capped copy is written to the
     * buffer. Later comparisons therefore also catch changes to candidates that were trimmed off
     * the wire. The buffer order is position, creative flag, snapshots, and fromNetwork reads it
     * back in that order.
     */
    public static void open(ServerPlayer player, SingularPatternProviderBlockEntity provider) {
        var serverSnapshots = snapshots(provider);
        // Throws if even the selected-binding labels do not fit the budget, in which case no
        // screen is opened.
        var wireSnapshots = capSnapshotsForWire(serverSnapshots);
        var pos = provider.m_58899_();
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                (containerId, inventory, ignored) -> new ProviderBindingMenu(
                        containerId, inventory, provider, pos, serverSnapshots),
                Component.m_237115_("gui.applied_causality" +
                        (provider.isCreative() ? ".creative_provider_binding" : ".provider_binding"))), buffer -> {
            buffer.m_130064_(pos);
            buffer.writeBoolean(provider.isCreative());
            writeSnapshots(buffer, wireSnapshots);
        });
    }

    /**
     * Client-side counterpart of the buffer writer in open; it has no provider, so its slots are
     * backed by placeholder containers.
     */
    public static ProviderBindingMenu fromNetwork(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        var pos = buffer.m_130135_();
        var creative = buffer.readBoolean();
        return new ProviderBindingMenu(containerId, playerInventory, null, pos, readSnapshots(buffer), creative);
    }

    public boolean isCreative() {
        return creative;
    }

    public List<ProcessBindingTarget> bindingTargets(int slot) {
        return snapshot(slot).targets();
    }
    public ValidationDiagnostic diagnostic(int slot) { return snapshot(slot).diagnostic(); }
    public Optional<ProcessBindingTarget> selectedBinding(int slot) {
        return snapshot(slot).selectedBinding();
    }

    public boolean hasSelectedBinding(int slot) {
        return snapshot(slot).hasSelectedBinding();
    }

    /**
     * Prefers the full "adapter / recipe" identity, then a label received in its place, then "-"
     * when the slot has no binding.
     */
    public String selectedBindingLabel(int slot) {
        var snapshot = snapshot(slot);
        return snapshot.selectedBinding()
                .map(target -> target.adapterId() + " / " + target.recipeId())
                .or(snapshot::selectedBindingLabel)
                .orElse("-");
    }

    /**
     * Advanced once for every packet applied on the client, so a screen can tell that new data has
     * arrived.
     */
    public long snapshotPresentationGeneration() {
        return snapshotState.presentationGeneration();
    }

    /**
     * Returns false and keeps the current state when the packet is addressed to another container
     * id.
     */
    public boolean applySnapshot(ProviderBindingSnapshotPacket packet) {
        var nextState = SnapshotState.applyClientPacket(snapshotState, this.f_38840_, packet);
        if (nextState.isEmpty()) {
            return false;
        }
        snapshotState = nextState.orElseThrow();
        return true;
    }

    /**
     * Valid only on the server with a provider, while the position still holds this exact block
     * entity, and while the library check against the matching creative or normal provider block
     * passes.
     */
    @Override public boolean m_6875_(Player player) {
        return provider != null && isCurrentProvider(player.m_9236_(), providerPos, provider)
                && m_38889_(ContainerLevelAccess.m_39289_(player.m_9236_(), providerPos), player,
                creative ? GarlaVikContent.CREATIVE_SINGULAR_PATTERN_PROVIDER.get()
                        : GarlaVikContent.SINGULAR_PATTERN_PROVIDER.get());
    }

    static boolean isCurrentProvider(Level level, BlockPos providerPos,
                                     SingularPatternProviderBlockEntity provider) {
        // The position must currently hold this exact block entity, not merely some provider.
        return !provider.m_58901_() && level.m_7702_(providerPos) == provider;
    }

    /**
     * Runs the button on the server. When it fails, the snapshots are refreshed anyway, so a
     * client showing stale candidates or a stale binding receives the current state. On success no
     * refresh happens here; any change in presentation version is left to m_38946_.
     */
    @Override public boolean m_6366_(Player player, int buttonId) {
        if (provider == null || player.m_9236_().m_5776_()) return false;
        // Captured before applying the button so that the refresh compares against what the player
        // was shown.
        var before = snapshotState.snapshots();
        if (!applyButton(provider, before, buttonId)) {
            refreshServerSnapshotIfChanged(player, before);
            return false;
        }
        player.m_6915_();
        return true;
    }

    /**
     * Buttons below {@link #CLEAR_BUTTON_BASE} select candidate {@code buttonId % 32} of slot
     * {@code buttonId / 32}; the following nine buttons clear the binding of one slot.
     */
    static boolean applyButton(@Nullable SingularPatternProviderBlockEntity provider,
                               List<SlotSnapshot> snapshots, int buttonId) {
        // Refuses to act unless there is a provider and one snapshot for every pattern slot.
        if (provider == null
                || snapshots.size() != SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT) {
            return false;
        }
        // For example, button 70 maps to slot 70 / 32 = 2 and candidate 70 % 32 = 6.
        if (buttonId >= 0 && buttonId < CLEAR_BUTTON_BASE) {
            int slot = buttonId / MAX_CANDIDATES_PER_SLOT;
            int candidate = buttonId % MAX_CANDIDATES_PER_SLOT;
            var snapshot = snapshots.get(slot);
            // The fingerprint check makes sure the pattern in the slot is still the one the
            // candidates were computed for. The index is resolved against the server's uncapped
            // list, and the client's list is a prefix of it, so the target matches what the player
            // picked.
            if (candidate < snapshot.targets().size()
                    && provider.matchesPatternFingerprint(slot, snapshot.fingerprint())) {
                var target = snapshot.targets().get(candidate);
                if (!provider.trySetProcessBinding(slot, target.adapterId(), target.recipeId())) {
                    return false;
                }
                return true;
            }
            return false;
        }
        // For example, CLEAR_BUTTON_BASE + 3 clears slot 3, while an id beyond the clear range
        // yields a negative or out-of-range slot and returns false.
        int slot = buttonId - CLEAR_BUTTON_BASE;
        if (slot >= 0 && slot < SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT) {
            var snapshot = snapshots.get(slot);
            // Clearing needs a full selected identity in the snapshot, an unchanged pattern, and a
            // provider binding equal to the one shown. clearProcessBinding comes last, so
            // short-circuiting makes it run only when every check has passed.
            if (snapshot.selectedBinding().isEmpty()
                    || !provider.matchesPatternFingerprint(slot, snapshot.fingerprint())
                    || !provider.currentBindingTarget(slot).equals(snapshot.selectedBinding())
                    || !provider.clearProcessBinding(slot)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Any slot click can insert, remove or swap patterns, so the snapshots are compared after the
     * default click handling.
     */
    @Override public void m_150399_(int slotId, int dragType, ClickType clickType, Player player) {
        var before = snapshotState.snapshots();
        super.m_150399_(slotId, dragType, clickType, player);
        refreshServerSnapshotIfChanged(player, before);
    }

    @Override public void m_38946_() {
        // Provider changes made outside of clicks are detected through the presentation version;
        // a snapshot is only sent after an actual change.
        if (provider != null && !playerInventory.f_35978_.m_9236_().m_5776_()
                && provider.presentationVersion() != observedPresentationVersion) {
            // Passes the current snapshots as the baseline so that only a real difference sends a
            // packet.
            refreshServerSnapshotIfChanged(playerInventory.f_35978_, snapshotState.snapshots());
        }
        super.m_38946_();
    }

    private void refreshServerSnapshotIfChanged(Player player, List<SlotSnapshot> before) {
        if (provider == null || player.m_9236_().m_5776_()) {
            return;
        }
        // Apply any pending inventory rebuild before comparing snapshots.
        provider.flushPendingInventoryRebuild();
        // The next revision is derived from the current one, and the stored state takes the
        // uncapped snapshots while the packet carries the capped ones.
        refreshAfterServerInventoryAction(provider, before, snapshotState.revision(), f_38840_)
                .ifPresent(update -> {
                    snapshotState = new SnapshotState(update.serverSnapshots(), update.revision());
                    if (player instanceof ServerPlayer serverPlayer) {
                        GarlaVikNetwork.sendMenuSnapshot(serverPlayer, update.packet());
                    }
                });
        // Recorded even when nothing changed, so m_38946_ does not rebuild the snapshots on every
        // tick for the same version.
        observedPresentationVersion = provider.presentationVersion();
    }

    /**
     * Rebuilds the snapshots from the provider and returns a revisioned update carrying the
     * wire-capped snapshots, or empty when nothing changed.
     */
    static Optional<SnapshotUpdate> refreshAfterServerInventoryAction(
            SingularPatternProviderBlockEntity provider,
            List<SlotSnapshot> previousSnapshots,
            int previousRevision,
            int containerId
    ) {
        // Rejects negative inputs before any work, and the size check on the previous snapshots
        // runs before the rebuild.
        if (previousRevision < 0 || containerId < 0) {
            throw new IllegalArgumentException("menu revision and container ID must be non-negative");
        }
        previousSnapshots = checkedSnapshots(previousSnapshots);
        var refreshed = snapshots(provider);
        // Record equality covers diagnostics, fingerprints, full candidate lists and selected
        // bindings, so any of these changing produces an update.
        if (refreshed.equals(previousSnapshots)) {
            return Optional.empty();
        }
        return Optional.of(new SnapshotUpdate(nextSnapshotRevision(previousRevision), refreshed,
                new ProviderBindingSnapshotPacket(containerId, capSnapshotsForWire(refreshed))));
    }

    /**
     * Saturates instead of overflowing: Integer.MAX_VALUE stays Integer.MAX_VALUE, and any other
     * value grows by one.
     */
    static int nextSnapshotRevision(int revision) {
        if (revision < 0) {
            throw new IllegalArgumentException("snapshot revision must be non-negative");
        }
        return revision == Integer.MAX_VALUE ? Integer.MAX_VALUE : revision + 1;
    }

    /**
     * Indexes at or beyond PLAYER_SLOT_END are rejected. Items from pattern or installer slots go
     * to the player slots, filling from the end because of the reverse flag. Player items go to
     * the pattern slots when they are processing patterns; otherwise, and also when the pattern
     * slots are full, they go to the installer slots if the provider can install them.
     */
    @Override public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= PLAYER_SLOT_END) return ItemStack.f_41583_;
        var source = f_38839_.get(index);
        if (!source.m_6657_()) return ItemStack.f_41583_;
        var sourceStack = source.m_7993_();
        var result = sourceStack.m_41777_();
        if (index < PLAYER_SLOT_START) {
            if (!m_38903_(sourceStack, PLAYER_SLOT_START, PLAYER_SLOT_END, true)) return ItemStack.f_41583_;
        } else {
            boolean moved = sourceStack.m_150930_(AEItems.PROCESSING_PATTERN.m_5456_())
                    && m_38903_(sourceStack, PROVIDER_SLOT_START, INSTALLER_SLOT_START, false);
            // Reached when the item is not a pattern or the pattern slots had no room. On the
            // client the provider is null, so this step never runs there.
            if (!moved && provider != null && provider.canInstall(sourceStack)) {
                moved = m_38903_(sourceStack, INSTALLER_SLOT_START, PLAYER_SLOT_START, false);
            }
            if (!moved) return ItemStack.f_41583_;
        }
        // The source slot is emptied when the whole stack moved; otherwise its change is flagged.
        if (sourceStack.m_41619_()) source.m_5852_(ItemStack.f_41583_);
        else source.m_6654_();
        // Returns a copy of the stack as it was before the move. A non-empty result signals that
        // something moved.
        return result;
    }

    private SlotSnapshot snapshot(int slot) {
        if (slot < 0 || slot >= snapshotState.snapshots().size()) {
            throw new IndexOutOfBoundsException("provider pattern slot out of range: " + slot);
        }
        return snapshotState.snapshots().get(slot);
    }

    /**
     * Slots without a status keep NO_RECIPE, and a status whose slot lies outside the array
     * throws. An empty fingerprint means no pattern, so the candidate lookup is skipped for that
     * slot.
     */
    public static List<SlotSnapshot> snapshots(SingularPatternProviderBlockEntity provider) {
        var diagnostics = new ValidationDiagnostic[SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT];
        Arrays.fill(diagnostics, ValidationDiagnostic.NO_RECIPE);
        for (ProviderPatternStatus status : provider.getPatternStatuses()) {
            diagnostics[status.slot()] = status.diagnostic();
        }
        var result = new ArrayList<SlotSnapshot>(SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT);
        for (int slot = 0; slot < SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT; slot++) {
            var fingerprint = provider.patternFingerprint(slot);
            result.add(new SlotSnapshot(
                    diagnostics[slot], fingerprint,
                    fingerprint.isEmpty() ? List.of() : provider.findBindingTargets(slot),
                    provider.currentBindingTarget(slot)));
        }
        return checkedSnapshots(result);
    }

    /**
     * Per slot it writes the diagnostic ordinal, the candidate count, each candidate as an adapter
     * and recipe id pair, and a selected flag. When that flag is set, it writes an identity flag
     * followed by either the id pair or the label. The budget check runs before any byte is
     * written, so an oversized list leaves the buffer untouched.
     */
    public static void writeSnapshots(FriendlyByteBuf buffer, List<SlotSnapshot> snapshots) {
        snapshots = checkedSnapshots(snapshots);
        if (serializedSnapshotBytes(snapshots) > MAX_SNAPSHOT_WIRE_BYTES) {
            throw new IllegalArgumentException("Provider binding snapshot exceeds wire budget");
        }
        buffer.m_130130_(snapshots.size());
        for (var snapshot : snapshots) {
            buffer.m_130130_(snapshot.diagnostic().ordinal());
            buffer.m_130130_(snapshot.targets().size());
            for (var target : snapshot.targets()) {
                buffer.m_130085_(target.adapterId());
                buffer.m_130085_(target.recipeId());
            }
            buffer.writeBoolean(snapshot.hasSelectedBinding());
            if (snapshot.hasSelectedBinding()) {
                buffer.writeBoolean(snapshot.selectedBinding().isPresent());
            }
            snapshot.selectedBinding().ifPresent(binding -> {
                buffer.m_130085_(binding.adapterId());
                buffer.m_130085_(binding.recipeId());
            });
            // A label is written only when there is a binding without a full identity. The record
            // guarantees that the label is then present.
            if (snapshot.hasSelectedBinding() && snapshot.selectedBinding().isEmpty()) {
                buffer.m_130072_(snapshot.selectedBindingLabel().orElseThrow(),
                        MAX_SELECTED_BINDING_LABEL_WIRE_BYTES);
            }
        }
    }

    /**
     * Mirrors writeSnapshots. The diagnostic ordinal and the candidate count are checked before
     * the list is allocated, so a malformed count cannot force a large allocation.
     */
    public static List<SlotSnapshot> readSnapshots(FriendlyByteBuf buffer) {
        int slotCount = buffer.m_130242_();
        if (slotCount != SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT) {
            throw new IllegalArgumentException("Unexpected provider slot count: " + slotCount);
        }
        var result = new ArrayList<SlotSnapshot>(slotCount);
        var diagnostics = ValidationDiagnostic.values();
        for (int slot = 0; slot < slotCount; slot++) {
            int diagnostic = buffer.m_130242_();
            int targetCount = buffer.m_130242_();
            if (diagnostic < 0 || diagnostic >= diagnostics.length
                    || targetCount < 0 || targetCount > MAX_CANDIDATES_PER_SLOT) {
                throw new IllegalArgumentException("Invalid provider binding menu data");
            }
            var targets = new ArrayList<ProcessBindingTarget>(targetCount);
            for (int target = 0; target < targetCount; target++) {
                targets.add(new ProcessBindingTarget(
                        buffer.m_130281_(), buffer.m_130281_()));
            }
            boolean hasSelectedBinding = buffer.readBoolean();
            Optional<ProcessBindingTarget> selectedBinding = Optional.empty();
            Optional<String> selectedBindingLabel = Optional.empty();
            if (hasSelectedBinding) {
                if (buffer.readBoolean()) {
                    selectedBinding = Optional.of(new ProcessBindingTarget(
                            buffer.m_130281_(), buffer.m_130281_()));
                } else {
                    selectedBindingLabel = Optional.of(buffer.m_130136_(MAX_SELECTED_BINDING_LABEL_WIRE_BYTES));
                }
            }
            // Fingerprints are not sent, so client snapshots always carry an empty fingerprint.
            result.add(new SlotSnapshot(diagnostics[diagnostic], Optional.empty(), targets,
                    selectedBinding, selectedBindingLabel));
        }
        // The decoded list is measured again, so a packet over budget is rejected as a whole.
        var checked = new ArrayList<>(checkedSnapshots(result));
        if (serializedSnapshotBytes(checked) > MAX_SNAPSHOT_WIRE_BYTES) {
            throw new IllegalArgumentException("Provider binding snapshot exceeds wire budget");
        }
        return List.copyOf(checked);
    }

    /**
     * Fits the snapshots into the wire budget. Selected bindings are placed first, falling back to
     * an abbreviated label when the full identity does not fit; candidates are then added
     * round-robin across slots. Throws if even a selected binding's label does not fit.
     */
    static List<SlotSnapshot> capSnapshotsForWire(List<SlotSnapshot> snapshots) {
        // The per-slot accumulators start empty and are filled in two passes: selected bindings
        // first, then candidates.
        snapshots = checkedSnapshots(snapshots);
        var selectedBindings = new ArrayList<Optional<ProcessBindingTarget>>(snapshots.size());
        var selectedBindingLabels = new ArrayList<Optional<String>>(snapshots.size());
        var capped = new ArrayList<List<ProcessBindingTarget>>(snapshots.size());
        // The starting cost is the list-size varint plus each slot's base cost: diagnostic varint,
        // a candidate count counted as one byte, and the selected flag.
        int usedBytes = varIntBytes(snapshots.size());
        for (var snapshot : snapshots) {
            selectedBindings.add(Optional.empty());
            selectedBindingLabels.add(Optional.empty());
            capped.add(new ArrayList<>());
            usedBytes += snapshotBaseWireBytes(snapshot.diagnostic());
        }
        if (usedBytes > MAX_SNAPSHOT_WIRE_BYTES) {
            throw new IllegalArgumentException("Provider binding snapshot metadata exceeds wire budget");
        }
        for (int slot = 0; slot < snapshots.size(); slot++) {
            var snapshot = snapshots.get(slot);
            // A full identity costs one identity-flag byte plus both ids. When it does not fit,
            // the label costs one flag byte plus its varint-prefixed UTF-8 bytes.
            if (snapshot.hasSelectedBinding()) {
                var selected = snapshot.selectedBinding();
                // Integer.MAX_VALUE stands only for a missing identity. The isPresent test runs
                // first, so the addition that could overflow is never evaluated for it.
                int fullBindingBytes = selected.map(ProviderBindingMenu::bindingTargetWireBytes)
                        .orElse(Integer.MAX_VALUE);
                if (selected.isPresent() && usedBytes + 1 + fullBindingBytes <= MAX_SNAPSHOT_WIRE_BYTES) {
                    selectedBindings.set(slot, selected);
                    usedBytes += 1 + fullBindingBytes;
                } else {
                    String label = snapshot.selectedBindingLabel().orElseGet(() ->
                            selected.map(ProviderBindingMenu::abbreviatedBindingLabel).orElseThrow());
                    // Stored labels are abbreviated again as well, so every label written stays
                    // within MAX_SELECTED_BINDING_LABEL_WIRE_BYTES.
                    label = abbreviateWireLabel(label);
                    int labelBytes = utf8WireBytes(label);
                    if (usedBytes + 1 + labelBytes > MAX_SNAPSHOT_WIRE_BYTES) {
                        throw new IllegalArgumentException("Provider binding label exceeds wire budget");
                    }
                    selectedBindingLabels.set(slot, Optional.of(label));
                    usedBytes += 1 + labelBytes;
                }
            }
        }
        // Candidates are added round-robin: candidate 0 of every slot, then candidate 1 of every
        // slot, and so on. The budget is therefore spread across slots instead of being used up by
        // the first slot with many candidates.
        boolean[] closed = new boolean[snapshots.size()];
        for (int candidate = 0; candidate < MAX_CANDIDATES_PER_SLOT; candidate++) {
            for (int slot = 0; slot < snapshots.size(); slot++) {
                var targets = snapshots.get(slot).targets();
                if (!closed[slot] && candidate < targets.size()) {
                    var target = targets.get(candidate);
                    int targetBytes = bindingTargetWireBytes(target);
                    // Once one candidate of a slot does not fit, the slot is closed, even if a
                    // shorter later candidate would still fit.
                    if (usedBytes + targetBytes <= MAX_SNAPSHOT_WIRE_BYTES) {
                        capped.get(slot).add(target);
                        usedBytes += targetBytes;
                    } else {
                        // Keep each slot's retained options a contiguous prefix so client button
                        // indices still match the server's candidate order.
                        closed[slot] = true;
                    }
                }
            }
        }
        var result = new ArrayList<SlotSnapshot>(snapshots.size());
        for (int slot = 0; slot < snapshots.size(); slot++) {
            var snapshot = snapshots.get(slot);
            result.add(new SlotSnapshot(snapshot.diagnostic(), snapshot.fingerprint(),
                    capped.get(slot), selectedBindings.get(slot), selectedBindingLabels.get(slot)));
        }
        // The result is recounted with the same routine the writer uses. A mismatch means the
        // running total above disagrees with serializedSnapshotBytes.
        if (serializedSnapshotBytes(result) > MAX_SNAPSHOT_WIRE_BYTES) {
            throw new IllegalStateException("Provider binding snapshot wire accounting drifted");
        }
        return List.copyOf(result);
    }

    /**
     * Follows writeSnapshots field by field, so it returns exactly the number of bytes that
     * writeSnapshots would produce.
     */
    static int serializedSnapshotBytes(List<SlotSnapshot> snapshots) {
        snapshots = checkedSnapshots(snapshots);
        int bytes = varIntBytes(snapshots.size());
        for (var snapshot : snapshots) {
            bytes += snapshotBaseWireBytes(snapshot.diagnostic());
            for (var target : snapshot.targets()) {
                bytes += bindingTargetWireBytes(target);
            }
            bytes += selectedBindingWireBytes(snapshot);
        }
        return bytes;
    }

    private static int snapshotBaseWireBytes(ValidationDiagnostic diagnostic) {
        // The candidate count is taken as one byte. That holds because MAX_CANDIDATES_PER_SLOT is
        // 32, well under the one-byte varint limit of 127.
        return varIntBytes(diagnostic.ordinal()) + varIntBytes(0) + 1;
    }

    private static int selectedBindingWireBytes(SlotSnapshot snapshot) {
        if (!snapshot.hasSelectedBinding()) {
            return 0;
        }
        return 1 + snapshot.selectedBinding().map(ProviderBindingMenu::bindingTargetWireBytes)
                .orElseGet(() -> utf8WireBytes(snapshot.selectedBindingLabel().orElseThrow()));
    }

    private static int bindingTargetWireBytes(ProcessBindingTarget target) {
        return resourceLocationWireBytes(target.adapterId()) + resourceLocationWireBytes(target.recipeId());
    }

    private static int resourceLocationWireBytes(ResourceLocation id) {
        return utf8WireBytes(id.toString());
    }

    /**
     * Counts 7 payload bits per byte. Masking with -128 tests for bits above the low seven, so 127
     * takes 1 byte and 300 takes 2. The unsigned shift gives negative values 5 bytes.
     */
    private static int varIntBytes(int value) {
        int bytes = 1;
        while ((value & -128) != 0) {
            value >>>= 7;
            bytes++;
        }
        return bytes;
    }

    /**
     * A string is sent as a varint byte length followed by its UTF-8 bytes, so "abc" costs 1 + 3 =
     * 4 bytes.
     */
    private static int utf8WireBytes(String value) {
        int utf8Bytes = value.getBytes(StandardCharsets.UTF_8).length;
        return varIntBytes(utf8Bytes) + utf8Bytes;
    }

    private static String abbreviatedBindingLabel(ProcessBindingTarget target) {
        return abbreviateWireLabel(target.adapterId() + " / " + target.recipeId());
    }

    /**
     * Labels that already fit are returned unchanged. Otherwise whole code points are copied up to
     * 253 bytes, so no multibyte character or surrogate pair is split, and the three-byte "..."
     * brings the total to at most 256.
     */
    private static String abbreviateWireLabel(String value) {
        if (value.getBytes(StandardCharsets.UTF_8).length
                <= MAX_SELECTED_BINDING_LABEL_WIRE_BYTES) {
            return value;
        }
        final String suffix = "...";
        int maximumPrefixBytes = MAX_SELECTED_BINDING_LABEL_WIRE_BYTES - suffix.length();
        var result = new StringBuilder();
        int usedBytes = 0;
        for (int offset = 0; offset < value.length(); ) {
            int codePoint = value.codePointAt(offset);
            String character = new String(Character.toChars(codePoint));
            int characterBytes = character.getBytes(StandardCharsets.UTF_8).length;
            if (usedBytes + characterBytes > maximumPrefixBytes) {
                break;
            }
            result.append(character);
            usedBytes += characterBytes;
            offset += Character.charCount(codePoint);
        }
        return result.append(suffix).toString();
    }

    /**
     * Every public path runs through this check: it enforces exactly one snapshot per pattern slot
     * and returns an unmodifiable copy.
     */
    private static List<SlotSnapshot> checkedSnapshots(List<SlotSnapshot> snapshots) {
        if (snapshots.size() != SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT) {
            throw new IllegalArgumentException("Unexpected provider slot count: " + snapshots.size());
        }
        return List.copyOf(snapshots);
    }

    private static final class ProcessingPatternSlot extends Slot {
        private ProcessingPatternSlot(Container inventory, int slot, int x, int y) {
            super(inventory, slot, x, y);
        }

        /**
         * Only processing patterns are accepted. AEItemKey.of also rules out stacks that have no
         * key.
         */
        @Override public boolean m_5857_(ItemStack stack) {
            return AEItemKey.of(stack) != null && stack.m_150930_(AEItems.PROCESSING_PATTERN.m_5456_());
        }

        /**
         * Each pattern slot holds a single item.
         */
        @Override public int m_6641_() { return 1; }
    }

    private static final class InstallerSlot extends Slot {
        @Nullable private final SingularPatternProviderBlockEntity provider;

        private InstallerSlot(Container inventory, int slot, int x, int y,
                              @Nullable SingularPatternProviderBlockEntity provider) {
            super(inventory, slot, x, y);
            this.provider = provider;
        }

        /**
         * With no provider, which is the client case, any item is accepted, and placement is
         * decided by the server-side slot.
         */
        @Override public boolean m_5857_(ItemStack stack) {
            return provider == null || provider.canInstall(m_150661_(), stack);
        }

        @Override public int m_6641_() { return 1; }
    }

    /**
     * Per-slot view that the screen shows and the buttons act on. On the client the fingerprint is
     * always empty.
     */
    public record SlotSnapshot(ValidationDiagnostic diagnostic,
                               Optional<PatternFingerprint> fingerprint,
                               List<ProcessBindingTarget> targets,
                               Optional<ProcessBindingTarget> selectedBinding,
                               Optional<String> selectedBindingLabel) {
        /**
         * Server-side form: a binding is either a full identity or absent, never a label.
         */
        public SlotSnapshot(ValidationDiagnostic diagnostic,
                            Optional<PatternFingerprint> fingerprint,
                            List<ProcessBindingTarget> targets,
                            Optional<ProcessBindingTarget> selectedBinding) {
            this(diagnostic, fingerprint, targets, selectedBinding, Optional.empty());
        }

        /**
         * Defensive copies and null checks make the record immutable. At most one of identity and
         * label may be present, and a label must be non-empty and within the label byte limit.
         */
        public SlotSnapshot {
            diagnostic = Objects.requireNonNull(diagnostic, "diagnostic");
            fingerprint = Objects.requireNonNull(fingerprint, "fingerprint");
            targets = List.copyOf(Objects.requireNonNull(targets, "targets"));
            selectedBinding = Objects.requireNonNull(selectedBinding, "selectedBinding");
            selectedBindingLabel = Objects.requireNonNull(selectedBindingLabel, "selectedBindingLabel");
            if (targets.size() > MAX_CANDIDATES_PER_SLOT) throw new IllegalArgumentException("Too many binding targets");
            if (selectedBinding.isPresent() && selectedBindingLabel.isPresent()) {
                throw new IllegalArgumentException("Selected binding cannot have both identity and label");
            }
            if (selectedBindingLabel.filter(String::isEmpty).isPresent()
                    || selectedBindingLabel.map(value -> value.getBytes(StandardCharsets.UTF_8).length)
                    .filter(bytes -> bytes > MAX_SELECTED_BINDING_LABEL_WIRE_BYTES)
                    .isPresent()) {
                throw new IllegalArgumentException("Invalid selected binding label");
            }
        }

        /**
         * True for either form of binding, which is what the wire flag and the clear-button check
         * use.
         */
        public boolean hasSelectedBinding() {
            return selectedBinding.isPresent() || selectedBindingLabel.isPresent();
        }
    }

    /**
     * Result of a server refresh: the new revision, the uncapped snapshots to keep, and the capped
     * packet to send.
     */
    record SnapshotUpdate(
            int revision,
            List<SlotSnapshot> serverSnapshots,
            ProviderBindingSnapshotPacket packet
    ) {
        SnapshotUpdate {
            if (revision < 0) {
                throw new IllegalArgumentException("snapshot revision must be non-negative");
            }
            serverSnapshots = checkedSnapshots(serverSnapshots);
            packet = Objects.requireNonNull(packet, "packet");
        }
    }

    /**
     * Menu-side snapshot holder. The revision counts refreshes on either side, and
     * presentationGeneration advances only when the client applies a packet.
     */
    record SnapshotState(List<SlotSnapshot> snapshots, int revision, long presentationGeneration) {
        SnapshotState(List<SlotSnapshot> snapshots, int revision) {
            this(snapshots, revision, 0);
        }

        SnapshotState {
            snapshots = checkedSnapshots(snapshots);
            if (revision < 0) throw new IllegalArgumentException("snapshot revision must be non-negative");
        }

        /** Ignores packets addressed to a different container. */
        static Optional<SnapshotState> applyClientPacket(
                SnapshotState current,
                int openContainerId,
                ProviderBindingSnapshotPacket packet) {
            current = Objects.requireNonNull(current, "current");
            packet = Objects.requireNonNull(packet, "packet");
            // Packets are matched against the open container id, so a packet for a menu that has
            // since been replaced is dropped.
            if (!packet.targetsContainer(openContainerId)) {
                return Optional.empty();
            }
            // The revision and generation are advanced locally from the current state, not taken
            // from the packet.
            return Optional.of(new SnapshotState(packet.snapshots(),
                    nextSnapshotRevision(current.revision()),
                    nextPresentationGeneration(current.presentationGeneration())));
        }

        private static long nextPresentationGeneration(long generation) {
            // Wraps to Long.MIN_VALUE instead of overflowing, so the next value always differs
            // from the previous one.
            return generation == Long.MAX_VALUE ? Long.MIN_VALUE : generation + 1L;
        }
    }
}
