/*
 * Draws the binding screen for a pattern provider and turns clicks into menu button ids. A plain
 * left click on one of the pattern slots sets selectedSlot. refreshSelection then fills three
 * candidate buttons from the menu's binding targets for that slot, paged three at a time, and
 * enables the clear button only while that slot has a binding. On each render the menu's snapshot
 * generation is compared with the last one seen, and a change resets to the first page and
 * refreshes, so snapshot data shows without reopening the screen.
 */
package dev.garlavik.client;

import appeng.client.gui.Icon;
import appeng.client.gui.style.BackgroundGenerator;
import appeng.client.gui.widgets.IconButton;

import dev.garlavik.blockentity.SingularPatternProviderBlockEntity;
import dev.garlavik.internal.binding.ProcessBindingTarget;
import dev.garlavik.internal.validation.ValidationDiagnostic;
import dev.garlavik.menu.ProviderBindingMenu;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Provider-local binding controls with AE2's client-side icon-button primitive.
 */
public final class ProviderBindingScreen extends AbstractContainerScreen<ProviderBindingMenu> {
    /**
     * Rows per page; also the divisor for paging in maxCandidatePage and a factor in the candidate
     * button-id arithmetic.
     */
    private static final int VISIBLE_CANDIDATE_BUTTONS = 3;
    /**
     * Pixel budgets passed to abbreviate, for candidate labels and for the bound-binding line
     * respectively.
     */
    private static final int TARGET_TEXT_WIDTH = 234;
    private static final int BOUND_TARGET_TEXT_WIDTH = 184;
    private static final int LABEL_COLOR = 0x404040;
    private final Button[] candidateButtons = new Button[VISIBLE_CANDIDATE_BUTTONS];
    private Button clearButton;
    /**
     * Pattern slot whose bindings are listed; it starts at 0 and changes only through a consumed
     * slot click, which also resets the page.
     */
    private int selectedSlot;
    private int candidatePage;
    /**
     * refreshSelection overwrites this during init, so the start value only matters if a render
     * ran before init.
     */
    private long seenSnapshotGeneration = Long.MIN_VALUE;

    public ProviderBindingScreen(ProviderBindingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        f_97726_ = 256;
        f_97727_ = 236;
        f_97730_ = 47;
        f_97731_ = 149;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // Buttons are created with an empty label; refreshSelection sets their text, tooltip,
        // visibility and enabled state afterwards.
        for (int candidate = 0; candidate < candidateButtons.length; candidate++) {
            // Copied into a local so the lambda captures this row's index rather than the loop
            // variable.
            int row = candidate;
            // The id is computed when clicked, as selectedSlot * MAX_CANDIDATES_PER_SLOT +
            // candidatePage * 3 + row, so slot 2, page 1, row 0 with a per-slot maximum of M sends
            // 2M + 3.
            candidateButtons[candidate] = m_142416_(Button
                    .m_253074_(Component.m_237119_(),
                            ignored -> sendButton(
                                    selectedSlot * ProviderBindingMenu.MAX_CANDIDATES_PER_SLOT
                                            + candidatePage * VISIBLE_CANDIDATE_BUTTONS + row))
                    .m_252987_(f_97735_ + 8, f_97736_ + 58 + candidate * 16, 212, 15)
                    .m_253136_());
        }

        AeIconButton previousPageButton = m_142416_(new AeIconButton(Icon.ARROW_LEFT,
                Component.m_237115_("gui.applied_causality.previous_page"), ignored -> {
                    // Paging stays on the client: nothing is sent, only the candidate rows are
                    // relabelled.
                    if (candidatePage > 0) {
                        candidatePage--;
                        refreshSelection();
                    }
                }));
        previousPageButton.m_264152_(f_97735_ + 8, f_97736_ + 129);

        AeIconButton nextPageButton = m_142416_(new AeIconButton(Icon.ARROW_RIGHT,
                Component.m_237115_("gui.applied_causality.next_page"), ignored -> {
                    // The upper bound is recomputed at click time from the current target list, so
                    // it follows snapshot updates.
                    int maxPage = maxCandidatePage();
                    if (candidatePage < maxPage) {
                        candidatePage++;
                        refreshSelection();
                    }
                }));
        nextPageButton.m_264152_(f_97735_ + 232, f_97736_ + 129);

        // Sends CLEAR_BUTTON_BASE + selectedSlot, so with slot 4 selected the id is base + 4.
        clearButton = m_142416_(Button
                .m_253074_(Component.m_237115_("gui.applied_causality.clear_binding"),
                        ignored -> sendButton(
                                ProviderBindingMenu.CLEAR_BUTTON_BASE + selectedSlot))
                .m_252987_(f_97735_ + 32, f_97736_ + 128, 192, 18)
                .m_253136_());
        // Must run after clearButton is assigned, because refreshSelection writes to it.
        refreshSelection();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Runs before super renders the widgets, so this frame already draws labels from the
        // latest snapshot.
        refreshIfSnapshotChanged();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
        // The bound-binding tooltip is drawn only when f_97734_ is null, after the other tooltip
        // pass.
        if (f_97734_ == null) {
            renderSelectedBindingTooltip(graphics, mouseX, mouseY);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        BackgroundGenerator.draw(f_97726_, f_97727_, graphics, f_97735_, f_97736_);
        // Translucent overlay (alpha 0x28) behind the candidate area, from 48 to 147 below
        // f_97736_.
        graphics.m_280509_(f_97735_ + 4, f_97736_ + 48, f_97735_ + 252, f_97736_ + 147,
                0x28000000);
        drawSlotBackgrounds(graphics);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, LABEL_COLOR, false);
        if (f_97732_.isCreative()) {
            graphics.m_280614_(f_96547_, Component.m_237115_("gui.applied_causality.creative_unlock_bypass"),
                    8, 14, 0x7A3AA0, false);
        }
        graphics.m_280614_(f_96547_, Component.m_237115_("gui.applied_causality.pattern_slots"), 8, 24,
                LABEL_COLOR, false);
        graphics.m_280614_(f_96547_,
                Component.m_237115_("gui.applied_causality.binding_candidates"), 8, 48, LABEL_COLOR,
                false);
        // Status and bound lines both describe selectedSlot and sit at y 107 and 117;
        // renderSelectedBindingTooltip hit-tests the same 117 row.
        graphics.m_280614_(f_96547_,
                Component.m_237110_("gui.applied_causality.status",
                        diagnosticName(f_97732_.diagnostic(selectedSlot))),
                8, 107, LABEL_COLOR, false);
        graphics.m_280614_(f_96547_,
                Component.m_237110_("gui.applied_causality.bound", selectedBindingName()), 8, 117,
                LABEL_COLOR, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, LABEL_COLOR,
                false);
    }

