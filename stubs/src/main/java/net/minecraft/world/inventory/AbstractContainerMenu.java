// Stand-in for Minecraft's AbstractContainerMenu: slots, clicks and the stack held on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    /** slots */
    public final List<Slot> f_38839_ = new ArrayList<>();
    /** containerId */
    public final int f_38840_;
    @Nullable
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** stillValid(access, player, block): the block is still at the menu's position. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.m_39299_((level, pos) -> level.m_8055_(pos).m_60734_() == block, true);
    }

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** clickMenuButton */
    public boolean m_6366_(Player player, int buttonId) {
        return false;
    }

    /** broadcastChanges: the stand-in keeps no client copy of the slots. */
    public void m_38946_() {
    }

    /** clicked: the stand-in player only shift-clicks (QUICK_MOVE), which moves the slot's stack. */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (slotId >= 0 && slotId < f_38839_.size() && clickType == ClickType.QUICK_MOVE) {
            m_7648_(player, slotId);
        }
    }

    /** moveItemStackTo: fills equal stacks, then empty slots the stack may go into. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < end - start && !stack.m_41619_(); i++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - i : start + i);
                ItemStack current = slot.m_7993_();
                if (pass == 0 && !current.m_41619_() && ItemStack.m_150942_(current, stack)) {
                    int room = slot.m_5866_(current) - current.m_41613_();
                    int take = Math.min(room, stack.m_41613_());
                    if (take > 0) {
                        slot.m_5852_(current.m_255036_(current.m_41613_() + take));
                        stack.m_41774_(take);
                        moved = true;
                    }
                } else if (pass == 1 && current.m_41619_() && slot.m_5857_(stack)) {
                    int take = Math.min(slot.m_5866_(stack), stack.m_41613_());
                    slot.m_5852_(stack.m_255036_(take));
                    stack.m_41774_(take);
                    moved = true;
                }
            }
        }
        return moved;
    }
}
