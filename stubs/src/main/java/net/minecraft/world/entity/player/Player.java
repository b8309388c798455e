// Stand-in for Minecraft's Player: an inventory and the open menu.
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final Inventory inventory = new Inventory(this);
    /** containerMenu: the menu open now (null where none is). */
    public AbstractContainerMenu f_36096_;

    public Player(Level level) {
        super(level);
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getItemInHand: the main hand holds hotbar slot 0, the off hand nothing. */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_8020_(0) : ItemStack.f_41583_;
    }

    /** closeContainer: the open menu is closed. */
    public void m_6915_() {
        f_36096_ = null;
    }
}