    private void refreshSelection() {
        List<ProcessBindingTarget> targets = f_97732_.bindingTargets(selectedSlot);
        // Clamps a page left over from a longer list: if the list drops to 4 targets,
        // maxCandidatePage is 1, so page 2 becomes 1.
        candidatePage = Math.min(candidatePage, maxCandidatePage());
        Optional<ProcessBindingTarget> selectedBinding = f_97732_.selectedBinding(selectedSlot);
        for (int candidate = 0; candidate < candidateButtons.length; candidate++) {
            Button button = candidateButtons[candidate];
            int targetIndex = candidatePage * VISIBLE_CANDIDATE_BUTTONS + candidate;
            // Rows past the end of the list are hidden, disabled and lose their tooltip, so stale
            // entries cannot be clicked.
            if (targetIndex < targets.size()) {
                ProcessBindingTarget target = targets.get(targetIndex);
                String fullTargetName = target.adapterId() + " / " + target.recipeId();
                // An asterisk marks the row equal to the current binding; the label shows only the
                // paths of both ids, while the tooltip shows the full ids.
                button.m_93666_(Component.m_237113_(
                        (selectedBinding.filter(target::equals).isPresent() ? "* " : "")
                                + abbreviateTarget(target)));
                button.m_257544_(Tooltip.m_257550_(Component.m_237113_(fullTargetName)));
                button.f_93624_ = true;
                button.f_93623_ = true;
            } else {
                button.f_93624_ = false;
                button.f_93623_ = false;
                button.m_257544_(null);
            }
        }
        // Recording the generation here means any refresh, including a page change, also
        // acknowledges the current snapshot.
        clearButton.f_93623_ = f_97732_.hasSelectedBinding(selectedSlot);
        seenSnapshotGeneration = f_97732_.snapshotPresentationGeneration();
    }

