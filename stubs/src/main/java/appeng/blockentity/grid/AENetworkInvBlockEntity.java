// Stand-in for AE2's AENetworkInvBlockEntity: a grid block entity with an internal inventory that is saved as "inv", dropped and cleared.
package appeng.blockentity.grid;

import appeng.api.inventories.InternalInventory;
import appeng.util.inv.AppEngInternalInventory;
import appeng.util.inv.InternalInventoryHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AENetworkInvBlockEntity extends AENetworkBlockEntity implements InternalInventoryHost {
    public AENetworkInvBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public abstract InternalInventory getInternalInventory();

    @Override
    public abstract void onChangeInventory(InternalInventory inv, int slot);

    @Override
    public void loadTag(CompoundTag data) {
        super.loadTag(data);
        if (getInternalInventory() instanceof AppEngInternalInventory inventory) {
            inventory.readFromNBT(data, "inv");
        }
    }

    @Override
    protected void m_183515_(CompoundTag data) {
        super.m_183515_(data);
        if (getInternalInventory() instanceof AppEngInternalInventory inventory) {
            inventory.writeToNBT(data, "inv");
        }
    }

    @Override
    public void addAdditionalDrops(Level level, BlockPos pos, List<ItemStack> drops) {
        super.addAdditionalDrops(level, pos, drops);
        for (ItemStack stack : getInternalInventory()) {
            drops.add(stack.m_41777_());
        }
    }

    @Override
    public void m_6211_() {
        super.m_6211_();
        getInternalInventory().clear();
    }
}