    private void sendButton(int buttonId) {
        // When f_91072_ is null the click is ignored and nothing is sent.
        if (Minecraft.m_91087_().f_91072_ != null) {
            Minecraft.m_91087_().f_91072_.m_105208_(f_97732_.f_38840_, buttonId);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        int slot = providerSlotAt(mouseX, mouseY);
        // A plain left click on a pattern slot selects it instead of reaching the slot.
        if (consumesPatternSlotClick(slot, button, m_96638_())) {
            selectedSlot = slot;
            candidatePage = 0;
            refreshSelection();
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Only unshifted primary clicks on a pattern slot select a binding slot.
     */
    static boolean consumesPatternSlotClick(int patternSlot, int button, boolean shiftDown) {
        return patternSlot >= 0 && button == 0 && !shiftDown;
    }

    private int maxCandidatePage() {
        // Integer division of size minus one by 3: 0 or 3 targets give page 0, 4 gives 1, 7 gives
        // 2; Math.max keeps the result non-negative.
        return Math.max(0,
                (f_97732_.bindingTargets(selectedSlot).size() - 1) / VISIBLE_CANDIDATE_BUTTONS);
    }

    private int providerSlotAt(double mouseX, double mouseY) {
        // Hit test over a single row 162 wide (nine 18-pixel cells) and 18 high, starting at
        // PATTERN_SLOT_X/Y; an x offset of 40 returns slot 2, and anything outside returns -1.
        int x = (int) mouseX - f_97735_ - ProviderBindingMenu.PATTERN_SLOT_X;
        int y = (int) mouseY - f_97736_ - ProviderBindingMenu.PATTERN_SLOT_Y;
        if (x < 0 || y < 0
                || x >= 162
                || y >= 18) {
            return -1;
        }
        return x / 18;
    }

    private void refreshIfSnapshotChanged() {
        if (snapshotPresentationChanged(seenSnapshotGeneration,
                f_97732_.snapshotPresentationGeneration())) {
            // A new snapshot always returns to the first page before the rows are rebuilt.
            candidatePage = 0;
            refreshSelection();
        }
    }

    static boolean snapshotPresentationChanged(long seenGeneration, long currentGeneration) {
        return seenGeneration != currentGeneration;
    }

    private static Component diagnosticName(ValidationDiagnostic diagnostic) {
        // The key comes from the enum constant name lowercased with Locale.ROOT, so it does not
        // vary with the default locale; a constant FOO_BAR maps to
        // gui.applied_causality.diagnostic.foo_bar.
        return Component
                .m_237115_("gui.applied_causality.diagnostic."
                        + diagnostic.name().toLowerCase(Locale.ROOT));
    }

    private String selectedBindingName() {
        return abbreviate(f_97732_.selectedBindingLabel(selectedSlot), BOUND_TARGET_TEXT_WIDTH);
    }

    private String abbreviateTarget(ProcessBindingTarget target) {
        String compact = target.adapterId().m_135815_() + " / "
                + target.recipeId().m_135815_();
        return abbreviate(compact, TARGET_TEXT_WIDTH);
    }

    private String abbreviate(String value, int width) {
        // Width is measured in pixels with f_96547_. An overlong value is trimmed to the width
        // minus the ellipsis width and the ellipsis is appended, so the result fits within width.
        if (f_96547_.m_92895_(value) <= width) {
            return value;
        }
        String ellipsis = "...";
        return f_96547_.m_92834_(value, width - f_96547_.m_92895_(ellipsis)) + ellipsis;
    }

    private void renderSelectedBindingTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int left = f_97735_ + 8;
        int top = f_97736_ + 117;
        // Hit area 240 wide and 9 high over the bound line; the tooltip appears only when a
        // binding exists, showing the untruncated label.
        if (mouseX < left || mouseX >= left + 240
                || mouseY < top || mouseY >= top + 9) {
            return;
        }
        if (f_97732_.hasSelectedBinding(selectedSlot)) {
            graphics.m_280557_(f_96547_,
                    Component.m_237113_(f_97732_.selectedBindingLabel(selectedSlot)), mouseX, mouseY);
        }
    }

    private void drawSlotBackgrounds(GuiGraphics graphics) {
        // Frames follow the menu's coordinate constants: pattern slots in a row, installer slots
        // in a column, then the 3 by 9 inventory grid and the hotbar.
        for (int slot = 0; slot < SingularPatternProviderBlockEntity.PATTERN_SLOT_COUNT; slot++) {
            drawSlotBackground(graphics, ProviderBindingMenu.PATTERN_SLOT_X + slot * 18,
                    ProviderBindingMenu.PATTERN_SLOT_Y);
        }
        for (int slot = 0; slot < SingularPatternProviderBlockEntity.INSTALLER_SLOT_COUNT; slot++) {
            drawSlotBackground(graphics, ProviderBindingMenu.INSTALLER_SLOT_X,
                    ProviderBindingMenu.INSTALLER_SLOT_Y + slot * 18);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                drawSlotBackground(graphics, ProviderBindingMenu.PLAYER_INVENTORY_X + column * 18,
                        ProviderBindingMenu.PLAYER_INVENTORY_Y + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) {
            drawSlotBackground(graphics, ProviderBindingMenu.PLAYER_INVENTORY_X + column * 18,
                    ProviderBindingMenu.PLAYER_HOTBAR_Y);
        }
    }

    private void drawSlotBackground(GuiGraphics graphics, int x, int y) {
        // The slot frame starts one pixel above and left of the slot origin.
        Icon.SLOT_BACKGROUND.getBlitter().dest(f_97735_ + x - 1, f_97736_ + y - 1).blit(graphics);
    }

    /**
     * Supplies a fixed icon to AE2's IconButton, which obtains its image through getIcon; the same
     * component serves as both message and tooltip.
     */
    private static final class AeIconButton extends IconButton {
        private final Icon icon;

        private AeIconButton(Icon icon, Component tooltip, Button.OnPress onPress) {
            super(onPress);
            this.icon = icon;
            m_93666_(tooltip);
            m_257544_(Tooltip.m_257550_(tooltip));
        }

        @Override
        protected Icon getIcon() {
            return icon;
        }
    }
}
